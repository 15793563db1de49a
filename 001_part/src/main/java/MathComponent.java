/**
 * Host component 2, the script Math class. Its method names are erased in the sources, so scripts reach no method of
 * it; FixedPoint.pow uses its power function (CLDC's Math has no pow, exp or log).
 */
public final class MathComponent extends ProtocolHandler {
    public static final String[] blanks = {};
    public static final CacheTable codec = new CacheTable();

    private static final double LN2 = 0.6931471805599453;

    /** x raised to y; NaN for a negative x with a fractional y. */
    public static double pow(double x, double y) {
        if (y == Math.floor(y) && Math.abs(y) < 2147483648.0) {
            double result = 1.0, base = x;
            for (long n = Math.abs((long) y); n > 0; n >>= 1, base *= base) {
                if ((n & 1) != 0) result *= base;
            }
            return y < 0 ? 1.0 / result : result;
        }
        if (x < 0) return Double.NaN;
        if (x == 0) return y > 0 ? 0.0 : Double.POSITIVE_INFINITY;
        return exp(y * log(x));
    }

    // natural logarithm of x > 0: x = m * 2^k with m in [1, 2), ln m = 2 atanh((m - 1) / (m + 1))
    private static double log(double x) {
        int k = 0;
        while (x >= 2.0) { x /= 2.0; k++; }
        while (x < 1.0) { x *= 2.0; k--; }
        double z = (x - 1.0) / (x + 1.0), z2 = z * z, term = z, sum = 0.0;
        for (int i = 1; i < 60; i += 2, term *= z2) sum += term / i;
        return 2.0 * sum + k * LN2;
    }

    // e^t: t = n ln2 + r with |r| <= ln2 / 2, e^r by its series
    private static double exp(double t) {
        if (t > 709.0) return Double.POSITIVE_INFINITY;
        if (t < -745.0) return 0.0;
        long n = (long) Math.floor(t / LN2 + 0.5);
        double r = t - n * LN2, term = 1.0, sum = 1.0;
        for (int i = 1; i < 25; i++) { term *= r / i; sum += term; }
        for (; n > 0; n--) sum *= 2.0;
        for (; n < 0; n++) sum /= 2.0;
        return sum;
    }

    public final String getKey() {
        return "";
    }

    public final CacheTable getChannel() {
        return codec;
    }
}

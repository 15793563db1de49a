/**
 * Provides signed fixed-point arithmetic on plain ints with 12 fractional bits, so 4096 stands for
 * one and toFixed, roundToInt and toIntTruncate convert to and from whole numbers. multiply and
 * divide strip the sign, then scale large operands down by set thresholds so intermediate products
 * stay within int range. sinFixed and cosFixed reduce the angle into 0..25736, turn it into a
 * table index plus a tenth step, and fold the other quarters onto SINE_TABLE by symmetry with
 * linear interpolation. sqrt repeats an averaging step built on divide, and asin binary-searches
 * TAN_TABLE and converts the index it lands on through divide and multiply. The methods are static
 * and share no state beyond the two constant tables.
 */
public final class FixedMath
{
    /**
     * Holds 91 entries, indices 0 to 90, rising from 0 to 4096; sinFixed and cosFixed only ever
     * index it in that range.
     */
    private static final int[] SINE_TABLE = new int[] {
        0, 71, 142, 214, 285, 357, 428, 499, 570, 641,
        711, 781, 851, 921, 990, 1060, 1128, 1197, 1265, 1333,
        1400, 1468, 1534, 1600, 1665, 1730, 1795, 1859, 1922, 1985,
        2048, 2109, 2170, 2230, 2290, 2349, 2407, 2464, 2521, 2577,
        2632, 2686, 2740, 2793, 2845, 2896, 2946, 2995, 3043, 3091,
        3137, 3183, 3227, 3271, 3313, 3355, 3395, 3434, 3473, 3510,
        3547, 3582, 3616, 3649, 3681, 3712, 3741, 3770, 3797, 3823,
        3849, 3872, 3895, 3917, 3937, 3956, 3974, 3991, 4006, 4020,
        4033, 4045, 4056, 4065, 4073, 4080, 4086, 4090, 4093, 4095,
        4096
    };
    
    /**
     * asin searches only indices 0 to 127, where the entries rise from 0 to 333755.
     */
    private static final int[] TAN_TABLE = new int[] {
        0, 50, 101, 151, 201, 252, 302, 353, 403, 454,
        505, 556, 608, 659, 711, 763, 815, 867, 920, 973, 
        1026, 1080, 1134, 1188, 1243, 1298, 1353, 1409, 1466,
        1523, 1580, 1638, 1697, 1756, 1816, 1876, 1937, 1999,
        2062, 2125, 2189, 2254, 2320, 2387, 2455, 2524, 2594,
        2665, 2737, 2810, 2885, 2961, 3038, 3116, 3197, 3278,
        3362, 3447, 3533, 3622, 3712, 3805, 3900, 3997, 4096,
        4198, 4302, 4409, 4519, 4632, 4748, 4868, 4991, 5118,
        5249, 5383, 5523, 5667, 5816, 5970, 6130, 6296, 6468,
        6647, 6834, 7028, 7230, 7442, 7663, 7895, 8137, 8392,
        8660, 8943, 9240, 9555, 9889, 10242, 10619, 11019, 
        11448, 11906, 12399, 12929, 13503, 14124, 14801, 15541,
        16352, 17247, 18240, 19348, 20592, 22000, 23606, 25457,
        27613, 30158, 33210, 36935, 41587, 47564, 55528, 66671,
        83376, 111207, 166853, 333755, -134217728, -333755,
        -166853, -111207, -83376, -66671, -55528, -47564,
        -41587, -36935, -33209, -30158, -27613, -25457, -23606,
        -22000, -20592, -19348, -18240, -17247, -16352, -15540,
        -14801, -14124, -13503, -12929, -12399, -11906, -11448,
        -11019, -10618, -10242, -9889, -9555, -9240, -8943,
        -8660, -8392, -8137, -7895, -7663, -7442, -7230,
        -7028, -6834, -6647, -6468, -6296, -6130, -5970,
        -5816, -5667, -5523, -5383, -5249, -5118, -4991,
        -4868, -4748, -4632, -4519, -4409, -4302, -4198,
        -4096, -3997, -3900, -3805, -3712, -3622, -3533,
        -3446, -3361, -3278, -3197, -3116, -3038, -2961,
        -2885, -2810, -2737, -2665, -2594, -2524, -2455,
        -2387, -2320, -2254, -2189, -2125, -2062, -1999,
        -1937, -1876, -1816, -1756, -1697, -1638, -1580,
        -1522, -1466, -1409, -1353, -1298, -1242, -1188,
        -1133, -1080, -1026, -973, -920, -867, -815, -763,
        -711, -659, -608, -556, -505, -454, -403, -353,
        -302, -252, -201, -151, -101, -50
    };

    /**
     * Adds t tenths of the gap to the next entry; the gap is divided by 10 first, so index 15 with
     * t = 4 gives 1060 + ((1128 - 1060) / 10) * 4 = 1084. Index 90 is never paired with 91, so the
     * read stays inside the table.
     */
    private static int interpolate(int frac, int t) {
        return (t > 0 && t < 10 && frac < 90) ?
            SINE_TABLE[frac] + ((SINE_TABLE[frac + 1] - SINE_TABLE[frac]) / 10) * t :
            SINE_TABLE[frac];
    }

    public static int toFixed(int fixed)
    {
        // Whole numbers outside -524288..524287 overflow the int, so 3 becomes 12288 but 524288
        // wraps.
        return fixed << 12;
    }
    
    public static int halve(int value2fixed, int value1fixed)
    {
        // The arithmetic shift rounds toward negative infinity, so -3 gives -2.
        return value2fixed >> 1;
    }
    
    public static int divide(int n1, int n2)
    {
        boolean flag = false;
        int precisionShift = 0;
        
        int n1copy = n1;
        int n2copy = n2;
        
        // A divisor of exactly one returns the dividend unchanged.
        if (n2copy == 4096)
            return n1copy;
            
        // Whole-number divisors skip the scaling, so 10240 / 8192 gives 10240 / 2 = 5120; a zero
        // divisor also takes this path and throws ArithmeticException.
        if ((n2copy & 0xfff) == 0)
            return n1copy / (n2copy >> 12);
        
        if (n1copy < 0) {
            n1copy = -n1copy;
            flag = true;
        }
        
        if (n2copy < 0) {
            n2copy = -n2copy;
            flag = !flag;
        }
        
        // Each larger dividend threshold lowers the left shift below, keeping n1 << (12 - shift)
        // inside int range; 819200 (200.0) exceeds 0x64fff but not 0x3e8fff, so the shift is 3.
        if (n1copy > 0x64fff)
            precisionShift = 3;
        
        if (n1copy > 0x3e8fff)
            precisionShift = 4;
        
        if (n1copy > 0x7dffff)
            precisionShift = 6;
        
        if (n1copy > 0x1f4ffff)
            precisionShift = 8;
        
        if (n1copy > 0x7dfffff)
            precisionShift = 10;
        
        // Adds 2 to the power of the shift to both operands, which also keeps the right-shifted
        // divisor at least 1.
        if (precisionShift > 0) {
            int roundShift = precisionShift - 1;
            int rounding = 2 << roundShift;
            n1copy += rounding;
            n2copy += rounding;
        }
        
        int result = (n1copy << (12 - precisionShift)) / (n2copy >> precisionShift);
        
        // The sign is applied once at the end because the division ran on magnitudes.
        if (flag)
            result = -result;
            
        return result;
    }
        
    public static int multiply(int n1, int n2) 
    {
        int n1copy = n1;
        int n2copy = n2;
        boolean negative = false;
        int accuracy = 0;
        
        // When either operand has no fractional bits, one integer multiply suffices.
        if ((n1copy & 0xfff) == 0)
            return (n1copy >> 12) * n2copy;
        
        if ((n2copy & 0xfff) == 0)
            return n1copy * (n2copy >> 12);
        
        if ((n1copy < 0 && n2copy > 0) || (n1copy > 0 && n2copy < 0))
            negative = true;
        
        if (n1copy < 0)
            n1copy = -n1copy;
        
        if (n2copy < 0)
            n2copy = -n2copy;
        
        // Operands above each threshold get their pieces shifted right by accuracy bits before the
        // cross products, and 2 to the power of accuracy is added to both first.
        if (n1copy > 0x64fff || n2copy > 0x64fff)
            accuracy = 2;
        
        if (n1copy > 0x3e8fff || n2copy > 0x3e8fff)
            accuracy = 4;
        
        if (n1copy > 0x271ffff || n2copy > 0x271ffff)
            accuracy = 6;
        
        if (accuracy > 0) {
            int roundShift = accuracy - 1;
            int rounding = 2 << roundShift;
            n1copy += rounding;
            n2copy += rounding;
        }
            
        // Sums whole times whole, fraction times fraction, and the two cross terms; 6144 times
        // 10240 gives 8192 + 1024 + 2048 + 4096 = 15360, that is 1.5 times 2.5 = 3.75.
        int result = (n1copy >> 12) * (n2copy >> 12) << 12;
        result += ((n1copy & 0xfff) * (n2copy & 0xfff)) >> 12;
        // The right shift is 12 minus twice accuracy, undoing the shift taken from each factor.
        result += ((n1copy & ~0xfff) >> accuracy) * ((n2copy & 0xfff) >> accuracy) >> 12 - (accuracy << 1);
        result += ((n1copy & 0xfff) >> accuracy) * ((n2copy & ~0xfff) >> accuracy) >> 12 - (accuracy << 1);
        
        // Only a sum that wraps to a negative int is detected here.
        if (result < 0)
            throw new ArithmeticException("Overflow");
            
        if (negative)
            result = -result;
            
        return result;
    }
    
    public static int add(int n1, int n2)
    {
        return n1 + n2;
    }
    
    public static int subtract(int n1, int n2)
    {
        return n1 - n2;
    }
    
    public static int roundToInt(int fixedInt)
    {
        // Adding half before shifting rounds halves upward, so 10240 gives 3 and -10240 gives -2.
        return (fixedInt + 2048) >> 12;
    }
    
    public static int toIntTruncate(int fixedInt)
    {
        // The shift floors rather than cutting toward zero, so -6144 gives -2.
        return fixedInt >> 12;
    }
    
    public static int negate(int fixedInt) {
        return -fixedInt;
    }
    
    public static int sinFixed(int angle)
    {
        // Angles are wrapped into 0..25736, and 25736 itself is kept, giving index 360.
        while (angle < 0)
            angle += 25736;
        
        if (angle > 25736)
            angle %= 25736;
        
        // Index and tenth step come from integer division; angle 1100 gives index 15 and t = 154 -
        // 150 = 4.
        int frac = (angle * 10) / 714;
        int t = 0;
        
        // At these five angles t stays 0 so the exact entry is used; at 12868 t would be 2,
        // reading 14 instead of 0.
        if (angle != 0 && 
            angle != 6434 && 
            angle != 12868 && 
            angle != 19302 && 
            angle != 25736) 
        {
            t = ((angle * 100) / 714) - frac * 10;
        }
        
        // Indices 91..180 mirror back onto the table, and 181..360 repeat both halves negated.
        if (frac <= 90) 
            return interpolate(frac, t);
        
        if (frac <= 180) 
            return interpolate(180 - frac, t);
        
        if (frac <= 270) 
            return -interpolate(frac - 180, t);
        
        return -interpolate(360 - frac, t);
    }
    
    public static int cosFixed(int angle)
    {
        // Shifts the angle by 6435, then follows the same reduction and folding as sinFixed.
        angle += 6435;
        
        while (angle < 0)
            angle += 25736;
        
        if (angle > 25736)
            angle %= 25736;
        
        int frac = (angle * 10) / 714;
        int t = 0;
        
        if (angle != 0 && 
            angle != 6434 && 
            angle != 12868 && 
            angle != 19302 && 
            angle != 25736) 
        {
            t = ((angle * 100) / 714) - frac * 10;
        }
        
        if (frac <= 90) 
            return interpolate(frac, t);
        
        if (frac <= 180) 
            return interpolate(180 - frac, t);
        
        if (frac <= 270) 
            return -interpolate(frac - 180, t);
        
        return -interpolate(360 - frac, t);
    }
    
    public static String toDecimalString(int n)
    {
        String retval;
        boolean negative = false;
        if (n < 0) {
            negative = true;
            n = -n;
        }
        
        // Split the fixed point number into its whole number
        // and fractional part.
        
        int wholePart = n >> 12;
        // Truncates the 12 fractional bits to four decimal digits; 2048 gives 5000 and 1 gives 2.
        int fractionPart = ((n&0xFFF) * 10000) >> 12;
        
        retval = Integer.toString(fractionPart);
        
        // Left-pads with zeros so 2 prints as 0002.
        while (retval.length() < 4) 
            retval = new StringBuffer().append("0").append(retval).toString();
            
        retval = new StringBuffer().append(negative ? "-" : "").append(Integer.toString(wholePart)).append(".").append(retval).toString();
        
        return retval;
    }
    
    public static boolean lessOrEqual(int n1, int n2)
    {
        return (n1 <= n2);
    }
    
    public static int abs(int n) {
        return n < 0 ? -n : n;
    }
    
    public static int shift(int n, int someInt) {
        // A positive count shifts right, and zero or a negative count shifts left by its
        // magnitude.
        return someInt > 0 ? n >> someInt : n << -someInt;
    }
    
    public static int sqrt(int n)
    {
        // Negative input returns -4096 rather than throwing.
        if (n < 0)
            return toFixed(-1);
        
        if (n == 0)
            return toFixed(0);
        
        if (n == 1)
            return toFixed(1);
        
        // For all other integers, do the square root
        // by repeated averaging, at most 20 rounds.
        
        int r1 = toFixed(1);
        int r2;
        int count = 0;
        
        // Each round averages r2 with n / r2; for 16384 (4.0) the estimates go 4096, 10240, 8396,
        // 8194, converging toward 8192.
        do {
            r2 = r1;
            r1 = divide(n, r2) + r2;
            r1 >>= 1;
            
            count++;
        } while ((abs(r2 - r1) > 1) && (count < 20));
        
        // Fall out with a fixed point number
        return r1;
    }
    
    public static int asin(int sin)
    {
        int x;
        int y;
        int magnitude = abs(sin);
        
        int low = 0;
        int high = 127;
        int mid;
        
        // The continue jumps to the loop test, and the search ends on an exact match or when the
        // bounds cross, keeping the last index probed.
        do {
            mid = (low + high) >> 1;
            
            if ((y = magnitude - TAN_TABLE[mid]) > 0) {
                low = mid + 1;
                continue;
            }
            
            if (y < 0)
                high = mid - 1;
        } 
        while ((low <= high) && (y != 0));
        
        // For sin = 4096 the search stops at index 64, where the entry equals the magnitude, and
        // this conversion yields 3206.
        x = divide(multiply(divide(toFixed(mid * 89), toFixed(127)), 3217), 184320);
        
        // Zero input ends at index 0 and returns 0 through the negation branch.
        if (sin > 0)
            return x;
            
        return -x;
    }
}

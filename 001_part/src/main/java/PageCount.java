/**
 * Script value holding a fixed-point number in a FixedPointOperator. Arithmetic reads its operands
 * through asIndex as raw words and writes the result into this object's own field. Comparisons and
 * operate use double dispatch: they call back into the other value, so the overload for that pair
 * of types runs. toByte and the combine overloads reuse an object only when its refCount is zero,
 * and otherwise allocate a new one.
 */
public final class PageCount extends Value {

    /**
     * value.value is the raw word, so 1.5 is held as 6144.
     */
    public FixedPointOperator value;

    public PageCount() {
        value = new FixedPointOperator(0);
    }

    public PageCount(int x) {
        value = new FixedPointOperator(x);
    }

    public final void add(Value a, Value b) throws ScriptException {
        // Both words share one scale, so a plain int sum is already scaled: 4096 + 2048 gives
        // 6144, that is 1.5.
        value.value = a.asIndex() + b.asIndex();
    }

    // values are fixed point with 4096 as one
    public final void decrement() {
        value.value -= 4096;
    }

    public final int asIndex() {
        return value.value;
    }

    public final float asFloat() {
        // Divides in double before narrowing, so a word of 6144 yields 1.5f.
        return (float) (value.value / 4096.0);
    }

    public final int asInt() {
        return FixedMath.roundToInt(value.value);
    }

    public final String asString() {
        return FixedMath.toDecimalString(value.value);
    }

    public final void increment() {
        value.value += 4096;
    }

    public final void multiply(Value a, Value b) throws ScriptException {
        value.value = FixedMath.multiply(a.asIndex(), b.asIndex());
    }

    public final void divide(Value a, Value b) throws ScriptException {
        try {
            value.value = FixedMath.divide(a.asIndex(), b.asIndex());
        } catch (ArithmeticException ae) {
            // Every ArithmeticException is caught. Only a zero divisor word turns it into script
            // error 5; otherwise value keeps what it held before.
            if (0 == b.asIndex()) throw new ScriptException(5, -1);
        }
    }

    public final void negate(Value a) throws ScriptException {
        value.value = -a.asIndex();
    }

    public final void subtract(Value a, Value b) throws ScriptException {
        value.value = FixedMath.subtract(a.asIndex(), b.asIndex());
    }

    public final Value copy() {
        return new PageCount(value.value);
    }

    public final PageCount toByte(int i) {
        final PageCount t;
        // With refCount zero nothing else holds this object, so it is reused and i is stored as
        // the raw word unchanged. Otherwise a new PageCount leaves any shared holders untouched.
        if (0 == super.refCount) {
            t = this;
            value.value = i;
        } else t = new PageCount(i);
        return t;
    }

    public final boolean accept(Value v) throws ScriptException {
        // Double dispatch: v chooses its equalTo overload for PageCount, so the comparison runs in
        // v's own type.
        return v.equalTo(this);
    }

    public final boolean equalTo(IntValue i) {
        // Integers go through FixedMath.toFixed before being compared with the raw word, while
        // FloatValue further down is compared through its asIndex.
        if (value.value == FixedMath.toFixed(i.value)) return true;
        else return false;
    }

    public final boolean equalTo(CharValue ch) {
        if (value.value == FixedMath.toFixed(ch.value)) return true;
        else return false;
    }

    public final boolean equalTo(PageCount s) {
        if (value.value == s.value.value) return true;
        else return false;
    }

    public final boolean equalTo(FloatValue c) {
        if (value.value == c.asIndex()) return true;
        else return false;
    }

    public final boolean equalTo(ArrayValue2 s) {
        return false;
    }

    public final boolean lessThan(Value v) throws ScriptException {
        // this < v is computed as not (v <= this), so the other side only needs lessOrEqual
        // overloads.
        return !v.lessOrEqual(this);
    }

    public final boolean lessThan(IntValue i) {
        if (value.value < FixedMath.toFixed(i.value)) return true;
        else return false;
    }

    public final boolean lessThan(CharValue ch) {
        if (value.value < FixedMath.toFixed(ch.value)) return true;
        else return false;
    }

    public final boolean lessThan(PageCount s) {
        if (value.value < s.value.value) return true;
        else return false;
    }

    public final boolean lessThan(FloatValue c) {
        if (value.value < c.asIndex()) return true;
        else return false;
    }

    public final boolean greaterOrEqual(Value v) throws ScriptException {
        return v.lessOrEqual(this);
    }

    public final boolean lessOrEqual(IntValue i) {
        if (value.value <= FixedMath.toFixed(i.value)) return true;
        else return false;
    }

    public final boolean lessOrEqual(CharValue ch) {
        if (value.value <= FixedMath.toFixed(ch.value)) return true;
        else return false;
    }

    public final boolean lessOrEqual(PageCount s) {
        if (value.value <= s.value.value) return true;
        else return false;
    }

    public final boolean lessOrEqual(FloatValue c) {
        if (value.value <= c.asIndex()) return true;
        else return false;
    }

    public final Value operate(Value n, Value o) throws ScriptException {
        // n picks the combine overload for this type. The Value returned is the destination that
        // will hold the result, not the result itself.
        return n.combine(this, o);
    }

    public final Value combine(IntValue i, Value dest) {
        // A PageCount dest with refCount zero is reused as the result holder; any other dest gets
        // a new zero PageCount.
        if (dest != null && 0 == dest.refCount && dest instanceof PageCount) return dest;
        else return new PageCount(0);
    }

    public final Value combine(CharValue ch, Value dest) {
        if (dest != null && 0 == dest.refCount && dest instanceof PageCount) return dest;
        else return new PageCount(0);
    }

    public final Value combine(PageCount s, Value dest) {
        if (dest != null && 0 == dest.refCount && dest instanceof PageCount) return dest;
        else return new PageCount(0);
    }

    public final Value combine(FloatValue c, Value dest) {
        if (dest != null && 0 == dest.refCount && dest instanceof FloatValue) return dest;
        else return new FloatValue((float) 0.0);
    }

    public final Value convert(Value dest, int type) throws ScriptException {
        final Value ord;
        // type 2 gives int, 1 char, 5 string and 3 float; any other code is script error 22.
        switch(type) {
            case 2:
                // A given dest converts itself through its toX method; without one, a new value is
                // built.
                if (null != dest) ord = dest.toInt(asInt());
                else ord = new IntValue(asInt());
                break;
            case 1:
                if (null != dest) ord = dest.toChar(asChar());
                else ord = new CharValue(asChar());
                break;
            case 5:
                if (null != dest) ord = dest.toStr(FixedMath.toDecimalString(value.value));
                else ord = new StringValue(FixedMath.toDecimalString(value.value));
                break;
            case 3:
                if (null != dest) ord = dest.toFloat(asFloat());
                else ord = new FloatValue(asFloat());
                break;
            default: throw new ScriptException(22, -1);
        }
        return ord;
    }

    public final boolean contains(Value v) {
        return value.accept(v);
    }

    public final Value decode(int hash, byte[] bytes, int offset, int length) {
        return value.send(hash, bytes, offset, length);
    }

    public final void execute(Context context, IndexValue method, Value[] arguments, int base) throws ScriptException {
        try {
            value.process(context, method, arguments, base);
        } catch (ClassCastException ce) {
            throw new ScriptException(22, -1);
        }
    }

}

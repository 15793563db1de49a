/**
 * The script VM's char scalar (LOADCH, a string's or a char array's element). Arithmetic on chars gives ints.
 */
public final class CharValue extends Value {
    public char value;

    public CharValue(char value) {
        this.value = value;
    }

    public final char asChar() {
        return value;
    }

    public final int asInt() {
        return value;
    }

    /**
     * The char in FixedMath's fixed-point form. The PageCount comparisons and the PageCount
     * conversion use this same scale.
     */
    public final int asIndex() {
        return FixedMath.toFixed(value);
    }

    public final float asFloat() {
        return value;
    }

    public final String asString() {
        return String.valueOf(value);
    }

    public final void increment() {
        value++;
    }

    public final void decrement() {
        value--;
    }

    public final Value copy() {
        return new CharValue(value);
    }

    /**
     * This object is reused only when nothing else holds it (refCount 0). Otherwise a new
     * CharValue is returned. Shared constants carry refCount -1, so they are never overwritten
     * here.
     */
    public final CharValue toChar(char c) {
        if (0 == super.refCount) {
            value = c;
            return this;
        }
        return new CharValue(c);
    }

    /**
     * Double dispatch: that.equalTo(this) runs the other operand's overload for CharValue, so the
     * other operand's type picks the comparison.
     */
    public final boolean accept(Value that) throws ScriptException {
        return that.equalTo(this);
    }

    public final boolean equalTo(IntValue that) {
        return this.value == that.value;
    }

    public final boolean equalTo(CharValue that) {
        return this.value == that.value;
    }

    public final boolean equalTo(PageCount that) {
        return FixedMath.toFixed(this.value) == that.value.value;
    }

    public final boolean equalTo(FloatValue that) {
        return this.value == that.value;
    }

    /**
     * Computed as the negation of that.lessOrEqual(this), which dispatches on the other operand's
     * type. For 'a' (97) against an IntValue 98, lessOrEqual answers false, so lessThan gives
     * true.
     */
    public final boolean lessThan(Value that) throws ScriptException {
        return !that.lessOrEqual(this);
    }

    public final boolean greaterOrEqual(Value that) throws ScriptException {
        return that.lessOrEqual(this);
    }

    public final boolean lessThan(IntValue that) {
        return this.value < that.value;
    }

    public final boolean lessThan(CharValue that) {
        return this.value < that.value;
    }

    /**
     * A PageCount holds a fixed-point number, so this char is scaled with toFixed before the
     * comparison.
     */
    public final boolean lessThan(PageCount that) {
        return FixedMath.toFixed(this.value) < that.value.value;
    }

    public final boolean lessThan(FloatValue that) {
        return this.value < that.value;
    }

    public final boolean lessOrEqual(IntValue that) {
        return this.value <= that.value;
    }

    public final boolean lessOrEqual(CharValue that) {
        return this.value <= that.value;
    }

    public final boolean lessOrEqual(PageCount that) {
        return FixedMath.toFixed(this.value) <= that.value.value;
    }

    public final boolean lessOrEqual(FloatValue that) {
        return this.value <= that.value;
    }

    /**
     * Double dispatch again: the combine overload of the other operand, context, picks the type of
     * the result holder.
     */
    public final Value operate(Value context, Value target) throws ScriptException {
        return context.combine(this, target);
    }

    /**
     * Only the result holder is chosen here; its value is not computed in this method. It is
     * target when target is an IntValue nobody else holds, otherwise a fresh IntValue(0). This is
     * why char arithmetic gives ints.
     */
    public final Value combine(IntValue context, Value target) {
        if (target != null && 0 == target.refCount && target instanceof IntValue) return target;
        return new IntValue(0);
    }

    public final Value combine(CharValue context, Value target) {
        if (target != null && 0 == target.refCount && target instanceof IntValue) return target;
        return new IntValue(0);
    }

    /**
     * With a float operand the holder is a FloatValue, reused under the same unshared rule.
     */
    public final Value combine(FloatValue context, Value target) {
        if (target != null && 0 == target.refCount && target instanceof FloatValue) return target;
        return new FloatValue(0.0f);
    }

    /**
     * Kinds 2, 3, 4 and 5 give int, float, PageCount (fixed point) and string. A given target is
     * refilled through its matching toX method instead of allocating a new value. For example, 'A'
     * with kind 5 gives "A". Any other kind throws ScriptException 22.
     */
    public final Value convert(Value target, int kind) throws ScriptException {
        switch (kind) {
        case 2:
            return target == null ? new IntValue(value) : target.toInt(value);
        case 3:
            return target == null ? new FloatValue(value) : target.toFloat(value);
        case 4:
            return target == null ? new PageCount(asIndex()) : target.toByte(asIndex());
        case 5:
            return target == null ? new StringValue(asString()) : target.toStr(asString());
        }
        throw new ScriptException(22, -1);
    }
}

/**
 * Mutable integer script value whose arithmetic methods overwrite its own field with the result of
 * two operands, each read through asInt, so Java int rules apply: wrapping overflow, truncating
 * division and masked shift counts. Comparisons use double dispatch: the Value-typed forms call
 * back into the other operand, which then picks the typed overload here. The combine overloads
 * pick a result holder, and they reuse the target only while its refCount is zero and it already
 * has the result type. The convert and toInt methods follow the same reuse rule when producing
 * values of other types.
 */
public final class IntValue extends Value {
    public int value;

    public IntValue(int value) {
        this.value = value;
    }

    public final void add (Value v1, Value v2) throws ScriptException {
        value = v1.asInt () + v2.asInt ();
    }
    
    public final void bitAnd (Value v1, Value v2) throws ScriptException {
	value = v1.asInt () & v2.asInt ();
    }
    
    public final void decrement() {
	value--;
    }

    /**
   * Division by zero is reported as an arithmetic error.
   */
    public final void divide (Value v1, Value v2) throws ScriptException {
	// Int division by zero throws ArithmeticException; it is turned into ScriptException(5, -1)
	// and value keeps its old contents.
	try {
	    value = v1.asInt ()/v2.asInt ();
	} catch (ArithmeticException e) {
	    if (0 == v2.asInt()) {
		throw new ScriptException(5, -1);
	    }
	}

    }

    public final int asInt() {
        return value;
    }

    public final char asChar() {
        // The cast keeps only the low 16 bits, so 65601 becomes 'A' (65601 - 65536 = 65).
        return (char)value;
    }

    public final int asIndex() {
        // Index form is the fixed-point encoding used by PageCount, not the raw int.
        return FixedMath.toFixed(value);
    }
    
    public final float asFloat() {
        return value;
    }

    public final String asString() {
        // Identity comparison: only the shared Context constants print as words, and any other
        // IntValue prints its digits even if the numbers match.
        if (this == Context.FALSE) return "false";
        if (this == Context.TRUE) return "true";
        return Integer.toString(value);
    }
    
    public final void increment() {
	value++;
    }

    /**
   * Remainder by zero is reported as an arithmetic error.
   */
    public final void remainder (Value v1, Value v2) throws ScriptException {
	// Same zero-divisor handling as divide; the result's sign follows the dividend, so -7 % 3 is
	// -1.
	try {
		value = v1.asInt()%v2.asInt ();
        
        } catch (ArithmeticException e) {
	  if (0 == v2.asInt()) {
	  	throw new ScriptException(5, -1);
	  }
        } 
    }

   /**
   * Stores the product of two integer operands.
   * @param v1 a value determining the first operand
   * @param v2 a value determining the second operand
   * @throws ScriptException if an operand has an unsupported type
   */
    public final void multiply (Value v1, Value v2) throws ScriptException {
	// Overflow wraps silently: 65536 * 65536 stores 0.
	value = v1.asInt ()*v2.asInt ();
    }

    public final void negate (Value other) throws ScriptException {
        // Negating Integer.MIN_VALUE leaves it unchanged because of two's-complement wraparound.
        value = -other.asInt ();
    }

    public final void bitOr (Value v1, Value v2) throws ScriptException {
        value = v1.asInt () | v2.asInt ();
    }

    public final void shiftLeft (Value v1, Value v2) throws ScriptException {
        // Java uses only the low 5 bits of the shift count, so 1 << 33 gives 2.
        value = v1.asInt ()<<v2.asInt ();
    }

    public final void shiftRight (Value v1, Value v2) throws ScriptException {
        // Arithmetic shift keeps the sign: -8 >> 1 is -4.
        value = v1.asInt ()>>v2.asInt ();
    }

    public final void unsignedShiftRight (Value v1, Value v2) throws ScriptException {
        // Zero-filling shift: -8 >>> 28 is 15.
        value = v1.asInt () >>> v2.asInt ();
    }

    public final void subtract (Value v1, Value v2) throws ScriptException {
	value = v1.asInt ()-v2.asInt ();
    }

    public final void bitXor (Value v1, Value v2) throws ScriptException {
	value = v1.asInt ()^v2.asInt ();
    }
    
    public final Value copy() {
	// Returns a separate instance with refCount starting fresh, so later in-place updates to
	// either object do not affect the other.
	return new IntValue(this.value);
    }

    public final boolean accept(Value that) throws ScriptException {
	// Double dispatch: that object's equalTo(IntValue) overload decides equality.
	return that.equalTo(this);
    }

    public final boolean equalTo(IntValue that) {
        if (this.value == that.value)
            return true;
        return false;
    }

    public final boolean equalTo(CharValue that) {
        if (this.value == that.value)
            return true;
        return false;
    }

    public final boolean equalTo(FloatValue that) {
        // The int is widened to float, so large values can collide: 16777217 equals 16777216.0f.
        if (this.value == that.value)
            return true;
        return false;
    }

    public final boolean equalTo(PageCount that) {
	// Compared in fixed-point form against the PageCount's stored number.
	if (FixedMath.toFixed(this.value) == that.value.value) return true;
	return false;
    }

    public final boolean lessThan (Value that) throws ScriptException {
        // Computed as not (that <= this): with this 3 and that 5, 5 <= 3 is false, so the result
        // is true.
        if (! that.lessOrEqual(this)) return true;
        return false;
    }

    public final boolean greaterOrEqual (Value that) throws ScriptException {
        if (that.lessOrEqual(this)) return true;
        return false;
    }

    public final boolean lessThan (IntValue that) {
        if (this.value < that.value) return true;
        return false;
    }

    public final boolean lessThan (CharValue that) {
        if (this.value < that.value) return true;
        return false;
    }

    public final boolean lessThan (PageCount that) {
	if (FixedMath.toFixed(this.value) < that.value.value) return true;
        return false;
    }

    public final boolean lessThan (FloatValue that) {
        if (this.value < that.value) return true;
        return false;
    }

    public final boolean lessOrEqual (IntValue that) {
        if (this.value <= that.value) return true;
        return false;
    }

    public final boolean lessOrEqual (CharValue that) {
        if (this.value <= that.value) return true;
        return false;
    }

    public final boolean lessOrEqual (PageCount that) {
	if (FixedMath.toFixed(this.value) <= that.value.value) return true;
        return false;
    }

    public final boolean lessOrEqual (FloatValue that) {
        if (this.value <= that.value) return true;
        return false;
    }

    public final Value operate(Value context, Value target) throws ScriptException {
        return context.combine(this, target);
    }

    public final Value combine(FloatValue context, Value target) {
	// Mixing with a float yields a FloatValue holder; the caller stores the actual result into it
	// afterwards.
	if (target != null && 0 == target.refCount && target instanceof FloatValue) {
	    return target;
	} else {
	    return new FloatValue(0.0f);
	}
    }

    public final Value combine(IntValue context, Value target) {
	if (target != null && 0 == target.refCount && target instanceof IntValue) {
	    return target;
	} else {
	    return new IntValue(0);
	}
    }

    public final Value combine(CharValue context, Value target) {
	// Int combined with char produces an int holder, same rule as int with int.
	if (target != null && 0 == target.refCount && target instanceof IntValue) {
	    return target;
	} else {
	    return new IntValue(0);
	}
    }
    
    public final Value convert(Value target, int kind) throws ScriptException {
	// Kind codes 1, 3, 4 and 5 select char, float, PageCount and string; any other kind throws
	// ScriptException(22, -1). A non-null target receives the converted value through its own toX
	// method instead of a new object being built.
	switch (kind) {
	case 1:
	    if (target == null) {
		return new CharValue((char)(value));
	    }
	    else {
		return target.toChar((char)(value));
	    }
	case 3:
	    if (target == null) {
		return new FloatValue((float)(value));
	    }
	    else {
		return target.toFloat((float)(value));
	    }
	case 4:
	    if (target == null) {
		return new PageCount(FixedMath.toFixed(value));
	    }
	    else {
		return target.toByte(FixedMath.toFixed(value));
	    }
	case 5:
	    if (target == null) {
		return new StringValue(asString());
	    }
	    else {
		return target.toStr(asString());
	    }
	}
	
	throw new ScriptException(22, -1);
	
    }
    
    public final IntValue toInt(int i) {
        // An unshared instance is overwritten in place; once referenced elsewhere, a new IntValue
        // is returned so other holders keep their value.
        if (0 == super.refCount) {
            value = i;
	    return this;
        }
        return new IntValue(i);
    }
};

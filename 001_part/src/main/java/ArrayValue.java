/**
 * Wraps a Value array as a script value: elements are read and written by integer index, reported
 * by length, copied in bulk, and compared by array identity through double dispatch from accept.
 */
public final class ArrayValue extends Value {
    public Value[] elements = new Value[0];
    public byte kind = (byte)-1;
    public Value tag = null;
    
    public static final ArrayValue of (Value target, Value[] elements, byte kind) {
	ArrayValue result;
	// A target with refCount 0 is recycled in place instead of allocating; any other target, null
	// included, yields a fresh instance.
	if (target instanceof ArrayValue && 0 == target.refCount) {
	    result = (ArrayValue)target;
	    result.elements = elements;
	    result.kind = kind;
	} else {
	    result = new ArrayValue();
	    result.elements = elements;
	    result.kind = kind;
	}
	return result;
    }

    public final Value getAt(Value that, Value target) throws ScriptException {
	return elements[that.asInt()];
    }
    
    public final void setAt(Value that, Value target) throws ScriptException {
	elements[target.asInt()] = that;
	// Marking the stored value -1 keeps of and operate from recycling it as a result target,
	// because they reuse only instances whose count is 0.
	that.refCount = -1;
    }

    public final Value length(Value target) {
	if (target == null) return new IntValue(this.elements.length);
	return target.toInt(this.elements.length);
    }

    public final Value[] asArray() {
	return this.elements;
    }

    public final void arraycopy(Value from, Value to, Value index, Value length) throws ScriptException {
	// The destination is obtained through asArray, so a destination that keeps the Value default
	// throws ScriptException 4 before anything is copied.
	System.arraycopy(this.elements, from.asInt(), to.asArray(), index.asInt(), length.asInt());
    }
    
    public final boolean accept(Value that) throws ScriptException {
	// Double dispatch: that.equalTo(this) selects the ArrayValue overload on the other operand's
	// class.
	return that.equalTo(this);
    }
    
    public final boolean equalTo(ArrayValue that) {
	// Equal only when both share the same backing array; equal contents in distinct arrays compare
	// false.
	if (this.elements == that.elements) return true;
	return false;
    }
    
    public final boolean equalTo(CharArrayValue that) {
	return false;
    }

    public final boolean equalTo(ArrayValue2 that) {
	return false;
    }
  
    public final boolean equalTo(ObjectValue that) {
	return false;
    }
  
    public final boolean equalTo(StringValue that) {
	return false;
    }
};

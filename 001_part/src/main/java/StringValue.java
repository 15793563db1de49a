/**
 * Wraps text held in a TextBuffer as a script value. It supports concatenation, character and
 * length access, equality by content, and reuse of result targets. Containment, decoding and
 * method execution are forwarded to the buffer.
 */
public final class StringValue extends Value {
    private TextBuffer buffer;
    
    public StringValue() {
	// Starts the buffer with null text; add or toStr can fill it in place later.
	this.buffer = new TextBuffer (null);
    }

    public StringValue(String string) {
	this.buffer = new TextBuffer(string);
    }
    
    public final void add(Value v1, Value v2) throws ScriptException {
	// Concatenates v1 then v2 into this instance and overwrites its text rather than returning a
	// new value; an operand without asString throws code 4.
	this.buffer.text = new StringBuffer().append(v1.asString()).append(v2.asString()).toString();
    }
    
    public final String asString() {
	return this.buffer.text;
    }
    
    public final Value getAt(Value that, Value target) throws ScriptException {
	// With a target, the character is produced by target.toChar so the target may supply the
	// result object; for example, text "abc" with index 1 yields 'b'.
	if (target == null) return new CharValue(this.buffer.text.charAt(that.asInt()));
	return target.toChar(this.buffer.text.charAt(that.asInt()));
    }
    
    public final Value length(Value target) {
	if (target == null) return new IntValue(this.buffer.text.length());
	return target.toInt(this.buffer.text.length());
    }
    
    public final boolean accept(Value that) throws ScriptException {
	return that.equalTo(this);
    }
    
    public final boolean equalTo(StringValue that) {
	return this.buffer.text.equals(that.buffer.text);
    }
    
    public final boolean equalTo(ArrayValue that) {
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
  
    public final Value operate(Value context, Value target) {
	// Chooses the result object for combinations: an unshared StringValue target (refCount 0) is
	// returned for reuse, while a null, shared, pinned or non-string target gets a new empty
	// StringValue. The context argument is not consulted.
	if (target != null && 0 == target.refCount && target instanceof StringValue) {
	    return target;
	} else {
	    return new StringValue();
	}
     }
    
    /**
     * All four combine overloads delegate to operate, so the operand type does not affect which
     * result object is chosen.
     */
    public final Value combine(IntValue context, Value target) {
	return operate(context, target);
    }
    
    public final Value combine(CharValue context, Value target) {
	return operate(context, target);
    }
    
    public final Value combine(PageCount context, Value target) {
	return operate(context, target);
    }

    public final Value combine(FloatValue context, Value target) {
	return operate(context, target);
    }

    public final StringValue toStr(String s) {
	// The text is overwritten only when this instance is unshared, yet a new StringValue holding s
	// is returned either way.
	if (0 == this.refCount) buffer.text = s;
	return new StringValue(s);
    }
  
    public final boolean contains(Value element) {
	return this.buffer.accept(element);
    }

    public final Value decode (int hash, byte[] bytes, int offset, int length) {
	return this.buffer.send(hash, bytes, offset, length);
    }

    public final void execute(Context context, IndexValue method, Value[] arguments, int base) throws ScriptException {
        try {
	    this.buffer.process(context, method, arguments, base);
	} catch (ClassCastException e) {
	    throw new ScriptException(22, -1);
	}
    }
};

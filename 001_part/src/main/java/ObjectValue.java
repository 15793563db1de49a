/**
 * Wraps a ProtocolHandler as a script value and forwards membership tests, decoding and method
 * execution to it; two instances are equal only when they wrap the same handler.
 */
public final class ObjectValue extends Value {
    private ProtocolHandler context;

    public ObjectValue (ProtocolHandler context) {
	this.context = context;
    }
    
    public final boolean accept(Value that) throws ScriptException {
	return that.equalTo(this);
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
	if (that.context == this.context) return true;
	return false;
    }

    public final boolean equalTo(StringValue that) {
	return false;
    }

    public final boolean contains(Value that) throws ScriptException {
	return this.context.accept (that);
    }

    public final Value getElement (int index) throws ScriptException {
	// Element reads ignore the index and return the handler's static default response.
	return ProtocolHandler.getDefaultResponse ();
    }

    public final void setElement (Value that, int index) throws ScriptException {
	// Element writes ignore both the value and the index and only call the handler's static reset.
	ProtocolHandler.reset ();
    }

    public final Value decode(int hash, byte[] bytes, int offset, int length) {
	return this.context.send(hash, bytes, offset, length);
    }

    public final void execute(Context context, IndexValue method, Value[] arguments, int base) throws ScriptException {
	// Runtime errors from the handler become script errors: bad indexes map to code 27 and failed
	// casts to code 22, while other exceptions pass through unchanged.
	try {
	    this.context.process(context, method, arguments, base);
	} catch (IndexOutOfBoundsException e) {
	    throw new ScriptException(27, -1);
	} catch (ClassCastException e) {
	    throw new ScriptException(22, -1);
	}
    }

    public final ProtocolHandler getContext () throws ScriptException {
	// A null handler is reported as code 8 rather than returned.
	if (this.context == null) throw new ScriptException(8, -1);
	return this.context;
    }
};

/**
 * Array-like value that wraps an ObjectValue2. It keeps its own copy of the source's values array
 * and forwards function lookup, containment and decode to the source. getElement and setElement
 * turn any indexing failure into ScriptException code 14. Equality compares the element arrays by
 * reference. Every string, index and generic array operation throws, and the ones that check
 * Context.NONE give code 8 for it and 4 otherwise.
 */
public final class ArrayValue2 extends Value
{

	private Value[] elements;

	private ObjectValue2 source;

	/**
	 * With no source and no elements, element access throws code 14 and contains returns false.
	 */
	public ArrayValue2()
	{
		this.elements = null;
		this.source = null;
	}

	public ArrayValue2(final ObjectValue2 src)
	{
		this.source = src;

		final int capacity = src.values.length;
		// The copy is shallow: writes through setElement do not touch src.values, but both arrays
		// refer to the same Value objects.
		this.elements = new Value[capacity];
		System.arraycopy(src.values, 0, this.elements, 0, capacity);
	}

	/**
	 * Evaluates the acceptance of this Value by being assigned to the given
	 * target Value.
	 * 
	 * @param target
	 *            the Value to which this Value is to be assigned.
	 * @return true if this Value can be assigned to target; otherwise false.
	 */
	public final boolean accept(final Value target) throws ScriptException
	{
		/* dispatch to evaluate target's compatibility with me */
		return target.equalTo(this);
	}

	public final boolean equalTo(final ArrayValue v)
	{
		return false;
	}

	public final boolean equalTo(final CharArrayValue v)
	{
		return false;
	}

	public final boolean equalTo(final ArrayValue2 v)
	{
		// Each constructor call makes its own array, so two wrappers of the same source still
		// differ. Only the same instance, or two instances whose elements are both null, compare
		// equal.
		return v.elements == this.elements;
	}

	public final boolean equalTo(final ObjectValue v)
	{
		return false;
	}

	public final boolean equalTo(final StringValue v)
	{
		return false;
	}

	public final boolean equalTo(final PageCount pageCount)
	{
		return false;
	}

	public final FunctionValue getFunction(int i)
	{
		return this.source.instructions[i];
	}

	public final boolean contains(Value value)
	{
		if (this.source == null)
			return false;
		else
			return this.source.contains(value);
	}

	public final Value getElement(int index) throws ScriptException
	{
		// Any failure, such as an index outside 0..length-1 or a null elements array, is reported
		// as ScriptException code 14.
		try
		{
			return this.elements[index];
		}
		catch (Exception e)
		{
			throw new ScriptException(14, -1);
		}
	}

	public final void setElement(Value v, int index) throws ScriptException
	{
		try
		{
			// The value's refCount is set to -1 before the array store is attempted.
			v.refCount = -1;
			this.elements[index] = v;
		}
		catch (Exception e)
		{
			throw new ScriptException(14, -1);
		}
	}

	public final Value decode(
		int hash,
		byte[] bytes,
		int offset,
		int length)
	{
		return this.source.decode(hash, bytes, offset, length);
	}

	public final String asString() throws ScriptException
	{
		// Context.NONE gets code 8 and any other instance gets code 4, the same split used by
		// getAt, arraycopy, setAt and length.
		if (this == Context.NONE)
			throw new ScriptException(8, -1);
		else
			throw new ScriptException(4, -1);
	}

	public final int asIndex() throws ScriptException
	{
		throw new ScriptException(8, -1);
	}

	public final Value[] asArray() throws ScriptException
	{
		throw new ScriptException(8, -1);
	}

	public final char[] asChars() throws ScriptException
	{
		throw new ScriptException(8, -1);
	}

	public final ProtocolHandler getContext() throws ScriptException
	{
		throw new ScriptException(8, -1);
	}

	public final Value getAt(Value index, Value result) throws ScriptException
	{
		if (this == Context.NONE)
			throw new ScriptException(8, -1);
		else
			throw new ScriptException(4, -1);
	}

	public final void arraycopy(Value from, Value to, Value index, Value length)
		throws ScriptException
	{
		if (this == Context.NONE)
			throw new ScriptException(8, -1);
		else
			throw new ScriptException(4, -1);
	}

	public final void setAt(Value index, Value v) throws ScriptException
	{
		if (this == Context.NONE)
			throw new ScriptException(8, -1);
		else
			throw new ScriptException(4, -1);
	}

	public final Value length(Value result) throws ScriptException
	{
		if (this == Context.NONE)
			throw new ScriptException(8, -1);
		else
			throw new ScriptException(4, -1);
	}

}

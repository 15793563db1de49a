public final class CharArrayValue extends Value
{

	private char[] chars; // array elements

	public CharArrayValue(int length)
	{
		chars = new char[length];
	}

	public final Value getAt(
		Value index,
		Value result) throws ScriptException
	{
		if (result == null)
			return new CharValue(chars[index.asInt()]);
		else
			return result.toChar(chars[index.asInt()]);
	}

	public final void setAt(Value v, Value index) throws ScriptException
	{
		chars[index.asInt()] = v.asChar();
	}

	public final Value length(Value result)
	{
		if (result == null)
			return new IntValue(chars.length);
		else
			return result.toInt(chars.length);
	}

	public final char[] asChars()
	{
		return chars;
	}

	public final void arraycopy(Value from, Value to, Value index, Value length)
		throws ScriptException
	{
		System.arraycopy(
			this.chars,
			from.asInt(),
			to.asChars(),
			index.asInt(),
			length.asInt());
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
		return v.chars == this.chars;
	}

	public final boolean equalTo(final ArrayValue2 v)
	{
		return false;
	}

	public final boolean equalTo(final ObjectValue v)
	{
		return false;
	}

	public final boolean equalTo(final StringValue v)
	{
		return false;
	}

	public final boolean contains(Value value)
	{
		return false;
	}

}

public final class ObjectValue2 extends Value
{

	public Value[] members = null;

	public Value[] elements;

	public Value[] values;

	/** code array */
	public FunctionValue[] instructions = null;

	/** cache of variable names */
	public CacheTable cache = null;

	public final FunctionValue getFunction(int i)
	{
		return this.instructions[i];
	}

	/**
	 * Wraps this object in a new array value.
	 * 
	 * @return the ArrayValue2 instance created for this ObjectValue.
	 */
	public final Value asInstance()
	{
		// Every call makes a fresh wrapper with its own copy of values, so two results are never
		// equalTo each other.
		return new ArrayValue2(this);
	}

	public final boolean contains(final Value value)
	{
		// Matches by reference only. With null members, only this object itself matches.
		if (this == value)
			return true;

		if (null != this.members)
		{
			for (int i = 0; i < this.members.length; i++)
			{
				if (this.members[i] == value)
					return true;
			}
		}
		return false;
	}

	public final Value getElement(int index) throws ScriptException
	{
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
			v.refCount = -1;
			this.elements[index] = v;
		}
		catch (Exception e)
		{
			throw new ScriptException(14, -1);
		}
	}

	/**
	 * Looks up the function stored in the cache under the given key bytes.
	 */
	public final Value decode(
		int hash,
		byte[] bytes,
		int offset,
		int length)
	{
		try
		{
			// A payload that is not a FunctionValue fails the cast.
			return (FunctionValue) this.cache.get(
				hash,
				bytes,
				offset,
				length);
		}
		catch (Throwable e)
		{
			// A cache miss (code 15) is rethrown as code 20. Other throwables pass through
			// unchanged.
			if (e instanceof ScriptException)
				((ScriptException) e).code = 20;
			throw ProtocolHandler.<RuntimeException>sneakyThrow(e);
		}
	}

}

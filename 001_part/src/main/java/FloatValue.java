/**
 * Holds a mutable float operand: each arithmetic method overwrites value with the result of two
 * operands read through asFloat. Equality, comparison and operate use double dispatch, where the
 * generic method calls back into the other operand, which then picks the overload for this type.
 * Comparisons against PageCount use the scaled asIndex form, not the raw float.
 */
public final class FloatValue extends Value
{
	public float value = 0F;
	
	public FloatValue(final float value)
	{
		this.value = value;
	}
	
	public final void add(final Value x, final Value y)
	throws ScriptException
	{
		this.value = x.asFloat() + y.asFloat();
	}
	
	public final void decrement()
	{
		--this.value;
	}

	public final float asFloat()
	{
		return this.value;
	}

	/**
	 * Scales by 4096 and truncates toward zero, e.g. 1.5 gives 6144 and -0.3 gives -1228.
	 */
	public final int asIndex()
	{
		return (int)(this.value * 4096F);
	}

	public final int asInt()
	{
		return (int)this.value;
	}

	public final String asString()
	{
		return Float.toString(this.value);
	}

	public final void increment()
	{
		++this.value;
	}

	public final void multiply(final Value x, final Value y)
	throws ScriptException
	{
		this.value = x.asFloat() * y.asFloat();
	}
	
	public final void divide(final Value x, final Value y)
	throws ScriptException
	{
		try
		{
			this.value = x.asFloat() / y.asFloat();
		}
		catch (final ArithmeticException e)
		{
			if (0F == y.asFloat())
				throw new ScriptException(5, -1);
		}
	}
	
	public final void remainder(final Value x, final Value y)
	throws ScriptException
	{
		try
		{
			this.value = x.asFloat() % y.asFloat();
		}
		catch (final ArithmeticException e)
		{
			if (0F == y.asFloat())
				throw new ScriptException(5, -1);
		}
	}
	
	public final void negate(final Value x)
	throws ScriptException
	{
		this.value = -x.asFloat();
	}
	
	public final void subtract(final Value x, final Value y)
	throws ScriptException
	{
		this.value = x.asFloat() - y.asFloat();
	}
	
	public final Value copy()
	{
		return new FloatValue(this.value);
	}
	
	/**
	 * Reuses this object while its refCount is zero, so a temporary is overwritten in place; a
	 * referenced value keeps its value and a new one is returned.
	 */
	public final FloatValue toFloat(final float v)
	{
		if (0 == this.refCount)
		{
			this.value = v;
			return this;
		}
		return new FloatValue(v);
	}
	
	/**
	 * Hands itself to x so that x's equalTo overload for FloatValue does the comparison.
	 */
	public final boolean accept(final Value x)
	throws ScriptException
	{
		return x.equalTo(this);
	}
	
	public final boolean equalTo(final IntValue x)
	{
		if (this.value == x.value) return true;
		return false;
	}
	
	public final boolean equalTo(final CharValue x)
	{
		if (this.value == x.value) return true;
		return false;
	}
	
	public final boolean equalTo(final PageCount x)
	{
		if (this.asIndex() == x.value.value) return true;
		return false;
	}
	
	public final boolean equalTo(final FloatValue x)
	{
		if (this.value == x.value) return true;
		return false;
	}
	
	/**
	 * Computed as the negation of x <= this through x's lessOrEqual overload, which makes it this
	 * < x.
	 */
	public final boolean lessThan(final Value x)
	throws ScriptException
	{
		if (false == x.lessOrEqual(this)) return true;
		return false;
	}
	
	public final boolean lessThan(final IntValue x)
	{
		if (this.value < x.value) return true;
		return false;
	}
	
	public final boolean lessThan(final CharValue x)
	{
		if (this.value < x.value) return true;
		return false;
	}
	
	public final boolean lessThan(final PageCount x)
	{
		if (this.asIndex() < x.value.value) return true;
		return false;
	}
	
	public final boolean lessThan(final FloatValue x)
	{
		if (this.value < x.value) return true;
		return false;
	}
	
	/**
	 * Same dispatch as lessThan: this >= x holds when x's lessOrEqual says x <= this.
	 */
	public final boolean greaterOrEqual(final Value x)
	throws ScriptException
	{
		if (x.lessOrEqual(this)) return true;
		return false;
	}
	
	public final boolean lessOrEqual(final IntValue x)
	{
		if (this.value <= x.value) return true;
		return false;
	}
	
	public final boolean lessOrEqual(final CharValue x)
	{
		if (this.value <= x.value) return true;
		return false;
	}
	
	public final boolean lessOrEqual(final PageCount x)
	{
		if (this.asIndex() <= x.value.value) return true;
		return false;
	}
	
	public final boolean lessOrEqual(final FloatValue x)
	{
		if (this.value <= x.value) return true;
		return false;
	}
	
	/**
	 * x picks the combine overload for its own type, passing this and y back.
	 */
	public final Value operate(final Value x, final Value y)
	throws ScriptException
	{
		return x.combine(this, y);
	}
	
	/**
	 * Each overload returns the holder for a float result: y when it is a FloatValue with refCount
	 * zero, otherwise a new FloatValue(0).
	 */
	public final Value combine(final IntValue x, Value y)
	{
		if (null != y && 0 == y.refCount && y instanceof FloatValue)
			return y;
		return new FloatValue(0F);
	}
	
	public final Value combine(final CharValue x, Value y)
	{
		if (null != y && 0 == y.refCount && y instanceof FloatValue)
			return y;
		return new FloatValue(0F);
	}
	
	public final Value combine(final PageCount x, Value y)
	{
		if (null != y && 0 == y.refCount && y instanceof FloatValue)
			return y;
		return new FloatValue(0F);
	}
	
	public final Value combine(final FloatValue x, Value y)
	{
		if (null != y && 0 == y.refCount && y instanceof FloatValue)
			return y;
		return new FloatValue(0F);
	}
	
	/**
	 * Codes 2, 5, 1 and 4 select Int, Str, Char and PageCount; a non-null target is asked to take
	 * the value through its toX method, and any other code gives 22. The Int cast truncates toward
	 * zero, so -2.7 becomes -2.
	 */
	public final Value convert(Value target, final int type)
	throws ScriptException
	{
		switch (type)
		{
			case 2:		// Int
				if (null != target) return target.toInt((int)this.value);
				return new IntValue((int)this.value);
			case 5:		// Str
				if (null != target) return target.toStr(Float.toString(this.value));
				return new StringValue(Float.toString(this.value));
			case 1:		// Char
				if (null != target) return target.toChar((char)this.value);
				return new CharValue((char)this.value);
			case 4: 	// PageCount
				if (null != target) return target.toByte(this.asIndex());
				return new PageCount(this.asIndex());
		}
		throw new ScriptException(22, -1);
	}
}

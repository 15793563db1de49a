/**
 * A value holding an integer index. When invoked, it passes itself to the value in the given
 * register slot, which executes against the following slots.
 */
public final class IndexValue extends Value
{
	public int index;

	public IndexValue(final int i)
	{
		this.index = i;
	}

	public final void invoke(final Context c, final Value[] registers, final int slot, final int number)
	throws ScriptException
	{
		try
		{
			registers[slot].execute(c, this, registers, slot + 1);
		}
		catch (final NullPointerException e)
		{
			// A null register is reported as script error 8, and an out-of-range slot as error 4.
			throw new ScriptException(8, -1);
		}
		catch (final IndexOutOfBoundsException e)
		{
			throw new ScriptException(4, -1);
		}
	}
}

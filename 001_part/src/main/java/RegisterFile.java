/**
 * Register storage for values plus a prototype table. setRegister grows the values array in steps
 * of 0x20, and each clear method resets its array to 0x20 empty slots.
 */
public final class RegisterFile
{
	public Value[] values = new Value[0x20];	
	public FunctionValue[] prototypes = new FunctionValue[0x20];
	
	public final void setRegister(final Value x, final int slot)
	{
		// Every value stored here has its refCount set to -1.
		x.refCount = -1;
		final Value[] registers = this.values;
		int j = registers.length;
		if (slot >= j)
		{
			// For example, slot 70 with length 32 steps through 64 to 96, the first size above the
			// slot.
			for (j += 0x20; slot >= j; j += 0x20);
			// Always grow the set by at least a block's worth.
			this.values = new Value[j];
			System.arraycopy(registers, 0, this.values, 0, registers.length);
		}
		this.values[slot] = x;
	}
	
	public final void clearValues()
	{
		this.values = new Value[0x20];
	}
	
	public final void clearPrototypes()
	{
		this.prototypes = new FunctionValue[0x20];
	}
}

public final class Position
{
	public IntPair node = null;

	/** start position */
	public int start;

	/** end position */
	public int end;
}

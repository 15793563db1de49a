/**
 * Holds a byte buffer with a current position and flags marking it loaded and final.
 */
public final class Block
{
	public boolean isFinal;
	public boolean isLoaded;
	public byte[] data;
	public int position;
}

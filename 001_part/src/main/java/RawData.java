/**
 * Holds a byte array and a flag saying whether it is compressed.
 */
public final class RawData
{
	public byte[] data;
	public boolean compressed;
}

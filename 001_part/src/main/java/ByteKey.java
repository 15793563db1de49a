/**
 * Lets a byte array act as a hash key by content: equals needs equal length and equal bytes, while
 * hashCode mixes in at most the last four bytes.
 */
public final class ByteKey
{
	public byte[] bytes = null;
	
	public ByteKey(final byte[] bytes)
	{
		this.bytes = bytes;
	}
	
	public final boolean equals(final Object o)
	{
		if (null == o || false == (o instanceof ByteKey))
			return false;
			
		final byte[] oBytes = ((ByteKey)o).bytes;
		if (oBytes.length != bytes.length)
			return false;
		
		for (int i=oBytes.length - 1; i>=0; --i)
			if (oBytes[i] != bytes[i])
				return false;
		
		return true;
	}
	
	/**
	 * E.g. {1, 2} hashes to 2 | 1 << 8 = 258; equals still separates keys that share their last
	 * four bytes.
	 */
	public final int hashCode()
	{
		if (null == this.bytes)
			return 0;
			
		final int i = this.bytes.length - 1;
		
		switch (this.bytes.length)
		{
			case 0:
				return 0;
			case 1:
				return this.bytes[i];
			case 2:
				return (this.bytes[i] | this.bytes[i-1] << 8);
			case 3:
				return (this.bytes[i] | this.bytes[i-1] << 8 | this.bytes[i-2] << 16);
		}
		return (this.bytes[i] | this.bytes[i-1] << 8 | this.bytes[i-2] << 16 | this.bytes[i-3] << 24);
	}
}

import java.util.Hashtable;

/**
 * Entry holding either an Integer or a ByteKey value together with its
 * attributes.
 */
public final class TypedValue
{

	/** value holds a ByteKey rather than an Integer */
	public boolean isDirect;

	/** write access allowed */
	public boolean writable = true;

	/** undefined flag */
	private boolean undefinedFlag = false;

	/** integer or byte-array value */
	public Object value = null;

	public Object reserved = null;

	public int flags = 0;

	/** attributes */
	public Hashtable attributes = null;

	/**
	 * Creates an entry marked as undefined.
	 * 
	 * @return the undefined entry.
	 */
	public static TypedValue createUndefined()
	{
		TypedValue entry = new TypedValue();

		entry.undefinedFlag = true;
		entry.isDirect = false;
		entry.writable = false;

		return entry;
	}

	/**
	 * Creates an entry holding two values packed into one Integer.
	 * 
	 * @param offset
	 *            value stored in the high 16 bits.
	 * @param length
	 *            value stored in the low 16 bits.
	 * @param attr
	 *            hashtable of attributes.
	 */
	public static TypedValue ofIntPair(
		int offset,
		int length,
		Node base,
		Hashtable attr)
	{
		TypedValue entry = new TypedValue();

		entry.writable = false;
		entry.isDirect = false;
		entry.value = new Integer(TypedValue.pack(offset, length));
		entry.reserved = null;
		entry.attributes = attr;

		return entry;
	}

	/*
	 * shifts high into the upper 16 bits and keeps the low 16 bits of low.
	 */
	public static int pack(int high, int low)
	{
		return (high << 16) | (low & 0X0000FFFF);
	}

	/**
	 * Creates an entry from its serialized form: a flag byte followed either by
	 * a 4-byte little-endian integer or by the key bytes.
	 * 
	 * @param data
	 *            primitive data.
	 */
	public TypedValue(byte[] data)
	{
		// first byte is direct data flag
		isDirect = (data[0] & 1) == 1;
		undefinedFlag = false;
		writable = false;

		// if not direct then primitive
		if (! isDirect)
		{
			value =
				new Integer(
					((data[1] & 0xFF) | ((data[2] & 0xFF) << 8) | ((data[3] & 0xFF) << 16) | (data[4] << 24)));
		}
		else
		{
			value = new ByteKey(new byte[data.length - 1]);
			System.arraycopy(
				data, // source array
				1, // source offset
				((ByteKey) value).bytes, // dest array
				0, // dest offset
				((ByteKey) value).bytes.length); // dest length
		}
	}

	/**
	 * Creates an entry holding a byte key.
	 * 
	 * @param value
	 *            key of the entry.
	 * @param attr
	 *            hashtable of attributes.
	 */
	public static TypedValue ofObject(
		ByteKey value,
		Node base,
		Hashtable attr)
	{
		TypedValue entry = new TypedValue();

		entry.writable = false;
		entry.isDirect = true;
		entry.value = value;
		entry.reserved = null;
		entry.attributes = attr;

		return entry;
	}

	public static TypedValue create()
	{
		return new TypedValue();
	}

	private TypedValue()
	{
	}

	/**
	 * checks the equality of mapping objects.
	 * 
	 * @param cmp
	 *            mapping object to compare.
	 * @return true when the flags and the values of both objects are equal.
	 */
	public final boolean equals(Object cmp)
	{
		if ((cmp == null) || (! (cmp instanceof TypedValue)))
			return false;

		TypedValue mapping = (TypedValue) cmp;

		// are they of the same type?
		if ((isDirect != mapping.isDirect)
			|| (writable != mapping.writable)
			|| (undefinedFlag != mapping.undefinedFlag))
			return false;

		// is at least one of them undefined
		if (value == null || mapping.value == null)
		{
			if (value == null && mapping.value == null)
				return true;
			else
				return false;
		}

		// compare the values
		return value.equals(mapping.value);
	}

	/**
	 * returns a string representation of the object.
	 * 
	 * @return a string representation of the Mapping object.
	 */
	public final String toString()
	{
		if (value == null)
			return "undefined";
		else if (!isDirect)
			return value + "";
		else
			return new String(((ByteKey) value).bytes);
	}
}

/*
 * Chained hash table of Frame entries, each found only when both an int hash and a byte-string key
 * match. Capacity steps through 127, 251, 509 and 1021, growing by one step when the entry count
 * has reached 75 percent before an insert; after 1021 the chains just lengthen. put copies the key
 * bytes and records an owning RegisterFile that removeFor later uses to unlink entries, while
 * putKeyed keeps the caller's array. A miss in get throws ScriptException code 15 carrying the key
 * text.
 */
import java.util.Enumeration;

public final class CacheTable
{
	/** load factor in percent */
	private static int loadFactor = 75;

	/** table capacity values */
	private static int[] capacities = new int[] { 127, 251, 509, 1021 };

	/** actual index in the capacities array */
	private byte sizeIndex = 0;

	/** threshold for rehashing table */
	private int threshold;

	/** bucket array */
	public Frame[] buckets;

	/** number of table entries */
	private int size;

	/** flag allow replacing */
	public boolean allowReplace;

	/**
	 * Constructs a new, empty table with the smallest capacity.
	 */
	public CacheTable()
	{
		this.buckets = new Frame[CacheTable.capacities[this.sizeIndex]];
		// For the first capacity this is 127 * 75 / 100 = 95 in integer arithmetic.
		this.threshold =
			CacheTable.capacities[this.sizeIndex] * CacheTable.loadFactor / 100;

		this.allowReplace = true;
	}

	public final boolean put(
		int key,
		byte[] bytes,
		int offset,
		int length,
		Object value,
		RegisterFile parent)
	{
		if (this.size >= this.threshold)
			rehash();

		Frame[] tbl = this.buckets;

		// Masking the sign bit keeps the index non-negative; a key of -1 becomes 2147483647, and
		// 2147483647 % 127 = 7.
		int index = (key & 0x7FFFFFFF) % tbl.length;

		Frame entry;

		// iterate over entries in bucket
		for (entry = tbl[index]; null != entry; entry = entry.next)
		{
			// Equal hashes are not enough: bytes offset through offset + length - 1 must match the
			// stored key byte for byte.
			if (key == entry.key)
			{
				int j = offset;
				boolean result = false;

				if (entry.data.length == length)
				{
					result = true;
					for (int i = 0; i < length; i++)
					{
						if (bytes[j++] != entry.data[i])
						{
							result = false;
							break;
						}
					}
				}

				if (result)
				{
					// With replacing disabled an existing key keeps its payload and the call
					// reports false.
					if (this.allowReplace)
					{
						entry.payload = value;
						return true;
					}
					else
						return false;
				}
			}
		}

		// New entries go to the head of the chain; the key bytes are copied, so the caller may
		// reuse its buffer.
		entry = new Frame();

		entry.data = new byte[length];
		System.arraycopy(bytes, offset, entry.data, 0, length);
		entry.key = key;
		entry.payload = value;
		entry.next = tbl[index];
		entry.function = parent;
		tbl[index] = entry;

		this.size++;

		return true;
	}

	public final boolean putKeyed(int key, byte[] bytes, Object value)
	{
		if (this.size >= this.threshold)
			rehash();

		int length = bytes.length;

		Frame[] tbl = this.buckets;

		int index = (key & 0x7FFFFFFF) % tbl.length;

		Frame entry;

		// iterate over entries in bucket
		for (entry = tbl[index]; null != entry; entry = entry.next)
		{
			if (key == entry.key)
			{
				boolean result = false;

				if (entry.data.length == length)
				{
					result = true;
					for (int i = 0; i < length; i++)
					{
						if (bytes[i] != entry.data[i])
						{
							result = false;
							break;
						}
					}
				}

				if (result)
				{
					if (this.allowReplace)
					{
						entry.payload = value;
						return true;
					}
					else
						return false;
				}
			}
		}

		entry = new Frame();

		// The caller's array becomes the key without copying, and no owning function is recorded.
		entry.data = bytes;
		entry.key = key;
		entry.payload = value;
		entry.next = tbl[index];
		tbl[index] = entry;

		this.size++;

		return true;
	}

	public final Object get(int key, byte[] bytes, int offset, int length)
	{
		Frame[] tbl = this.buckets;

		for (Frame entry = tbl[(key & 0x7FFFFFFF) % tbl.length]; null != entry; entry =
			entry.next)
		{
			if (key == entry.key)
			{
				int j = offset;
				boolean result = false;

				if (entry.data.length == length)
				{
					result = true;
					for (int i = 0; i < length; i++)
					{
						if (bytes[j++] != entry.data[i])
						{
							result = false;
							break;
						}
					}
				}

				if (result)
				{
					return entry.payload;
				}
			}
		}

		// The key bytes are decoded with the platform default charset; sneakyThrow lets the
		// checked ScriptException leave a method that declares none.
		String variableName =
			new String(bytes, offset, length);

		ScriptException sce =
			new ScriptException(15, -1, variableName);
		throw ProtocolHandler.<RuntimeException>sneakyThrow(sce);
	}

	/**
	 * rehash the table to the next larger size.
	 */
	private void rehash()
	{
		Frame[] oldMap = this.buckets;
		int oldSize = this.buckets.length;
		int newSize;
		Frame old;

		// At the largest capacity the buckets and threshold stay as they are.
		if (this.sizeIndex >= CacheTable.capacities.length - 1)
			return;
		this.sizeIndex++;
		newSize = CacheTable.capacities[this.sizeIndex];
		this.buckets = new Frame[newSize];
		// Successive thresholds are 95, 188, 381 and 765.
		this.threshold =
			CacheTable.capacities[this.sizeIndex]
				* CacheTable.loadFactor
				/ 100;

		Frame[] tbl = this.buckets;

		// Entries are relinked, not copied, so size is unchanged; each chain's order comes out
		// reversed.
		for (int i = oldSize; i-- > 0;)
		{
			for (Frame entry = oldMap[i]; null != entry;)
			{
				old = entry;
				entry = entry.next;

				int index = (old.key & 0x7FFFFFFF) % newSize;

				old.next = tbl[index];
				tbl[index] = old;
			}
		}
	}

	/**
	 * empty the table.
	 */
	public final void clear()
	{
		Frame[] tbl = this.buckets;

		// Capacity and sizeIndex are kept, so a cleared table does not shrink.
		for (int index = tbl.length; --index >= 0;)
			tbl[index] = null;

		this.size = 0;
	}

	/*
	 * Removes the buckets whose first entry holds an ObjectValue2.
	 */
	public final void removeObjectEntries()
	{
		Frame[] tbl = this.buckets;

		for (int index = tbl.length; --index >= 0;)
		{
			if ((tbl[index] != null)
				&& tbl[index].payload instanceof ObjectValue2)
			{
				tbl[index] = null;
				this.size--;
			}
		}
	}

	public final void removeFor(RegisterFile function)
	{
		Frame entry;

		for (int index = this.buckets.length - 1; index >= 0; index--)
		{
			Frame previous = null;

			for (entry = this.buckets[index]; entry != null; entry = entry.next)
			{
				// previous advances only past kept entries, so consecutive matches are all
				// unlinked.
				if (entry.function.equals(function))
				{
					if (previous == null)
						this.buckets[index] = entry.next;
					else
						previous.next = entry.next;
					this.size--;
				}
				else
					previous = entry;
			}
		}
		// After the removals the table still grows one step unless already at 1021.
		rehash();
	}

	public final byte[] keyOf(Value value)
	{
		if (this.buckets == null)
			return null;

		Frame entry;

		for (int index = this.buckets.length - 1; index >= 0; index--)
		{
			for (entry = this.buckets[index]; entry != null; entry = entry.next)
			{
				// Payloads are compared by identity; the stored key array itself is returned,
				// searching from the last bucket down.
				if (entry.payload == value)
					return entry.data;
			}
		}

		return null;
	}

	/**
	 * return an enumeration over this table.
	 */
	public final Enumeration keys()
	{
		return new HashEnumerator(this, 1);
	}

}

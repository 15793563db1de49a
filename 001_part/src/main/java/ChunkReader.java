/**
 * Parses a binary chunk of tagged blocks, each a tag byte, a 4-byte big-endian length and a
 * payload, into cache entries, function prototypes and objects. load must run first: it sets the
 * shared static register file, records where blocks 0 to 3 lie in the buffer and copies blocks 4
 * to 6 out. skipFunctions, loadFunctionBodies, loadPrototypes and loadFunctions then walk those
 * recorded regions, or a nested region passed in. They report malformed data mostly as
 * ScriptException code 1, index overruns included.
 */
public final class ChunkReader
{
	/**
	 * Static, so every ChunkReader shares the format and register file set by the latest load, and
	 * reset clears them for all instances.
	 */
	private static byte format = 0;
	private static RegisterFile registerFile;
	
	private byte[] data = null;
	
	public int sourceLength = 0;
	private int sourceOffset = 0;
	public int lineInfoLength = 0;
	private int lineInfoOffset = 0;
	public int localsLength = 0;
	private int localsOffset = 0;
	public int upvalueLength = 0;
	private int upvalueOffset = 0;
	
	public byte[] nameBytes = null;
	public byte[] debugBytes = null;
	public byte[] constantBytes = null;
	
	public final void reset()
	{
		format = 0;
		registerFile = null;
		data = null;
		sourceLength = 0;
		sourceOffset = 0;
		lineInfoLength = 0;
		lineInfoOffset = 0;
		localsLength = 0;
		localsOffset = 0;
		upvalueLength = 0;
		upvalueOffset = 0;
		nameBytes = null;
		debugBytes = null;
		constantBytes = null;
	}
	
	/**
	 * Reads the format byte at i, then optional blocks in ascending tag order 0 to 7, each at most
	 * once, and requires the last block to end exactly at the end of bytes.
	 */
	public final void load(final byte[] bytes, int i, final RegisterFile registers) throws ScriptException
	{
		registerFile = registers;
		
		try
		{		
			// Clearing first keeps a block absent from this chunk from keeping the region of an
			// earlier load.
			this.sourceLength = 0; this.sourceOffset = 0;
			this.lineInfoLength = 0; lineInfoOffset = 0;
			this.localsLength = 0; this.localsOffset = 0;
			this.upvalueLength = 0; this.upvalueOffset = 0; 
			this.nameBytes = null;
			this.debugBytes = null;
			this.constantBytes = null;
			this.data = bytes;
		
			ChunkReader.format = bytes[i++];
			if (ChunkReader.format > 1) throw new ScriptException(2, -1);
			
			// A chunk holding only the format byte is accepted and leaves every block empty.
			if (i >= bytes.length) return;
			byte blocktype = bytes[i++];
			
			if (0 == blocktype)
			{
				this.sourceLength = readInt(bytes, i); i += 4;
				// A present block must have a nonzero length; an absent block is shown by leaving
				// its tag out.
				if (0 == this.sourceLength) throw new ScriptException(1, -1);
				this.sourceOffset = i; i += this.sourceLength;
				if (i < bytes.length) blocktype = bytes[i++];
			}
			
			if (1 == blocktype)
			{
				this.lineInfoLength = readInt(bytes, i); i += 4;
				if (0 == this.lineInfoLength) throw new ScriptException(1, -1);
				this.lineInfoOffset = i; i += this.lineInfoLength;
				if (i < bytes.length) blocktype = bytes[i++];
			}
			if (2 == blocktype)
			{
				this.localsLength = readInt(bytes, i); i += 4;
				if (0 == this.localsLength) throw new ScriptException(1, -1);
				this.localsOffset = i; i += this.localsLength;
				if (i < bytes.length) blocktype = bytes[i++];
			}
			
			if (3 == blocktype)
			{
				this.upvalueLength = readInt(bytes, i); i += 4;
				if (0 == this.upvalueLength) throw new ScriptException(1, -1);
				this.upvalueOffset = i; i += this.upvalueLength;
				if (i < bytes.length) blocktype = bytes[i++];
			}
			
			if (4 == blocktype)
			{
				final int length = readInt(bytes, i); i += 4;
				if (0 == length) throw new ScriptException(1, -1);
				this.constantBytes = new byte[checkLength(bytes, i, length)];
				System.arraycopy(bytes, i, this.constantBytes, 0, length); i += length;
				if (i < bytes.length) blocktype = bytes[i++];
			}
			
			if (5 == blocktype)		// chunk name
			{
				final int length = readInt(bytes, i); i += 4;
				if (0 == length) throw new ScriptException(1, -1);
				this.nameBytes = new byte[checkLength(bytes, i, length)];
				System.arraycopy(bytes, i, this.nameBytes, 0, length); i += length;
				if (i < bytes.length) blocktype = bytes[i++];
			}
			
			if (6 == blocktype)		// debugging info
			{
				final int length = readInt(bytes, i); i += 4;
				if (0 == length) throw new ScriptException(1, -1);
				this.debugBytes = new byte[checkLength(bytes, i, length)];
				System.arraycopy(bytes, i, this.debugBytes, 0, length); i += length;
				if (i < bytes.length) blocktype = bytes[i++];
			}
			
			// Block 7 is skipped by its length and, unlike the others, may be empty.
			if (7 == blocktype)		// skipped data
			{
				final int length = readInt(bytes, i); i += 4;
				i += length;
			}
		}
		catch (final Exception e)
		{
			throw new ScriptException(1, -1);
		}
		// Leftover bytes, such as an out-of-order block that was never read, make the chunk
		// invalid.
		if (i != bytes.length) throw new ScriptException(1, -1);
	}
	
	/**
	 * Registers each entry of block 3, or of bytes[pos, pos + l) when bytes is given, in cache as
	 * a new FunctionValue and reads its prototype info right after it; a refused entry gives code
	 * 12.
	 */
	public final void loadFunctions(byte[] bytes, int pos, int l, final CacheTable cache, final byte[] constants) throws ScriptException
	{
		int maxpos;
		if (null == bytes)
		{
			bytes = this.data;
			pos = this.upvalueOffset;
			maxpos = pos + this.upvalueLength;
		}
		else
			maxpos = pos + l;
		
		try
		{
			while (pos < maxpos)
			{
				final FunctionValue fn = new FunctionValue(ChunkReader.registerFile);
				// k covers the entry header and payload, so l becomes the start of the prototype
				// info; l can be reused because the end is already in maxpos.
				int k = readEntry(bytes, pos, cache, fn);
				if (-1 == k) throw new ScriptException(12, -1);
				
			    l = pos + k;
			    try
			    {
			    	pos = readPrototypeInfo(fn, bytes, l);
			    }
			    catch (final ScriptException e)
			    {
			    	throw new ScriptException(1, -1);
			    }

				if (null == fn.constants) fn.constants = constants;
			}
		}
		catch (final ArrayIndexOutOfBoundsException e)
		{
			throw new ScriptException(1, -1);
		}
	}
	
	/**
	 * Each entry is a 2-byte big-endian index and then prototype info. With prototypes null the
	 * function goes into the register file's table, and an index already filled gives code 13;
	 * otherwise it goes into the given array, and an index past its end ends as code 1.
	 */
	public final void loadPrototypes(byte[] bytes, int pos, int l, final FunctionValue[] prototypes, final byte[] defaultConstants)
	throws ScriptException
	{
		int maxpos;
		if (null == bytes)
		{
			bytes = this.data;
			pos = this.localsOffset;
			maxpos = pos + this.localsLength;
		}
		else
			maxpos = pos + l;
		
		try
		{
			while (pos < maxpos)
			{
				int i = (bytes[pos++] & 0xff) << 8 | (bytes[pos++] & 0xff);
				final FunctionValue fn = new FunctionValue(ChunkReader.registerFile);
				
				if (null == prototypes)
				{
					final RegisterFile registers = ChunkReader.registerFile;
					int j = registers.prototypes.length;
					if (i >= j)
					{
						// E.g. a table of 32 with index 70: j goes to 64, then 96, so the new
						// table has 96 slots.
						for (j += 0x20; i >= j; j += 0x20);
						// Always grow the set by at least a block's worth.
						final FunctionValue[] a = registers.prototypes;
						registers.prototypes = new FunctionValue[j];
						System.arraycopy(a, 0, registers.prototypes, 0, a.length);
					}
					if (null != registers.prototypes[i])
						throw new ScriptException(13, -1);
					registers.prototypes[i] = fn;
				}
				else
					prototypes[i] = fn;				
				
				try
				{
					pos = readPrototypeInfo(fn, bytes, pos);
				}
				catch (final ScriptException e)
				{
			    	throw new ScriptException(1, -1);
				}
				if (null == fn.constants) fn.constants = defaultConstants;
			}
		}
		catch (final ArrayIndexOutOfBoundsException e)
		{
			throw new ScriptException(1, -1);
		}
	}
	
	/**
	 * Walks block 1. Each entry registers a new ObjectValue2 in cache (code 10 if refused), then
	 * reads in order an optional skip block 7, an optional debug name 4, a required constant pool
	 * 5 that may be empty here, member values, slot counts, optional member prototypes and
	 * required member functions 3.
	 */
	public final void loadFunctionBodies(final CacheTable cache, final Context context)
	throws ScriptException
	{
		final byte[] bytes = this.data;
		final int pos = this.lineInfoOffset;
		int maxpos = this.lineInfoLength + pos;
		
		try
		{
			for (int i = pos; i < maxpos;)
			{
				final ObjectValue2 obj = new ObjectValue2();
				int k = readEntry(bytes, i, cache, obj);
			
				if (-1 == k)
					throw new ScriptException(10, -1);
				
				i += k;
				byte[] debugname = null;
				byte[] constants;
		
				// 7 skipped data
				if ((bytes[i] & 0xff) == 7)
				{
					++i;
					k = readInt(bytes, i); i += 4;
					i += k;
				}
				
				// 4 debug name
				if ((bytes[i] & 0xff) == 4)
				{
					++i;
					final int length = readInt(bytes, i); i += 4;		
					if (0 == length) throw new ScriptException(1, -1);		
					debugname = new byte[checkLength(bytes, i, length)];
					if (0 != length) System.arraycopy(bytes, i, debugname, 0, length); i += length;
				}
				
				// 5 constant pool
				if ((bytes[i] & 0xff) != 5)
					throw new ScriptException(1, -1);
				++i;
				final int length = readInt(bytes, i); i += 4;					
				constants = new byte[checkLength(bytes, i, length)];
				if (0 != length) System.arraycopy(bytes, i, constants, 0, length); i += length;
	
				// load member values from the cache
				if ((k = (bytes[i++] & 0xff)) > 0)
				{
					obj.members = new Value[k];
					for (int j=0; j<k; ++j)
					{
						final int location = readInt(bytes, i); i += 4;
						int length_value = (bytes[i++] & 0xff) << 8 | (bytes[i++] & 0xff);
						length_value += 4;
						
						final Value value = (Value)cache.get(location, bytes, i, length_value);
						i += length_value;
						if (null == value)
							throw new ScriptException(18, -1);
						obj.members[j] = value;
					}
				}
				
				// load value array
				final int i1 = (bytes[i++] & 0xff) << 8 | (bytes[i++] & 0xff);
				final int i2 = (bytes[i++] & 0xff) << 8 | (bytes[i++] & 0xff);
				final int i3 = (bytes[i++] & 0xff) << 8 | (bytes[i++] & 0xff);
				final int i4 = (bytes[i++] & 0xff) << 8 | (bytes[i++] & 0xff);
				// Four 16-bit counts lay the slots out in runs: counts 2, 1, 0, 3 give two
				// defaults followed by four placeholders.
				obj.values = new Value[i1 + i2 + i3 + i4];
				int index = 0; int ii = 0;
				for (ii=0; ii<i1; ++ii)
					obj.values[index++] = Context.defaultValue;
				for (ii=0; ii<i2; ++ii)
					obj.values[index++] = Context.placeholder;
				for (ii=0; ii<i3; ++ii)
					obj.values[index++] = Context.defaultValue;
				for (ii=0; ii<i4; ++ii)
					obj.values[index++] = Context.placeholder;
				
				// load element array
				int i5 = (bytes[i++] & 0xff) << 8 | (bytes[i++] & 0xff);
				int i6 = (bytes[i++] & 0xff) << 8 | (bytes[i++] & 0xff);
				obj.elements = new Value[i5 + i6];
				index = 0;
				for (ii=0; ii<i5; ++ii)
					obj.elements[index++] = Context.defaultValue;
				for (ii=0; ii<i6; ++ii)
					obj.elements[index++] = Context.placeholder;
			
				// load member prototypes
				if ((k = ((bytes[i++] & 0xff) << 8 | (bytes[i++] & 0xff))) > 0)
				{
					if ((bytes[i++] & 0xff) != 2)
						throw new ScriptException(1, -1);
					int j = readInt(bytes, i); i += 4;
					obj.instructions = new FunctionValue[k];
					loadPrototypes(bytes, i, j, obj.instructions, constants);
					i += j;
				}
				
				// load member caches
				if ((bytes[i++] & 0xff) != 3)
					throw new ScriptException(1, -1);
				int j = readInt(bytes, i); i += 4;
				obj.cache = new CacheTable();
				// The member functions block is always present, possibly empty, and fills a
				// CacheTable of the object's own.
				loadFunctions(bytes, i, j, obj.cache, constants);
				i += j;
				if (i >= maxpos) return;
					
				if (null != debugname)
					context.addDebugInfo(debugname, constants, null);
			}
		}
		catch (final ArrayIndexOutOfBoundsException e)
		{
			throw new ScriptException(1, -1);
		}
	}

	/**
	 * Registers each entry of block 0 in cache as an empty ObjectValue2, using only its header to
	 * reach the next one; a refused entry gives code 11.
	 */
	public final void skipFunctions(final CacheTable cache)
	throws ScriptException
	{
		final byte[] bytes = this.data;
		int pos = this.sourceOffset;
		int maxpos = this.sourceLength + pos;
		
		try
		{
			for (int i=pos; i<maxpos;)
			{
				final ObjectValue2 val = new ObjectValue2();
				int j = readEntry(bytes, i, cache, val);
				if (-1 == j)
					throw new ScriptException(11, -1);
				i += j;
			}
		}
		catch (final ArrayIndexOutOfBoundsException e)
		{
			throw new ScriptException(1, -1);
		}
	}

	/**
	 * Reads an optional skip block 7, optional constants 5 and handlers 6, then a required
	 * non-empty instruction block 4, and returns the position after it. Parts are stored on fn
	 * only when the instructions are longer than one byte.
	 */
	private static int readPrototypeInfo(final FunctionValue fn, final byte[] bytes, int key)
	throws ScriptException
	{
		byte[] constants = null;
		byte[] handlers = null;
		int length = 0;

		if (bytes[key] == 7)
		{
			++key; length = readInt(bytes, key); key += 4;
			key += length;
		}
		if (bytes[key] == 5)
		{
			++key; length = readInt(bytes, key); key += 4;
			if (0 == length) throw new ScriptException(1, -1);
			constants = new byte[checkLength(bytes, key, length)];
			System.arraycopy(bytes, key, constants, 0, length); key += length;
		}
		if (bytes[key] == 6)
		{
			++key; length = readInt(bytes, key); key += 4;
			if (0 == length) throw new ScriptException(1, -1);
			handlers = new byte[checkLength(bytes, key, length)];
			System.arraycopy(bytes, key, handlers, 0, length); key += length;
		}
		if (bytes[key++] != 4)
			throw new ScriptException(1, -1);
	
		length = readInt(bytes, key); key += 4;
		if (0 == length) throw new ScriptException(1, -1);		
		final byte[] instructions = new byte[checkLength(bytes, key, length)];
		System.arraycopy(bytes, key, instructions, 0, length); key += length;		

		if (instructions.length > 1)
		{
			fn.constants = constants;
			fn.handlers = handlers;
			fn.code = instructions;
		}

		return key;
	}

	/**
	 * An entry is a 4-byte key, a 2-byte length n and n + 4 payload bytes passed to cache.put; it
	 * returns the whole entry size n + 10, e.g. 13 for n = 3, or -1 when put refuses.
	 */
	private static int readEntry(final byte[] bytes, int pos, final CacheTable cache, final Value obj)
	{	
	   final int key = readInt(bytes, pos); pos += 4;
	   int len = (bytes[pos++] & 0xff) << 8 | (bytes[pos++] & 0xff);
	   len += 4;
	   if (!cache.put(key, bytes, pos, len, obj, ChunkReader.registerFile))
	   	return -1;
	   len += 6;
	   return len;
	}

	/**
	 * Checked before allocating: e.g. length 100 with 20 bytes left after pos fails with code 1,
	 * as does a negative length.
	 */
	private static int checkLength(final byte[] bytes, final int pos, final int length)
	throws ScriptException
	{
		if (length < 0 || length > bytes.length - pos)
			throw new ScriptException(1, -1);
		return length;
	}

	/**
	 * Big-endian signed read; the masks strip sign extension from the lower bytes, so 00 00 01 FF
	 * gives 511, not -1.
	 */
	private static int readInt(final byte[] bytes, int pos)
	{
		return bytes[pos++] << 24 | (bytes[pos++] << 16 & 0xffffff) | (bytes[pos++] << 8 & 0xffff) | (bytes[pos] & 0xff);
	}
}

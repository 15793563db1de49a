public final class ScriptFPArray extends ProtocolHandler {

	public int[]   values      = null;
		                             
	public static final String nameTable[] =  { "FPArray\u0001\u97ef", "copyFrom\u72b6\u162c", "createClone\uc4fd\u8206",
		                                         "extract\uf354\u7b07", "getValueAt\u7015\uca14", "reSize\u9297\uc7d7", 
												 "setValueAt\u8e5f\ud282", "size\u0001\u97ef" };
	
	public static final CacheTable codec = new CacheTable();    

	public final Value getResponse()
	{
		return new ObjectValue(new ScriptFPArray());
	}
	
	public final Object getValue()
	{
		return values;
	}

	public final boolean accept(Value object)
	{
		if (object instanceof DelegatingNode) {
			return (((DelegatingNode)object).target instanceof ScriptFPArray);
		}
		return false;
	}

	public final IndexValue send(int hash, byte[] image, int offset, int length)
	{
		return (IndexValue)codec.get(hash, image, offset, length);
	}

	public final void process(Context context, IndexValue operation, Value[] args, int base) throws ScriptException
	{
		switch (operation.index)
		{
		
		case 0: // constructor        // FPArray(sz:int)  
			{ 
				int sz = args[base].asInt();
				values = new int[sz];
			}
			return;
			
        case 1: // copyFrom			// 	void copyFrom(a:Array, destOffset:int, sourceOffset:int, length:int)
			{
				Value [] members = args[base].asArray();
				int  destOffset   = args[base + 1].asInt();
				int sourceOffset = args[base + 2].asInt();
				int length  = args[base + 3].asInt();
				
				for (int i = destOffset, k = destOffset + length, j = sourceOffset; i < k; i++, j++) {
					values[i] = members[j].asIndex();
				}
				context.result = Context.VOID_RESULT;
				return;                                                                         
			}
			                                                                            
			
		case 2: // createClone			// 	object createClone()
			{                                                                                                                
				ScriptFPArray copy = new ScriptFPArray();
                copy.values = new int[values.length];
				System.arraycopy(values, 0, copy.values, 0, values.length);
				context.result = new ObjectValue(copy);
			}
			return;
			
		case 3: // extract				// 	Array extract()
			{                                                                   
				int sz = values.length;
				PageCount [] members = new PageCount[sz];
				for (int i = 0; i < sz; i++) {
					members[i] = new PageCount(values[i]);
					members[i].refCount = -1;
				}
				context.result = ArrayValue.of(new ArrayValue(), members, (byte) 4);
			}
			return;                                                                          	
			
        case 4: // getValueAt			// 	int getValueAt(offset:int)
			context.result = new PageCount(values[args[base].asInt()]);
			return; 
			
        case 5: // reSize				// 	void reSize(newSize:int)
			{
				int sz = args[base].asInt();
				int[] resized = new int[sz];				
				System.arraycopy(values, 0, resized, 0, Math.min(resized.length, values.length));
				values = resized;
				context.result = Context.VOID_RESULT;
			}
			return;                                                                          	
		
        case 6: // setValueAt			// 	void setValueAt(offset:int, number:int)
			values[args[base].asInt()] = args[base + 1].asIndex();
			return;                                                                          	
			
		case 7: // size					// 	int size()
			{
			int sz = 0;
			if (values != null) sz = values.length;
			context.result = new IntValue(sz);
			}
			return;    		                                                                      	                                                                     	

        default:
            throw new ScriptException(20, -1);
        }
    }  

	public final String getKey()
	{
		String st = "script.util.FPArray\0\0";
		return st.substring(0, st.length() - 2);
	}

	public final CacheTable getChannel()
	{
		return codec;
	}
}

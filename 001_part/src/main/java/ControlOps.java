/*
 * Runs script-level control operators chosen by operator index: process reads its arguments from
 * args starting at base, acts on the Context, and stores any output in context.result. Operator 0
 * stores a string in the key field, and operator 7 later uses it to append text to stored text, so
 * operator 0 must run first for operator 7 to write anything. ScriptExceptions pass through
 * unchanged, and any other exception is rethrown as code 24. send looks up an IndexValue by hash
 * and byte range in the shared static codec, which getChannel exposes.
 */
import java.util.Hashtable;

public final class ControlOps extends ProtocolHandler {
    /**
     * Set only by operator 0; while it is null, operator 7 does nothing.
     */
    private String key = null;

	public static final String[] blanks = {
        "", "", "", "",
        "", "", "", "",
        "", "", "" };
    public static final CacheTable codec = new CacheTable();

     public final void process(Context context, IndexValue operator,
         Value[] args, int base) throws ScriptException {
         try {
        	 switch(operator.index)
        	 {
	        	case  0 : { this.key =  args[base].asString(); break;}
	        	case  1 : { context.reset(); break;}
			// Seconds since the epoch, truncated to int.
			case  2 : { context.result = new IntValue((int)(System.currentTimeMillis() / 1000)); break;}
	        	case  3 : {
	             Hashtable params = new Hashtable();
	             Value[]  names  = args[base+1].asArray();
	             Value[]  values = args[base+2].asArray();
	             // Names and values are paired by index, from the last pair down, so a repeated
	             // name keeps the value at its lowest index. A values array shorter than names
	             // ends in an index exception, rethrown as code 24.
	             for(int i=names.length-1; i>=0; i--)
	                 params.put(names[i].asString(), values[i].asString());
	             if (context.environment.hasEntry(args[base].asString(),params))
	                 context.result = Context.TRUE;
	             else
	                 context.result = Context.FALSE;
	             break;
	        	}
			case  4 : {
             // Only modes 1, 2, 3, 4, 8, 12 and 15 are accepted, each a fixed mix of push, pop,
             // stack add and memory add; for example, 15 pops, adds to memory, pushes, then adds
             // to the stack. Any other mode raises code 4.
             switch (args[base].asInt())
             {
                 case  1: context.cpu.register.push(); break;
                 case  2: context.stack.add(context.cpu.register); break;
                 case  3: context.cpu.register.push();
                          context.stack.add(context.cpu.register); break;
                 case  4: context.cpu.register.pop(); break;
                 case  8: context.memory.add(context.cpu.register); break;
                 case 12: context.cpu.register.pop();
                          context.memory.add(context.cpu.register); break;
                 case 15: context.cpu.register.pop();
                          context.memory.add(context.cpu.register);
                          context.cpu.register.push();
                          context.stack.add(context.cpu.register); break;
                 default: throw new ScriptException(4, -1);
             }
             context.result = Context.DONE;
				break;
			}
			case  5 : { System.gc(); break;}
	        	case  6 : {
		         String value = null;
	             switch (args[base].asInt()) {
	                 case 10: value = "" + context.getCounter();
	                          break;
	                 case 11: value =
	                     (context.lastError==null) ? "No Error" :
	                     context.getErrorMessage(context.lastError);
	                          break;
	                 case 20: value = context.environment.getLog();
	                          break;
	                 default: throw new ScriptException(4, -1);
	             }
	             // Only mode 20 can leave value null, when getLog returns null; the result is then
	             // Context.NULL rather than a StringValue.
	             if (value != null)
	                 context.result = new StringValue(value);
	             else
	                 context.result = Context.NULL;
	             break;
	        	}
			case  7 : { 
				// A NULL argument is replaced by UNDEFINED before it is turned into text.
				String log = ((args[base]!=Context.NULL) ? args[base] : Context.UNDEFINED).asString();
		         if (key != null) try {
		             // Appends by loading the whole stored text and saving it back with a newline
		             // and the new text; exceptions from loadText or saveText are discarded.
		             String oldLog = context.environment.getContext().loadText(key);
		             context.environment.getContext().saveText(key, oldLog+"\n"+log);
		         } catch (Exception ignore) { }
				break;
			}
			case  8 : {
				// The exception is only built and wrapped in the result, not thrown.
				ScriptException e = new ScriptException(args[base].asInt(),-1);
	             args[base+1].refCount=-1; args[base+2].refCount=-1;
	             context.result = ParamValue.create(e,args[base+1],args[base+2]);
				break;
			}
			case  9 : {
	             // The argument's context must be a ParamValue; anything else throws
	             // ClassCastException, which becomes code 24.
	             context.result = new IntValue(((ParamValue) args[base].
	                 getContext()).intValue);
				break;
			}
			case 10 : {
	             context.result = ((ParamValue) args[base].
	                 getContext()).value;
				break;
			}
			default:
				throw new ScriptException(20, -1);
        	 }
         }
         catch (ScriptException e) {throw e;}
         catch (Exception e)
         { throw new ScriptException(24, -1); } 
    }

    public final String getKey() {
        return "".substring(0, "".length() - 2);
    }
    public final boolean accept(Value source) {
        if (source instanceof DelegatingNode)
            return ((DelegatingNode) source).target instanceof ControlOps;
        else
            return false;
    }
    public final IndexValue send(int hash, byte[] image, int offset,
        int length) {
        return (IndexValue) codec.get(hash, image, offset, length);
    }
    public 	final CacheTable getChannel() {return codec;}
};

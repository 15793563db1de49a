/*
 * Wraps a java.util.Vector of script values and exposes list operations to scripts through a
 * numeric method index. A call arrives in two steps. send looks up an IndexValue in the shared
 * static decoder from a method id and argument bytes. process then switches on that index, reads
 * arguments from args starting at base, and writes any result into ctx.result. getResponse builds
 * a fresh instance backed by an empty Vector. Index errors raised by the Vector become
 * ScriptException 27, and unknown indices become code 20.
 */
import java.util.Vector;

public final class ListCommand extends ProtocolHandler {
    public static final String[] placeholders = {
        "", "", "", "", 
        "", "", "", "", 
        "", "", "", ""
    };
    
    /**
     * Shared by every instance and returned by getChannel; send reads its method indices from this
     * one table.
     */
    public static final CacheTable decoder = new CacheTable();
    
    /**
     * Stays null after the no-argument constructor, and process needs a non-null vector for every
     * index except 0. getResponse supplies one by building an instance on an empty Vector.
     */
    private Vector elements = null;      
    
    public ListCommand() {
    }
    
    public ListCommand(final Vector elementStorage) {
        this.elements = elementStorage;
    }
    
    public final Object getValue() {
        return this.elements;
    }
    
    /**
     * Each call creates a separate ListCommand with its own empty Vector, so lists made this way
     * never share elements.
     */
    public final Value getResponse() {
        return new ObjectValue(new ListCommand(new Vector()));
    }
    
    /**
     * Returns true only for a DelegatingNode whose target is a ListCommand. Any other Value fails
     * an instanceof check and returns false, and so does null, because instanceof is false for
     * null.
     */
    public final boolean accept(final Value object) {
        if (!(object instanceof DelegatingNode)) return false;
        if (!(((DelegatingNode)object).target instanceof ListCommand)) return false;
        return true;
    }
    
	/**
	 * The cast assumes the decoder holds IndexValue entries for this lookup; process later
	 * switches on the index field of the returned value.
	 */
	public final IndexValue send(final int methodId, final byte[] argBuf, final int offset, final int length) {
        return (IndexValue) decoder.get(methodId, argBuf, offset, length);        
    }
    
    /**
     * A call's arguments start at args[base], so callers can pass one shared array with an offset.
     * Any IndexOutOfBoundsException from the Vector, for example index 5 on a three-element list,
     * is reported as ScriptException 27.
     */
    public final void process(final Context ctx, final IndexValue methodId, final Value[] args, final int base) throws ScriptException {                            
        try {
            switch (methodId.index) {
                
                case 0x00: {
                    break;
                }            
                
                case 0x01: {
                    final Value element = args[base];
                    // Values stored in the list get refCount -1, and the insert and set cases
                    // below do the same to the values they store.
                    element.refCount = -1;
                    
                    this.elements.addElement(element);
                    break;
                }
                
                case 0x02: {
                    this.elements.removeAllElements();
                    break;
                }
                
                case 0x03: {                    
                    // The target array must already have at least size() slots. Copying four
                    // elements into a three-slot array throws, and the catch below reports it as
                    // code 27.
                    ArrayValue arrayBuf = (ArrayValue)args[base];
                    this.elements.copyInto(arrayBuf.elements);                    
                    break;
                }                
                
                case 0x04: {
                    ctx.result = (Value) this.elements.elementAt(args[base].asInt());
                    break;
                }
                
                case 0x05: {
                    args[base].refCount = -1;
                    // The value comes first and the index second. The index may range from 0
                    // through size(), so index 3 on a three-element list appends.
                    this.elements.insertElementAt(args[base], args[base+1].asInt());                                        
                    break;
                }
                
                case 0x06: {
                    ctx.result = (Value) this.elements.lastElement();
                    break;
                }
                   
                case 0x07: {
                    // The arguments are value, start index and direction flag. A flag of 0
                    // searches backward from start and any other flag searches forward. With [a,
                    // b, a], searching for a from index 1 gives 0 backward and 2 forward, and a
                    // miss gives -1.
                    if (args[base+2].asInt() == 0) {
                        ctx.result = new IntValue(this.elements.lastIndexOf(args[base], args[base+1].asInt()));
                        break;
                    }
                    ctx.result = new IntValue(this.elements.indexOf(args[base], args[base+1].asInt()));                    
                    break;                    
                }
                
                case 0x08: {
                    // Compares with equals, removes only the first match, and reports whether a
                    // match was found.
                    if (this.elements.removeElement(args[base])) {
                        ctx.result = Context.TRUE_VALUE;
                        break;
                    }
                    ctx.result = Context.FALSE_VALUE;
                    break;                    
                }
                
                case 0x09: {
                    this.elements.removeElementAt(args[base].asInt());
                    break;                    
                }
                
                case 0x0A: {
                    args[base].refCount = -1;
                    // Unlike insert, the index must already exist (0 through size()-1), and the
                    // element at that index is replaced.
                    this.elements.setElementAt(args[base], args[base+1].asInt());                                        
                    break;
                }
                
                case 0x0B: {
                    ctx.result = new IntValue(this.elements.size());
                    break;
                }
                
                default:
                    // Unsupported method
                    throw new ScriptException(20, -1);
            }
        } catch (IndexOutOfBoundsException iee) {
            throw new ScriptException(27, -1);
        }
    }
    
	public final String getKey() {
		return "".substring(0, "".length() - 2);
	}
    
    public final CacheTable getChannel() {
        return decoder;
    }
}

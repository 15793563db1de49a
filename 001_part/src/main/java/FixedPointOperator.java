/**
 * Script type <code>script.util.FixedPoint</code>: a number with 12 fractional bits.
 */
public final class FixedPointOperator extends ProtocolHandler {
	public int value;
    public static final CacheTable functionFactory = new CacheTable();

	/**
     * Constructor
     */
    public FixedPointOperator() {value = 0;}

    public FixedPointOperator(int value) {
        this.value = value;
    }

    public final Value getResponse() {
        return new PageCount();
    }

    public final boolean accept(Value param) {
    	if (param instanceof DelegatingNode) {
    		return ((DelegatingNode)param).target instanceof FixedPointOperator;
    	} else {
    		return false;
    	}
    }

    public final IndexValue send(int hash, byte[] image, int offset, int length) {
    	return (IndexValue)functionFactory.get(hash, image, offset, length);
    }
    
    public static final String[] opNames = {
    	"equals\u6735\ucbfd",
    	"gt\u6735\ucbfd",
    	"lt\u6735\ucbfd",
    	"pow\u7015\uca14",
    	"round\u0001\u97ef",
    	"sqrt\ufc86\u14e5"
    };

    /**
     * Runs the function with the given index on this value.
     * 
     * <dl>
     * <dt>index: 0
     * <dd>equals: compares with the argument
     * <dt>index: 1
     * <dd>gt: greater than the argument
     * <dt>index: 2
     * <dd>lt: less than the argument
     * <dt>index: 3
     * <dd>pow: raised to the argument
     * <dt>index: 4
     * <dd>round: rounded to an integer
     * <dt>index: 5
     * <dd>sqrt: square root, fails on negative values
     * </dl>
     */
    public final void process(Context context, IndexValue m, Value[] stack, int firstArg) throws ScriptException {
        switch (m.index) {
            
        case 0: // equals
        	context.result = (value == stack[firstArg].asIndex()) ? Context.TRUE : Context.FALSE;
            break;
            
        case 1: // greater than
        	context.result = (value > stack[firstArg].asIndex()) ? Context.TRUE : Context.FALSE;
            break;
        	
        case 2: // less than
        	context.result = (value < stack[firstArg].asIndex()) ? Context.TRUE : Context.FALSE;
            break;

        case 3: // power
            context.result = new PageCount((int)(MathComponent.pow(value / 4096.0, stack[firstArg].asFloat()) * 4096.0));
            break;
            
        case 4: // round
        	context.result = new IntValue(FixedMath.roundToInt(value));
        	break;
        	
        case 5: // square root
        	if (0 > value) {
        		throw new ScriptException(5, -1);
        	}
        	context.result = new PageCount(FixedMath.sqrt(value));
        	break;

        default:
            throw new ScriptException(20, -1);
                
        }
    }

    public final String getKey() {
        String key = "script.util.FixedPoint\0\0";
        return key.substring(0, key.length() - 2);
    }

    public final CacheTable getChannel() {
        return functionFactory;
    }
}

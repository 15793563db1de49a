/**
 * Runs numeric script operators on six-element fixed-point 2x3 affine matrices kept in
 * ScriptFPArray objects, plus byte packing into ints, bit tests, number parsing and array
 * serialization. The rotation, scale and translation operators each build a matrix and multiply it
 * onto the input through compose, which forms the linear part from seven partial products. solve
 * splits a matrix into scale and angle; when it finds no split, the operator yields NULL.
 * packArray writes a count char followed by length-prefixed items, and unpackArray reads that
 * layout back using the same kind code.
 */
public final class NumericOps extends ProtocolHandler {
	public static final String[] blanks = {
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", "", "",
        "", "", ""
};

    public static final CacheTable codec = new CacheTable();

     public final void process(Context context, IndexValue operator,
         Value[] args, int base) throws ScriptException {
         try {
        	 switch(operator.index)
        	 {
	            case  0 : {
	                int [] m = (int[]) args[base].getContext().getValue();
	            	int ang = args[base+1].asIndex();
	                int cos = FixedMath.cosFixed(ang), sin = FixedMath.
	                    sinFixed(ang);
	                context.result = compose(m, new int[] {
	                    cos, -sin, sin, cos, 0, 0
	                });
	                break;
	        	}
	            case  1 : {int[] m = (int[]) args[base].getContext().getValue();
	                int[] s = (int[]) args[base + 1].getContext().getValue();
	                context.result = compose(m, new int[] {
	                    s[0], 0, 0, s[1], 0, 0
	                });
					break;
	            }
	        	case  2 : {
	                int[] m = (int[]) args[base].getContext().getValue();
	                int[] s = (int[]) args[base + 1].getContext().getValue();
	                context.result = compose(m, new int[] {
	                    4096, 0, 0, 4096, s[0], s[1]
	                });
					break;
	        	}
            case  3 : {
               context.result = new IntValue(
                   (args[base].asInt() << 24) |
                   (args[base + 1].asInt() << 16) |
                   (args[base + 2].asInt() << 8) |
                    args[base + 3].asInt());
				break;
			}
		    case  4 : {
		        context.result = new IntValue(0xff000000 |
		                                      (args[base].asInt() << 16) |
		                                      (args[base + 1].asInt() << 8)
		                                      | args[base + 2].asInt());
		        break;
		    }
		    case  5 : {
	                int[] m = (int[]) args[base].getContext().getValue();
	                int[] o = new int[3];
	                if (!solve(m, o))
	                    context.result = Context.NULL;
	                else
	                    context.result = new PageCount(o[2]);
	                break;
	        	}
		    case  6: {
	     	    Value src = args[base];
	            int i = src.asInt();
	            ArrayValue res = new ArrayValue();
	            res.elements = new IntValue[4];
	            res.kind = 2;
	            res.elements[0] = new IntValue(i >>> 24); res.elements[0].refCount=-1;
	            res.elements[1] = new IntValue((i >> 16) & 255);
	            res.elements[1].refCount=-1;
	            res.elements[2] = new IntValue((i >> 8) & 255);
	            res.elements[2].refCount=-1;
	            res.elements[3] = new IntValue(i & 255);
	            res.elements[3].refCount=-1;
	            context.result = res;
	            break;
	    	}
	        case  7 :{
	                int[] m = (int[]) args[base].getContext().getValue();
	                int[] o = new int[3];
	                if (!solve(m, o))
	                    context.result = Context.NULL;
	                else {
	                    ScriptFPArray array = new ScriptFPArray();
	                    array.values = new int[] {
	                        o[0], o[1]
	                    };
	                    context.result = new ObjectValue(array);
	                }
	                break;
	    	}
	        case  8 :{
                int[] m = (int[]) args[base].getContext().getValue();
                int[] o = new int[2];
                o[0] = m[4];
                o[1] = m[5];
                ScriptFPArray array = new ScriptFPArray();
                array.values = o;
                context.result = new ObjectValue(array);
                break;
	    	}
	        case  9 : {
                Value[] a = args[base].asArray();
                int[] j = new int[a.length];
                for (int i = 0; i < a.length; i++)
                    j[i] = a[i].asIndex();
                ScriptFPArray array = new ScriptFPArray();
                array.values = j;
                context.result = new ObjectValue(array);
                break;
	    	}
	        case 10 : {
	            context.result = packArray(args[base], (byte) 0);
	            break;
	        }
	        case 11 : {
	            context.result = packArray(args[base], (byte) 3);
	            break;
	        }
	        case 12 : {
	            context.result = packArray(args[base], (byte) 2);
	            break;
	        }
	        case 13 : {
	            context.result = packArray(args[base], (byte) 5);
	            break;
	        }
	        case 14 : {
	            int i = args[base].asInt();
	            int j = args[base + 1].asInt();
	            if ( (i & j) == 0)
	                context.result = Context.FALSE;
	            else
	                context.result =Context.TRUE;
				break;
	        }
	        case 15 : {
                context.result = compose( (int[]) args[base].getContext().
                                         getValue(),
                						( (int[]) args[base + 1].getContext().
                                   getValue()));
                break;
	    	}
	        case 16 : {
	        	 if (args[base]==Context.NULL || !args[base].asString().equalsIgnoreCase("true") )
	                context.result =  Context.FALSE;
	        	 else
	                 context.result = Context.TRUE;
	        	 break;
	        }
	        case 17 : {
	                context.result = unpackArray(args[base].asString(), (byte) 0);
	                break;
	        }
	        case 18 : {
            try {
                String s = args[base].asString();
                context.result = new FloatValue(Float.parseFloat(s));
                break;
            } catch (ScriptException e){
            	throw e;
            } catch (NumberFormatException e) {
                throw new ScriptException(29, -1);
            } catch (Exception e) {
                throw new ScriptException(4, -1);
            }
	    	}
	        case 19 : {
	            context.result = unpackArray(args[base].asString(), (byte) 3);
	            break;
	        }
	        case 20 : {
            try {
                String s = args[base].asString();
                context.result = new IntValue(Integer.parseInt(s));
                break;
            } catch (ScriptException e){
            	throw e;
            } catch (NumberFormatException e) {
                throw new ScriptException(29, -1);
            } catch (Exception e) {
                throw new ScriptException(4, -1);
            }
	        }
	        case 21 : {
	          context.result = unpackArray(args[base].asString(), (byte) 2);
	          break;
	        }
	        case 22 : {
	            context.result = unpackArray(args[base].asString(), (byte) 5);
	            break;
	        }

		    default:
				throw new ScriptException(20, -1);
	     }
         }
         catch (ArrayIndexOutOfBoundsException e) {throw new ScriptException(4, -1);}
    }

    // splits a fixed-point affine matrix into scale (out[0], out[1]) and rotation angle (out[2])
    private static boolean solve(int[] m, int[] out) {
        if ( (m[2] == 0) && (m[1] == 0)) {
            out[0] = m[0];
            out[1] = m[3];
            out[2] = 0;
            return true;
        }
        int d = FixedMath.multiply(m[0], m[3]) - FixedMath.multiply(m[2],
            m[1]);
        if (FixedMath.abs(m[0]) > 1 && FixedMath.abs(m[3]) > 1) {
            int xAngle = FixedMath.asin(FixedMath.divide(m[2], m[0]));
            int yAngle = -FixedMath.asin(FixedMath.divide(m[1], m[3]));
            if (FixedMath.abs(xAngle - yAngle) < 82) {
                int angle;
                int cos = FixedMath.cosFixed(angle = FixedMath.
                                              shift(
                    xAngle + yAngle, 1));
                int sin = FixedMath.sinFixed(angle);
                out[2] = angle;
                if (FixedMath.abs(cos) > FixedMath.abs(sin)) {
                    out[0] = FixedMath.divide(m[0], cos);
                    out[1] = FixedMath.divide(m[3], cos);
                } else {
                    out[1] = FixedMath.divide( -m[1], sin);
                    out[0] = FixedMath.divide(m[2], sin);
                }
                if (out[1] < 0) {
                    out[2] = 12868 - angle;
                    out[0] = -out[0];
                }
                if ( (d > 0 && out[1] < 0) || (d < 0 && out[1] > 0)) {
                    out[2] = -out[2];
                    out[1] = -out[1];
                }
                return true;
            }
        }
        else if (FixedMath.abs(m[0]) < 1 && FixedMath.abs(m[3]) < 1) {
            out[2] = FixedMath.shift(12868, 1);
            out[0] = -m[1];
            out[1] = m[2];
            if (out[0] < 0) {
                out[2] = 12868 - out[2];
                out[0] = -out[0];
            }
            if (d > 0 && out[1] < 0) {
                out[2] = -out[2];
                out[1] = -out[1];
            }
            return true;
        }
        return false;
    }

    // fixed-point product m1 * m2 of two 2x3 affine matrices
    private static Value compose(int[] m1, int[] m2) {
        int[] buffer = new int[6];
        int p1 = FixedMath.multiply(m1[0], m2[1] - m2[3]);
        int p2 = FixedMath.multiply(m1[0] + m1[1], m2[3]);
        int p3 = FixedMath.multiply(m1[2] + m1[3], m2[0]);
        int p4 = FixedMath.multiply(m1[3], m2[2] - m2[0]);
        int p5 = FixedMath.multiply(m1[0] + m1[3], m2[0] + m2[3]);
        int p6 = FixedMath.multiply(m1[1] - m1[3], m2[2] + m2[3]);
        int p7 = FixedMath.multiply(m1[0] - m1[2], m2[0] + m2[1]);
        buffer[4] = FixedMath.multiply(m1[0], m2[4]) +
            FixedMath.multiply(m1[1], m2[5]) + m1[4];
        buffer[5] = FixedMath.multiply(m1[2], m2[4]) +
            FixedMath.multiply(m1[3], m2[5]) + m1[5];
        buffer[0] = p4 + p5 + p6 - p2;
        buffer[1] = p1 + p2;
        buffer[2] = p3 + p4;
        buffer[3] = p1 - p3 + p5 - p7;
        ScriptFPArray array = new ScriptFPArray();
    	array.values = buffer;
        return new ObjectValue(array);
    }

    // kind: 0 boolean, 2 int, 3 float, 5 string
    private static Value packArray(Value src, byte kind) throws
        ScriptException {
        ArrayValue array;
        try {
            array = (ArrayValue) src;
        } catch (ClassCastException e) {
            if (src == Context.NULL)
                throw new ScriptException(8, -1);
            throw new ScriptException(4, -1);
        }
        Value[] elements = array.elements;
        int length = elements.length;
        StringBuffer buffer = new StringBuffer();
        buffer.append( (char) ( (kind == 5) ? length + 1 :
                               length));
        if (length == 0)
            return new StringValue("");
        switch (kind) {
        case 0:
            for (int i = 0; i < length; i++) {
                String s;
                int charcode;
                if (elements[i].asInt() == 0) {
                    charcode = 5;
                    s = "false";
                } else {
                    charcode = 4;
                    s = "true";
                }
                buffer.append( (char) charcode);
                buffer.append(s);
            }
            break;
        case 3:
            for (int i = 0; i < length; i++) {
                String s = Float.toString(elements[i].asFloat());
                int len = s.length();
                if (len > 65535)
                    throw new ScriptException(4, -1);
                buffer.append( (char) len);
                buffer.append(s);
            }
            break;
        case 2:
            for (int i = 0; i < length; i++) {
                String s = Integer.toString(elements[i].asInt());
                int len = s.length();
                if (len > 65535)
                    throw new ScriptException(4, -1);
                buffer.append( (char) len);
                buffer.append(s);
            }
            break;
        case 5:
            for (int i = 0; i < length; i++) {
                String s = elements[i].asString();
                int len = s.length();
                if (len > 65535)
                    throw new ScriptException(4, -1);
                buffer.append( (char) (len + 1));
                buffer.append(s);
            }
            break;
        }
        return new StringValue(buffer.toString());
    }

    private static ArrayValue unpackArray(String image, byte kind) throws
        ScriptException {
        int length = (0 == image.length()) ? 0 : image.charAt(0);
        if (kind == 5 && 0 < length)
            length--;
        ArrayValue res = new ArrayValue();
        res.elements = new Value[length];
        res.kind = kind;
        int cursor = 1;
        try {
            switch (kind) {
            case 0:
                for (int i = 0; i < length; i++) {
                    int len = image.charAt(cursor++);
                    String s = image.substring(cursor, cursor + len);
                    if (s.equalsIgnoreCase("true"))
                        res.elements[i] = Context.TRUE;
                    else
                        res.elements[i] = Context.FALSE;
                    cursor += len;
                }
                break;
            case 3:
                for (int i = 0; i < length; i++) {
                    int len = image.charAt(cursor++);
                    String s = image.substring(cursor, cursor + len);
                    res.elements[i] = new FloatValue(Float.parseFloat(s));
                    res.elements[i].refCount = -1;
                    cursor += len;
                }
                break;
            case 2:
                for (int i = 0; i < length; i++) {
                    int len = image.charAt(cursor++);
                    String s = image.substring(cursor, cursor + len);
                    res.elements[i] = new IntValue(Integer.parseInt(s));
                    res.elements[i].refCount = -1;
                    cursor += len;
                }
                break;
            case 5:
                for (int i = 0; i < length; i++) {
                    int len = (int) image.charAt(cursor++) - 1;
                    String s = image.substring(cursor, cursor + len);
                    res.elements[i] = new StringValue(s);
                    res.elements[i].refCount = -1;
                    cursor += len;
                }
                break;
            }
            return res;
        } catch (NumberFormatException e) {
            throw new ScriptException(29, -1);
        } catch (IndexOutOfBoundsException e) {
            throw new ScriptException(29, -1);
        }
    }

    public final String getKey() {
        return "".substring(0, "".length() - 2);
    }

    public final boolean accept(Value source) {
        if (source instanceof DelegatingNode)
            return ((DelegatingNode) source).target instanceof NumericOps;
        else
            return false;
    }
    public final IndexValue send(int hash, byte[] image, int offset,
            int length) {
            return (IndexValue) codec.get(hash, image, offset, length);
    }
	public 	final CacheTable getChannel() {return codec;}
};

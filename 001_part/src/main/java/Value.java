/**
 * Superclass of all basic runtime value-classes.
 * Instances of Value and its subclasses not only encapsulate a certain type and value, but
 * also provide a basic method set to allow all required operations on their value.
 */
public abstract class Value {
    // 0: the instance may be reused as a result target; -1: the instance is never reused
    public byte refCount = 0;

    /**
     * Default response for operations not implemented in a specific subclass.
     * @return          the result of the operation as an integer value
     * @throws ScriptException an exception indicating 'bad argument'
     */
    public int asInt() throws ScriptException {
        // Code 4 means 'Bad argument'. Each subclass overrides only the operations its type
        // supports, so any call not overridden ends here instead of returning a default value.
        throw new ScriptException(4, -1);
    }

    /**
     * Default response for operations not implemented in a specific subclass.
     * @return          the result of the operation as a character value
     * @throws ScriptException an exception indicating 'bad argument'
     */
    public char asChar() throws ScriptException {
        throw new ScriptException(4, -1);
    }

    /**
     * Default response for operations not implemented in a specific subclass.
     * @return          the result of the operation as a fixed point value
     * @throws ScriptException an exception indicating 'bad argument'
     */
    public int asIndex() throws ScriptException {
        throw new ScriptException(4, -1);
    }

    /**
     * Default response for operations not implemented in a specific subclass.
     * @return          the result of the operation as a float value
     * @throws ScriptException an exception indicating 'bad argument'
     */
    public float asFloat() throws ScriptException {
        throw new ScriptException(4, -1);
    }

    /**
     * Default response for operations not implemented in a specific subclass.
     * @return          the result of the operation as a string value
     * @throws ScriptException an exception indicating 'bad argument'
     */
    public String asString() throws ScriptException {
        throw new ScriptException(4, -1);
    }

    /**
     * Default response for operations not implemented in a specific subclass.
     * @return          the result of the operation as an array
     * @throws ScriptException an exception indicating 'bad argument'
     */
    public Value[] asArray() throws ScriptException {
        throw new ScriptException(4, -1);
    }

    /**
     * Default response for operations not implemented in a specific subclass.
     * @return          the result of the operation as an array
     * @throws ScriptException an exception indicating 'bad argument'
     */
    public char[] asChars() throws ScriptException {
        throw new ScriptException(4, -1);
    }

    /**
     * Default response for operations not implemented in a specific subclass.
     * @throws ScriptException an exception indicating 'bad argument'
     */
    public void increment() throws ScriptException {
        throw new ScriptException(4, -1);
    }

    /**
     * Default response for operations not implemented in a specific subclass.
     * @throws ScriptException an exception indicating 'bad argument'
     */
    public void decrement() throws ScriptException {
        throw new ScriptException(4, -1);
    }

    /**
     * Default response for operations not implemented in a specific subclass.
     * @param v1        the first operand for the operation
     * @param v2        the second operand for the operation
     * @throws ScriptException an exception indicating 'bad argument'
     */
    public void add(Value v1, Value v2) throws ScriptException {
        // The receiver takes the result computed from v1 and v2. StringValue.add, for one,
        // overwrites its own text with the concatenation and reads neither operand from itself.
        throw new ScriptException(4, -1);
    }

    /**
     * Default response for operations not implemented in a specific subclass.
     * @param v1        the first operand for the operation
     * @param v2        the second operand for the operation
     * @throws ScriptException an exception indicating 'bad argument'
     */
    public void subtract(Value v1, Value v2) throws ScriptException {
        throw new ScriptException(4, -1);
    }

    /**
     * Default response for operations not implemented in a specific subclass.
     * @param v1        the first operand for the operation
     * @param v2        the second operand for the operation
     * @throws ScriptException an exception indicating 'bad argument'
     */
    public void multiply(Value v1, Value v2) throws ScriptException {
        throw new ScriptException(4, -1);
    }

    /**
     * Default response for operations not implemented in a specific subclass.
     * @param v1        the first operand for the operation
     * @param v2        the second operand for the operation
     * @throws ScriptException an exception indicating 'bad argument'
     */
    public void divide(Value v1, Value v2) throws ScriptException {
        throw new ScriptException(4, -1);
    }

    /**
     * Default response for operations not implemented in a specific subclass.
     * @param v1        the first operand for the operation
     * @param v2        the second operand for the operation
     * @throws ScriptException an exception indicating 'bad argument'
     */
    public void remainder(Value v1, Value v2) throws ScriptException {
        throw new ScriptException(4, -1);
    }

    /**
     * Default response for operations not implemented in a specific subclass.
     * @param other     the operand for the operation
     * @throws ScriptException an exception indicating 'bad argument'
     */
    public void negate(Value other) throws ScriptException {
        throw new ScriptException(4, -1);
    }

    /**
     * Default response for operations not implemented in a specific subclass.
     * @param v1        the first operand for the operation
     * @param v2        the second operand for the operation
     * @throws ScriptException an exception indicating 'bad argument'
     */
    public void bitOr(Value v1, Value v2) throws ScriptException {
        throw new ScriptException(4, -1);
    }

    /**
     * Default response for operations not implemented in a specific subclass.
     * @param v1        the first operand for the operation
     * @param v2        the second operand for the operation
     * @throws ScriptException an exception indicating 'bad argument'
     */
    public void bitAnd(Value v1, Value v2) throws ScriptException {
        throw new ScriptException(4, -1);
    }

    /**
     * Default response for operations not implemented in a specific subclass.
     * @param v1        the first operand for the operation
     * @param v2        the second operand for the operation
     * @throws ScriptException an exception indicating 'bad argument'
     */
    public void bitXor(Value v1, Value v2) throws ScriptException {
        throw new ScriptException(4, -1);
    }

    /**
     * Default response for operations not implemented in a specific subclass.
     * @param v1        the first operand for the operation
     * @param v2        the second operand for the operation
     * @throws ScriptException an exception indicating 'bad argument'
     */
    public void shiftLeft(Value v1, Value v2) throws ScriptException {
        throw new ScriptException(4, -1);
    }

    /**
     * Default response for operations not implemented in a specific subclass.
     * @param v1        the first operand for the operation
     * @param v2        the second operand for the operation
     * @throws ScriptException an exception indicating 'bad argument'
     */
    public void shiftRight(Value v1, Value v2) throws ScriptException {
        throw new ScriptException(4, -1);
    }

    /**
     * Default response for operations not implemented in a specific subclass.
     * @param v1        the first operand for the operation
     * @param v2        the second operand for the operation
     * @throws ScriptException an exception indicating 'bad argument'
     */
    public void unsignedShiftRight(Value v1, Value v2) throws ScriptException {
        throw new ScriptException(4, -1);
    }

  /**
   * Default response for operations not implemented in a specific subclass.
   * @param that here, the index value of the array element
   * @param target here, the target value
   * @return      the result.
   * @throws ScriptException an exception indicating 'bad argument'
   */
    public Value getAt(Value that, Value target) throws ScriptException {
	// In getAt the index arrives as that. setAt swaps the roles, taking the value as that and the
	// index as target. Keep this order when overriding either one.
	throw new ScriptException(4, -1);
    }

  /**
   * Default response for operations not implemented in a specific subclass.
   * @param that here, the value to store
   * @param target here, the index value of the array element
   * @throws ScriptException an exception indicating 'bad argument'
   */
    public void setAt(Value that, Value target) throws ScriptException {
	throw new ScriptException(4, -1);
    }

  /**
   * Default response for operations not implemented in a specific subclass.
   * @param target here, the target value
   * @return      the result.
   * @throws ScriptException an exception indicating 'bad argument'
   */
    public Value length(Value target) throws ScriptException {
	throw new ScriptException(4, -1);
    }

    /**
    * Default response for operations not implemented in a specific subclass.
    * @throws ScriptException an exception indicating 'bad argument'
    */
    public void invoke(Context context, Value[] values, int a, int count) throws ScriptException {
	// FunctionValue overrides this. ArrayValue, ObjectValue and StringValue do not, so invoking
	// them fails with code 4.
	throw new ScriptException(4, -1);
    }
    
    /**
     * Default response for operations not implemented in a specific subclass.
     * @return          a duplicate
     * @throws ScriptException an exception indicating 'bad argument'
     */
    public Value copy() throws ScriptException {
	throw new ScriptException(4, -1);
    }

    //* Virtual Methods representing the (new ) visitor pattern

    // construct a value or reuse some basic one from context.
    public IntValue toInt(int i) {
        // Operations pass an optional target. When it is non-null they call target.toX, so the
        // target's class decides whether to reuse itself. This base version always allocates,
        // while StringValue.toStr overwrites its own text when refCount is 0.
        return new IntValue(i);
    }

    public CharValue toChar(char c) {
        return new CharValue(c);
    }

    public PageCount toByte(int fix) {
        return new PageCount(fix);
    }

    public FloatValue toFloat(float f) {
        return new FloatValue(f);
    }

    public StringValue toStr(String s) {
        return new StringValue(s);
    }

    public final StringValue toStringValue(Value target) throws ScriptException {
        // The text is fetched before target is looked at, so a value without text fails with code
        // 4 even when a target is supplied.
        String text = new String(asString());
        if (null == target) {
            return new StringValue(text);
        } else {
            return target.toStr(text);
        }
    }

    /**
   * Determine the result of indexOfString
   * @param text a value with text to search in
   * @param search a value with text to search for
   * @param start a value determining the index to start at
   * @param target the target Value for the result
   * @return a new Value containing the result
   * @throws ScriptException if an operand has an unsupported type
   */    
    public static Value indexOfString (Value text, Value search, Value start, Value target) throws ScriptException {
	// Java's indexOf treats a negative start as 0 and yields -1 when nothing is found, including a
	// start past the end. Example: text "abcabc", search "c", start 3 gives 5.
	int index = start.asInt();
	index = text.asString().indexOf(search.asString(), index);
	if (target == null) {
	    return new IntValue(index);
	} else {
	    return target.toInt(index);
	}
    }

    /**
   * Determine the result of copyChars
   * @param text a value with text to copy
   * @param startIndex a value determining the start index
   * @param endIndex a value determining the end index
   * @param charArray a value determining a char array
   * @param destIndex a value determining the start index in the char array
   * @throws ScriptException if an operand has an unsupported type
   */    
    public static void copyChars (Value text, Value startIndex, Value endIndex, Value charArray, Value destIndex) throws ScriptException {
	String src = text.asString();
	int start = startIndex.asInt();
	int end = endIndex.asInt();
	char[] dest = charArray.asChars();
	int offset = destIndex.asInt();
	// Copies characters from start up to but excluding end into dest, beginning at offset. Bad
	// indices or a too-short dest raise an IndexOutOfBoundsException, not a ScriptException.
	// Example: "hello", 1, 3 writes 'e' and 'l' to dest[offset] and dest[offset + 1].
	src.getChars (start, end, dest, offset);
    }

    /**
   * Determine the result of fromChars
   * @param target the target Value for the result
   * @param charArray a value determining a char array
   * @return a new Value containing the result
   * @throws ScriptException if an operand has an unsupported type
   */    
    public static Value fromChars (Value target, Value charArray) throws ScriptException {
	char[] data = charArray.asChars();
	// The whole array is used; an empty array yields an empty string.
	String string = new String(data, 0, data.length);
	if (target == null) {
	    return new StringValue(string);
	} else {
	    return target.toStr(string);
	}
    }

    /**
   * Determine the result of indexOfChar
   * @param text a value with text to search in
   * @param character a value with a character to search for
   * @param start a value determining the index to start at
   * @param target the target Value for the result
   * @return a new Value containing the result
   * @throws ScriptException if an operand has an unsupported type
   */    
    public static Value indexOfChar (Value text, Value character, Value start, Value target) throws ScriptException {
	int index = start.asInt();
	// Same rules as indexOfString. The character comes from asChar, so a value that does not
	// override asChar fails with code 4.
	index = text.asString().indexOf(character.asChar(), index);
	if (target == null) {
	    return new IntValue(index);
	} else {
	    return target.toInt(index);
	}
    }

    /**
   * Determine the result of substring
   * @param text a value with a string to substring
   * @param start a value determining the start index
   * @param end a value determining the end index
   * @param target the target Value for the result
   * @return a new Value containing the result
   * @throws ScriptException if an operand has an unsupported type
   */    
    public static Value substring (Value text, Value start, Value end, Value target) throws ScriptException {
	// end is exclusive: "script", 1, 4 gives "cri". A start greater than end, or an index beyond
	// the length, throws StringIndexOutOfBoundsException.
	String result = text.asString().substring(start.asInt(), end.asInt());
        if (null != target) {
	    return target.toStr(result);
	} else {
	    return new StringValue(result);
	}
    }

    /**
   * Determine the result of compareTo
   * @param text a value with a string to compare with
   * @param other a value with a string to compare
   * @param target the target Value for the result
   * @return a new Value containing the result
   * @throws ScriptException if an operand has an unsupported type
   */    
    public static Value compareTo (Value text, Value other, Value target) throws ScriptException {
	// Lexicographic by UTF-16 units: "a" against "b" gives -1. When one string is a prefix of the
	// other the length difference is returned, so "ab" against "abc" gives -1.
	int result = text.asString().compareTo(other.asString());
	if (null != target) {
	    return target.toInt(result);
	} else {
	    return new IntValue(result);
	}
    }
    
    /**
     * operate and the combine overloads receive the other operand by its concrete type.
     * StringValue routes every combine to operate, which supplies the result object.
     */
    public Value operate(Value context, Value target)throws ScriptException {
	throw new ScriptException(4, -1);
    }
    public Value combine(IntValue context, Value target)throws ScriptException {
	throw new ScriptException(4, -1);
    }
    public Value combine(CharValue context, Value target)throws ScriptException {
	throw new ScriptException(4, -1);
    }
    public Value combine(PageCount context, Value target)throws ScriptException {
	throw new ScriptException(4, -1);
    }
    public Value combine(FloatValue context, Value target)throws ScriptException {
	throw new ScriptException(4, -1);
    }
    public Value convert(Value target, int type) throws ScriptException {
	throw new ScriptException(4, -1);
    }
    
    /**
     * Equality uses double dispatch: a.accept(b) calls b.equalTo(a). The overload is chosen by the
     * concrete class of a and the body by the class of b. Pairs that no subclass handles throw
     * code 4 instead of returning false.
     */
    public boolean accept(Value element) throws ScriptException {
	throw new ScriptException(4, -1);
    }

    public boolean equalTo(IntValue that) throws ScriptException {
        throw new ScriptException(4, -1);
    }

    public boolean equalTo(CharValue that) throws ScriptException {
        throw new ScriptException(4, -1);
    }

    public boolean equalTo(PageCount that) throws ScriptException {
        throw new ScriptException(4, -1);
    }

    public boolean equalTo(FloatValue that) throws ScriptException {
        throw new ScriptException(4, -1);
    }

    public boolean equalTo(StringValue that) throws ScriptException {
        throw new ScriptException(4, -1);
    }

    public boolean equalTo(ArrayValue that) throws ScriptException {
        throw new ScriptException(4, -1);
    }
    
    public boolean equalTo(CharArrayValue that) throws ScriptException {
        throw new ScriptException(4, -1);
    }
    
    public boolean equalTo(ArrayValue2 that) throws ScriptException {
        throw new ScriptException(4, -1);
    }
  
    public boolean equalTo(ObjectValue that) throws ScriptException {
	throw new ScriptException(4, -1);
    }
  

    /**
     * No ordering is defined at this level. lessThan, greaterOrEqual and lessOrEqual throw code 4
     * for every operand type not overridden.
     */
    public boolean lessThan(Value that) throws ScriptException {
        throw new ScriptException(4, -1);
    }

    public boolean lessThan(IntValue that) throws ScriptException {
        throw new ScriptException(4, -1);
    }

    public boolean lessThan(CharValue that) throws ScriptException {
        throw new ScriptException(4, -1);
    }

    public boolean lessThan(PageCount that) throws ScriptException {
        throw new ScriptException(4, -1);
    }

    public boolean lessThan(FloatValue that) throws ScriptException {
        throw new ScriptException(4, -1);
    }

    public boolean greaterOrEqual(Value that) throws ScriptException {
        throw new ScriptException(4, -1);
    }

    public boolean lessOrEqual(IntValue that) throws ScriptException {
        throw new ScriptException(4, -1);
    }

    public boolean lessOrEqual(CharValue that) throws ScriptException {
        throw new ScriptException(4, -1);
    }

    public boolean lessOrEqual(PageCount that) throws ScriptException {
        throw new ScriptException(4, -1);
    }

    public boolean lessOrEqual(FloatValue that) throws ScriptException {
        throw new ScriptException(4, -1);
    }

    /**
     * The receiver is the source and to supplies the destination through asArray, in
     * System.arraycopy order. ArrayValue overrides this.
     */
    public void arraycopy(Value from, Value to, Value index, Value length) throws ScriptException {
	throw new ScriptException(4, -1);
    }

    public Value asInstance() throws ScriptException {
	// Unlike the other defaults, this throws code 23, 'Invalid instance'.
	throw new ScriptException(23, -1);
    }

    public boolean contains(Value element) throws ScriptException {
	throw new ScriptException(4, -1);
    }

    public Value getElement (int index) throws ScriptException {
	throw new ScriptException(4, -1);
    }

    public void setElement (Value that, int index) throws ScriptException {
	throw new ScriptException(4, -1);
    }

    public Value decode (int hash, byte[] bytes, int offset, int length) throws ScriptException {
	throw new ScriptException(4, -1);
    }

    public FunctionValue getFunction (int index) throws ScriptException {
	throw new ScriptException(4, -1);
    }

    public void execute(Context context, IndexValue method, Value[] arguments, int base) throws ScriptException {
        // Code 7 is 'Not a function'. ObjectValue and StringValue override this to hand the call
        // to their handler or buffer.
        throw new ScriptException(7, -1);
    }

    public ProtocolHandler getContext () throws ScriptException {
	throw new ScriptException(4, -1);
    }

    // DRET: prints the value, a debugging aid
    public void dump() throws ScriptException {
	// Goes through asString, so dumping a value without text throws code 4 instead of printing.
	System.out.println(asString());
    }
};

/**
 * Runs one loaded block of register bytecode against a Context: it decodes opcode bytes from a
 * byte array, reads typed entries from a separate constant pool and keeps working values in a
 * Value register array sized by the block's first byte. load must be called before execute.
 * execute loops until RETURN, VRETURN or the end of the code, and passes whatever an instruction
 * throws to handleError, which either moves pc to a handler taken from the 12-byte handler table
 * so the loop goes on, or rethrows. The Context supplies the lookup tables, holds the returned
 * result and keeps the last failed call's error, while the flags continued and invert carry state
 * from one instruction into the catch blocks. resolveConstant, bindTarget, resolveMethod and
 * readUtf8 all read the same constant pool layout.
 */
public final class BytecodeInterpreter
{
   /**
    * Context whose resources, variables and contents tables back the constant lookups, and which
    * receives the RETURN result and the error of the last failed call.
    */
   private Context owner;
   /**
    * Instruction bytes; byte 0 holds the register count, so decoding starts at offset 1.
    */
   private byte[] code = null;
   /**
    * Handler table of 12-byte big-endian entries, scanned in order by handleError; while it is
    * null, every error is rethrown.
    */
   private byte[] handlers = null;
   /**
    * Constant pool addressed by the unsigned 24-bit offsets in instructions; each entry starts
    * with a tag byte, 0 for a length-prefixed UTF-8 string and 1 for a table-keyed entry.
    */
   private byte[] constants = null;
   /**
    * Registers addressed by an unsigned operand byte and reallocated by each load; a slot stays
    * null until written, which the LOAD opcodes use to choose between creating a value and
    * converting the existing one.
    */
   public Value[] registers = null;
   /**
    * Pending exception value, set by THROW or by handleError when it enters a handler, read and
    * cleared by LOADE, and given causes by recordError.
    */
   public Value exception = null;
   /**
    * Frame whose values and prototypes LOADP, SAVE and CALLP index with 16-bit operands, and which
    * bindTarget hands to the variable table.
    */
   public RegisterFile frame = null;
   /**
    * Index of the next code byte; each opcode advances it past all its operands before jumping, so
    * relative jump offsets count from the end of the jump instruction.
    */
   private int pc;
   public BytecodeInterpreter( Context context )
   {
      // Only the context is kept here; nothing can run until load supplies code.
      owner = context;
   }
   /**
    * Installs a code block with its constant pool, handler table and frame, replacing any previous
    * block and resetting pc to 1.
    */
   public final void load(
      final byte[] bytecode,
      final byte[] constant,
      final byte[] handlerTable,
      final RegisterFile file ) throws ScriptException
   {
      // Skip byte 0, which holds the register count read below.
      pc = 1;
      frame = file;
      code = bytecode;
      handlers = handlerTable;
      constants = constant;
      // The register array is rebuilt, so no register contents survive from a previous block; a
      // null bytecode array surfaces here as a NullPointerException and is reported as
      // ScriptException code 1 at pc 1.
      try {registers = new Value[ this.code[ 0 ] ];}
      catch( NullPointerException e )
      {throw new ScriptException( 1, pc );}
   }
   /**
    * Runs instructions from the current pc until RETURN or VRETURN returns, pc reaches the end of
    * code, or handleError rethrows. Returns at once when code is null, as before load or after
    * clear. Operands follow the opcode byte: one unsigned byte per register index, then big-endian
    * 16-, 24- or 32-bit immediates.
    */
   public final void execute() throws ScriptException
   {
      int target;
      int source;
      int operand;
      int other;
      int index;
      float number;
      Value value;
      FunctionValue function;
      boolean accept;
      // True only while a call opcode is resolving or invoking its callee, so that if the call
      // fails handleError first runs the TRANSLATE and SWAP bytes that follow the call.
      boolean continued = false;
      // Set by the positive jump opcodes before they fall through into the shared body of their
      // negated twins; it is cleared after each such jump and in every catch, so it cannot carry
      // into a later instruction.
      boolean invert = false;
      if( code == null ) return;
      final int size = code.length;
      // The try sits inside the loop, so after handleError moves pc to a handler the loop simply
      // resumes at that address.
      while( pc < size )
         try
         {
            switch( code[ pc++ ]  )
            {
               case 0x00:
                  /* LOAD8 ----------------------------------------------------- 00 (8 bit constant) */
                  target = code[ pc++ ] & 0xFF;
                  // The operand byte is signed, so 0xFF loads -1; an empty register gets a new
                  // IntValue, otherwise the current value's toInt result replaces the register.
                  if( null == ( value = registers[ target ] ) ) registers[ target ] = new IntValue( code[ pc++ ] );
                  else registers[ target ] = value.toInt( code[ pc++ ] );
               break;
               case 0x01:
                  /* LOAD16 ---------------------------------------------------- 01 (16 bit constant) */
                  target = code[ pc++ ] & 0xFF;
                  // The high byte is sign-extended and only the low byte is masked, so this
                  // immediate is signed 16-bit: bytes FF FE give -2.
                  operand = code[ pc++ ] << 8 | code[ pc++ ] &  0xFF;
                  if( null == ( value = registers[ target ] ) ) registers[ target ] = new IntValue( operand );
                  else registers[ target ] = value.toInt( operand );
               break;
               case 0x02:
                  /* LOAD32 ---------------------------------------------------- 02 (32 bit constant) */
                  target = code[ pc++ ] & 0xFF;
                  // Big-endian signed 32-bit immediate; the masks strip the sign extension of the
                  // lower three bytes, so 00 00 00 80 gives 128 rather than -128.
                  operand = code[ pc++ ] << 24
                     | code[ pc++ ] << 16 & 0xFFFFFF
                     | code[ pc++ ] << 8  & 0xFFFF
                     | code[ pc++ ] & 0xFF;
                  if( null == ( value = registers[ target ] ) ) registers[ target ] = new IntValue( operand );
                  else registers[ target ] = value.toInt( operand );
               break;
               // FALSE, TRUE, DEFVALUE, VOID and NULL store shared Context constants directly,
               // with no conversion of the old register value.
               case 0x03:
                  /* FALSE ----------------------------------------------------- 03 (Load boolean.false constant) */
                  registers[ code[ pc++ ] & 0xFF ] = Context.FALSE;
               break;
               case 0x04:
                  /* TRUE ------------------------------------------------------ 04 (Load boolean.true constant) */
                  registers[ code[ pc++ ] & 0xFF ] = Context.TRUE;
               break;
               case 0x05:
                  /* DEFVALUE -------------------------------------------------- 05 (Load default value constant) */
                  registers[ code[ pc++ ] & 0xFF ] = Context.DEFAULT;
               break;
               case 0x06:
                  /* VOID ------------------------------------------------------ 06 (Load void constant)*/
                  registers[ code[ pc++ ] & 0xFF ] = Context.VOID;
               break;
               case 0x07:
                  /* NULL ------------------------------------------------------ 07 (Null value) */
                  registers[ code[ pc++ ] & 0xFF ] = Context.NULL;
               break;
               case 0x08:
                  /* LOADF ----------------------------------------------------- 08 (Float constant given by its 32 bits) */
                  target  = code[ pc++ ] & 0xFF;
                  operand     = code[ pc++ ] << 24
                        | code[ pc++ ] << 16 & 0xFFFFFF
                        | code[ pc++ ] << 8  & 0xFFFF
                        | code[ pc++ ] & 0xFF;
                  // The immediate is the raw IEEE 754 bit pattern, so 3F 80 00 00 becomes 1.0f.
                  number  = Float.intBitsToFloat( operand );
                  if( null == ( value = registers[ target ] ) ) registers[ target ] = new FloatValue( number );
                  else registers[ target ] = registers[ target ].toFloat( number );
               break;
               case 0x09:
                  /* LOADP32 --------------------------------------------------- 09 (32 bit constant as PageCount) */
                  target  = code[ pc++ ] & 0xFF;
                  operand  = code[ pc++ ] << 24
                     | code[ pc++ ] << 16 & 0xFFFFFF
                     | code[ pc++ ] << 8  & 0xFFFF
                     | code[ pc++ ] & 0xFF;
                  // An empty register gets a new PageCount; otherwise the current value's toByte
                  // converts the immediate and its result replaces the register.
                  if( null == ( value = registers[ target ] ) ) registers[ target ] = new PageCount( operand );
                  else registers[ target ] = registers[ target ].toByte( operand );
               break;
               case 0x0A:
                  /* LOADCH ---------------------------------------------------- 0A (Char constant) */
                  target = code[ pc++ ] & 0xFF;
                  // Both bytes are masked, so the char is unsigned 16-bit: 00 41 gives 'A'.
                  operand = code[ pc++ ] << 8 & 0xFFFF
                     | code[ pc++ ] & 0xFF;
                  if( null == ( value = registers[ target ] ) ) registers[ target ] = new CharValue( (char) operand );
                  else registers[ target ] = registers[ target ].toChar( (char) operand );
               break;
               case 0x0B:
                  /* LOADS ----------------------------------------------------- 0B (String constant) */
                  target  = code[ pc++ ] & 0xFF;
                  // Each byte is masked after shifting, so the 24-bit pool offset is unsigned, at
                  // most 0xFFFFFF.
                  operand  = code[ pc++ ] << 16 & 0xFFFFFF
                     | code[ pc++ ] << 8 & 0xFFFF
                     | code[ pc++ ] & 0xFF;
                  // A string entry must carry tag 0, otherwise code 6; the post-increment leaves
                  // operand on the 2-byte length that readUtf8 expects.
                  if( 0 != constants[ operand++ ] ) throw new ScriptException( 6, pc );
                  registers[ target ] = new StringValue( readUtf8( operand ) );
               break;
               case 0x0C:
                  /* LOADR ----------------------------------------------------- 0C (Resource constant) */
                  target  = code[ pc++ ] & 0xFF;
                  operand  = code[ pc++ ] << 16 & 0xFFFFFF
                     | code[ pc++ ] << 8 & 0xFFFF
                     | code[ pc++ ] & 0xFF;
                  // resolveConstant yields null on any lookup failure, which this opcode reports
                  // as code 21.
                  registers[ target ] = resolveConstant( owner.resources, operand );
                  if( null == registers[ target ] )
                     throw new ScriptException( 21, pc );
               break;
               case 0x0D:
                  /* LOADT ----------------------------------------------------- 0D (Convert and assign value) */
                  target  = code[ pc++ ] & 0xFF;
                  source  = code[ pc++ ] & 0xFF;
                  operand  = code[ pc++ ] & 0xFF;
                  // The source value converts itself by the type byte, and the target's current
                  // value is passed along for the conversion to use.
                  registers[ target ] = registers[ source ].convert( registers[ target ], operand );
               break;
               case 0x0E:
                  /* STORE ----------------------------------------------------- 0E (Bind value to a constant that is still empty) */
                  target  = code[ pc++ ] & 0xFF;
                  operand  = code[ pc++ ] << 16 & 0xFFFFFF
                     | code[ pc++ ] << 8  & 0xFFFF
                     | code[ pc++ ] & 0xFF;
                  // STORE binds only a name that has no variable yet: a lookup that succeeds
                  // raises code 16, and one that fails (null) lets the bind go ahead.
                  if( null != resolveConstant( owner.variables, operand ) ) throw new ScriptException( 16, pc );
                  bindTarget( registers[ target ], operand );
               break;
               case 0x0F:
                  /* LOADC ----------------------------------------------------- 0F (Load variant from the constant) */
                  target  = code[ pc++ ] & 0xFF;
                  operand  = code[ pc++ ] << 16 & 0xFFFFFF
                     | code[ pc++ ] << 8 & 0xFFFF
                     | code[ pc++ ] & 0xFF;
                  // Code 15 when the variable table yields nothing for this entry.
                  registers[ target ] = resolveConstant( owner.variables, operand );
                  if( null == registers[ target ] )
                     throw new ScriptException( 15, pc );
               break;
               case 0x10:
                  /* BIND ------------------------------------------------------ 10 (Bind constant with value) */
                  target  = code[ pc++ ] & 0xFF;
                  operand  = code[ pc++ ] << 16 & 0xFFFFFF
                     | code[ pc++ ] << 8 & 0xFFFF
                     | code[ pc++ ] & 0xFF;
                  // BIND skips STORE's check and binds whether or not the name already resolves.
                  bindTarget( registers[ target ], operand );
               break;
               case 0x11:
                  /* LOADP ----------------------------------------------------- 11 (Load value from a frame) */
                  target  = code[ pc++ ] & 0xFF;
                  operand  = code[ pc++ ] << 8 & 0xFFFF
                     | code[ pc++ ] & 0xFF;
                  // The slot index is unsigned 16-bit; an index past the frame's values and an
                  // unset slot both give code 17.
                  try{ value = frame.values[ operand ]; }
                  catch( ArrayIndexOutOfBoundsException failure )
                  {throw new ScriptException( 17, pc );}
                  if( value == null )
                     throw new ScriptException( 17, pc );
                  registers[ target ] = value;
               break;
               case 0x12:
                  /* SAVE ------------------------------------------------------ 12 (Save value to a frame) */
                  target  = code[ pc++ ] & 0xFF;
                  operand  = code[ pc++ ] << 8 & 0xFFFF
                     | code[ pc++ ] & 0xFF;
                  // Unlike LOADP, no check is made here; the slot index and value go straight to
                  // the frame.
                  frame.setRegister( registers[ target ], operand );
               break;
               case 0x13:
                  /* MOVE ------------------------------------------------------ 13 (Move value to another register) */
                  target  = code[ pc++ ] & 0xFF;
                  source  = code[ pc++ ] & 0xFF;
                  // MOVE leaves one Value in two registers, so it marks it with refCount -1; DCOPY
                  // and DDEC then see a nonzero count and copy it before changing it.
                  registers[ source ].refCount = -1;
                  registers[ target ] = registers[ source ];
               break;
               // TRANSLATE and SWAP act the same here; they differ only in handleError, where SWAP
               // ends a post-call swap sequence and TRANSLATE lets it continue.
               case 0x14:
                  /* TRANSLATE ------------------------------------------------- 14 (Swap refs) */
               case 0x15:
                  /* SWAP ------------------------------------------------------ 15 (Swap registers) */
                  target = code[ pc++ ] & 0xFF;
                  source = code[ pc++ ] & 0xFF;
                  value = registers[ source ];
                  registers[ source ] = registers[ target ];
                  registers[ target ] = value;
               break;
               case 0x16:
                  /* DCOPY ----------------------------------------------------- 16 (Copy value if ref counter <> 0 and increment ) */
                  target = code[ pc++ ] & 0xFF;
                  // A value with a nonzero refCount, such as -1 after MOVE or a bind, is copied
                  // first so that the in-place increment does not change what other holders see; a
                  // count of 0 is changed in place.
                  if( 0 != registers[ target ].refCount )
                     registers[ target ] = registers[ target ].copy();
                  registers[ target ].increment();
               break;
               case 0x17:
                  /* DDEC ------------------------------------------------------ 17 (Copy value if ref counter <> 0 and decrement ) */
                  target = code[ pc++ ] & 0xFF;
                  // Same copy-before-change rule as DCOPY, followed by an in-place decrement.
                  if( 0 != registers[ target ].refCount )
                     registers[ target ] = registers[ target ].copy();
                  registers[ target ].decrement();
               break;
               case 0x18:
                  /* ADD ------------------------------------------------------- 18 (Addition operation) */
                  target = code[ pc++ ] & 0xFF;
                  // Binary opcodes take target, left and right register bytes; the left value's
                  // operate picks the result holder from the right value and the current target,
                  // and the operation then writes into that holder, so the target register may
                  // equal an input.
                  source = code[ pc++ ] & 0xFF;
                  other = code[ pc++ ] & 0xFF;
                  ( value = registers[ source ].operate( registers[ other ], registers[ target ] ) ).add( registers[ source ], registers[ other ] );
                  registers[ target ] = value;
               break;
               case 0x19:
                  /* SUB ------------------------------------------------------- 19 (Subtraction operation) */
                  target = code[ pc++ ] & 0xFF;
                  source = code[ pc++ ] & 0xFF;
                  other = code[ pc++ ] & 0xFF;
                  ( value = registers[ source ].operate( registers[ other ], registers[ target ] ) ).subtract( registers[ source ], registers[ other ] );
                  registers[ target ] = value;
               break;
               case 0x1A:
                  /* MUL ------------------------------------------------------- 1A (Multiplication operation) */
                  target = code[ pc++ ] & 0xFF;
                  source = code[ pc++ ] & 0xFF;
                  other = code[ pc++ ] & 0xFF;
                  ( value = registers[ source ].operate( registers[ other ], registers[ target ] ) ).multiply( registers[ source ], registers[ other ] );
                  registers[ target ] = value;
               break;
               case 0x1B:
                  /* DIV ------------------------------------------------------- 1B (Division operation) */
                  target = code[ pc++ ] & 0xFF;
                  source = code[ pc++ ] & 0xFF;
                  other = code[ pc++ ] & 0xFF;
                  ( value = registers[ source ].operate( registers[ other ], registers[ target ] ) ).divide( registers[ source ], registers[ other ] );
                  registers[ target ] = value;
               break;
               case 0x1C:
                  /* REM ------------------------------------------------------- 1C (Remainder operation) */
                  target = code[ pc++ ] & 0xFF;
                  source = code[ pc++ ] & 0xFF;
                  other = code[ pc++ ] & 0xFF;
                  ( value = registers[ source ].operate( registers[ other ], registers[ target ] ) ).remainder( registers[ source ], registers[ other ] );
                  registers[ target ] = value;
               break;
               // NEG passes the source as both operands of operate, since it has only one input.
               case 0x1D:
                  /* NEG ------------------------------------------------------- 1D (Negation operation) */
                  target = code[ pc++ ] & 0xFF;
                  source = code[ pc++ ] & 0xFF;
                  ( value = registers[ source ].operate( registers[ source ], registers[ target ] ) ).negate( registers[ source ] );
                  registers[ target ] = value;
               break;
               case 0x1E:
                  /* OR -------------------------------------------------------- 1E (Bitwise OR operation) */
                  target = code[ pc++ ] & 0xFF;
                  source = code[ pc++ ] & 0xFF;
                  other = code[ pc++ ] & 0xFF;
                  ( value = registers[ source ].operate( registers[ other ], registers[ target ] ) ).bitOr( registers[ source ], registers[ other ] );
                  registers[ target ] = value;
               break;
               case 0x1F:
                  /* AND ------------------------------------------------------- 1F (Bitwise AND operation) */
                  target = code[ pc++ ] & 0xFF;
                  source = code[ pc++ ] & 0xFF;
                  other = code[ pc++ ] & 0xFF;
                  ( value = registers[ source ].operate( registers[ other ], registers[ target ] ) ).bitAnd( registers[ source ], registers[ other ] );
                  registers[ target ] = value;
               break;
               case 0x20:
                  /* XOR ------------------------------------------------------- 20 (Bitwise XOR operation) */
                  target = code[ pc++ ] & 0xFF;
                  source = code[ pc++ ] & 0xFF;
                  other = code[ pc++ ] & 0xFF;
                  ( value = registers[ source ].operate( registers[ other ], registers[ target ] ) ).bitXor( registers[ source ], registers[ other ] );
                  registers[ target ] = value;
               break;
               case 0x21:
                  /* SHL ------------------------------------------------------- 21 (Shift left operation) */
                  target = code[ pc++ ] & 0xFF;
                  source = code[ pc++ ] & 0xFF;
                  other = code[ pc++ ] & 0xFF;
                  ( value = registers[ source ].operate( registers[ other ], registers[ target ] ) ).shiftLeft( registers[ source ], registers[ other ] );
                  registers[ target ] = value;
               break;
               case 0x22:
                  /* SHR ------------------------------------------------------- 22 (Shift right operation) */
                  target = code[ pc++ ] & 0xFF;
                  source = code[ pc++ ] & 0xFF;
                  other = code[ pc++ ] & 0xFF;
                  ( value = registers[ source ].operate( registers[ other ], registers[ target ] ) ).shiftRight( registers[ source ], registers[ other ] );
                  registers[ target ] = value;
               break;
               case 0x23:
                  /* ASHR ------------------------------------------------------ 23 (Unsigned shift right operation) */
                  target = code[ pc++ ] & 0xFF;
                  source = code[ pc++ ] & 0xFF;
                  other = code[ pc++ ] & 0xFF;
                  ( value = registers[ source ].operate( registers[ other ], registers[ target ] ) ).unsignedShiftRight( registers[ source ], registers[ other ] );
                  registers[ target ] = value;
               break;
               // 0x25 and 0x2B set invert and fall into the shared JNA body, so the same test
               // jumps when it accepts instead of when it rejects.
               case 0x25:
                  /* JA -------------------------------------------------------- 25 (if( A accepts B ) jump ptr16) */
               case 0x2B:
                  /* JA -------------------------------------------------------- 2B (if( A accepts B ) jump ptr16) */
                  invert = true;
               case 0x24:
                  /* JNA ------------------------------------------------------- 24 (if( !( A accepts B ) ) jump ptr16) */
               case 0x2A:
                  /* JNA ------------------------------------------------------- 2A (if( !( A accepts B ) ) jump ptr16) */
                  target = code[ pc++ ] & 0xFF;
                  source = code[ pc++ ] & 0xFF;
                  // Both bytes are masked, so the offset is unsigned 16-bit and these conditional
                  // jumps can only move forward, by up to 65535 bytes.
                  operand = code[ pc++ ] << 8 & 0xFFFF
                     | code[ pc++ ] & 0xFF;
                  // The test is the first register's accept applied to the second; for example JNA
                  // with offset 00 10 skips 16 bytes past this instruction when accept is false.
                  accept = registers[ target ].accept( registers[ source ] );
                  if( invert )
                  {
                     if( accept ) pc += operand;
                  }
                  else if( !accept ) pc += operand;
                  // Reset so the next jump starts in the negated form.
                  invert = false;
               break;
               case 0x27:
                  /* JT -------------------------------------------------------- 27 (if( A tests against true ) jump ptr16) */
                  invert = true;
               // JT and JNT share one body: the value is tested with accept against Context.TRUE,
               // and invert chooses which outcome jumps.
               case 0x26:
                  /* JNT ------------------------------------------------------- 26 (if( !( A tests against true ) ) jump ptr16) */
                  target = code[ pc++ ] & 0xFF;
                  operand = code[ pc++ ] << 8 & 0xFFFF
                     | code[ pc++ ] & 0xFF;
                  accept = registers[ target ].accept( Context.TRUE );
                  if( invert )
                  {
                     if( accept ) pc += operand;
                  }
                  else if( !accept ) pc += operand;
                  invert = false;
               break;
               case 0x28:
                  /* JL -------------------------------------------------------- 28 (if( A < B ) jump ptr16) */
                  target = code[ pc++ ] & 0xFF;
                  source = code[ pc++ ] & 0xFF;
                  operand = code[ pc++ ] << 8 & 0xFFFF
                     | code[ pc++ ] & 0xFF;
                  // JL and JGE have no inverted forms; each jumps by the unsigned 16-bit offset
                  // only when its comparison holds.
                  if( registers[ target ].lessThan( registers[ source ] ) ) pc += operand;
               break;
               case 0x29:
                  /* JGE ------------------------------------------------------- 29 (if( A >= B ) jump ptr16) */
                  target = code[ pc++ ] & 0xFF;
                  source = code[ pc++ ] & 0xFF;
                  operand = code[ pc++ ] << 8 & 0xFFFF
                     | code[ pc++ ] & 0xFF;
                  if( registers[ target ].greaterOrEqual( registers[ source ] ) ) pc += operand;
               break;
               // JMP's high byte is not masked, so the offset is signed 24-bit and can go
               // backwards: bytes FF FF F0 give -16.
               case 0x2C:
                  /* JMP ------------------------------------------------------- 2C (Jump 24 bit relative offset) */
                  operand = code[ pc++ ] << 16
                     | code[ pc++ ] << 8 & 0xFFFF
                     | code[ pc++ ] & 0xFF;
                  pc += operand;
               break;
               case 0x2D:
                  /* JMP8 ------------------------------------------------------ 2D (Jump byte's relative offset) */
                  operand = code[ pc++ ];
                  // JMP8's offset is a signed byte, so 0xFB jumps 5 bytes back from the end of
                  // this 2-byte instruction.
                  pc += operand;
               break;
               case 0x2E:
                  /* CALL ------------------------------------------------------ 2E (Call external function) */
                  continued   = true;
                  // The callee is a resource constant at a 24-bit pool offset; a failed lookup
                  // gives code 21 while continued is already set.
                  target        = code[ pc++ ] << 16 & 0xFFFFFF
                        | code[ pc++ ] << 8 & 0xFFFF
                        | code[ pc++ ] & 0xFF;
                  value           = resolveConstant( owner.resources, target );
                  if( null == value ) throw new ScriptException( 21, pc );
                  source        = code[ pc++ ] & 0xFF;
                  operand        = code[ pc++ ] & 0xFF;
                  try
                  {
                     // The two bytes read above go to invoke along with the whole register array;
                     // continued is cleared only once invoke returns normally.
                     value.invoke( owner, registers, source, operand );
                     continued   = false;
                  }
                  catch( ScriptException failure )
                  {
                     // Records the failure on the context and on any pending exception before
                     // rethrowing it to the loop's catch, where handleError sees continued still
                     // true.
                     recordError( failure, value );
                     throw failure;
                  }
               break;
               case 0x2F:
                  /* CALLP ----------------------------------------------------- 2F (Call prototype) */
                  continued   = true;
                  target        = code[ pc++ ] << 8 & 0xFFFF
                        | code[ pc++ ] & 0xFF;
                  // A prototype index past the frame's array gives code 21, while an empty slot
                  // gives code 17.
                  try{ value = frame.prototypes[ target ]; }
                  catch( ArrayIndexOutOfBoundsException failure )
                  {throw new ScriptException( 21, pc );}
                  if( value == null ) throw new ScriptException( 17, pc );
                  source        = code[ pc++ ] & 0xFF;
                  operand        = code[ pc++ ] & 0xFF;
                  try{ value.invoke( owner, registers, source, operand ); continued = false;}
                  catch( ScriptException failure )
                  {
                     recordError( failure, value );
                     throw failure;
                  }
               break;
               case 0x30:
                  /* CALLV ----------------------------------------------------- 30 (Call value) */
                  continued   = true;
                  target        = code[ pc++ ] & 0xFF;
                  source        = code[ pc++ ] & 0xFF;
                  operand        = code[ pc++ ] & 0xFF;
                  // CALLV calls the value held in a register instead of a looked-up constant.
                  try{ registers[ target ].invoke( owner, registers, source, operand ); continued = false; }
                  catch( ScriptException failure )
                  {
                     recordError( failure, registers[ target ] );
                     throw failure;
                  }
               break;
               case 0x31:
                  /* RETURN ---------------------------------------------------- 31 (Return result value) */
                  target     = code[ pc++ ] & 0xFF;
                  // The result goes to the context rather than a register; the caller reads it
                  // there, for example with LOADRES.
                  owner.result = registers[ target ];
                  return;
               case 0x32:
                  /* VRETURN --------------------------------------------------- 32 (Return without result) */
                  return;
               // LOADRES takes the context result and clears it, so a later LOADRES without a new
               // RETURN stores null.
               case 0x33:
                  /* LOADRES --------------------------------------------------- 33 (Assign result value) */
                  registers[ code[ pc++ ]  & 0xFF ] = owner.result;
                  owner.result = null;
               break;
               case 0x34:
                  /* ALOAD ----------------------------------------------------- 34 (Create array and fill with default value) */
                  target = code[ pc++ ] & 0xFF;
                  source = code[ pc++ ] & 0xFF;
                  operand = code[ pc++ ] & 0xFF;
                  // The array length comes from the size register's asInt; the kind byte decides
                  // the element type and its fill value.
                  other = registers[ source ].asInt();
                  // Kind 1 builds a char array; kinds 5 and 6 fill with NULL, kind 0 with VOID and
                  // any other kind with TRUE, so kind 0 with size 3 gives three VOID entries.
                  if( operand == 1 )
                  {registers[ target ] = new CharArrayValue( other );}
                  else
                  {
                     Value[] array = new Value[ other ];
                     if( operand == 5 || operand == 6 ) value = Context.NULL;
                     else if( operand == 0 ) value = Context.VOID;
                     else value = Context.TRUE;
                     for( index = 0; index < other; index++ ) array[ index ] = value;
                     // The previous target value is passed to ArrayValue.of along with the filled
                     // items and the kind byte.
                     registers[ target ] = ArrayValue.of( registers[ target ], array, (byte)operand );
                  }
               break;
               case 0x35:
                  /* ARRTY ----------------------------------------------------- 35 (Create array with specified items type) */
                  target        = code[ pc++ ] & 0xFF;
                  source        = code[ pc++ ] & 0xFF;
                  operand        = code[ pc++ ] << 16 & 0xFFFFFF
                        | code[ pc++ ] << 8 & 0xFFFF
                        | code[ pc++ ] & 0xFF;
               {
                  // ARRTY builds a NULL-filled kind-6 array and then attaches the content-table
                  // value named by the 24-bit offset as its tag.
                  Value[] array = new Value[ other = registers[ source ].asInt() ];
                  for( index = 0; index < other; index++ ) array[ index ] = Context.NULL;
                  registers[ target ] = ArrayValue.of( registers[ target ], array, (byte)6 );
                  // The array is already in the target register when this lookup runs, so a failed
                  // lookup (code 19) leaves it there untagged.
                  if( null == ( value = resolveConstant( owner.contents, operand ) ) )
                        throw new ScriptException( 19, pc );
                  ( (ArrayValue) registers[ target ] ).tag = value;
               }
               break;
               case 0x36:
                  /* ACOPY ----------------------------------------------------- 36 (Copy array items to another array) */
                  target  = code[ pc++ ] & 0xFF;
                  source  = code[ pc++ ] & 0xFF;
                  operand  = code[ pc++ ] & 0xFF;
                  other  = code[ pc++ ] & 0xFF;
                  index  = code[ pc++ ] & 0xFF;
                  // Index errors from array and string opcodes are reported as code 27 here rather
                  // than the generic code 1 the outer catch would give them.
                  try{ registers[ target ].arraycopy( registers[ source ], registers[ operand ], registers[ other ], registers[ index ] ); }
                  catch( IndexOutOfBoundsException failure )
                  {throw new ScriptException( 27, pc );}
               break;
               case 0x37:
                  /* LOADAR ---------------------------------------------------- 37 (Load array's item to the register) */
                  target = code[ pc++ ] & 0xFF;
                  source = code[ pc++ ] & 0xFF;
                  operand = code[ pc++ ] & 0xFF;
                  // The index comes from a register, and the old target value is passed along to
                  // getAt.
                  try{ registers[ target ] = registers[ source ].getAt( registers[ operand ], registers[ target ] ); }
                  catch( IndexOutOfBoundsException failure )
                  {throw new ScriptException( 27, pc );}
               break;
               case 0x38:
                  /* SAVEAR ---------------------------------------------------- 38 (Save array's item by specified index) */
                  target = code[ pc++ ] & 0xFF;
                  source = code[ pc++ ] & 0xFF;
                  operand = code[ pc++ ] & 0xFF;
                  // The array is the second operand byte and the value the first, the reverse of
                  // LOADAR's layout.
                  try
                  {registers[ source ].setAt( registers[ target ], registers[ operand ] );}
                  catch( IndexOutOfBoundsException failure )
                  {throw new ScriptException( 27, pc );}
               break;
               case 0x39:
                  /* SIZAO ----------------------------------------------------- 39 (Get array's size) */
                  target = code[ pc++ ] & 0xFF;
                  source = code[ pc++ ] & 0xFF;
                  // length receives the old target value, as other result-producing calls here do.
                  registers[ target ] = registers[ source ].length( registers[ target ] );
               break;
               case 0x3A:
                  /* STRCAT ---------------------------------------------------- 3A (Concat two strings) */
                  target        = code[ pc++ ] & 0xFF;
                  source        = code[ pc++ ] & 0xFF;
                  operand        = code[ pc++ ] & 0xFF;
                  value        = new StringValue();
                  // Registers holding Context.NULL are replaced by Context.NULL_STRING before
                  // joining, and the result is always a fresh StringValue.
                  value.add(
                     registers[ source ] == Context.NULL ? Context.NULL_STRING : registers[ source ],
                     registers[ operand ] == Context.NULL ? Context.NULL_STRING : registers[ operand ]
                  );
                  registers[ target ] = value;
               break;
               case 0x3B:
                  /* STRCAST --------------------------------------------------- 3B (Cast value to string) */
                  target  = code[ pc++ ] & 0xFF;
                  source  = code[ pc++ ] & 0xFF;
                  // STRCAST converts any register value with toStringValue, passing the old target
                  // value along.
                  registers[ target ] = registers[ source ].toStringValue( registers[ target ] );
               break;
               case 0x3C:
                  /* STRFIND --------------------------------------------------- 3C (Find substring in string starting from index) */
                  target  = code[ pc++ ] & 0xFF;
                  source  = code[ pc++ ] & 0xFF;
                  operand  = code[ pc++ ] & 0xFF;
                  other  = code[ pc++ ] & 0xFF;
                  // The string, the searched text and the start index are all register values;
                  // out-of-range indices give code 27.
                  try{ registers[ target ] = Value.indexOfString( registers[ source ], registers[ operand ], registers[ other ], registers[ target ] ); }
                  catch( IndexOutOfBoundsException failure )
                  {throw new ScriptException( 27, pc );}
               break;
               case 0x3D:
                  /* SCBSTR ---------------------------------------------------- 3D (Extract substring to the new string accepting start and end index) */
                  target  = code[ pc++ ] & 0xFF;
                  source  = code[ pc++ ] & 0xFF;
                  operand  = code[ pc++ ] & 0xFF;
                  other  = code[ pc++ ] & 0xFF;
                  // Start and end indices come from registers; out-of-range values give code 27.
                  try{ registers[ target ] = Value.substring( registers[ source ], registers[ operand ], registers[ other ], registers[ target ] ); }
                  catch( IndexOutOfBoundsException failure )
                  {throw new ScriptException( 27, pc );}
               break;
               case 0x3E:
                  /* STRCOM ---------------------------------------------------- 3E (Compare two strings) */
                  target  = code[ pc++ ] & 0xFF;
                  source  = code[ pc++ ] & 0xFF;
                  operand  = code[ pc++ ] & 0xFF;
                  // The comparison result is produced by Value.compareTo and stored in the target
                  // register.
                  registers[ target ] = Value.compareTo( registers[ source ], registers[ operand ], registers[ target ] );
               break;
               case 0x3F:
                  /* STRCPY ---------------------------------------------------- 3F (Copy chars from string to the array) */
                  target  = code[ pc++ ] & 0xFF;
                  source  = code[ pc++ ] & 0xFF;
                  operand  = code[ pc++ ] & 0xFF;
                  other  = code[ pc++ ] & 0xFF;
                  index  = code[ pc++ ] & 0xFF;
                  // Five register bytes select the string, destination array and index values for
                  // copyChars; out-of-range values give code 27.
                  try{ Value.copyChars( registers[ target ], registers[ source ], registers[ operand ], registers[ other ], registers[ index ] ); }
                  catch( IndexOutOfBoundsException failure )
                  {throw new ScriptException( 27, pc );}
               break;
               case 0x40:
                  /* SCSASCEA -------------------------------------------------- 40 (Factory string from array of indexed chars) */
                  target  = code[ pc++ ] & 0xFF;
                  source  = code[ pc++ ] & 0xFF;
                  // Builds a string from the chars held by the source array value.
                  registers[ target ] = Value.fromChars( registers[ target ], registers[ source ] );
               break;
               case 0x41:
                  /* STRINDX --------------------------------------------------- 41 (Find specified char in the string starting from index) */
                  target  = code[ pc++ ] & 0xFF;
                  source  = code[ pc++ ] & 0xFF;
                  operand  = code[ pc++ ] & 0xFF;
                  other  = code[ pc++ ] & 0xFF;
                  // Like STRFIND, but it searches for a single char value; out-of-range values
                  // give code 27.
                  try{ registers[ target ] = Value.indexOfChar( registers[ source ], registers[ operand ], registers[ other ], registers[ target ] ); }
                  catch( IndexOutOfBoundsException failure )
                  {throw new ScriptException( 27, pc );}
               break;
               case 0x42:
                  /* LOADTOR --------------------------------------------------- 42 (Load value from the content table) */
                  target  = code[ pc++ ] & 0xFF;
                  // The 24-bit offset is assembled over two statements but yields the same
                  // unsigned value as the other opcodes.
                  operand  = code[ pc++ ] << 16 & 0xFFFFFF;
                  operand  |= code[ pc++ ] << 8 & 0xFFFF
                        | code[ pc++ ] & 0xFF;
                  // Code 19 when the content table yields nothing for this entry.
                  registers[ target ] = resolveConstant( owner.contents, operand );
                  if( null == registers[ target ] )
                     throw new ScriptException( 19, pc );
               break;
               case 0x43:
                  /* LOADUH ---------------------------------------------------- 43 (Load registry component) */
                  target  = code[ pc++ ] & 0xFF;
                  source  = code[ pc++ ] & 0xFF;
                  // The second byte indexes the static Registry.components array directly; an
                  // index past its end reaches the outer catch as code 1.
                  registers[ target ] = Registry.components[ source ];
               break;
               case 0x44:
                  /* LOADRH ---------------------------------------------------- 44 (Load instance of a content table value) */
                  target  = code[ pc++ ] & 0xFF;
                  operand  = code[ pc++ ] << 16 & 0xFFFFFF
                     | code[ pc++ ] << 8 & 0xFFFF
                     | code[ pc++ ] & 0xFF;
                  value  = resolveConstant( owner.contents, operand );
                  if( null == value )
                     throw new ScriptException( 19, pc );
                  // Unlike LOADTOR, the register receives the instance produced by asInstance of
                  // the looked-up value, not the value itself.
                  registers[ target ] = value.asInstance();
               break;
               case 0x45:
                  /* LOADID ---------------------------------------------------- 45 (Load instance of a register value) */
                  target  = code[ pc++ ] & 0xFF;
                  source  = code[ pc++ ] & 0xFF;
                  registers[ target ] = registers[ source ].asInstance();
               break;
               case 0x46:
                  /* LOADSL ---------------------------------------------------- 46 (Load struct or item element by index) */
                  target  = code[ pc++ ] & 0xFF;
                  source  = code[ pc++ ] & 0xFF;
                  operand  = code[ pc++ ] << 8 & 0xFFFF
                     | code[ pc++ ] & 0xFF;
                  // The element index is unsigned 16-bit, and getElement on the holder produces
                  // the value.
                  registers[ target ] = registers[ source ].getElement( operand );
               break;
               case 0x47:
                  /* SAVESL ---------------------------------------------------- 47 (Save to the struct or item's element by index) */
                  target  = code[ pc++ ] & 0xFF;
                  source  = code[ pc++ ] & 0xFF;
                  operand  = code[ pc++ ] << 8 & 0xFFFF
                     | code[ pc++ ] & 0xFF;
                  // The holder is the second operand byte and the stored value the first.
                  registers[ source ].setElement( registers[ target ], operand );
               break;
               case 0x48:
                  /* CALLH ----------------------------------------------------- 48 (Call method resolved on a register value) */
                  continued   = true;
                  // operand first holds the 24-bit method name offset and is then reused for the
                  // last operand byte passed to invoke.
                  operand        = code[ pc++ ] << 16 & 0xFFFFFF
                        | code[ pc++ ] << 8 & 0xFFFF
                        | code[ pc++ ] & 0xFF;
                  source        = code[ pc++ ] & 0xFF;
                  // resolveMethod raises code 20 when the holder cannot decode the method; the
                  // holder's register index is also the first register index given to invoke.
                  value           = resolveMethod( registers[ source ], operand );
                  operand        = code[ pc++ ] & 0xFF;
                  try{ value.invoke( owner, registers, source, operand ); continued = false; }
                  catch( ScriptException failure )
                  {
                     recordError( failure, value );
                     throw failure;
                  }
               break;
               case 0x49:
                  /* CALLR ----------------------------------------------------- 49 (Call function of a register value by index) */
                  continued   = true;
                  // CALLR selects the function by a 16-bit index through the holder's getFunction
                  // instead of by a pooled name.
                  operand           = code[ pc++ ] << 8 & 0xFFFF
                              | code[ pc++ ] & 0xFF;
                  source           = code[ pc++ ] & 0xFF;
                  function           = registers[ source ].getFunction( operand );
                  operand           = code[ pc++ ] & 0xFF;
                  try{ function.invoke( owner, registers, source, operand ); continued = false; }
                  catch( ScriptException failure )
                  {
                     recordError( failure, function );
                     throw failure;
                  }
               break;
               case 0x4A:
                  /* LOADM ----------------------------------------------------- 4A (Load method resolved on a register value) */
                  target        = code[ pc++ ] & 0xFF;
                  operand        = code[ pc++ ] << 16 & 0xFFFFFF
                        | code[ pc++ ] << 8 & 0xFFFF
                        | code[ pc++ ] & 0xFF;
                  source        = code[ pc++ ] & 0xFF;
                  // LOADM stores the resolved method without calling it, for later use with CALLV.
                  registers[ target ]    = resolveMethod( registers[ source ] , operand );
               break;
               case 0x4C:
                  /* JATT ------------------------------------------------------ 4C (Jump if a non-array A contains B) */
                  invert   = true;
               case 0x4B:
                  /* JNATT ----------------------------------------------------- 4B (Jump unless a non-array A contains B) */
                  target  = code[ pc++ ] & 0xFF;
                  source  = code[ pc++ ] & 0xFF;
                  operand  = code[ pc++ ] << 8 & 0xFFFF
                     | code[ pc++ ] & 0xFF;
                  // Array values are never accepted, whatever contains would say; for other
                  // values, contains on the first register decides.
                  accept   = !( registers[ target ] instanceof ArrayValue ) && registers[ target ].contains( registers[ source ] );
                  if( invert )
                  {
                     if( accept ) pc += operand;
                  }
                  else if( !accept ) pc += operand;
                  invert = false;
               break;
               case 0x4E:
                  /* JAT ------------------------------------------------------- 4E (Jump if specified array type) */
                  invert   = true;
               case 0x4D:
                  /* JNAT ------------------------------------------------------ 4D (Jump unless specified array type) */
                  target           = code[ pc++ ] & 0xFF;
                  source        = code[ pc++ ] & 0xFF;
                  operand  = code[ pc++ ] << 8 & 0xFFFF
                     | code[ pc++ ] & 0xFF;
                  // Context.NULL is never accepted; kind 1 means a CharArrayValue, and any other
                  // kind needs an ArrayValue whose kind field equals the byte.
                  if( registers[ target ] == Context.NULL )
                     accept   = false;
                  else if( source == 1 )
                     accept = registers[ target ] instanceof CharArrayValue;
                  else
                     accept   = registers[ target ] instanceof ArrayValue
                              && source == ( (ArrayValue) registers[ target ] ).kind;
                  if( invert )
                  {
                     if( accept ) pc += operand;
                  }
                  else if( !accept ) pc += operand;
                  invert = false;
               break;
               case 0x50:
                  /* JATAG ----------------------------------------------------- 50 (Jump if the array's tag contains B) */
                  invert   = true;
               case 0x4F:
                  /* JNATAG ---------------------------------------------------- 4F (Jump unless the array's tag contains B) */
                  target           = code[ pc++ ] & 0xFF;
                  source           = code[ pc++ ] & 0xFF;
                  operand  = code[ pc++ ] << 8 & 0xFFFF
                     | code[ pc++ ] & 0xFF;
                  // Accepted only for an ArrayValue that has a tag whose contains accepts the
                  // second register; anything else counts as not accepted.
                  if( registers[ target ] instanceof ArrayValue
                        && ( (ArrayValue) registers[ target ] ).tag != null )
                     accept = ( (ArrayValue)registers[ target ] ).tag.contains( registers[ source ] );
                  else accept = false;
                  if( invert )
                  {
                     if( accept ) pc += operand;
                  }
                  else if( !accept ) pc += operand;
                  invert = false;
               break;
               case 0x51:
                  /* VATT ------------------------------------------------------ 51 (Verify that A is null or contains B) */
                  target  = code[ pc++ ] & 0xFF;
                  source  = code[ pc++ ] & 0xFF;
                  // Context.NULL passes the check; any other value must contain the second
                  // register, otherwise code 22.
                  if( registers[ target ] != Context.NULL && !registers[ target ].contains( registers[ source ] ) )
                     throw new ScriptException( 22, pc );
               break;
               case 0x52:
                  /* VAT ------------------------------------------------------- 52 (Verify array type) */
                  accept   = true;
                  target        = code[ pc++ ] & 0xFF;
                  source        = code[ pc++ ] & 0xFF;
                  if( registers[ target ] == Context.NULL )
                     accept   = false;
                  else if( source == 1 )
                     accept = !( registers[ target ] instanceof CharArrayValue );
                  else accept = !( registers[ target ] instanceof ArrayValue && source == ( (ArrayValue) registers[ target ] ).kind );
                  if( accept ) throw new ScriptException( 22,pc );
               break;
               case 0x53:
                  /* VATAG ----------------------------------------------------- 53 (Verify that the array's tag contains B) */
                  accept   = true;
                  target        = code[ pc++ ] & 0xFF;
                  source        = code[ pc++ ] & 0xFF;
                  // NULL passes; an ArrayValue passes when its tag contains the second register;
                  // any other value leaves accept true and gives code 22.
                  if( registers[ target ] == Context.NULL ) accept = false;
                  else if( registers[ target ] instanceof ArrayValue )
                     accept = !( ( (ArrayValue) registers[ target ] ).tag.contains( registers[ source ] ) );
                  if( accept ) throw new ScriptException( 22,pc );
               break;
               case 0x54:
                  /* THROW ----------------------------------------------------- 54 (Throw exception boxed in param) */
                  target        = code[ pc++ ] & 0xFF;
                  exception      = registers[ target ];
                  // Throwing NULL clears the pending exception and raises a NullPointerException,
                  // which the catch below turns into code 8.
                  if( exception == Context.NULL )
                  {
                     exception = null;
                     throw new NullPointerException();
                  }
                  // Otherwise the value's context is taken as a ParamValue, and the throwable it
                  // produces is handled by the loop's catches like any other failure.
                  throw ( (ParamValue) exception.getContext() ).asException();
               case 0x55:
                  /* LOADE ----------------------------------------------------- 55 (Catch exception) */
                  target        = code[ pc++ ] & 0xFF;
                  // LOADE moves the pending exception, set by THROW or by handleError on entering
                  // a handler, into a register and clears it.
                  registers[ target ] = exception;
                  exception      = null;
               break;
               case 0x56:
                  /* DRET ------------------------------------------------------ 56 (Debug register value) */
                  target        = code[ pc++ ] & 0xFF;
                  ( registers[ target ] == Context.NULL ? Context.NULL_STRING : registers[ target ] ).dump();
               // A NULL register is dumped as Context.NULL_STRING.
               break;
               default:
                  // Any unassigned opcode byte raises code 3, which may still be caught by a
                  // handler.
                  throw new ScriptException(
                     3, pc
                  );
            }
         }
         catch( ScriptException e )
         {
            // An exception whose detail is still -1 is given the pc at which it reached the loop.
            if( -1 == e.detail ) e.detail = pc;
            // handleError either moves pc to a handler and returns, letting the loop go on, or
            // throws, which ends execute.
            handleError( e, continued );
            // Both flags are reset after a handler is entered, so the resumed code starts outside
            // any call or inverted jump.
            continued = invert = false;
         }
         catch( IndexOutOfBoundsException e )
         {
            // Covers register indexes past the array and instructions cut off at the end of code;
            // both are reported as code 1.
            handleError(
               new ScriptException(
                  1,
                  pc
               ),
               continued
            );
            continued = invert = false;
         }
         catch( NullPointerException e )
         {
            // Covers empty registers used as values and THROW of NULL, reported as code 8.
            handleError(
               new ScriptException(
                  8,
                  pc
               ),
               continued
            );
            continued = invert = false;
         }
         catch( Throwable e )
         {
            // Any other throwable, Errors included, is reported as code 24.
            handleError(
               new ScriptException(
                  24,
                  pc
               ),
               continued
            );
            continued = invert = false;
         }
   }
   /**
    * Routes a failed instruction to a handler or rethrows it. When a call was under way it first
    * runs the swap sequence after the call, then picks the first handler entry whose range covers
    * the current pc, stores the wrapped error as the pending exception and sets pc to the handler.
    */
   private void handleError( ScriptException error, final boolean continued ) throws ScriptException
   {
      int target;
      int source;
      int start;
      int end;
      Value value;
      if( continued )
      {
         // an interrupted call still has to run the register swaps that follow it
         final int size = code.length;
         // The loop ends at the first byte that is neither TRANSLATE nor SWAP, or right after a
         // SWAP.
         boolean done = false;
         while( pc < size && !done )
            try
            {
               switch( code[ pc++ ] )
               {
                  // TRANSLATE performs its swap and lets the sequence continue.
                  case 0x14:
                     /* TRANSLATE ------------------------------------------------- 14 (Swap refs) */
                  break;
                  case 0x15:
                     /* SWAP ------------------------------------------------------ 15 (Swap registers, last of the sequence) */
                     done = true;
                  break;
                  default:
                     // Steps back so the byte that is not a swap is still there to be read;
                     // continue ends the loop because done is now true.
                     pc--;
                     done = true;
                     continue;
               }
               // Same two-register exchange as in execute; for example 14 a b 14 c d 15 e f
               // performs three swaps and leaves pc past f.
               target        = code[ pc++ ] & 0xFF;
               source        = code[ pc++ ] & 0xFF;
               value        = registers[ source ];
               registers[ source ] = registers[ target ];
               registers[ target ] = value;
            }
            catch( Throwable e )
            {throw new ScriptException( 1, pc );}
      }
      if( null != handlers )
      {
         // each handler entry is 12 bytes: start, end and handler offset
         final int count  = handlers.length / 12;
         int cursor = 0;
         for( int entry = 0;entry < count; entry++ )
         {
            start  = handlers[ cursor++ ]  << 24
               | handlers[ cursor++ ]  << 16 & 0xFFFFFF
               | handlers[ cursor++ ]  << 8  & 0xFFFF
               | handlers[ cursor++ ]  & 0xFF;
            // The start must be strictly below pc because pc is already past the failing opcode
            // byte: an entry starting at 10 covers an opcode at 10, whose pc here is at least 11.
            if( start < pc )
            {
                  end  = handlers[ cursor++ ]  << 24
                        | handlers[ cursor++ ]  << 16 & 0xFFFFFF
                        | handlers[ cursor++ ]  << 8  & 0xFFFF
                        | handlers[ cursor++ ]  & 0xFF;
                  // The end is inclusive; with an entry 10..40 that leads to 50, a failure at pc
                  // 25 jumps to 50, and one at pc 41 goes on to the next entry.
                  if( pc <= end )
                  {
                     // Errors with code 28 do not replace the pending exception; all others become
                     // a ParamValue that LOADE can read.
                     if( 28 != error.code ) exception = ParamValue.wrap( error );
                     // The handler address is absolute, not relative to pc.
                     pc = handlers[ cursor++ ]  << 24
                        | handlers[ cursor++ ]  << 16 & 0xFFFFFF
                        | handlers[ cursor++ ]  << 8  & 0xFFFF
                        | handlers[ cursor ]  & 0xFF;
                     return;
                  }
                  // Skip the handler field of an entry that starts early enough but ends before
                  // pc.
                  cursor += 4;
            }
            else cursor += 8;
         }
      }
      // Reached when no entry covers pc or there is no table; the error leaves execute.
      throw error;
   }
   /**
    * Drops the code, constant pool, registers and pending exception so execute returns at once;
    * handlers, frame and pc keep their values until the next load.
    */
   public final void clear()
   {
      constants = null;
      code    = null;
      registers  = null;
      exception = null;
   }
   /**
    * Looks up a tag-1 pool entry in a cache table and returns null if the table throws any
    * Exception, leaving callers to choose their own error code or, as STORE does, to treat null as
    * not bound.
    */
   private Value resolveConstant( final CacheTable table, int offset  ) throws ScriptException
   {
      // Any tag other than 1 gives code 6.
      if( 1 != constants[ offset++  ] ) throw new ScriptException( 6, pc );
      // The 4-byte key is read with every byte masked, so all 32 bits come through unchanged.
      final int index =  ( constants[ offset++ ] & 0xFF ) << 24
               | ( constants[ offset++ ] & 0xFF ) << 16
               | ( constants[ offset++ ] & 0xFF ) << 8
               | constants[ offset++ ] & 0xFF;
      // After this offset points at the entry data; bytes 01 00 00 00 07 00 03 give key 7, a
      // length field of 3 and data starting 7 bytes into the entry.
      int length    =  ( constants[ offset++ ] & 0xFF ) << 8
               | constants[ offset++ ] & 0xFF;
      // The table receives the stored length plus 4, so the example above passes 7.
      length += 4;
      try{ return (Value) table.get( index, constants, offset, length ); }
      catch( Exception e ){ return null; }
   }
   private void bindTarget( final Value target, int offset  ) throws ScriptException
   {
      if( 1 != constants[ offset++ ] )
         throw new ScriptException( 6, pc );
      final int index   =  ( constants[ offset++ ]  & 0xFF ) << 24
               | ( constants[ offset++ ]  & 0xFF ) << 16
               | ( constants[ offset++ ]  & 0xFF ) << 8
               | constants[ offset++ ]  & 0xFF;
      int length  =  ( constants[ offset++ ]  & 0xFF ) << 8
               | constants[ offset++ ]  & 0xFF;
      length += 4;
      // Marks the bound value as shared so DCOPY and DDEC copy it before changing it.
      target.refCount = -1;
      // The variable table receives the same key, data offset and length that resolveConstant
      // would pass, plus the value and the current frame.
      owner.variables.put( index, constants, offset, length, target, frame );
   }
   /**
    * Resolves a pooled method name against a holder value through its decode method, with the same
    * entry layout as resolveConstant but raising errors instead of returning null.
    */
   private Value resolveMethod( final Value holder, int offset  ) throws ScriptException
   {
      if( 1 != constants[ offset++  ] )
         throw new ScriptException(
            6, pc
         );
      final int index   =  ( constants[ offset++ ]  & 0xFF ) << 24
               | ( constants[ offset++ ]  & 0xFF ) << 16
               | ( constants[ offset++ ]  & 0xFF ) << 8
               | constants[ offset++ ]  & 0xFF;
      int length  =  ( constants[ offset++ ] & 0xFF ) << 8
               | constants[ offset++ ]  & 0xFF;
      Value method;
      length += 4;
      // A null from decode gives code 20; exceptions thrown by decode are not caught here and
      // reach the execute loop.
      if( ( method = holder.decode( index, constants, offset, length ) ) != null )
         return method;
      throw new ScriptException(
         20, pc
      );
   }
   /**
    * Decodes a string entry: a 2-byte unsigned byte count followed by 1- to 3-byte UTF-8
    * sequences; malformed or truncated input gives code 1.
    */
   private String readUtf8(int offset  ) throws ScriptException
   {
      int length;
      // The char buffer is sized by the byte count, which is enough because every char uses at
      // least one byte.
      final char[] chars   = new char[ length = (constants[ offset++ ]  << 8
                     & 0xFFFF)
                     | constants[ offset++ ]  & 0xFF ];
      int position    = 0;
      int count    = 0;
      int lead;
      byte second;
      byte third;
      // plain ASCII prefix
      while( position < length && ( lead = constants[ position + offset  ] & 0xFF ) <= 127)
      {
         // This first loop copies single bytes up to the first byte above 0x7F; the switch below
         // takes over from there.
         position++;
         chars[ count++ ]  = (char)lead;
      }
      // After a multi-byte char, plain bytes are handled again by cases 0x0 to 0x7.
      while( position < length )
      {
         // The high nibble of the lead byte selects the sequence length.
         switch( ( lead = constants[ position + offset  ] & 0xFF ) >> 4 )
         {
            case 0x00:
            case 0x01:
            case 0x02:
            case 0x03:
            case 0x04:
            case 0x05:
            case 0x06:
            case 0x07:
               position++;
               chars[ count++ ]  = (char)lead;
            break;
            // A two-byte sequence keeps 5 bits of the lead and 6 of the continuation: C3 A9 gives
            // U+00E9.
            case 0x0C:
            case 0x0D:
               position += 2;
               // The bounds check comes before the read, so a sequence cut off at the string's end
               // gives code 1 instead of reading the next entry.
               if( position > length ) throw new ScriptException( 1, pc  );
               second = constants[ position + offset - 1 ];
               // The second byte must look like 10xxxxxx.
               if( ( second & 0xC0 ) != 0x80 )
                  throw new ScriptException( 1, pc  );
               chars[ count++ ] = (char) ( (lead & 0x1F ) << 6 | (second & 0x3F ) );
            break;
            // A three-byte sequence keeps 4 + 6 + 6 bits: E2 82 AC gives U+20AC.
            case 0x0E:
               position += 3;
               if( position > length ) throw new ScriptException( 1, pc );
               second = constants[ position + offset - 2 ];
               third = constants[ position + offset - 1 ];
               if( ( second & 0xC0 ) != 0x80 || ( third & 0xC0 ) != 0x80 )
                  throw new ScriptException( 1, pc );
               // Both continuation bytes were checked above, so the char is built only from valid
               // 10xxxxxx bytes.
               chars[ count++ ] = (char) ( (lead & 0x0F ) << 12 | (second & 0x3F ) << 6 | ( third & 0x3F ) );
            break;
            // Stray continuation bytes (0x80 to 0xBF) and leads of 0xF0 and above are rejected, so
            // four-byte sequences cannot be read.
            default:
               throw new ScriptException( 1,pc );
         }
      }
      // count can be below the byte count, so only the filled part of the buffer forms the string.
      return new String( chars, 0, count );
   }
   /**
    * Called by each call opcode before it rethrows a failure from its callee.
    */
   private void recordError( ScriptException error, Value callee ) throws ScriptException
   {
      // lastError is overwritten on every failed call, so it holds only the most recent one.
      this.owner.lastError = error;
      // A callee already set on the error is kept; otherwise the callee that just failed is
      // recorded.
      if( null == error.value ) error.value = callee;
      // With an exception pending, the failure is added as a cause to that exception's ParamValue
      // context.
      if( null != exception )
         ( (ParamValue) exception.getContext() ).addCause(error);
   }
}

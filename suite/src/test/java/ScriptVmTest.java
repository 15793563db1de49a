import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

/**
 * The rules the script jobs rest on, run through Context.load and FunctionValue.invoke as a script block runs them:
 * opcodes, exception handler tables, script classes, the host libraries and the chunk format.
 */
public class ScriptVmTest implements ChunkAssembler.Opcodes {
    /**
     * One pool serves every code block of a test; pool.string and pool.ref return indices into it,
     * and chunk() writes it out with the module.
     */
    private final Context context = new Context(null);
    private final ChunkAssembler.Pool pool = new ChunkAssembler.Pool();
    /**
     * Set on each runChunk to the last loaded module, so tests can compare values with its
     * prototypes.
     */
    private RegisterFile module;

    private ChunkAssembler.Code code() {
        // Every function gets 64 registers; returns() writes register 62, so test code keeps below
        // it.
        return new ChunkAssembler.Code(pool, 64);
    }

    /** Runs module function 0 of a chunk of these classes, named functions and module functions; its result. */
    private Value runChunk(ChunkAssembler.Bytes interfaces, ChunkAssembler.Bytes classes, ChunkAssembler.Bytes named,
            ChunkAssembler.Code... functions) throws ScriptException {
        module = context.load(ChunkAssembler.chunk(interfaces, classes, ChunkAssembler.module(functions), named, pool));
        // Function 0 is the entry, called with no arguments; its return value is read from
        // context.result.
        module.prototypes[0].invoke(context, new Value[0], 0, 0);
        return context.result;
    }

    private String run(ChunkAssembler.Code... functions) throws ScriptException {
        return runChunk(null, null, null, functions).asString();
    }

    /** The error code the chunk's entry function fails with. */
    private int failure(ChunkAssembler.Code... functions) {
        try {
            runChunk(null, null, null, functions);
        } catch (ScriptException e) {
            return e.code;
        }
        // Reaching here means the entry returned normally; the message carries what it returned.
        throw new AssertionError("no failure, result " + context.result);
    }

    /**
     * Joins the listed registers into register 62, space-separated as the expected strings show,
     * and returns that.
     */
    private static ChunkAssembler.Code returns(ChunkAssembler.Code code, int... registers) {
        return code.join(62, registers).op(RETURN, 62);
    }

    @Test
    public void arithmeticKeepsTheOperandTypes() throws Exception {
        // Worked values: 7*2=14, 7/2=3, 7%2=1, 'A'+2=67; with 0x1000 as 1.0, 0x1800*0x2000 is
        // 1.5*2.0=3.0000; 0.5+7=7.5; 7<<2=28.
        ChunkAssembler.Code c = code().op(LOAD8, 1, 7).op(LOAD8, 2, 2).op(MUL, 3, 1, 2).op(DIV, 4, 1, 2)
                .op(REM, 5, 1, 2).op(NEG, 6, 1).op(LOADCH, 7).u16('A').op(ADD, 8, 7, 2)
                .op(LOADP32, 9).s32(0x1800).op(LOADP32, 10).s32(0x2000).op(MUL, 11, 9, 10)
                .op(LOADF, 12).s32(Float.floatToIntBits(0.5f)).op(ADD, 13, 12, 1)
                .op(LOADS, 14).u24(pool.string("n=")).op(ADD, 15, 14, 1).op(SHL, 16, 1, 2)
                // a shared value (MOVE) is not overwritten in place by the next result
                .op(LOAD8, 20, 5).op(MOVE, 21, 20).op(ADD, 20, 20, 2);
        assertEquals("14 3 1 -7 67 3.0000 7.5 n=7 28 7 5", run(returns(c, 3, 4, 5, 6, 8, 11, 13, 15, 16, 20, 21)));
    }

    @Test
    public void divisionByZeroIsAnArithmeticError() {
        // Integer and fixed-point zero divisors both fail with code 5.
        assertEquals(5, failure(code().op(LOAD8, 1, 7).op(LOAD8, 2, 0).op(DIV, 3, 1, 2).op(RETURN, 3)));
        assertEquals(5, failure(code().op(LOADP32, 1).s32(0x1000).op(LOADP32, 2).s32(0).op(DIV, 3, 1, 2).op(RETURN, 3)));
    }

    @Test
    public void conditionalJumpsCompareInOperandOrder() throws Exception {
        // The loop adds 1+2+3+4=10 before register 1 reaches 5; then 2.5 is compared with 10, and
        // 'a' with 97, in both orders. Any wrong branch returns -1.
        ChunkAssembler.Code c = code().op(LOAD8, 1, 1).op(LOAD8, 2, 5).op(LOAD8, 3, 0)
                .at("loop").op(JGE, 1, 2).to("summed").op(ADD, 3, 3, 1).op(DCOPY, 1).op(JMP).to24("loop")
                .at("summed").op(LOADP32, 4).s32(0x2800).op(LOAD8, 5, 3).op(LOADCH, 6).u16('a').op(LOAD8, 7, 97)
                .op(JL, 5, 4).to("bad").op(JGE, 4, 5).to("bad").op(JGE, 6, 7).to("equal").op(JMP).to24("bad")
                .at("equal").op(JL, 4, 5).to("less").op(JMP).to24("bad")
                .at("less").op(TRUE, 8).op(FALSE, 9).op(JNT, 8).to("bad").op(JT, 9).to("bad").op(RETURN, 3)
                .at("bad").op(LOAD8, 3, -1).op(RETURN, 3);
        assertEquals("10", run(c));
    }

    @Test
    public void stringOpcodes() throws Exception {
        // STRFIND from index 5 finds the "o" of "world" at 7; "hello" against "help" gives 'l'-'p'
        // = -4; null concatenated reads "nullo".
        ChunkAssembler.Code c = code().op(LOADS, 1).u24(pool.string("hello world")).op(LOADS, 2).u24(pool.string("o"))
                .op(LOAD8, 3, 5).op(LOAD8, 9, 0).op(STRFIND, 4, 1, 2, 3).op(SCBSTR, 5, 1, 9, 3)
                .op(LOADS, 6).u24(pool.string("help")).op(STRCOM, 6, 5, 6).op(LOADCH, 7).u16('w')
                .op(STRINDX, 8, 1, 7, 9).op(SIZAO, 10, 1).op(LOAD8, 11, 4).op(LOADAR, 11, 1, 11)
                .op(ALOAD, 12, 3, 1).op(STRCPY, 1, 9, 3, 12, 9).op(SAVEAR, 7, 12, 9).op(SCSASCEA, 13, 12)
                .op(NULL, 14).op(STRCAT, 15, 14, 2);
        assertEquals("7 hello -4 6 11 o wello nullo", run(returns(c, 4, 5, 6, 8, 10, 11, 13, 15)));
    }

    @Test
    public void arraysCopyAndCheckTheirBounds() throws Exception {
        // Only element 1 ("x") is copied, to index 0 of the new array, so the source's element 0
        // still reads null.
        ChunkAssembler.Code c = code().op(LOAD8, 1, 3).op(LOAD8, 5, 0).op(LOAD8, 6, 1).op(ALOAD, 2, 1, 5)
                .op(LOADS, 4).u24(pool.string("x")).op(SAVEAR, 4, 2, 6).op(ALOAD, 8, 1, 5).op(ACOPY, 2, 6, 8, 5, 6)
                .op(LOADAR, 9, 8, 5).op(LOADAR, 10, 2, 5).op(SIZAO, 11, 8).op(STRCAT, 12, 10, 9);
        assertEquals("nullx 3", run(returns(c, 12, 11)));
        // Index 3 of a three-element array fails with code 27.
        assertEquals(27, failure(code().op(LOAD8, 1, 3).op(ALOAD, 2, 1, 2).op(LOADAR, 3, 2, 1).op(RETURN, 3)));
    }

    @Test
    public void conversions() throws Exception {
        // Register 6 turns 2.5 into 3, so that conversion rounds rather than truncates.
        ChunkAssembler.Code c = code().op(LOAD8, 1, 66).op(LOADT, 2, 1, 1).op(LOADT, 3, 1, 3).op(LOADT, 4, 1, 4)
                .op(LOADP32, 5).s32(0x2800).op(LOADT, 6, 5, 2).op(LOADF, 7).s32(Float.floatToIntBits(1.25f))
                .op(LOADT, 8, 7, 4).op(LOADT, 9, 2, 2).op(LOADT, 10, 7, 5).op(LOADT, 11, 2, 4);
        assertEquals("B 66.0 66.0000 3 1.2500 66 1.25 66.0000", run(returns(c, 2, 3, 4, 6, 8, 9, 10, 11)));
        // Conversion type 9 fails with code 22.
        assertEquals(22, failure(code().op(LOAD8, 1, 66).op(LOADT, 2, 1, 9).op(RETURN, 2)));
    }

    @Test
    public void globalsAndFunctions() throws Exception {
        int g = pool.ref("g", 0);
        int twice = pool.ref("twice", 0x01020304);
        // twice(21)=42; the same through a function value gives 84; BIND replaces g with 84, so
        // module function 1 returns 85.
        ChunkAssembler.Code entry = code().op(LOAD8, 1, 21).op(STORE, 1).u24(g).op(LOADC, 2).u24(g)
                .op(CALL).u24(twice).op(2, 1).op(LOADRES, 3).op(SAVE, 3, 0, 0).op(LOADP, 4, 0, 0)
                .op(LOADR, 5).u24(twice).op(MOVE, 6, 4).op(CALLV, 5, 6, 1).op(LOADRES, 7)
                .op(BIND, 7).u24(g).op(LOADC, 8).u24(g).op(CALLP, 0, 1, 8, 1).op(LOADRES, 9);
        ChunkAssembler.Code increment = code().op(LOAD8, 1, 1).op(ADD, 2, 0, 1).op(RETURN, 2);
        ChunkAssembler.Bytes named = ChunkAssembler.named("twice", 0x01020304, code().op(ADD, 1, 0, 0).op(RETURN, 1));
        assertEquals("42 84 85", runChunk(null, null, named, returns(entry, 3, 7, 9), increment).asString());
        int once = pool.ref("once", 0);
        // STORE defines a global once; a second STORE to the same name fails with 16, whereas BIND
        // above overwrites.
        assertEquals(16, failure(code().op(LOAD8, 1, 1).op(STORE, 1).u24(once).op(STORE, 1).u24(once).op(VRETURN)));
        assertEquals(15, failure(code().op(LOADC, 1).u24(pool.ref("undefined", 0)).op(VRETURN)));
        assertEquals(21, failure(code().op(CALL).u24(pool.ref("undefined", 0)).op(1, 0).op(VRETURN)));
        // Opcode byte 0x57 fails with code 3.
        assertEquals(3, failure(code().op(0x57)));
    }

    @Test
    public void handlerTableCatchesAfterItsStartUpToItsEnd() throws Exception {
        // The handler passes the caught exception in register 6, after the library in register 5,
        // to CONTROL host 9; its code, 5 from the division, comes back in register 7.
        ChunkAssembler.Code caught = code().op(LOAD8, 1, 7).op(LOAD8, 2, 0).at("try").op(DIV, 3, 1, 2).at("end")
                .op(RETURN, 3).at("handler").op(LOADE, 4).op(LOADUH, 5, CONTROL).op(MOVE, 6, 4);
        caught.handler("try", "end", "handler");
        assertEquals("5", run(caught.host(9, 5, 7).op(RETURN, 7)));
        // The division lies before the protected range, so the handler does not catch it and the
        // code-5 failure leaves the function.
        ChunkAssembler.Code before = code().op(LOAD8, 1, 7).op(LOAD8, 2, 0).op(DIV, 3, 1, 2).at("try")
                .op(RETURN, 3).at("end").at("handler").op(LOAD8, 3, 0).op(RETURN, 3);
        assertEquals(5, failure(before.handler("try", "end", "handler")));
        // a positive jump that fails (JT on an unset register) leaves the next negative jump as it is
        ChunkAssembler.Code jump = code().op(LOAD8, 3, 1).at("try").op(JT, 1).to("handler").at("end")
                .at("handler").op(TRUE, 2).op(JNT, 2).to("bad").op(RETURN, 3).at("bad").op(LOAD8, 3, -1).op(RETURN, 3);
        assertEquals("1", run(jump.handler("try", "end", "handler")));
    }

    @Test
    public void aCalleesErrorReachesTheCallersHandlerWithWhatFailed() throws Exception {
        ChunkAssembler.Code entry = code().at("try").op(CALLP, 0, 1, 1, 0).at("end").op(VRETURN)
                .at("handler").op(LOADE, 4).op(LOADUH, 5, CONTROL).op(MOVE, 6, 4);
        entry.host(9, 5, 7);
        entry.host(10, 5, 8).op(RETURN, 8).handler("try", "end", "handler");
        // SIZAO on null fails inside the callee; CONTROL host 10 then returns the failing function
        // itself, module prototype 1.
        ChunkAssembler.Code callee = code().op(NULL, 1).op(SIZAO, 2, 1).op(RETURN, 2);
        Value failed = runChunk(null, null, null, entry, callee);
        assertSame(module.prototypes[1], failed);
    }

    @Test
    public void aThrownScriptExceptionIsCaughtAsItself() throws Exception {
        ChunkAssembler.Code entry = code().at("try").op(CALLP, 0, 1, 1, 0).at("end").op(VRETURN)
                .at("handler").op(LOADE, 4).op(LOADUH, 5, CONTROL).op(MOVE, 6, 4);
        entry.host(9, 5, 7);
        entry.host(10, 5, 8).handler("try", "end", "handler");
        // CONTROL host 8 builds an exception from code 42 and message "boom"; THROW carries it
        // unchanged, so the caller reads back 42 and "boom".
        ChunkAssembler.Code thrower = code().op(LOADUH, 1, CONTROL).op(LOAD8, 2, 42).op(LOADS, 3)
                .u24(pool.string("boom")).op(LOAD8, 4, 9);
        thrower.host(8, 1, 5).op(THROW, 5);
        assertEquals("42 boom", run(returns(entry, 7, 8), thrower));
        // Throwing null fails with code 8.
        assertEquals(8, failure(code().op(NULL, 1).op(THROW, 1)));
    }

    @Test
    public void aCallWithTooManyArgumentsFailsAndLeavesTheCallersFrame() throws Exception {
        // Function 2 has two registers, so three arguments fail with code 4; the first handler
        // starts where its range ends, and the caller goes on to the second call with its frame
        // intact.
        ChunkAssembler.Code entry = code().op(LOAD8, 10, 1).op(LOAD8, 11, 2).op(LOAD8, 12, 3)
                .at("call").op(CALLP, 0, 2, 10, 3).at("called").op(LOADE, 4).op(LOADUH, 5, CONTROL).op(MOVE, 6, 4);
        entry.host(9, 5, 7).at("try").op(CALLP, 0, 1, 1, 0).at("end").op(VRETURN)
                .at("handler").op(LOADE, 4).op(MOVE, 6, 4);
        entry.host(10, 5, 8).handler("call", "called", "called").handler("try", "end", "handler");
        ChunkAssembler.Code thrower = code().op(LOADUH, 1, CONTROL).op(LOAD8, 2, 42).op(LOADS, 3)
                .u24(pool.string("boom")).op(LOAD8, 4, 9);
        thrower.host(8, 1, 5).op(THROW, 5);
        ChunkAssembler.Code small = new ChunkAssembler.Code(pool, 2).op(VRETURN);
        assertEquals("4 boom", run(returns(entry, 7, 8), thrower, small));
    }

    @Test
    public void classesBindFieldsAndMethods() throws Exception {
        int sub = pool.ref("Sub", 0), base = pool.ref("Base", 0), get = pool.ref("get", 0x11111111);
        ChunkAssembler.Bytes shape = new ChunkAssembler.Bytes().name("Shape", 0);
        ChunkAssembler.Code twice = code().op(LOADSL, 1, 0, 0, 0).op(ADD, 2, 1, 1).op(RETURN, 2);
        ChunkAssembler.Bytes classes = new ChunkAssembler.Bytes()
                .add(ChunkAssembler.type("Base", pool, new String[] { "Shape" }, 1, 1, new ChunkAssembler.Code[] { twice },
                        ChunkAssembler.named("get", 0x11111111, code().op(LOADSL, 1, 0, 0, 0).op(RETURN, 1))))
                .add(ChunkAssembler.type("Sub", pool, new String[] { "Base", "Shape" }, 1, 0,
                        new ChunkAssembler.Code[] { twice }, ChunkAssembler.named("get", 0x11111111,
                                code().op(LOADSL, 1, 0, 0, 0).op(LOAD8, 2, 100).op(ADD, 3, 1, 2).op(RETURN, 3))))
                .add(ChunkAssembler.type("Other", pool, new String[0], 0, 0, new ChunkAssembler.Code[0]));
        // Sub's get adds 100 to field 5, giving 105; twice on the same object gives 10; a fresh
        // Base reads 0; register 9 reads 5 back through the reference in register 7.
        ChunkAssembler.Code entry = code().op(LOADRH, 1).u24(sub).op(LOAD8, 2, 5).op(SAVESL, 2, 1, 0, 0)
                .op(CALLH).u24(get).op(1, 1).op(LOADRES, 3).op(CALLR, 0, 0, 1, 1).op(LOADRES, 4)
                .op(LOADRH, 5).u24(base).op(LOADSL, 6, 5, 0, 0).op(LOADTOR, 7).u24(base).op(SAVESL, 2, 7, 0, 0)
                .op(LOADRH, 8).u24(base).op(LOADSL, 9, 7, 0, 0);
        assertEquals("105 10 0 5", runChunk(shape, classes, null, returns(entry, 3, 4, 6, 9)).asString());
        // Sub passes as Shape and Base but not Other; VATT lets null pass, and only the last VATT
        // fails, with 22.
        ChunkAssembler.Code casts = code().op(LOADRH, 1).u24(sub).op(LOADTOR, 2).u24(pool.ref("Shape", 0))
                .op(JNATT, 1, 2).to("bad").op(LOADTOR, 3).u24(pool.ref("Other", 0)).op(JATT, 1, 3).to("bad")
                .op(LOADTOR, 4).u24(base).op(VATT, 1, 4).op(NULL, 5).op(VATT, 5, 3).op(VATT, 1, 3)
                .at("bad").op(VRETURN);
        try {
            runChunk(shape, classes, null, casts);
            fail("the cast to Other passed");
        } catch (ScriptException e) {
            assertEquals(22, e.code);
        }
        // An unknown class name fails with code 19.
        assertEquals(19, failure(code().op(LOADRH, 1).u24(pool.ref("Undefined", 0)).op(VRETURN)));
    }

    @Test
    public void listCommand() throws Exception {
        // The list goes [3 4 3], [9 3 4 3], [9 8 4 3], [9 8 3], [8 3], and after host 2 its size
        // is 0. Each line loads the next call's arguments after the previous call.
        ChunkAssembler.Code c = code().op(LOADUH, 1, LIST).op(LOADID, 2, 1).op(LOAD8, 10, 3).op(LOAD8, 11, 4)
                .op(LOAD8, 12, 9).op(LOAD8, 13, 8).op(LOAD8, 14, 0).op(LOAD8, 15, 1).op(LOAD8, 16, 7)
                .op(MOVE, 3, 10);
        c.host(1, 2, 20).op(MOVE, 3, 11);
        c.host(1, 2, 20).op(MOVE, 3, 10);
        c.host(1, 2, 20).op(MOVE, 3, 12).op(MOVE, 4, 14);          // [3 4 3] insert 9 at 0
        c.host(5, 2, 20).op(MOVE, 3, 13).op(MOVE, 4, 15);          // [9 3 4 3] set 8 at 1
        c.host(10, 2, 20).op(MOVE, 3, 10).op(MOVE, 4, 14).op(MOVE, 5, 15);
        c.host(7, 2, 21).op(MOVE, 3, 11).op(LOAD8, 4, 3).op(MOVE, 5, 14);   // indexOf(3, 0) lastIndexOf(4, 3)
        c.host(7, 2, 22).op(MOVE, 3, 11);
        c.host(8, 2, 23).op(MOVE, 3, 16);                          // remove(4) [9 8 3], remove(7)
        c.host(8, 2, 24).op(MOVE, 3, 14);
        c.host(9, 2, 20);                                          // removeAt(0) [8 3]
        c.host(6, 2, 25);
        c.host(11, 2, 26).op(LOAD8, 27, 2).op(ALOAD, 3, 27, 2);
        c.host(3, 2, 20).op(LOADAR, 28, 3, 14);                    // copyInto
        c.host(2, 2, 20);
        c.host(11, 2, 29);
        assertEquals("3 2 true false 3 2 8 0", run(returns(c, 21, 22, 23, 24, 25, 26, 28, 29)));
        ChunkAssembler.Code bounds = code().op(LOADUH, 1, LIST).op(LOADID, 2, 1).op(LOAD8, 3, 5);
        // Index 5 on an empty list fails with code 27, as arrays do.
        assertEquals(27, failure(bounds.host(4, 2, 4).op(RETURN, 4)));
    }

    @Test
    public void fpArray() throws Exception {
        int fpArray = pool.ref("FPArray", 0x000197EF), setValueAt = pool.ref("setValueAt", 0x8E5FD282);
        int getValueAt = pool.ref("getValueAt", 0x7015CA14), size = pool.ref("size", 0x000197EF);
        ChunkAssembler.Code c = code().op(LOADUH, 1, FP_ARRAY).op(LOADID, 2, 1).op(LOAD8, 3, 3)
                .op(CALLH).u24(fpArray).op(2, 0).op(LOAD8, 3, 0).op(LOADP32, 4).s32(0x1800)
                .op(CALLH).u24(setValueAt).op(2, 0);
        // Setting the original's element 0 to 9.0 after createClone leaves the clone at 1.5, so
        // the clone has its own storage.
        c.call("createClone", 0xC4FD8206, 2, 5).op(LOADP32, 4).s32(0x9000).op(CALLH).u24(setValueAt).op(2, 0)
                .op(MOVE, 6, 3).op(CALLH).u24(getValueAt).op(5, 0).op(LOADRES, 7)                // clone[0] = 1.5
                .op(LOAD8, 3, 4);
        c.call("reSize", 0x9297C7D7, 2, 8).op(CALLH).u24(size).op(2, 0).op(LOADRES, 8);      // 4
        c.call("extract", 0xF3547B07, 2, 9).op(LOAD8, 10, 0).op(LOADAR, 10, 9, 10)             // 9.0
                .op(MOVE, 3, 9).op(LOAD8, 4, 2).op(LOAD8, 5, 0).op(LOAD8, 6, 1);
        c.call("copyFrom", 0x72B6162C, 2, 11).op(LOAD8, 3, 2).op(CALLH).u24(getValueAt).op(2, 0).op(LOADRES, 12);
        assertEquals("1.5000 4 9.0000 9.0000", run(returns(c, 7, 8, 10, 12)));
    }

    @Test
    public void fixedPoint() throws Exception {
        // 2.0 equals integer 2; pow(2.0, 0.5) gives 1.4140, not 1.4142; 2.5 rounds to 3; sqrt of
        // 2.25 (0x2400) is 1.5.
        ChunkAssembler.Code c = code().op(LOADP32, 1).s32(0x2000).op(LOAD8, 2, 2);
        c.call("equals", 0x6735CBFD, 1, 3).op(LOADP32, 2).s32(0x1000);
        c.call("gt", 0x6735CBFD, 1, 4);
        c.call("lt", 0x6735CBFD, 1, 5).op(LOADF, 2).s32(Float.floatToIntBits(0.5f));
        c.call("pow", 0x7015CA14, 1, 6).op(LOAD8, 2, 3);
        c.call("pow", 0x7015CA14, 1, 7).op(LOADP32, 8).s32(0x2800);
        c.call("round", 0x000197EF, 8, 9).op(LOADP32, 10).s32(0x2400);
        c.call("sqrt", 0xFC8614E5, 10, 11);
        assertEquals("true true false 1.4140 8.0000 3 1.5000", run(returns(c, 3, 4, 5, 6, 7, 9, 11)));
        ChunkAssembler.Code negative = code().op(LOADP32, 1).s32(-0x1000);
        // A negative square root fails with code 5, as division by zero does.
        assertEquals(5, failure(negative.call("sqrt", 0xFC8614E5, 1, 2).op(RETURN, 2)));
    }

    @Test
    public void numericOpsMatrices() throws Exception {
        int getValueAt = pool.ref("getValueAt", 0x7015CA14);
        // Register 30 keeps this identity for the rotations below.
        ChunkAssembler.Code c = code().op(LOAD8, 1, 6).op(ALOAD, 2, 1, 2).op(LOAD8, 3, 0).op(LOAD8, 4, 1)
                .op(LOAD8, 5, 0).op(SAVEAR, 4, 2, 5).op(LOAD8, 5, 1).op(SAVEAR, 3, 2, 5).op(LOAD8, 5, 2)
                .op(SAVEAR, 3, 2, 5).op(LOAD8, 5, 3).op(SAVEAR, 4, 2, 5).op(LOAD8, 5, 4).op(SAVEAR, 3, 2, 5)
                .op(LOAD8, 5, 5).op(SAVEAR, 3, 2, 5)                                             // [1 0 0 1 0 0]
                .op(LOADUH, 10, NUMERIC).op(MOVE, 11, 2);
        c.host(9, 10, 12).op(MOVE, 30, 12).op(LOAD8, 1, 2).op(ALOAD, 2, 1, 2).op(LOAD8, 5, 2).op(SAVEAR, 5, 2, 3).op(LOAD8, 5, 3)
                .op(SAVEAR, 5, 2, 4).op(MOVE, 11, 2);
        c.host(9, 10, 13).op(MOVE, 11, 12).op(MOVE, 12, 13);                                    // s = [2 3]
        c.host(1, 10, 14).op(MOVE, 11, 14).op(MOVE, 12, 13);                                    // identity · S
        c.host(2, 10, 15).op(MOVE, 11, 15);                                                     // · T(2, 3)
        c.host(8, 10, 16).op(LOAD8, 17, 1).op(CALLH).u24(getValueAt).op(16, 0).op(LOADRES, 17); // ty = 3 · 3
        c.host(7, 10, 18).op(LOAD8, 19, 0).op(CALLH).u24(getValueAt).op(18, 0).op(LOADRES, 19); // scale x = 2
        // 6434/4096 is about 1.5708, so this angle is pi/2.
        c.host(5, 10, 20).op(MOVE, 11, 30).op(LOADP32, 12).s32(6434);                         // angle 0
        c.host(0, 10, 21).op(LOAD8, 22, 1).op(CALLH).u24(getValueAt).op(21, 0).op(LOADRES, 22); // rotate by pi/2: -sin
        // 819/4096 is about 0.2.
        c.op(MOVE, 11, 30).op(LOADP32, 12).s32(819).host(0, 10, 23).op(ALOAD, 24, 1, 2).op(LOAD8, 5, -2)
                .op(SAVEAR, 5, 24, 3).op(LOAD8, 5, -3).op(SAVEAR, 5, 24, 4).op(MOVE, 11, 24);
        c.host(9, 10, 25).op(MOVE, 11, 23).op(MOVE, 12, 25);
        c.host(1, 10, 26).op(MOVE, 11, 26);                                                     // turn 0.2 · S(-2, -3)
        c.host(5, 10, 27);                                                                      // about 0.2 - pi, scales 2, 3
        c.host(7, 10, 28).op(LOAD8, 29, 1).op(CALLH).u24(getValueAt).op(28, 0).op(LOADRES, 29);
        assertEquals("9.0000 2.0000 0.0000 -1.0000 -2.9460 3.0014", run(returns(c, 17, 19, 20, 22, 27, 29)));
    }

    @Test
    public void numericOpsColoursAndParsing() throws Exception {
        // Arguments for each host call are loaded after the previous call, so "TRUE" reaches the
        // first host 16 and "no" the second.
        ChunkAssembler.Code c = code().op(LOADUH, 1, NUMERIC).op(LOAD8, 2, 1).op(LOAD8, 3, 2).op(LOAD8, 4, 3)
                .op(LOAD8, 5, 4);
        // 1,2,3,4 pack to 0x01020304 = 16909060; 16,32,48 give 0xFF102030 = -15720400, which
        // unpacks to 255 at index 0 and 16 at index 1.
        c.host(3, 1, 6).op(LOAD8, 2, 16).op(LOAD8, 3, 32).op(LOAD8, 4, 48);
        c.host(4, 1, 7).op(MOVE, 2, 7);
        c.host(6, 1, 8).op(LOAD8, 9, 1).op(LOADAR, 9, 8, 9).op(LOAD8, 15, 0).op(LOADAR, 15, 8, 15)
                .op(LOAD8, 2, 6).op(LOAD8, 3, 2);
        c.host(14, 1, 10).op(LOADS, 2).u24(pool.string("TRUE"));
        c.host(16, 1, 11).op(LOADS, 2).u24(pool.string("no"));
        c.host(16, 1, 12).op(LOADS, 2).u24(pool.string("1.5"));
        c.host(18, 1, 13).op(LOADS, 2).u24(pool.string("-12"));
        c.host(20, 1, 14);
        assertEquals("16909060 -15720400 255 16 true true false 1.5 -12",
                run(returns(c, 6, 7, 15, 9, 10, 11, 12, 13, 14)));
        ChunkAssembler.Code bad = code().op(LOADUH, 1, NUMERIC).op(LOADS, 2).u24(pool.string("x"));
        // Host 20 fails on "x" with code 29.
        assertEquals(29, failure(bad.host(20, 1, 3).op(RETURN, 3)));
    }

    @Test
    public void numericOpsPackAndUnpackArrays() throws Exception {
        // Round trips of boolean, string, integer and fixed-point arrays; the empty string
        // survives as element 1, so the size stays 2.
        ChunkAssembler.Code c = code().op(LOADUH, 1, NUMERIC).op(LOAD8, 3, 2).op(LOAD8, 4, 0).op(LOAD8, 5, 1)
                .op(ALOAD, 2, 3, 0).op(TRUE, 6).op(SAVEAR, 6, 2, 4);                              // [true false]
        c.host(10, 1, 2);
        c.host(17, 1, 7).op(LOADAR, 8, 7, 4).op(LOADAR, 9, 7, 5).op(ALOAD, 2, 3, 5).op(LOADS, 6)
                .u24(pool.string("a b")).op(SAVEAR, 6, 2, 4).op(LOADS, 6).u24(pool.string("")).op(SAVEAR, 6, 2, 5);
        c.host(13, 1, 2);
        c.host(22, 1, 10).op(LOADAR, 11, 10, 4).op(SIZAO, 12, 10).op(ALOAD, 2, 3, 2).op(LOAD8, 6, -12)
                .op(SAVEAR, 6, 2, 4).op(SAVEAR, 3, 2, 5);
        c.host(12, 1, 2);
        c.host(21, 1, 13).op(LOADAR, 14, 13, 4).op(ALOAD, 2, 3, 3).op(LOADF, 6).s32(Float.floatToIntBits(1.5f))
                .op(SAVEAR, 6, 2, 5);
        c.host(11, 1, 2);
        c.host(19, 1, 15).op(LOADAR, 16, 15, 5);
        assertEquals("true false a b 2 -12 1.5", run(returns(c, 8, 9, 11, 12, 14, 16)));
    }

    @Test
    public void chunkFormatErrors() {
        byte[] chunk = ChunkAssembler.chunk(null, null, ChunkAssembler.module(code().op(VRETURN)), null, pool);
        // Both a one-byte chunk and a valid chunk with two extra bytes are refused with code 1, so
        // a load must use the whole array.
        for (byte[] bad : new byte[][] { { 2 }, java.util.Arrays.copyOf(chunk, chunk.length + 2) }) {
            try {
                context.load(bad);
                fail("loaded");
            } catch (ScriptException e) {
                assertEquals(1, e.code);
            }
        }
    }

    @Test
    public void controlOpsCounterAndErrorInfo() throws Exception {
        // CONTROL host 4 takes 1, 3, 4 and 10 but fails with code 4 on 5.
        ChunkAssembler.Code c = code().op(LOADUH, 1, CONTROL).op(LOAD8, 2, 1);
        c.host(4, 1, 3).op(LOAD8, 2, 3);
        c.host(4, 1, 3).op(LOAD8, 2, 4);
        c.host(4, 1, 3).op(LOAD8, 2, 10);
        c.host(6, 1, 4).op(LOADP32, 10).s32(-0x1000).at("try");
        // The handler starts where the range ends, so the caught and normal paths continue alike;
        // host 6 reports "Arithmetic error" until host 1, then "No Error".
        c.call("sqrt", 0xFC8614E5, 10, 11).at("end").at("handler").op(LOAD8, 2, 11);
        c.host(6, 1, 5);
        c.host(1, 1, 6).op(LOAD8, 2, 11);
        c.host(6, 1, 6).handler("try", "end", "handler");
        assertEquals("1 Arithmetic error No Error", run(returns(c, 4, 5, 6)));
        ChunkAssembler.Code bad = code().op(LOADUH, 1, CONTROL).op(LOAD8, 2, 5);
        assertEquals(4, failure(bad.host(4, 1, 3).op(VRETURN)));
    }
}

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** Assembles script chunks in ChunkReader's format (../shared/notes/001_vm.md, B) for the tests. */
final class ChunkAssembler {

    /** The opcodes of BytecodeInterpreter (operands: r register, c24 constant pool offset, s8..s32 signed immediates). */
    interface Opcodes {
        int LOAD8 = 0x00, LOAD16 = 0x01, LOAD32 = 0x02, FALSE = 0x03, TRUE = 0x04, VOID = 0x06, NULL = 0x07,
                LOADF = 0x08, LOADP32 = 0x09, LOADCH = 0x0A, LOADS = 0x0B, LOADR = 0x0C, LOADT = 0x0D, STORE = 0x0E,
                LOADC = 0x0F, BIND = 0x10, LOADP = 0x11, SAVE = 0x12, MOVE = 0x13, DCOPY = 0x16, DDEC = 0x17,
                ADD = 0x18, SUB = 0x19, MUL = 0x1A, DIV = 0x1B, REM = 0x1C, NEG = 0x1D, AND = 0x1F, SHL = 0x21,
                JNA = 0x24, JA = 0x25, JNT = 0x26, JT = 0x27, JL = 0x28, JGE = 0x29, JMP = 0x2C, CALL = 0x2E,
                CALLP = 0x2F, CALLV = 0x30, RETURN = 0x31, VRETURN = 0x32, LOADRES = 0x33, ALOAD = 0x34,
                ACOPY = 0x36, LOADAR = 0x37, SAVEAR = 0x38, SIZAO = 0x39, STRCAT = 0x3A, STRCAST = 0x3B,
                STRFIND = 0x3C, SCBSTR = 0x3D, STRCOM = 0x3E, STRCPY = 0x3F, SCSASCEA = 0x40, STRINDX = 0x41,
                LOADTOR = 0x42, LOADUH = 0x43, LOADRH = 0x44, LOADID = 0x45, LOADSL = 0x46, SAVESL = 0x47,
                CALLH = 0x48, CALLR = 0x49, JNATT = 0x4B, JATT = 0x4C, VATT = 0x51, THROW = 0x54, LOADE = 0x55;
        /** Registry.components: the host classes */
        int CONTROL = 3, LIST = 5, SCENE = 6, FIXED_POINT = 7, NUMERIC = 8, FP_ARRAY = 9;
    }

    /** Bytes being written: a block, a constant pool, a function. Integers are big-endian. */
    static class Bytes {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Bytes b(int... values) {
            for (int v : values) {
                out.write(v);
            }
            return this;
        }

        Bytes u16(int v) {
            return b(v >> 8 & 0xFF, v & 0xFF);
        }

        Bytes u24(int v) {
            return b(v >> 16 & 0xFF, v >> 8 & 0xFF, v & 0xFF);
        }

        Bytes s32(int v) {
            // v >>> 24 keeps the top byte unsigned, and out.write keeps only the low 8 bits of
            // each value, so every call writes exactly 4 bytes: -2 gives FF FF FF FE.
            return b(v >>> 24, v >> 16 & 0xFF, v >> 8 & 0xFF, v & 0xFF);
        }

        Bytes add(Bytes more) {
            byte[] data = more.bytes();
            out.write(data, 0, data.length);
            return this;
        }

        /** type:u8 length:int32 payload */
        Bytes block(int type, Bytes payload) {
            // The length counts the payload alone, not the type byte or the length field.
            // payload.bytes() takes a copy, so later writes to payload leave this block as it is.
            return b(type).s32(payload.bytes().length).add(payload);
        }

        /** A name with its 4-byte signature: hash:int32 len:u16 name sig (a host name's hash is its String hash). */
        Bytes name(String name, int sig) {
            // ascii writes one byte per char, so the u16 length is also the byte count. A char
            // above 0xFF keeps only its low 8 bits.
            return s32(name.hashCode()).u16(name.length()).add(new Bytes().ascii(name)).s32(sig);
        }

        Bytes ascii(String s) {
            for (int i = 0; i < s.length(); i++) {
                b(s.charAt(i));
            }
            return this;
        }

        int size() {
            return out.size();
        }

        byte[] bytes() {
            return out.toByteArray();
        }
    }

    /** A constant pool: each entry's offset is what LOADS, CALL, CALLH... take. */
    static final class Pool extends Bytes {
        int string(String s) {
            int at = size();
            try {
                // The DataOutputStream writes straight into out, after the tag byte that b(0) put
                // there, so an entry is 0, a u16 length, then modified UTF-8. If the encoding
                // passes 65535 bytes, writeUTF throws, and that throw ends as an AssertionError.
                DataOutputStream data = new DataOutputStream(out);
                b(0);
                data.writeUTF(s);
            } catch (IOException e) {
                throw new AssertionError(e);
            }
            return at;
        }

        int ref(String name, int sig) {
            int at = size();
            // Tag 1, then the hash, length, name and signature as Bytes.name writes them.
            b(1).name(name, sig);
            return at;
        }

        /** A host method whose name is erased in the sources: empty name, signature = its index. */
        int erased(int index) {
            return ref("", index);
        }
    }

    /**
     * A function body: the register count, then instructions; labels give jump offsets and handler positions. Its
     * constants go into the pool given.
     */
    static final class Code extends Bytes implements Opcodes {
        private final Pool pool;
        private final Map<String, Integer> labels = new HashMap<>();
        private final List<Object[]> jumps = new ArrayList<>();
        private final List<String[]> handlers = new ArrayList<>();

        Code(Pool pool, int registers) {
            this.pool = pool;
            // The register count takes the first byte, so it must be 0 to 255. Every label
            // position counts this byte too.
            b(registers);
        }

        /** LOADS: the register gets the string. */
        Code string(int register, String s) {
            return op(LOADS).op(register).u24(pool.string(s));
        }

        /** Calls the host method of the value in receiver (its arguments in the registers after it) into result. */
        Code call(String method, int sig, int receiver, int result) {
            // The call's result is fetched by the LOADRES written right after it.
            return op(CALLH).u24(pool.ref(method, sig)).op(receiver, 0, LOADRES, result);
        }

        /** Calls a host method whose name is erased in the sources, by its index. */
        Code host(int method, int receiver, int result) {
            return op(CALLH).u24(pool.erased(method)).op(receiver, 0, LOADRES, result);
        }

        /** target gets the values of the registers as one string, joined by spaces (register 63 holds the space). */
        Code join(int target, int... registers) {
            // Overwrites register 63 with the space. registers must not be empty, or registers[0]
            // throws. join(1, 2, 3) gives STRCAST 1 2, STRCAT 1 1 63, STRCAT 1 1 3.
            string(63, " ").op(STRCAST, target, registers[0]);
            for (int i = 1; i < registers.length; i++) {
                op(STRCAT, target, target, 63).op(STRCAT, target, target, registers[i]);
            }
            return this;
        }

        Code op(int... bytes) {
            b(bytes);
            return this;
        }

        Code u16(int v) {
            super.u16(v);
            return this;
        }

        Code u24(int v) {
            super.u24(v);
            return this;
        }

        Code s32(int v) {
            super.s32(v);
            return this;
        }

        Code at(String label) {
            labels.put(label, size());
            return this;
        }

        /** A 16-bit forward jump to the label, relative to the end of the instruction it ends. */
        Code to(String label) {
            // Writes a zero placeholder that code() patches later, so this must be the last
            // operand of its instruction. The label may be set after this call.
            jumps.add(new Object[] { size(), 2, label });
            u16(0);
            return this;
        }

        /** A 24-bit jump (JMP), relative to the end of the instruction. */
        Code to24(String label) {
            jumps.add(new Object[] { size(), 3, label });
            u24(0);
            return this;
        }

        /** An exception table entry: a failure after start and up to end goes to handler. */
        Code handler(String start, String end, String handler) {
            handlers.add(new String[] { start, end, handler });
            return this;
        }

        byte[] code() {
            // bytes() returns a fresh copy, so patching leaves out untouched, and code() or
            // proto() may be called more than once.
            byte[] code = bytes();
            for (Object[] jump : jumps) {
                int at = (Integer) jump[0];
                int width = (Integer) jump[1];
                // A label that was never set gives null here, and unboxing it throws
                // NullPointerException.
                int offset = labels.get((String) jump[2]) - (at + width);
                // Stores the offset big-endian in width bytes, last byte first, and drops any bits
                // beyond width. A placeholder at 10 of width 2 with its label at 20 gives 20 - 12
                // = 8, written as 00 08.
                for (int i = width - 1; i >= 0; i--, offset >>= 8) {
                    code[at + i] = (byte) offset;
                }
            }
            return code;
        }

        /** protoInfo: [06 exception table] 04 code */
        Bytes proto() {
            Bytes info = new Bytes();
            // Each entry is three int32 label positions: start, end, handler.
            if (!handlers.isEmpty()) {
                Bytes table = new Bytes();
                for (String[] h : handlers) {
                    table.s32(labels.get(h[0])).s32(labels.get(h[1])).s32(labels.get(h[2]));
                }
                info.block(6, table);
            }
            Bytes body = new Bytes();
            byte[] code = code();
            body.out.write(code, 0, code.length);
            return info.block(4, body);
        }
    }

    /** The module functions (block 2): function i gets index i; function 0 is a block's entry. */
    static Bytes module(Code... functions) {
        Bytes block = new Bytes();
        for (int i = 0; i < functions.length; i++) {
            block.u16(i).add(functions[i].proto());
        }
        return block;
    }

    /** A named function entry (block 3, or a class's methods by name). */
    static Bytes named(String name, int sig, Code function) {
        return new Bytes().name(name, sig).add(function.proto());
    }

    /**
     * A class (block 1): its constant pool (its methods' default), its members (superclass, interfaces) by name, its
     * instance and static field counts, its methods by index and by name (named(...) entries).
     */
    static Bytes type(String name, Pool pool, String[] members, int fields, int statics, Code[] byIndex,
            Bytes... byName) {
        // members.length is written as one byte, so there can be at most 255 members.
        Bytes def = new Bytes().name(name, 0).block(5, pool).b(members.length);
        for (String member : members) {
            def.name(member, 0);
        }
        def.u16(fields).u16(0).u16(0).u16(0).u16(statics).u16(0).u16(byIndex.length);
        // Block 2 is left out when no method is indexed. Block 3 is always written, even when
        // empty.
        if (byIndex.length > 0) {
            def.block(2, module(byIndex));
        }
        Bytes methods = new Bytes();
        for (Bytes method : byName) {
            methods.add(method);
        }
        return def.block(3, methods);
    }

    /** A chunk: format 1, then the blocks given (null or empty for none): interfaces, classes, module fns, named fns, pool. */
    static byte[] chunk(Bytes interfaces, Bytes classes, Bytes module, Bytes named, Bytes pool) {
        Bytes chunk = new Bytes().b(1);
        Bytes[] blocks = { interfaces, classes, module, named, pool };
        // A block's type is its index in this array, 0 to 4.
        for (int type = 0; type < blocks.length; type++) {
            if (blocks[type] != null && blocks[type].size() > 0) {
                chunk.block(type, blocks[type]);
            }
        }
        return chunk.bytes();
    }
}

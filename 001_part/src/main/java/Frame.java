/**
 * Linked node holding a register file, bytes, key and payload.
 */
public final class Frame {
    Frame next;
    RegisterFile function;
    byte[] data;
    int key;
    Object payload;
};

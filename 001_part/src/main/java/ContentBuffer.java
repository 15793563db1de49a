/*
 * Gathers byte chunks in arrival order until finish joins them into one array of their summed
 * length. createValue returns that array only after finish, and null before it. Appends made after
 * finish are ignored.
 */
import java.util.Vector;

public final class ContentBuffer extends MediaPlayback {

    private Vector chunks = new Vector();
    private int totalLength = 0;
    private byte[] data = null;

    public ContentBuffer(byte dir, TypedValue tgt) {
        codec = dir;
        target = tgt;
    }

    /**
     * Returns the binary blob assembled from all received chunks,
     * or null if the buffer has not been finished yet.
     */
    public final Object createValue() {
        if (isFinished()) return data;
        return null;
    }

    public final synchronized void finish() {
        if (isFinished()) return;
        super.finish();
        // totalLength is the sum of all appended lengths, so the copies below fill the array
        // exactly: chunks of 3 and 5 bytes give 8.
        data = new byte[totalLength];
        int write_position = 0;
        for (int i = 0; i < chunks.size(); i++) {
            byte[] add = (byte[]) chunks.elementAt(i);
            System.arraycopy(add, 0, data, write_position, add.length);
            write_position = write_position + add.length;
        }
        chunks = null;
    }

    public final synchronized void appendChunk(byte[] data) {
        if (isFinished()) return;
        chunks.addElement(data);
        totalLength = totalLength + data.length;
    }

}

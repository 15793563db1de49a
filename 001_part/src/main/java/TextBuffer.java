/**
 * Host component 1, the script String class: the text a StringValue holds. Its method names are erased in the sources,
 * so it has no methods (process answers "Undefined method"); instanceof String tests go through accept.
 */
public final class TextBuffer extends ProtocolHandler {
    public static final String[] blanks = {};
    public static final CacheTable codec = new CacheTable();

    public String text;

    public TextBuffer() {
    }

    public TextBuffer(String text) {
        this.text = text;
    }

    public final boolean accept(Value object) {
        return object instanceof DelegatingNode && ((DelegatingNode) object).target instanceof TextBuffer;
    }

    public final IndexValue send(int hash, byte[] image, int offset, int length) {
        return (IndexValue) codec.get(hash, image, offset, length);
    }

    public final String getKey() {
        return "";
    }

    public final CacheTable getChannel() {
        return codec;
    }
}

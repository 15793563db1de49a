/**
 * Host component 4. Its name and methods are erased in the sources and no caller shows them: it has no methods
 * (process answers "Undefined method").
 */
public final class ControlComponent extends ProtocolHandler {
    public static final String[] blanks = {};
    public static final CacheTable codec = new CacheTable();

    public final String getKey() {
        return "";
    }

    public final CacheTable getChannel() {
        return codec;
    }
}

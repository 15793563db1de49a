import java.util.Vector;

/**
 * Host component 10, the script exception class: the object a script catches (LOADE) or makes (ControlOps#8), with its
 * error code and value. Its method names are erased in the sources.
 */
public final class ParamValue extends ProtocolHandler {
    public static final String[] blanks = {};
    public static final CacheTable codec = new CacheTable();

    public int intValue;
    public Value value = Context.NULL;
    public Value detail = Context.NULL;
    // errors raised while this exception was pending
    private final Vector causes = new Vector();

    /** A VM error caught by a handler, as a script exception object; its value is what failed (a function) or null. */
    public static Value wrap(ScriptException error) {
        ParamValue exception = new ParamValue();
        exception.intValue = error.code;
        if (error.value != null) exception.value = error.value;
        return new ObjectValue(exception);
    }

    /** A script's own exception: its code, value and detail. */
    public static Value create(ScriptException error, Value value, Value detail) {
        ParamValue exception = new ParamValue();
        exception.intValue = error.code;
        exception.value = value;
        exception.detail = detail;
        return new ObjectValue(exception);
    }

    /** What THROW throws: code 28, which handleError does not wrap again, so this object stays the pending exception. */
    public final ScriptException asException() {
        ScriptException thrown = new ScriptException(28, -1);
        thrown.value = value;
        return thrown;
    }

    public final void addCause(ScriptException error) {
        causes.addElement(error);
    }

    public final boolean accept(Value object) {
        return object instanceof DelegatingNode && ((DelegatingNode) object).target instanceof ParamValue;
    }

    public final String getKey() {
        return "";
    }

    public final CacheTable getChannel() {
        return codec;
    }
}

import java.util.Hashtable;

/**
 * What a script reaches of the engine through ControlOps (Context.environment): it runs engine commands (cmd://)
 * through CommandDispatcher.execute and logs them, and keeps texts under a key in the record store of that name.
 */
public final class ScriptHost {
    private final StringBuffer log = new StringBuffer();

    /** Runs the engine command with its parameters; false when the engine does not know or cannot run it. */
    public final boolean hasEntry(String command, Hashtable params) {
        boolean done = DeviceBridge.getInstance().getSettings().execute(command, params);
        log.append(command).append(' ').append(params).append(done ? " done\n" : " failed\n");
        return done;
    }

    /** The commands run so far. */
    public final String getLog() {
        return log.toString();
    }

    /** The text store. */
    public final ScriptHost getContext() {
        return this;
    }

    /** The text kept under that key, "" if none. */
    public final String loadText(String key) throws Exception {
        Object data = DeviceBridge.getInstance().readRecord(key);
        return data instanceof byte[] ? new String((byte[]) data, "UTF-8") : "";
    }

    public final void saveText(String key, String text) throws Exception {
        byte[] data = text.getBytes("UTF-8");
        DeviceBridge.getInstance().writeRecord(key, data, 0, data.length);
    }
}

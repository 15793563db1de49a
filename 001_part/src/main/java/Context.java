import java.util.Hashtable;

/**
 * The script VM's context: the symbol tables (named functions, named global variables, classes and interfaces, host
 * classes among them), the result register, the running frame and the constants every script shares. It loads a script
 * chunk (ChunkReader's format) and runs its entry function; MediaCommand reaches the scene through it, ControlOps the
 * engine commands, the log and the text store.
 */
public final class Context {
    public static final IntValue TRUE = new IntValue(1);
    public static final IntValue FALSE = new IntValue(0);
    public static final IntValue TRUE_VALUE = TRUE;
    public static final IntValue FALSE_VALUE = FALSE;
    /** the script null reference */
    public static final ArrayValue2 NONE = new ArrayValue2();
    public static final Value NULL = NONE;
    public static final Value NULL_VALUE = NONE;
    public static final Value placeholder = NONE;
    /** what a null reference prints */
    public static final StringValue NULL_STRING = new StringValue("null");
    public static final Value UNDEFINED = NULL_STRING;
    public static final Value DEFAULT = new IntValue(0);
    public static final Value defaultValue = DEFAULT;
    /** a void result; it also fills new boolean arrays */
    public static final Value VOID = FALSE;
    public static final Value VOID_RESULT = FALSE;
    public static final Value DONE = TRUE;

    static {
        // shared constants are never reused as a result target
        TRUE.refCount = FALSE.refCount = NONE.refCount = NULL_STRING.refCount = DEFAULT.refCount = -1;
    }

    public Value result = null;
    public BytecodeInterpreter frame = new BytecodeInterpreter(this);
    public final CacheTable resources = new CacheTable();
    public final CacheTable variables = new CacheTable();
    public final CacheTable contents = new CacheTable();
    public ScriptException lastError = null;
    public final ScriptHost environment = new ScriptHost();
    /** MediaCommand's way to the scene: value.getContext() */
    public final Context value = this;
    public final ScriptRegister cpu = new ScriptRegister();
    public final ScriptRegister stack = new ScriptRegister();
    public final ScriptRegister memory = new ScriptRegister();
    private final SceneController scene;
    private final Hashtable debugInfo = new Hashtable();
    private static Context shared = null;

    public Context(SceneController scene) {
        this.scene = scene;
        cpu.register = new ScriptRegister();
    }

    /** The script context of that scene engine: its script blocks share the named functions, globals and classes. */
    public static synchronized Context of(SceneController scene) {
        if (shared == null || shared.scene != scene) shared = new Context(scene);
        return shared;
    }

    /** The live scene the scripts of this context change. */
    public final SceneController getContext() {
        return scene;
    }

    /**
     * Loads a chunk: the host classes, then the chunk's interfaces, classes, module functions and named functions.
     * @return the chunk's module: its globals and its module functions
     */
    public final RegisterFile load(byte[] chunk) throws ScriptException {
        Registry.registerAll(contents);
        ChunkReader reader = new ChunkReader();
        RegisterFile module = new RegisterFile();
        reader.load(chunk, 0, module);
        reader.skipFunctions(contents);
        reader.loadFunctionBodies(contents, this);
        reader.loadPrototypes(null, 0, 0, null, reader.constantBytes);
        reader.loadFunctions(null, 0, 0, resources, reader.constantBytes);
        return module;
    }

    /**
     * Loads a chunk and runs its entry function, module function 0 (a chunk without one only defines). A failure goes
     * to the scene's error handling (error.script): 25 when the chunk does not load, 26 when the script fails.
     */
    public final void run(byte[] chunk) {
        int error = 25;
        try {
            FunctionValue entry = load(chunk).prototypes[0];
            error = 26;
            if (entry != null) entry.invoke(this, new Value[0], 0, 0);
        } catch (Exception e) {
            lastError = e instanceof ScriptException ? (ScriptException) e : new ScriptException(24, -1);
            scene.reportError(error);
        }
    }

    /** ControlOps#1: forgets the named globals and the last error. */
    public final void reset() {
        variables.clear();
        lastError = null;
    }

    /** ControlOps#6, info 10: the register's count of pushes less pops (ControlOps#4). */
    public final int getCounter() {
        return cpu.register.level;
    }

    public final String getErrorMessage(ScriptException error) {
        return error.getDescription();
    }

    /** Keeps a class's debug name with its constant pool. */
    public final void addDebugInfo(byte[] name, byte[] constantPool, Object unused) {
        debugInfo.put(new String(name), constantPool);
    }
}

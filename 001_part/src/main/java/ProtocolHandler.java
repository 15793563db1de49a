/**
 * Base for handlers that expose a key and a CacheTable channel. Every other operation throws
 * ScriptException by default: 23 for getResponse, getValue and accept, 14 for the static ones, 20
 * for send and process. Subclasses override only what they support. The static helpers build keys
 * with encode, hash them with computeHash and file one IndexValue per array position in a channel.
 */
public abstract class ProtocolHandler
{
    public abstract String getKey();

    public abstract CacheTable getChannel();

    public Value getResponse() throws ScriptException
    {
        throw new ScriptException(23, -1);
    }

    public Object getValue() throws ScriptException
    {
        throw new ScriptException(23, -1);
    }

    public boolean accept(Value request) throws ScriptException
    {
        throw new ScriptException(23, -1);
    }

    public static Value getDefaultResponse() throws ScriptException
    {
        throw new ScriptException(14, -1);
    }

    public static void reset() throws ScriptException
    {
        throw new ScriptException(14, -1);
    }

    public IndexValue send(int method, byte[] buffer, int offset, int length)
    {
        /* The checked exception is thrown although the signature declares none. */
        throw ProtocolHandler.<RuntimeException>sneakyThrow(new ScriptException(20, -1));
    }

    public void process(Context caller, IndexValue link, Value[] args, int base) throws ScriptException
    {
        throw new ScriptException(20, -1);
    }

    public static void submitAll(String[] strings, CacheTable channel)
    {
        for (int i = 0; i < strings.length; i++)
        {
            IndexValue link = new IndexValue(i);
            // a name erased in the sources stays reachable by its index: empty name, signature = the index
            byte[] key = encode(strings[i].length() == 0 ? "\0" + (char) i : strings[i]);
            channel.putKeyed(computeHash(key), key, link);
        }
    }

    public static byte[] encode(String value)
    {
        if (value.length() == 0) value = "\0\0"; // an erased class name: empty name, signature 0
        int keyLength = value.length() - 2;
        int keyBufferSize = keyLength + 4;

        byte[] keyBuffer = new byte[keyBufferSize];

        int i;
        for (i = 0; i < keyLength; i++)
        {
            keyBuffer[i] = (byte) value.charAt(i);
        }

        char number = value.charAt(i);
        keyBuffer[i] = (byte) (number >> 8);
        keyBuffer[i + 1] = (byte) number;
        number = value.charAt(i + 1);
        keyBuffer[i + 2] = (byte) (number >> 8);
        keyBuffer[i + 3] = (byte) number;
        return keyBuffer;
    }

    /**
     * Skips the four trailing number bytes and multiplies by 31 over unsigned bytes, wrapping on
     * int overflow. For "ab" that gives 97*31+98 = 3105, and a four-byte key hashes to 0.
     */
    public static int computeHash(byte[] key)
    {
        int hash = 0;
        short length = (short) (key.length - 4);

        for (short j = 0; j < length; j++)
        {
            hash = hash * 31 + (key[j] & 0xFF);
        }

        return hash;
    }

    /**
     * T is erased, so the cast is not checked at run time and the exception is rethrown unchanged.
     * The RuntimeException return type lets callers write throw so their method needs no return.
     */
    @SuppressWarnings("unchecked")
    static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T
    {
        throw (T) thrown;
    }
}

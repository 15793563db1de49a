/*
 * Checked exception that carries only a message describing why parsing failed.
 */
package app.axml;

public final class AxmlParseException extends Exception {
    public AxmlParseException(String p_message) {
        super(p_message);
    }
}

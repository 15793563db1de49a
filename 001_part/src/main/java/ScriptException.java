/**
 * Script error carrying a numeric code that indexes the message table, an integer detail and an
 * optional value. Both description lookups use the same rule: a code within the table returns its
 * entry, and a code past the end falls back to the entry at index 28.
 */
public final class ScriptException extends Exception {
    public int code;
    public int detail;
    public Value value;

    /**
     * Entry order is significant, because throw sites use positions such as 4, 8, 22, 23 and 27
     * directly as codes.
     */
    private static final String[] messages = {
	"No Error",
	"Corrupted script file",
	"Unsupported script version",
	"Unknown instruction",
	"Bad argument",
	"Arithmetic error",
	"Bad data type",
	"Not a function",
	"NullPointer exception",
	"ClassLoader error",
	"Class redefinition",
	"Interface redefinition",
	"Named Function redefinition",
	"Indexed Function redefinition",
	"Undefined member",
	"Undefined identifier",
	"Named identifier redefinition",
	"Undefined contextual identifier",
	"Undefined interface",
	"Undefined class",
	"Undefined method",
	"Undefined Function",
	"Invalid cast",
	"Invalid instance",
	"General error",
	"Not implemented error",
	"Out of memory",
	"Index out of bounds",
	"Unhandled exception",
	"Parsing error",
	"Wrong type exception"
    };

    public ScriptException(int code, int arg) {
	this.code = code;
	this.detail = arg;
    }

    public ScriptException(int code, int arg, String message) {
	super(message);
	this.code = code;
	this.detail = arg;
    }

    public final String getDescription() {
	// Example: code 40 is not below the 31 entries, so the lookup yields entry 28 instead.
	if (this.code < messages.length) return messages[this.code];
	return messages[28];
    }

    public static String getDescription(int code) {
	if (code < messages.length) return messages[code];
	return messages[28];
    }
};

package app.ui.menu;

/** A malformed options menu (bad or duplicate command id, empty text). */
public final class CommandException extends RuntimeException {
    public CommandException(String message) {
        super(message);
    }
}

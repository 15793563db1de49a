/*
 * Builds a text entry screen that registers itself in the Registry under a name, as displayable
 * kind 10, together with a "<name>.input" text entry. show and execute both make it the current
 * display. commandAction writes the typed text into the Registry before running the submit action,
 * so that action can read it back.
 */
package app.ui.menu;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import app.action.Action;
import app.action.Registry;
import app.config.Localization;
import app.ui.ActionHandler;
import app.util.Log;

/**
 * A text box shown under a Registry name. OK keeps the text in the Registry entry "&lt;name&gt;.input" and runs
 * submitAction; Cancel runs cancelAction.
 */
public final class InputField extends TextBox implements CommandListener, ActionHandler {
    public Action submitAction;
    public Action cancelAction;

    private String name;
    private Command okCommand = new Command(Localization.getString("L_STR_ENTER"), Command.OK, 1);
    private Command cancelCommand = new Command(Localization.getStringAt(Localization.cancelIndex), Command.CANCEL, 1);

    public InputField(String title, String text, int maxSize, int constraints, String name) {
        super(title, text, maxSize, constraints);
        this.name = name;
        addCommand(okCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
        // A Registry failure is only logged. The box is still built with both commands and its
        // listener.
        try {
            Registry.registerDisplayable(10, name, this, true);
            Registry.register(name + ".input");
        } catch (Exception e) {
            Log.logException("InputField -> Registry", e);
        }
    }

    public void show() {
        Log.getDisplay().setCurrent(this);
    }

    /**
     * As an ActionHandler, running this field just displays it.
     */
    public void execute() {
        show();
    }

    /**
     * Every command other than OK takes the cancel path. Either action may be null and is then
     * skipped.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            Registry.setText(name + ".input", getString());
            if (submitAction != null) {
                submitAction.execute();
            }
        } else if (cancelAction != null) {
            cancelAction.execute();
        }
    }
}

package app.ui.menu;

import app.action.Action;

/** One option of a CommandTree. */
final class CommandItem {
    int commandId;
    int parentId;
    String label;
    boolean enabled;
    Action handler;

    CommandItem(CommandTree tree) {
    }
}

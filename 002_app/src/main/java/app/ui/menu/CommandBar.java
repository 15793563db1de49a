package app.ui.menu;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.action.Action;
import app.action.IndexedAction;
import app.config.Localization;
import app.ui.BaseCanvas;
import app.ui.FontWrapper;
import app.ui.Painter;
import app.ui2.ScreenLayout;

/**
 * A full-screen canvas with two soft keys and an options menu. The left soft key reports -5002, the right one -5001,
 * the exit key -5000 and a chosen option its id, to the action bound to that code (addAction) and to onCommand.
 * The options (addMenuItem) open with the left soft key when it is labelled Options (or not labelled), else with the
 * centre key. With debugEnabled, '#' opens the DebugMenu.
 */
public abstract class CommandBar extends BaseCanvas implements CommandListener {
    /**
     * Static: applies to every CommandBar.
     */
    public static boolean debugEnabled;

    protected String registryKey;
    /**
     * Height of the bottom strip: it is painted as the soft-key bar, and pointer presses in it act
     * as soft keys.
     */
    protected int softKeyHeight = ScreenLayout.footerHeight;
    int selectedStyle = 0xFFFFFF;
    int normalStyle = 0x000000;

    private String leftLabel, rightLabel;
    private FontWrapper labelFont = FontWrapper.create(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    private int labelColor = 0xFFFFFF;
    private int barColor = 0x404040;
    private Vector boundActions = new Vector(2, 2);
    private CommandTree tree;
    private boolean menuOpen;

    protected CommandBar() {
        setFullScreenMode(true);
    }

    /** Hook: the code of a soft key (-5002 left, -5001 right, -5000 exit) or of a chosen option. */
    public void onCommand(int code) {
    }

    /** Hook: a key before the soft keys and lists see it; true when it was used. */
    public boolean handleSoftKey(int keyCode) {
        return false;
    }

    /** Hook: draws the screen's own content over the frame. */
    public void drawContent(Painter p) {
    }

    /** Draws the screen's background; lists and panels draw their items here. */
    public void paint(Painter p) {
        ScreenLayout.paintFrame(p);
    }

    public boolean handlePointer(int x, int y) {
        return false;
    }

    public void show() {
        execute();
    }

    public void setLeftLabel(String label) {
        leftLabel = label;
        repaint();
    }

    public void setRightLabel(String label) {
        rightLabel = label;
        repaint();
    }

    public void setLabelFont(FontWrapper font) {
        labelFont = font;
    }

    public void setLabelColor(int color) {
        labelColor = color;
    }

    /** Binds an action to a soft-key or option code, in place of the one bound before. */
    public void addAction(int code, Action action) {
        // Keeps at most one bound action per code.
        for (int i = 0; i < boundActions.size(); i++) {
            if (((IndexedAction) boundActions.elementAt(i)).index == code) {
                boundActions.removeElementAt(i);
            }
        }
        boundActions.addElement(new IndexedAction(code, action));
    }

    /** Adds an option (parentId -9999999 for the first level). */
    public void addMenuItem(int id, int parentId, String label, boolean enabled) {
        // The tree is only created by the first option added.
        if (tree == null) {
            tree = new CommandTree(this);
        }
        tree.addCommand(id, parentId, label, enabled, null);
    }

    /** The device's own key for this command (e.g. BACK) acts as the right soft key. */
    public void setCommand(Command command) {
        addCommand(command);
        // Any Command reaching commandAction reports -5001, whichever one it is.
        setCommandListener(this);
    }

    public void commandAction(Command command, Displayable displayable) {
        command(-5001);
    }

    /** Opens the options menu of that tree. */
    void attachTree(CommandTree commandTree) {
        tree = commandTree;
        // createRoot opens the first level; menuOpen then routes every key to the tree.
        tree.createRoot();
        menuOpen = true;
        repaint();
    }

    /** The options menu closed, with the id of the chosen option or -9999999. */
    void notifyChanged(int code) {
        menuOpen = false;
        repaint();
        if (code != -9999999) {
            command(code);
        }
    }

    private void command(int code) {
        // Order: bound action, then the option's own handler, then onCommand. Soft-key codes are
        // negative, so only positive option ids reach the tree.
        for (int i = 0; i < boundActions.size(); i++) {
            IndexedAction bound = (IndexedAction) boundActions.elementAt(i);
            if (bound.index == code && bound.action != null) {
                bound.action.execute();
            }
        }
        if (code > 0 && tree != null && tree.getCommandHandler(code) != null) {
            tree.getCommandHandler(code).execute();
        }
        onCommand(code);
    }

    public boolean handleKey(int keyCode) {
        // While the menu is open the soft keys go to the tree too, not to command.
        if (menuOpen) {
            tree.dispatchKey(keyCode);
            return true;
        }
        // Options sit on the left soft key when it has no label or is labelled with the localized
        // Options text. Otherwise fire or the centre key opens them, and the left soft key reports
        // -5002. With no options the left soft key always reports -5002.
        boolean optionsOnLeft = leftLabel == null || leftLabel.equals(Localization.getStringAt(Localization.optionsIndex));
        if (tree != null && tree.getCommandCount() > 0 && (optionsOnLeft ? keyCode == keyMenuLeft : isFire(keyCode))) {
            attachTree(tree);
        } else if (keyCode == keyMenuLeft) {
            command(-5002);
        } else if (keyCode == keyMenuRight) {
            command(-5001);
        } else if (keyCode == Localization.getInt("L_KEY_EXIT_BUTTON")) {
            command(-5000);
        } else if (debugEnabled && keyCode == KEY_POUND) {
            new DebugMenu(this).show();
        } else {
            return false;
        }
        return true;
    }

    private boolean isFire(int keyCode) {
        try {
            return keyCode == keyCenterButton || getGameAction(keyCode) == FIRE;
        } catch (IllegalArgumentException e) {
            // getGameAction throws for a code that is not a key; such a key is not fire.
            return false;
        }
    }

    protected void keyPressed(int keyCode) {
        // The hook runs first; soft keys and options only see keys it did not use. The screen
        // repaints after every key.
        if (!handleSoftKey(keyCode)) {
            handleKey(keyCode);
        }
        repaint();
    }

    /**
     * A held key acts again, but not on the open options. (In the emulator's window a press whose key's release was lost,
     * to its call dialog or with the shifted '#' and '*', comes only as a repeat.)
     */
    protected void keyRepeated(int keyCode) {
        if (!menuOpen) {
            keyPressed(keyCode);
        }
    }

    protected void pointerPressed(int x, int y) {
        // Presses on the bottom strip become the left or right soft key by screen half. While the
        // menu is open they go to the tree.
        if (y >= getHeight() - softKeyHeight) {
            keyPressed(x < getWidth() / 2 ? keyMenuLeft : keyMenuRight);
        } else if (!menuOpen && handlePointer(x, y)) {
            repaint();
        }
    }

    public void render(Painter p) {
        // Painted back to front: background, content, bar, labels, then the open menu on top.
        // While it is open the labels read Select and Back.
        paint(p);
        drawContent(p);
        int top = getHeight() - softKeyHeight;
        p.setColor(barColor);
        p.fillRect(0, top, getWidth(), softKeyHeight);
        p.setColor(labelColor);
        p.setFont(labelFont);
        String left = menuOpen ? Localization.getStringAt(Localization.selectIndex) : leftLabel;
        String right = menuOpen ? Localization.getStringAt(Localization.backIndex) : rightLabel;
        if (left != null) {
            p.drawString(left, ScreenLayout.labelLeft, top + 2, Graphics.TOP | Graphics.LEFT);
        }
        if (right != null) {
            p.drawString(right, getWidth() - ScreenLayout.labelLeft, top + 2, Graphics.TOP | Graphics.RIGHT);
        }
        if (menuOpen) {
            tree.render(p);
        }
    }
}

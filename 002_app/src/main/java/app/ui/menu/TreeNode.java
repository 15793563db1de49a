package app.ui.menu;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.ui.BaseCanvas;
import app.ui.BlankCanvas;
import app.ui.FontWrapper;
import app.ui.Painter;
import app.ui2.ScreenLayout;

/**
 * One open level of an options menu: the options whose parent is parentCommandId, drawn as a box above the soft keys.
 * Choosing an option with sub-options opens the next level (its child); the right soft key closes a level.
 */
final class TreeNode {
    private static final FontWrapper FONT = FontWrapper.create(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    private final CommandTree tree;
    private final TreeNode parent;
    private final int depth;
    private TreeNode child;
    private Vector options = new Vector(5, 5);
    private int selected;

    /**
     * getNextChild takes no position, so the walk's place is kept inside tree. Another walk must
     * not run in between.
     */
    TreeNode(CommandTree tree, CommandTree owner, TreeNode parent, int parentCommandId, int depth) {
        this.tree = tree;
        this.parent = parent;
        this.depth = depth;
        for (int i = tree.getFirstChild(parentCommandId); i != -9999999; i = tree.getNextChild(parentCommandId)) {
            options.addElement(tree.items.elementAt(i));
        }
    }

    /** The next open level after this one, or null. */
    static TreeNode nextNode(TreeNode node) {
        return node.child;
    }

    static void setParent(TreeNode node, TreeNode parent) {
        if (parent != null) {
            parent.child = node;
        }
    }

    void render(Painter p, int style) {
        // The box sits above the soft-key bar and is raised one line and shifted 12 px right per
        // depth. With screen height 320, footer 30, 3 options, a 14 px line and depth 1, it starts
        // at x = 12, y = 232.
        int line = FONT.font.getHeight() + 2;
        int width = ScreenLayout.screenWidth * 2 / 3;
        int x = depth * 12;
        int y = ScreenLayout.screenHeight - ScreenLayout.footerHeight - options.size() * line - 2 - depth * line;
        p.setColor(0x404040);
        p.fillRect(x, y, width, options.size() * line + 2);
        p.setFont(FONT);
        for (int i = 0; i < options.size(); i++) {
            CommandItem item = (CommandItem) options.elementAt(i);
            if (i == selected) {
                p.setColor(0x2060C0);
                p.fillRect(x + 1, y + 1 + i * line, width - 2, line);
            }
            p.setColor(item.enabled ? 0xFFFFFF : 0xA0A0A0);
            p.drawString(item.label, x + 4, y + 2 + i * line, Graphics.TOP | Graphics.LEFT);
        }
    }

    void dispatchKey(int keyCode) {
        // Keys always go to the deepest open level.
        if (child != null) {
            child.dispatchKey(keyCode);
            return;
        }
        int action = 0;
        try {
            // A canvas instance is needed only to map the key code to a game action.
            action = new BlankCanvas().getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            // a key with no game action, e.g. a soft key
        }
        if (action == Canvas.UP) {
            // Selection wraps around: with 3 options, UP from 0 goes to (0 + 3 - 1) % 3 = 2.
            selected = (selected + options.size() - 1) % options.size();
        } else if (action == Canvas.DOWN) {
            selected = (selected + 1) % options.size();
        } else if (keyCode == BaseCanvas.keyMenuRight || action == Canvas.LEFT) {
            // Closes only this level. On the first level this reports -9999999, meaning nothing
            // was chosen.
            close(-9999999);
        } else if (keyCode == BaseCanvas.keyMenuLeft || keyCode == BaseCanvas.keyCenterButton || action == Canvas.FIRE) {
            CommandItem item = (CommandItem) options.elementAt(selected);
            // A disabled option ignores selection and stays open.
            if (!item.enabled) {
                return;
            }
            // An option with sub-options opens a new level as this level's child. Any other option
            // closes every level below the root and reports its id.
            if (tree.getFirstChild(item.commandId) != -9999999) {
                setParent(new TreeNode(tree, tree, this, item.commandId, depth + 1), this);
            } else {
                TreeNode root = this;
                while (root.parent != null) {
                    root = root.parent;
                }
                root.child = null;
                tree.notifyDisplay(item.commandId);
            }
        }
    }

    /** A pointer or device event on the menu: the data is a key code. */
    void dispatchEvent(int event, int data) {
        dispatchKey(data);
    }

    private void close(int code) {
        // Dropping the parent's link discards this level and any below it.
        if (parent != null) {
            parent.child = null;
        } else {
            tree.notifyDisplay(code);
        }
    }
}

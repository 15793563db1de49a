package app.ui2;

import java.util.Vector;

import app.action.Action;
import app.ui.AppImage;
import app.util.Log;

/**
 * A text panel holding numbered message items: each has an image, a default text and two soft keys with their
 * actions. openItem shows one item with a message.
 */
public class MenuScreen extends TextPanel {
    private Vector items = new Vector(20, 5);

    public MenuScreen(boolean fullScreen, String name, int style) {
        super(fullScreen, name);
    }

    public int addItem(String imagePath, String text, String leftLabel, Action leftAction, String rightLabel,
            Action rightAction) {
        AppImage itemImage = null;
        try {
            itemImage = AppImage.fromPath(imagePath);
        } catch (Exception e) {
            Log.logException("Invalid message image: " + imagePath, e);
        }
        items.addElement(new Object[] {itemImage, text, leftLabel, leftAction, rightLabel, rightAction});
        return items.size() - 1;
    }

    /** Shows item index with the message (null: the item's own text). */
    public void openItem(int index, String message) {
        Object[] item = (Object[]) items.elementAt(index);
        if (!imageFixed) {
            image = (AppImage) item[0];
        }
        setText(message != null ? message : (String) item[1]);
        setLabels((String) item[2], (String) item[4]);
        addAction(-5002, (Action) item[3]);
        addAction(-5001, (Action) item[5]);
        show();
    }

    public void setScreenStyle(int style) { }

    /** The layout variant for big screens. */
    public void onSelect(int variant) { }
}

/*
 * Plain record for one ItemList entry, read by ItemList.render and filled in from within the
 * package. The constructor uses -9999999 as the not-set marker for xOverride, overlay, minWidth
 * and arcSize, anchors drawing at top-left, and starts with zero-sized bounds at the origin.
 */
package app.data;

import javax.microedition.lcdui.Graphics;

import app.action.Action;
import app.ui.FontWrapper;
import app.util.Rect;

public final class ListItem {
    int type;
    String label;
    String text = null;
    Action target;
    Rect bounds;
    FontWrapper style;
    int foreground;
    int overlay;
    int background;
    int anchor;
    int xOverride;
    int state;
    int shape;
    int minWidth;
    int arcSize;
    int weight;

    public ListItem() {
        label = null;
        target = null;
        anchor = Graphics.TOP | Graphics.LEFT;
        xOverride = -9999999;
        state = 0;
        foreground = -16777216;
        overlay = -9999999;
        background = -65536;
        bounds = new Rect(0, 0, 0, 0);
        minWidth = -9999999;
        arcSize = -9999999;
        weight = 1;
    }

    public final String describe() {
        return "" + type + "/" + label + "," +
                "," + bounds.top + "," + bounds.right + "," + bounds.bottom;
    }
}

/*
 * Holds a scroll pane view and its item list in public fields.
 */
package app.data;

import app.util.Rect;

public final class PaneSlot {
    public ScrollPane view;
    public ItemList itemList;

    public PaneSlot(Rect bounds, int type) { }
}

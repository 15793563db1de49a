/*
 * Shows an ItemList in a window of the given height at (x, y), scrolling it by key presses and
 * passing keys and taps on to the list. scrollOffset runs from 0 to contentHeight - height + 2,
 * where contentHeight is the lowest entry bottom, measured once at construction. Keys along the
 * orientation move the selection and scroll just far enough to keep it in view; keys on the other
 * axis scroll by a fixed step. When visible, drawing uses a cached part image rendered from
 * partOffset by updateOffset; otherwise the list is rendered directly on each draw.
 */
package app.data;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import app.config.Localization;
import app.ui.AppImage;
import app.ui.BaseCanvas;
import app.ui.Painter;
import app.util.Log;
import app.util.Rect;

public final class ScrollPane {
    private int paneId;
    private int height;
    private int x;
    private int y;
    private boolean visible;
    private int orientation;
    private AppImage partImage;
    private Painter canvas;
    private int partSize;
    private ItemList items;
    private int scrollOffset;
    private int partOffset;
    private int contentHeight;
    private boolean atTop;
    private boolean atBottom;
    /**
     * step is the scroll distance per key press, read once when the class loads; margin is shared
     * by all panes and recomputed as scaleFactor * step by each constructor.
     */
    private static int step = Localization.getIntAt(Localization.scrollSpeedIndex);
    private static int scaleFactor = 4;
    private static int margin;

    public ScrollPane(int paneId, int height, int x, int y,
                      int orientation, boolean visible, ItemList items) {
        this.orientation = 0;
        partImage = null;
        canvas = null;
        atTop = false;
        atBottom = false;
        this.paneId = paneId;
        this.height = height;
        this.visible = false;
        this.x = x;
        this.y = y;
        this.orientation = orientation;
        this.items = items;
        contentHeight = items.computeMaxBottom();
        margin = scaleFactor * step;
        // partSize is the cached part's height: the window height plus margin, e.g. height 100
        // with step 8 gives margin 32 and partSize 132.
        partSize = height + margin;
        Log.log("MAX_SIZE=" + partSize, 3);
        partImage = null;
        scrollOffset = 0;
        // -1 marks that no part has been rendered yet.
        partOffset = -1;
        if (this.visible) {
            updateOffset(true);
        }
    }

    /**
     * Moves partOffset so the part keeps slack around scrollOffset, clamping it to contentHeight -
     * partSize and then to 0, and rerenders the list into the part only when partOffset changed or
     * forceRedraw is set. The part is cleared with color -1 before rendering.
     */
    private void updateOffset(boolean forceRedraw) {
        int oldPartOffset = partOffset;
        if (scrollOffset < partOffset + step) {
            partOffset = scrollOffset - margin;
            if (partOffset < 0) {
                partOffset = 0;
            }
        }
        if (scrollOffset + step > partOffset + margin) {
            partOffset = scrollOffset - step;
            if (partOffset + partSize > contentHeight) {
                partOffset = contentHeight - partSize;
            }
            if (partOffset < 0) {
                partOffset = 0;
            }
        }
        if (oldPartOffset == partOffset && !forceRedraw) {
            return;
        }
        canvas.setColor(-1);
        canvas.fillRect(0, 0, partImage.image.getWidth(), partImage.image.getHeight());
        items.render(canvas, 0, partOffset);
        Log.log("part_image()", 3);
    }

    public final void draw(Painter paint, int x, int y) {
        paint.setColor(-1);
        if (visible) {
            paint.drawImage(partImage, x, y + (partOffset - scrollOffset), Graphics.TOP | Graphics.LEFT);
        } else {
            items.render(paint, x, y + scrollOffset);
        }
        atTop = false;
        atBottom = false;
        // atTop and atBottom are refreshed only here, so they describe the offset as of the last
        // draw.
        if (scrollOffset == 0) {
            atTop = true;
        }
        // Matches the scroll limit used by handleKey, e.g. contentHeight 300 and height 100 give
        // 202.
        if (scrollOffset == contentHeight - height + 2) {
            atBottom = true;
        }
    }

    /**
     * Returns true when the key was consumed. Selection keys first require an active list; if no
     * selectable entry remains in that direction the key falls through to the list's key bindings.
     * Scroll keys are consumed only when not already at the matching limit, and each one clamps
     * the offset to that limit.
     */
    public final boolean handleKey(int keyCode, int gameAction) {
        if ((gameAction == Canvas.RIGHT && orientation == 0) ||
                (gameAction == Canvas.DOWN && orientation == 1)) {
            if (items.isActive() && items.selectNext()) {
                Rect r;
                r = items.getSelectedBounds();
                // Scrolls so the entry's bottom sits two pixels above the window's lower edge,
                // e.g. bottom 250 with height 100 gives scrollOffset 152.
                if (r.bottom > scrollOffset + height) {
                    scrollOffset = r.bottom - height + 2;
                }
                if (visible) {
                    updateOffset(true);
                }
                return true;
            }
        } else if ((gameAction == Canvas.LEFT && orientation == 0) ||
                (gameAction == Canvas.UP && orientation == 1)) {
            if (items.isActive() && items.selectPrevious()) {
                Rect r;
                r = items.getSelectedBounds();
                if (r.top < scrollOffset) {
                    // Scrolls so the entry's top sits two pixels below the window's upper edge.
                    scrollOffset = r.top - 2;
                }
                if (visible) {
                    updateOffset(true);
                }
                return true;
            }
        } else if ((gameAction == Canvas.UP && orientation == 0 && scrollOffset > 0) ||
                (gameAction == Canvas.LEFT && orientation == 1 && scrollOffset > 0)) {
            scrollOffset -= step;
            if (scrollOffset < 0) {
                scrollOffset = 0;
            }
            if (visible) {
                updateOffset(false);
            }
            return true;
        } else if ((gameAction == Canvas.DOWN && orientation == 0 &&
                scrollOffset < contentHeight - height + 2) ||
                (gameAction == Canvas.RIGHT && orientation == 1 &&
                        scrollOffset < contentHeight - height + 2)) {
            scrollOffset += step;
            if (scrollOffset >= contentHeight - height + 2) {
                scrollOffset = contentHeight - height + 2;
            }
            if (visible) {
                updateOffset(false);
            }
            return true;
        } else if (keyCode == BaseCanvas.keyCenterButton ||
                gameAction == Canvas.FIRE) {
            if (items.isActive()) {
                return items.activateSelected();
            }
        }
        return items.triggerAction(keyCode, gameAction);
    }

    public final boolean handleClick(int x, int y) {
        // Passes the pane origin and scroll offset as negated deltas, which hitTest negates back,
        // so taps are matched against the list's hit rectangles in content coordinates.
        return items.hitTest(x, y, -this.x, -(this.y + scrollOffset));
    }

    public final boolean isAtTop() {
        return atTop;
    }

    public final boolean isAtBottom() {
        return atBottom;
    }

    public final int getScrollOffset() {
        return scrollOffset;
    }

}

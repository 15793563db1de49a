/*
 * Holds drawable list entries together with tap regions and key-bound actions, and paints them
 * onto a Painter shifted by an offset. Entries added through addItem that carry a target action
 * become selectable: each gets a hit rectangle whose callback subtype is the entry's index, and
 * the list is marked active. Selection is a single index, with -9999999 meaning none; selectNext,
 * selectPrevious and hitTest move it, and activateSelected runs the selected entry's target.
 * render walks the entries in insertion order, dispatches on entry type and shape, and highlights
 * the selected entry according to its state.
 */
package app.data;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.action.Action;
import app.action.IndexedAction;
import app.action.Registry;
import app.config.Localization;
import app.ui.AppImage;
import app.ui.BaseCanvas;
import app.ui.FontWrapper;
import app.ui.Painter;
import app.util.ImageUtil;
import app.util.Log;
import app.util.Rect;
import app.util.TagAttributes;

import java.util.Vector;

public final class ItemList {
    /**
     * Entries in insertion order; an entry's position here is the index used by selection, hit
     * rectangles and render. Each vector grows by ten slots at a time.
     */
    private Vector items = new Vector(10, 10);
    /**
     * Tap rectangles, one per entry that had a target when added, checked in insertion order by
     * hitTest.
     */
    private Vector regions = new Vector(10, 10);
    /**
     * Key-bound actions from addAction, checked in insertion order so the earliest matching
     * binding wins.
     */
    private Vector actions = new Vector(10, 10);
    public boolean modified;
    public boolean frame;
    /**
     * Index into items of the selected entry; -9999999 means nothing is selected, and every method
     * that reads an entry through it tests for that first.
     */
    private int selectedIndex = -9999999;
    /**
     * Set by activate or by adding an entry with a target; activateSelected and getSelectedBounds
     * return nothing while it is false, and nothing here clears it again.
     */
    private boolean active = false;

    public final boolean isActive() {
        return active;
    }

    public final void activate() {
        active = true;
    }

    /**
     * Returns the largest bottom edge among all entries, or 0 for an empty list; ScrollPane uses
     * it as the content height. Because the search starts at 0, entries with negative bottoms
     * never lower the result below 0.
     */
    public final int computeMaxBottom() {
        int max = 0;
        int size = items.size();

        for (int i = 0; i < size; i++) {
            ListItem item = (ListItem) items.elementAt(i);
            if (max < item.bounds.bottom) {
                max = item.bounds.bottom;
            }
        }

        return max;
    }

    /**
     * Binds an action to index (matched against key codes) and returns the binding's position in
     * actions. Duplicate indexes are kept, but triggerAction only ever fires the earliest one.
     */
    public final synchronized int addAction(int index, Action action) {
        IndexedAction iac = new IndexedAction(index, action);
        actions.addElement(iac);
        return actions.size() - 1;
    }

    /**
     * Runs the first binding whose index equals keyCode, or equals the key code the canvas maps to
     * RIGHT, LEFT, UP, DOWN or FIRE while gameAction is that same game action. For example, a
     * binding on the key mapped to Canvas.UP fires for the UP game action even when keyCode is a
     * different key. Returns false when no binding matches.
     */
    public final boolean triggerAction(int keyCode, int gameAction) {
        for (int i = 0; i < actions.size(); i++) {
            IndexedAction iac = (IndexedAction) actions.elementAt(i);
            if (iac.index == keyCode) {
                iac.action.execute();
                return true;
            }
            if (iac.index == BaseCanvas.getGameKeyCode(Canvas.RIGHT) && gameAction == Canvas.RIGHT) {
                iac.action.execute();
                return true;
            }
            if (iac.index == BaseCanvas.getGameKeyCode(Canvas.LEFT) && gameAction == Canvas.LEFT) {
                iac.action.execute();
                return true;
            }
            if (iac.index == BaseCanvas.getGameKeyCode(Canvas.UP) && gameAction == Canvas.UP) {
                iac.action.execute();
                return true;
            }
            if (iac.index == BaseCanvas.getGameKeyCode(Canvas.DOWN) && gameAction == Canvas.DOWN) {
                iac.action.execute();
                return true;
            }
            if (iac.index == BaseCanvas.getGameKeyCode(Canvas.FIRE) && gameAction == Canvas.FIRE) {
                iac.action.execute();
                return true;
            }
        }
        return false;
    }

    /**
     * Appends a tap rectangle and returns its position in regions.
     */
    private synchronized int addHitRect(Rect rect) {
        regions.addElement(rect);
        return regions.size() - 1;
    }

    /**
     * The deltas are negated before overlaps, so callers pass the negative of the list's screen
     * origin, as ScrollPane does with -x and -(y + scrollOffset). On the first overlapping
     * rectangle, a tap on an entry not yet selected only selects it, and a second tap on the
     * selected one runs its target. Returns true whenever a rectangle was hit, even if activation
     * returned false.
     */
    public final boolean hitTest(int x, int y, int dx, int dy) {
        for (int i = 0; i < regions.size(); i++) {
            Rect rect = (Rect) regions.elementAt(i);
            if (rect.overlaps(x, y, -dx, -dy)) {
                // The callback's subtype carries the entry index stored by addItem.
                int idx = rect.callback.getSubType();
                if (selectedIndex != idx) {
                    selectedIndex = idx;
                } else {
                    activateSelected();
                }
                return true;
            }
        }
        return false;
    }

    /**
     * Appends the entry and returns its index. An entry with a target makes the list active and
     * gets a hit rectangle built from its bounds as they are now, so later changes to the bounds
     * do not move the tap area. The Action created here serves only to carry the entry index.
     */
    public final synchronized int addItem(ListItem item) {
        items.addElement(item);
        Log.log("ADD ITEM " + items.size() + ":" + item.describe(), 10);
        if (item.target != null) {
            active = true;
            Action action = new Action(Action.UNSUPPORTED, items.size() - 1, null);
            addHitRect(new Rect(item.bounds.left, item.bounds.top,
                    item.bounds.width(), item.bounds.height(), action));
        }
        return items.size() - 1;
    }

    /**
     * Runs the selected entry's target and returns true; returns false when the list is inactive
     * or nothing is selected. It does not check the target for null, relying on selection only
     * landing on entries with a target.
     */
    public final boolean activateSelected() {
        if (!active) {
            return false;
        }
        if (selectedIndex == -9999999) {
            return false;
        }
        ListItem item = (ListItem) items.elementAt(selectedIndex);
        item.target.execute();
        return true;
    }

    /**
     * Returns the selected entry's own bounds object, or null when the list is inactive or nothing
     * is selected.
     */
    public final Rect getSelectedBounds() {
        if (!active) {
            return null;
        }
        if (selectedIndex == -9999999) {
            return null;
        }
        ListItem item = (ListItem) items.elementAt(selectedIndex);
        return item.bounds;
    }

    /**
     * Moves the selection forward to the next entry with a target, starting from index 0 when
     * nothing is selected. If none remains, the selection stays put and false is returned.
     * Example: targets on entries 1 and 3 with entry 1 selected moves to 3; a further call from 3
     * returns false.
     */
    public final boolean selectNext() {
        int start;
        boolean found = false;

        if (selectedIndex != -9999999) {
            start = selectedIndex + 1;
        } else {
            start = 0;
        }

        int size = items.size();

        for (int i = start; i < size; i++) {
            ListItem item = (ListItem) items.elementAt(i);
            if (item.target != null) {
                selectedIndex = i;
                found = true;
                break;
            }
        }

        return found;
    }

    /**
     * Moves the selection back to the nearest earlier entry with a target. With nothing selected
     * it returns false without choosing, so the first selection has to come from selectNext or a
     * tap; from index 0 the loop does not run.
     */
    public final boolean selectPrevious() {
        if (selectedIndex == -9999999) {
            return false;
        }

        int start = selectedIndex - 1;
        boolean found = false;

        for (int i = start; i >= 0; i--) {
            ListItem item = (ListItem) items.elementAt(i);
            if (item.target != null) {
                selectedIndex = i;
                found = true;
                Log.log("-current=" + i, 3);
                break;
            }
        }

        return found;
    }

    /**
     * Draws every entry in insertion order, each at its bounds shifted by (-offsetX, -offsetY), so
     * later entries paint over earlier ones. Type 0 draws its label as text, 11 and 12 draw
     * wrapped registry text with 11 also boxed, 10 draws a bold caption beside a filled value box,
     * 2 draws a shape, and 1 and 13 draw an image; other types draw nothing. Color and font are
     * left as the last entry set them.
     */
    public final void render(Painter paint, int offsetX, int offsetY) {
        int size = items.size();

        for (int i = 0; i < size; i++) {
            ListItem item = (ListItem) items.elementAt(i);
            Log.log("RENDER:" + item.describe(), 10);
            int left;

            // When xOverride is set it replaces the left edge for text, captions, shapes and
            // images; the selection box of type 0 still uses bounds.left, and types 11 and 12 use
            // bounds.left throughout.
            if ((left = item.xOverride) == -9999999) {
                left = item.bounds.left;
            }

            if (item.type == 0) {
                paint.setColor(item.foreground);
                paint.setFont(item.style);

                // Highlight of the selected entry by state: states 0, 5 and 6 switch to the
                // background color, state 2 draws a box one pixel outside the bounds, and state 1
                // underlines the font. Only the first matching branch runs, so states 5 and 6 get
                // the color change alone.
                if (i == selectedIndex) {
                    if (item.state == 0 || item.state == 6 || item.state == 5) {
                        paint.setColor(item.background);
                    } else if (item.state == 2 || item.state == 5) {
                        paint.drawRect(item.bounds.left - offsetX - 1,
                                item.bounds.top - offsetY - 1,
                                item.bounds.width() + 1,
                                item.bounds.height() + 1);
                    } else if (item.state == 1 || item.state == 6) {
                        paint.setFont(FontWrapper.create(item.style.face,
                                item.style.style | Font.STYLE_UNDERLINED, item.style.pointSize));
                    }
                }

                String label;
                // A null label is drawn as "-".
                if ((label = item.label) == null) {
                    label = "-";
                }

                paint.drawString(label, left - offsetX,
                        item.bounds.top - offsetY, item.anchor);

            } else if (item.type == 11 || item.type == 12) {
                int x = item.bounds.left;
                paint.setColor(item.foreground);
                paint.setFont(item.style);

                if (i == selectedIndex) {
                    if (item.state == 0 || item.state == 6 || item.state == 5) {
                        paint.setColor(item.background);
                    } else if (item.state == 2 || item.state == 5) {
                        paint.drawRect(x - offsetX - 1,
                                item.bounds.top - offsetY - 1,
                                item.bounds.width() + 1,
                                item.bounds.height() + 1);
                    } else if (item.state == 1 || item.state == 6) {
                        paint.setFont(FontWrapper.create(item.style.face,
                                item.style.style | Font.STYLE_UNDERLINED, item.style.pointSize));
                    }
                }

                String text;
                // The label is a Registry key here rather than the text itself; a missing value is
                // drawn as "-".
                if ((text = Registry.getText(item.label)) == null) {
                    text = "-";
                }

                TagAttributes.drawWrappedText(text, item.bounds.width(),
                        -1, item.style, x - offsetX,
                        item.bounds.top - offsetY, item.arcSize, paint);

                // When overlay is set it colors the box drawn for type 11; for type 12 it only
                // changes the color that the next entry starts with.
                if (item.overlay != -9999999) {
                    paint.setColor(item.overlay);
                }

                if (item.type == 11) {
                    paint.drawRect(x - offsetX - 1,
                            item.bounds.top - offsetY - 1,
                            item.bounds.width() + 1,
                            item.bounds.height() + 1);
                }

            } else if (item.type == 10) {
                // Field layout: the caption is drawn in a bold variant of the entry's font, then a
                // box takes the remaining width to the right of it.
                paint.setColor(item.foreground);
                FontWrapper boldStyle = FontWrapper.create(item.style.face,
                        item.style.style | Font.STYLE_BOLD, item.style.pointSize);
                paint.setFont(boldStyle);

                // A selected entry in state 0 or 5 draws its caption in the background color.
                if (i == selectedIndex &&
                        (item.state == 0 || item.state == 5)) {
                    paint.setColor(item.background);
                }

                // labelWidth is the caption's measured width, raised to minWidth when that is set;
                // with neither, the box starts at the entry's left edge.
                int labelWidth = 0;
                if (item.text != null) {
                    paint.drawString(item.text, left - offsetX,
                            item.bounds.top - offsetY, Graphics.TOP | Graphics.LEFT);
                    labelWidth = boldStyle.measureWidth(item.text + 3);
                }

                if (item.minWidth != -9999999) {
                    labelWidth = Math.max(labelWidth, item.minWidth);
                }

                // The box border takes overlay when set, and the background color instead when the
                // entry is selected in state 2 or 5.
                if (item.overlay != -9999999) {
                    paint.setColor(item.overlay);
                }

                if (i == selectedIndex &&
                        (item.state == 2 || item.state == 5)) {
                    paint.setColor(item.background);
                }

                paint.drawRect(left - offsetX + labelWidth,
                        item.bounds.top - offsetY - 1,
                        item.bounds.width() - labelWidth,
                        item.bounds.height() + 2);
                // The inside of the box is filled with color -1, one pixel in from the border,
                // before the value is drawn over it in the foreground color.
                paint.setColor(-1);
                paint.fillRect(left - offsetX + labelWidth + 1,
                        item.bounds.top - offsetY,
                        item.bounds.width() - labelWidth - 1,
                        item.bounds.height() + 1);

                // The value is looked up in Registry by label and wrapped to the box width minus
                // 4, starting two pixels inside the border; a missing value leaves the box empty.
                String valText = Registry.getText(item.label);
                paint.setFont(item.style);
                paint.setColor(item.foreground);

                if (valText != null) {
                    TagAttributes.drawWrappedText(valText,
                            item.bounds.width() - (labelWidth + 4),
                            item.weight, item.style,
                            left - offsetX + labelWidth + 2,
                            item.bounds.top - offsetY, item.anchor, paint);
                }

            } else if (item.type == 2) {
                // Shape 0 draws a line from the top-left to the bottom-right corner, 1 and 2 an
                // outlined or filled rectangle, 5 and 6 an outlined or filled round rectangle, 3
                // and 4 an outlined or filled arc. Filled forms get an overlay-colored outline
                // when overlay is set, and round rectangles and arcs take arcSize and anchor as
                // their last two arguments.
                paint.setColor(item.foreground);

                if (i == selectedIndex) {
                    // When selected, states 2 and 5 draw an overlay-colored box around the shape,
                    // and states 0, 2 and 5 then draw the shape itself in the background color.
                    if (item.state == 2 || item.state == 5) {
                        paint.setColor(item.overlay);
                        paint.drawRect(left - offsetX - 1,
                                item.bounds.top - offsetY - 1,
                                item.bounds.width() + 1,
                                item.bounds.height() + 1);
                        paint.setColor(item.background);
                    }
                    if (item.state == 0 || item.state == 5) {
                        paint.setColor(item.background);
                    }
                }

                if (item.shape == 0) {
                    paint.drawLine(left - offsetX, item.bounds.top - offsetY,
                            item.bounds.right - offsetX,
                            item.bounds.bottom - offsetY);
                } else if (item.shape == 1) {
                    paint.drawRect(left - offsetX, item.bounds.top - offsetY,
                            item.bounds.width(), item.bounds.height());
                } else if (item.shape == 2) {
                    paint.fillRect(left - offsetX, item.bounds.top - offsetY,
                            item.bounds.width(), item.bounds.height());
                    if (item.overlay != -9999999) {
                        paint.setColor(item.overlay);
                        paint.drawRect(left - offsetX, item.bounds.top - offsetY,
                                item.bounds.width(), item.bounds.height());
                    }
                } else if (item.shape == 5) {
                    paint.drawRoundRect(left - offsetX, item.bounds.top - offsetY,
                            item.bounds.width(), item.bounds.height(),
                            item.arcSize, item.anchor);
                } else if (item.shape == 6) {
                    paint.fillRoundRect(left - offsetX, item.bounds.top  - offsetY,
                            item.bounds.width(), item.bounds.height(),
                            item.arcSize, item.anchor);
                    if (item.overlay != -9999999) {
                        paint.setColor(item.overlay);
                        paint.drawRoundRect(left - offsetX, item.bounds.top - offsetY,
                                item.bounds.width(), item.bounds.height(),
                                item.arcSize, item.anchor);
                    }
                } else if (item.shape == 3) {
                    paint.drawArc(left - offsetX, item.bounds.top - offsetY,
                            item.bounds.width(), item.bounds.height(),
                            item.arcSize, item.anchor);
                } else if (item.shape == 4) {
                    paint.fillArc(left - offsetX, item.bounds.top - offsetY,
                            item.bounds.width(), item.bounds.height(),
                            item.arcSize, item.anchor);
                    if (item.overlay != -9999999) {
                        paint.setColor(item.overlay);
                        paint.drawArc(left - offsetX, item.bounds.top - offsetY,
                                item.bounds.width(), item.bounds.height(),
                                item.arcSize, item.anchor);
                    }
                }

            } else if (item.type == 1 || item.type == 13) {
                // The label names the image; a selected entry in state 3 or 4 uses its text field
                // instead, and states 2 and 4 add a background-colored box. Type 1 loads the image
                // by that name on every render, through ImageUtil when the L_USE_JSR75 setting is
                // true and through AppImage otherwise; type 13 fetches an image already stored in
                // Registry under the name.
                AppImage img = null;
                String label = item.label;

                if (i == selectedIndex) {
                    if (item.state == 2 || item.state == 4) {
                        paint.setColor(item.background);
                        paint.drawRect(left - offsetX - 1,
                                item.bounds.top - offsetY - 1,
                                item.bounds.width() + 1,
                                item.bounds.height() + 1);
                    }
                    if (item.state == 3 || item.state == 4) {
                        label = item.text;
                    }
                }

                if (item.type == 1) {
                    // A failed load is logged and only this entry is skipped; the remaining
                    // entries still render.
                    try {
                        if (Localization.getBoolean("L_USE_JSR75")) {
                            img = ImageUtil.loadImage(label);
                        } else {
                            img = AppImage.fromPath(label);
                        }
                    } catch (Exception ex) {
                        Log.logException("Invalid Image to Draw :" + label, ex);
                    }
                } else if (item.type == 13) {
                    img = (AppImage) Registry.getValue(label);
                }

                if (img != null) {
                    paint.drawImage(img, left - offsetX,
                            item.bounds.top - offsetY, item.anchor);
                }
            }

            Log.log("R " + i, 10);
        }
    }
}

/*
 * Lays out an AXML page's items in a scrolling content area under an optional bold title line,
 * with a proportional scroll bar drawn just right of that area. The constructor sizes the area
 * from ScreenLayout, lets the page fill a fresh ItemList, then wraps the list in a ScrollPane.
 * Keys go to the soft keys first and then to the pane; pointer clicks go only to the pane.
 */
package app.ui2;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.data.ItemList;
import app.data.PageXml;
import app.data.PaneSlot;
import app.data.ScrollPane;
import app.ui.FontWrapper;
import app.ui.Painter;
import app.ui.menu.CommandBar;
import app.util.Rect;

/**
 * The pane of an AXML page: the page's items laid out in the content area, scrolled with the arrow keys, under an
 * optional help title; the page's &lt;lbutton&gt;/&lt;rbutton&gt; give the soft keys.
 */
public final class HelpScreen extends CommandBar {
    private static final FontWrapper TITLE_FONT = FontWrapper.create(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

    private PaneSlot slot;
    private Rect area;
    private String helpText;
    private int scrollColor = 0x808080;

    public HelpScreen(PageXml page, boolean frame, int type, int orient, String name) {
        registryKey = name;
        // The top leaves room for the title line plus 4 pixels, and the width loses both margins
        // and 4 more pixels, which gives the scroll bar its space at area.right + 1.
        area = new Rect(ScreenLayout.leftMargin, ScreenLayout.contentTop + TITLE_FONT.font.getHeight() + 4,
                ScreenLayout.innerWidth - 2 * ScreenLayout.leftMargin - 4,
                ScreenLayout.innerHeight - TITLE_FONT.font.getHeight() - 6);
        slot = new PaneSlot(area, type);
        slot.itemList = new ItemList();
        page.begin(area.width(), area.height(), this, name);
        // The list is filled here, before the ScrollPane is built over it on the next line.
        page.allocateWith(slot.itemList);
        slot.view = new ScrollPane(0, area.height(), area.left, area.top, orient, false, slot.itemList);
    }

    /** The title shown above the page. */
    public void setHelpText(String text) {
        helpText = text;
    }

    public void setScrollColor(int color) {
        scrollColor = color;
    }

    public boolean handleKey(int keyCode) {
        // The pane gets the key, with its game action, only when the command bar did not consume
        // it.
        return super.handleKey(keyCode) || slot.view.handleKey(keyCode, getGameAction(keyCode));
    }

    public boolean handlePointer(int x, int y) {
        return slot.view.handleClick(x, y);
    }

    public void paint(Painter p) {
        ScreenLayout.paintFrame(p);
        if (helpText != null) {
            p.setColor(scrollColor);
            p.setFont(TITLE_FONT);
            p.drawString(helpText, ScreenLayout.screenWidth / 2, ScreenLayout.contentTop + 2, Graphics.TOP | Graphics.HCENTER);
        }
        // Clipping keeps scrolled items from drawing over the title or the scroll bar; the clip is
        // reset before the bar is drawn outside the area.
        p.setClip(area.left, area.top, area.width(), area.height());
        slot.view.draw(p, -area.left, -area.top);
        p.resetClip();
        // Content height is at least the area height, so the thumb is never longer than the track.
        // For example, an area 100 high over 400 of content, scrolled 150, puts the thumb at
        // area.top + 37 with a length of 25.
        int content = Math.max(slot.itemList.computeMaxBottom(), area.height());
        int barX = area.right + 1;
        p.setColor(scrollColor);
        p.drawRect(barX, area.top, 2, area.height());
        p.fillRect(barX, area.top + slot.view.getScrollOffset() * area.height() / content, 3,
                area.height() * area.height() / content);
    }
}

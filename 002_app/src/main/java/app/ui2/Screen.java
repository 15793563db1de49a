package app.ui2;

import app.ui.FontWrapper;
import app.ui.Painter;
import app.ui.menu.ListCanvas;

/**
 * A list screen shown under a Registry name, in the shared frame. The list itself is ListCanvas's; this toolkit draws
 * a plain look, so the finer style settings (shadows, title bar, scroll bar, wrapping...) are accepted and not drawn.
 */
public class Screen extends ListCanvas {
    protected String lineMarker = "$";

    public Screen(boolean fullScreen, String backImage, String selImage, String name) {
        super(backImage, selImage, name);
        setBottomMargin(ScreenLayout.footerHeight);
    }

    public void paint(Painter p) {
        super.paint(p);
        ScreenLayout.paintTop(p);
    }

    /** Shows the screen again from its first entry. */
    public void refresh() {
        fetch();
    }

    /** The marker that breaks a text into lines. */
    public void addHeader(String marker) {
        lineMarker = marker;
    }

    public void setTextColor(int color) {
        setNormalColor(color);
    }

    public void setTitleFont(FontWrapper font) { }
    public void setLayoutMode(int mode) { }
    public void setMinWidth(int width) { }
    public void setScrollBarWidth(int width) { }
    public void setScrollbarVisible(boolean visible) { }
    public void setSeparatorWidth(int width) { }
    public void setTitleBackground(int color) { }
    public void setShadowColor(int color) { }
    public void setWrapping(boolean wrap) { }
    public void setLineSpacing(int spacing) { }
    public void setHeaderColor(int color) { }
    public void setCircular(boolean circular) { }
    public void setScrollOffset(int offset) { }
    public void setBackgroundColor(int color) { }
    public void setTopOffset(int offset) { }
    public void setShowHeader(boolean show) { }
}

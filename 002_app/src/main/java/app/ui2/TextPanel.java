package app.ui2;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.ui.AppImage;
import app.ui.FontWrapper;
import app.ui.Painter;
import app.util.TagAttributes;

/**
 * A screen that shows a text (its lines separated by the line marker, "$"), an optional image under the top bar,
 * and the two soft keys; it can hold list entries too.
 */
public class TextPanel extends Screen {
    private String text;
    private int textX = 5, textY = ScreenLayout.contentTop + 5, textAnchor = Graphics.TOP | Graphics.LEFT;
    private int foreColor = 0x000000;
    private FontWrapper font = FontWrapper.create(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    protected AppImage image;
    protected int imageAnchor = Graphics.TOP | Graphics.HCENTER;
    protected boolean imageFixed;

    public TextPanel(boolean fullScreen, String name) {
        super(fullScreen, null, null, name);
    }

    /** Sets the text shown. */
    public void setText(String text) {
        this.text = text;
        repaint();
    }

    public void setMargins(int x, int y, int anchor) {
        textX = x;
        textY = y;
        textAnchor = anchor;
    }

    public void setForeColor(int color) {
        foreColor = color;
    }

    /** The image drawn under the top bar (anchor 4 left, 1 centred); it stays for every text shown. */
    public void setImageAligned(int anchor, AppImage image) {
        imageAnchor = anchor == Graphics.HCENTER ? Graphics.TOP | Graphics.HCENTER : Graphics.TOP | Graphics.LEFT;
        this.image = image;
        imageFixed = true;
    }

    public void setLabels(String left, String right) {
        setLeftLabel(left);
        setRightLabel(right);
    }

    public void paint(Painter p) {
        super.paint(p);
        if (image != null) {
            p.drawImage(image, imageAnchor == (Graphics.TOP | Graphics.HCENTER) ? ScreenLayout.screenWidth / 2 : 0, ScreenLayout.contentTop, imageAnchor);
        }
        if (text != null && text.length() > 0) {
            p.setColor(foreColor);
            TagAttributes.drawSplitText(text, lineMarker, ScreenLayout.screenWidth - 2 * textX, font, textX, textY,
                    textAnchor, p);
        }
    }

    public void setBorderColor(int color) { }
    public void setBorderWidth(int width) { }
    public void setTextAnchor(int anchor) { }
    public void setPadding(int padding) { }
    public void setRounded(boolean rounded) { }
    public void setFrameColor(int color) { }
    public void setShadowEnabled(boolean enabled) { }
    public void setScrollable(boolean scrollable) { }
    public void setOffset(int offset) { }
    public void setPanelColor(int color) { }
    public void setKeyHint(int key) { }
}

package app.ui2;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import app.data.PageXml;
import app.ui.AppImage;
import app.ui.BlankCanvas;
import app.ui.Painter;
import app.util.Log;

/**
 * The geometry every screen shares, computed once for the full-screen canvas: the top bar (the images of the AXML
 * &lt;frame&gt;), the content area under it and the soft-key bar at the bottom; and the frame's colours.
 */
public final class ScreenLayout {
    public static int screenWidth;
    public static int screenHeight;
    public static int contentTop;
    public static int innerWidth;
    public static int innerHeight;
    public static int footerHeight = Font.getDefaultFont().getHeight() + 4;
    public static int leftMargin = 2;
    public static int topMargin = 2;
    public static int labelLeft = 4;

    static int backgroundColor = 0xFFFFFF;
    static int borderColor = 0;
    static int borderWidth = 0;
    private static AppImage upLeft, upMid, upRight;

    static {
        BlankCanvas canvas = new BlankCanvas();
        canvas.setFullScreenMode(true);
        screenWidth = canvas.getWidth();
        screenHeight = canvas.getHeight();
        innerWidth = screenWidth;
        innerHeight = screenHeight - footerHeight;
    }

    public static void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    public static void setBorderColor(int color) {
        borderColor = color;
    }

    public static void setBorderWidth(int width) {
        borderWidth = width;
    }

    /** The top bar: left corner, middle (repeated) and right corner images; the content starts under the highest. */
    public static void setHeaderImages(String left, String middle, String right) {
        upLeft = load(left);
        upMid = load(middle);
        upRight = load(right);
        contentTop = Math.max(height(upLeft), Math.max(height(upMid), height(upRight)));
        innerHeight = screenHeight - contentTop - footerHeight;
    }

    private static AppImage load(String path) {
        try {
            return path == null ? null : AppImage.fromPath(path);
        } catch (Exception e) {
            Log.logException("Invalid frame image: " + path, e);
            return null;
        }
    }

    private static int height(AppImage image) {
        return image == null ? 0 : image.getHeight();
    }

    public static void alignAnchor(int align, boolean inner, Anchor anchor) {
        anchor.x = align == 0 ? leftMargin : screenWidth / 2;
        anchor.y = inner ? contentTop : 0;
    }

    /** The displayable pane of an AXML page (PageXml with auto="true"). */
    public static Object createPane(PageXml page, boolean frame, int type, int orient, String name) {
        return new HelpScreen(page, frame, type, orient, name);
    }

    /** Clears the screen to the frame's background and draws the top bar and the content border. */
    public static void paintFrame(Painter p) {
        p.setColor(backgroundColor);
        p.fillRect(0, contentTop, screenWidth, screenHeight - contentTop);
        paintTop(p);
    }

    static void paintTop(Painter p) {
        if (upMid != null) {
            for (int x = 0; x < screenWidth; x += upMid.getWidth()) {
                p.drawImage(upMid, x, 0, Graphics.TOP | Graphics.LEFT);
            }
        }
        if (upLeft != null) {
            p.drawImage(upLeft, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        if (upRight != null) {
            p.drawImage(upRight, screenWidth, 0, Graphics.TOP | Graphics.RIGHT);
        }
        p.setColor(borderColor);
        for (int i = 0; i < borderWidth; i++) {
            p.drawRect(i, contentTop + i, screenWidth - 1 - 2 * i, screenHeight - footerHeight - contentTop - 1 - 2 * i);
        }
    }
}

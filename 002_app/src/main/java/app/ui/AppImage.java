/*
 * Wraps an LCDUI Image so other code creates, measures and draws images through one type, with
 * static factories for a resource path, ARGB pixel data, a range of encoded bytes and a blank
 * mutable image.
 */
package app.ui;

import javax.microedition.lcdui.Image;

public final class AppImage {

    public Image image;

    public AppImage(Image p_img) {
        image = p_img;
    }

    public final static AppImage fromPath(String P_path) throws java.io.IOException {
        return new AppImage(Image.createImage(P_path));
    }

    public final static AppImage fromRgb(int[] rgbData, int width, int height, boolean processAlpha) {
        return new AppImage(Image.createRGBImage(rgbData, width, height, processAlpha));
    }

    public final static AppImage fromBytes(byte[] p_bytes, int P_offset, int P_len) {
        return new AppImage(Image.createImage(p_bytes, P_offset, P_len));
    }

    public final static AppImage createEmpty(int w, int h) throws java.io.IOException {
        return new AppImage(Image.createImage(w, h));
    }

    /**
     * In MIDP, getGraphics works only on mutable images, such as those from createEmpty; images
     * built from a path or bytes are immutable, and the call throws IllegalStateException.
     */
    public final Painter createPainter() {
        return new Painter(image.getGraphics());
    }

    public final int getWidth() {
        return image.getWidth();
    }

    public final int getHeight() {
        return image.getHeight();
    }

}

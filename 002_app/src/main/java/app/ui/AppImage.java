package app.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class AppImage {

    public Image image;

    public AppImage(Image p_img) {
        image = p_img;
    }

    public final static AppImage fromPath(String P_path) throws java.io.IOException {
        Image img = Image.createImage(P_path);
        return new AppImage(img);
    }

    public final static AppImage fromRgb(int[] rgbData, int width, int height, boolean processAlpha) {
        Image img = Image.createRGBImage(rgbData, width, height, processAlpha);
        return new AppImage(img);
    }

    public final static AppImage fromBytes(byte[] p_bytes, int P_offset, int P_len) {
        Image img = Image.createImage(p_bytes, P_offset, P_len);
        return new AppImage(img);
    }

    public final static AppImage createEmpty(int w, int h) throws java.io.IOException {
        Image img = Image.createImage(w, h);
        return new AppImage(img);
    }

    public final Painter createPainter() {
        Graphics g = image.getGraphics();
        return new Painter(g);
    }

    public final int getWidth() {
        return image.getWidth();
    }

    public final int getHeight() {
        return image.getHeight();
    }

}

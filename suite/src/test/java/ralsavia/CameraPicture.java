package ralsavia;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Random;

import javax.imageio.ImageIO;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;

/** The picture in front of the camera stand-in's lens (test helper): a Data Matrix label on a table, 320x240. */
final class CameraPicture {

    /** The PNG of a label holding text (Latin-1), turned a little, modules of six pixels. */
    static byte[] of(String text) {
        return png(label(text));
    }

    /** The PNG of that label as a shaking phone takes it: blurred (mean of 4x4 pixels) and noisy. */
    static byte[] blurred(String text) {
        float[] mean = new float[16];
        Arrays.fill(mean, 1 / 16f);
        // The 4x4 weights sum to 1, so brightness is kept. EDGE_NO_OP copies the border pixels,
        // where the kernel does not fit, unblurred.
        BufferedImage picture = new ConvolveOp(new Kernel(4, 4, mean), ConvolveOp.EDGE_NO_OP, null).filter(label(text), null);
        // A fixed seed gives the same noise on every run.
        Random noise = new Random(7);
        for (int y = 0; y < picture.getHeight(); y++) {
            for (int x = 0; x < picture.getWidth(); x++) {
                // The blue channel stands for the grey; the noise of -10..10 is clamped to 0..255.
                int grey = Math.max(0, Math.min(255, (picture.getRGB(x, y) & 255) + noise.nextInt(21) - 10));
                // Grey written to R, G and B alike: 100 gives 0x646464.
                picture.setRGB(x, y, grey * 0x10101);
            }
        }
        return png(picture);
    }

    private static BufferedImage label(String text) {
        BitMatrix m = new DataMatrixWriter().encode(text, BarcodeFormat.DATA_MATRIX, 0, 0);
        BufferedImage picture = table();
        Graphics2D g = picture.createGraphics();
        // The symbol is centred in the 320x240 picture and turned by 0.1 rad.
        g.translate(160, 120);
        g.rotate(0.1);
        int module = 6;
        double w = m.getWidth() * module, h = m.getHeight() * module;
        g.setColor(new Color(245, 243, 238));
        // A light label with a margin of two modules (12 px) on each side. A 14x14 symbol (84 px)
        // sits on a 108 px label.
        g.fill(new Rectangle2D.Double(-w / 2 - 2 * module, -h / 2 - 2 * module, w + 4 * module, h + 4 * module));
        g.setColor(new Color(35, 35, 45));
        for (int y = 0; y < m.getHeight(); y++) {
            for (int x = 0; x < m.getWidth(); x++) {
                if (m.get(x, y)) {
                    g.fill(new Rectangle2D.Double(-w / 2 + x * module, -h / 2 + y * module, module, module));
                }
            }
        }
        return picture;
    }

    /** Puts a label holding text in front of the lens. */
    static void show(String text) {
        show(of(text));
    }

    /** Nothing but the table in front of the lens. */
    static void showNothing() {
        show(png(table()));
    }

    private static BufferedImage table() {
        BufferedImage picture = new BufferedImage(320, 240, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = picture.createGraphics();
        g.setPaint(new java.awt.GradientPaint(0, 0, new Color(225, 222, 215), 320, 240, new Color(200, 198, 192)));
        g.fillRect(0, 0, 320, 240);
        return picture;
    }

    private static byte[] png(BufferedImage picture) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            ImageIO.write(picture, "png", out);
            return out.toByteArray();
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }

    /** A new file each time: the stand-in reads the picture again when the file named changes. */
    private static void show(byte[] png) {
        try {
            // A new file each time, as show's comment requires.
            File file = File.createTempFile("camera", ".png");
            file.deleteOnExit();
            java.nio.file.Files.write(file.toPath(), png);
            System.setProperty("camera.image", file.getPath());
        } catch (IOException e) {
            throw new AssertionError(e);
        }
    }
}

package app.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.datamatrix.DataMatrixWriter;

/** Finding and reading a symbol in the grey array TagDecoder builds (gray[x][y], y = 0 the bottom row). */
public class DataMatrixDecoder2Test {

    /** A 320x240 picture, light ground and dark modules (or the reverse), the symbol turned by angle, as TagDecoder's array. */
    static short[][] picture(String text, double angle, int module, boolean negative) {
        BitMatrix m = new DataMatrixWriter().encode(text, BarcodeFormat.DATA_MATRIX, 0, 0);
        short[][] gray = new short[320][240];
        double cos = Math.cos(angle), sin = Math.sin(angle);
        // A fixed seed gives the same noise on every run.
        java.util.Random noise = new java.util.Random(3);
        for (int y = 0; y < 240; y++) {
            for (int x = 0; x < 320; x++) {
                // module under the pixel, in the turned symbol centred in the picture
                double u = ((x - 160) * cos + (y - 120) * sin) / module + m.getWidth() / 2.0;
                // The pixel's offset from the centre is turned by angle and counted in modules. At
                // the centre (160, 120), u and v are half the symbol's size, its middle; with
                // module 6 a 14x14 symbol spans 84 pixels.
                double v = (-(x - 160) * sin + (y - 120) * cos) / module + m.getHeight() / 2.0;
                // Anything outside the symbol is light ground, the quiet zone.
                boolean dark = u >= 0 && v >= 0 && u < m.getWidth() && v < m.getHeight() && m.get((int) u, (int) v);
                // Row y is stored at 239 - y, so y = 0 in the array is the bottom row. Grey is 40
                // or 215 plus noise of -15..15, between 25 and 230; negative swaps dark and light.
                gray[x][239 - y] = (short) ((dark != negative ? 40 : 215) + noise.nextInt(31) - 15);
            }
        }
        return gray;
    }

    private static DataMatrixDecoder2 decoder(int trials) {
        DataMatrixDecoder2 decoder = new DataMatrixDecoder2(320, 240, true, false);
        decoder.setMaxTrials((byte) trials);
        decoder.setDebug(true);
        return decoder;
    }

    @Test
    public void readsTheCorrectedDataCodewordsAndOutlinesTheSymbol() {
        char[] code = new char[45];
        Index count = new Index((short) 0);
        assertEquals(1, decoder(4).detect(picture("5410000000123456", 0.15, 6, false), code, count));
        // 14x14 symbol: 8 data codewords; "54" "10" "00" "00" "00" "12" "34" "56" as digit pairs
        assertEquals("\u00b8\u008c\u0082\u0082\u0082\u008e\u00a4\u00ba", new String(code, 0, count.value));
        // the L corner lies bottom left of the symbol's centre, in picture coordinates
        assertNotNull(DataMatrixDecoder2.cornerSeg0);
        // The decoder keeps the corner in static fields, which are read after detect returns.
        assertEquals(true, DataMatrixDecoder2.cornerCurPoint.getX() < 160 && DataMatrixDecoder2.cornerCurPoint.getY() > 120);
    }

    @Test
    public void negativePictureNeedsTheLaterTrials() {
        char[] code = new char[45];
        Index count = new Index((short) 0);
        // With only two trials the negative picture is not read, and trialIndex ends at 2.
        assertEquals(0, decoder(2).detect(picture("123456", 0.2, 8, true), code, count));
        assertEquals(2, DataMatrixDecoder2.trialIndex);
        assertEquals(1, decoder(4).detect(picture("123456", 0.2, 8, true), code, count));
        // "123456" is three digit-pair codewords.
        assertEquals(3, count.value);
    }

    @Test
    public void noSymbolOrTooManyCodewords() {
        char[] code = new char[45];
        Index count = new Index((short) 0);
        assertEquals(0, decoder(4).detect(new short[320][240], code, count));
        // 110 digits = 55 data codewords, more than the 45 TagDecoder has room for
        String digits = "01234567890123456789012345678901234567890123456789012345678901234567890123456789012345678901234567890123456789";
        // The symbol is found but refused, and count stays 0.
        assertEquals(0, decoder(4).detect(picture(digits, 0, 3, false), code, count));
        assertEquals(0, count.value);
    }
}

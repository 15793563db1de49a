package app.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;

import org.junit.Test;

import com.google.zxing.datamatrix.encoder.HighLevelEncoder;
import com.google.zxing.datamatrix.encoder.MinimalEncoder;
import com.google.zxing.datamatrix.encoder.SymbolShapeHint;

/** The high-level decoding of each encodation, on the codewords ZXing's encoder makes (pads included). */
public class DataMatrixDecoderTest {

    private static String decode(String codewords) {
        char[] out = new char[100];
        Index count = new Index((short) 0);
        new DataMatrixDecoder().decode(codewords.toCharArray(), (short) codewords.length(), out, count);
        return new String(out, 0, count.value);
    }

    /** Encodes text, checks that the encoder chose the encodation latched by latch, and decodes it again. */
    private static String roundTrip(String text, int latch, boolean forceC40) {
        String codewords = HighLevelEncoder.encodeHighLevel(text, SymbolShapeHint.FORCE_NONE, null, null, forceC40);
        assertTrue("encodation " + latch + " in " + text, latch == 0 || codewords.indexOf(latch) >= 0);
        return decode(codewords);
    }

    @Test
    public void asciiDigitPairsUpperShiftAndPadding() {
        // 1234 as two digit pairs, é (0xE9) after an upper shift, then pads (129 and randomised ones) that are not data
        assertEquals("AB1234\u00e9", roundTrip("AB1234\u00e9", 235, false));
        assertEquals("123456", decode("\u008e\u00a4\u00ba"));
    }

    @Test
    public void c40AndTextWithTheirShiftSets() {
        assertEquals("ABCDEFGH 12345!a\u00c9\u0001", roundTrip("ABCDEFGH 12345!a\u00c9\u0001", 230, true));
        assertEquals("hello world text 42, Mixed{}~", roundTrip("hello world text 42, Mixed{}~", 239, false));
    }

    @Test
    public void x12() {
        assertEquals("ABC*DEF>GHI 123*456>789\rXYZ", roundTrip("ABC*DEF>GHI 123*456>789\rXYZ", 238, false));
    }

    @Test
    public void edifactWithUnlatchInsideAGroupOfThreeCodewords() {
        assertEquals("EDIF.ACT:TEST,1234", roundTrip("EDIF.ACT:TEST,1234", 240, false));
        // the unlatch alone in the first codeword of a group of three: ASCII goes on with the second
        assertEquals(".A.B.C.D.E.F.G.H.I.J.K.L.Mb", roundTrip(".A.B.C.D.E.F.G.H.I.J.K.L.Mb", 240, false));
    }

    @Test
    public void base256BytesAreUnrandomisedByTheirPosition() {
        String bytes = "\u0000\u00ff\u0080binary\u00e9\u00e0\u00e7\u00fc\u00c0\u0001\u0002";
        assertEquals(bytes, roundTrip(bytes, 231, false));
    }

    @Test
    public void eciAndBackslashEscapes() {
        // UTF-8 data: ECI 26 as a backslash and six digits, then the raw UTF-8 bytes
        String codewords = MinimalEncoder.encodeHighLevel("caf\u00e9", StandardCharsets.UTF_8, -1, SymbolShapeHint.FORCE_NONE);
        assertEquals("\\000026caf\u00c3\u00a9", decode(codewords));
        // a backslash of the data comes out doubled, in every encodation
        assertEquals("a\\\\b", roundTrip("a\\b", 0, false));
        assertEquals("ABCDEF\\\\GHI", roundTrip("ABCDEF\\GHI", 230, true));
    }
}

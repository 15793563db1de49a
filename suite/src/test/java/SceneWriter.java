import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import javax.imageio.ImageIO;

/**
 * Writes scenes in the format of ContentPipe (see its class comment), for the tests and for the shipped scenes.
 * Colours are 0xRRGGBB. A node method writes the node's tag, props and body; a group is followed by its children. Numbers given in pixels
 * are written as 20.12 fixed point where the format wants it. Bit widths: indexBits, countBits, colorBits, entryCount,
 * e and bitCount 8, offsetBits 4.
 */
public class SceneWriter {
    /**
     * 1 << 12 is 1.0 in 20.12 fixed point; 10 pixels are written as 40960.
     */
    public static final int FIXED = 4096;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    /**
     * current holds the bits not yet written as a byte, and used is their count, 0 to 7 between
     * calls.
     */
    private int current, used;

    /** a bare writer, for the data of a timed block */
    public SceneWriter() {
    }

    /** a scene of width x height in that layout (0 fit, 1 pixels top-left, 2 centred) with that colour table */
    public SceneWriter(int width, int height, int layout, int[] colors) {
        this(width, height, layout, colors, null, -1, 0);
    }

    public SceneWriter(int width, int height, int layout, int[] colors, String[] mappings, int stateRow, int stateCol) {
        out.write('S');
        out.write('T');
        out.write('Z');
        out.write(174);
        bits(width, 16).bits(height, 16).bits(layout, 2).bits(0, 8);
        // Seven 5-bit field widths, with the values listed in the class comment.
        bits(8, 5).bits(8, 5).bits(8, 5).bits(8, 5).bits(4, 5).bits(8, 5).bits(8, 5);
        // 16-bit count, then 24 bits per colour, so only RGB is kept.
        bits(colors.length, 16);
        for (int c : colors) {
            bits(c, 24);
        }
        // Mappings come as pairs; an odd last element is left out.
        int n = mappings == null ? 0 : mappings.length / 2;
        bits(n, 8);
        for (int i = 0; i < 2 * n; i++) {
            string(mappings[i]);
        }
        // A stateRow below 0 writes only the clear flag.
        bit(stateRow >= 0);
        if (stateRow >= 0) {
            bits(stateRow, 16).bits(stateCol, 16);
        }
    }

    /**
     * Writes the low n bits of value, most significant first. Higher bits are dropped, so bits(-1,
     * 4) writes 1111. A full byte goes out at once; a partial one waits in current.
     */
    public SceneWriter bits(int value, int n) {
        for (int i = n - 1; i >= 0; i--) {
            current = (current << 1) | ((value >>> i) & 1);
            if (++used == 8) {
                out.write(current);
                current = used = 0;
            }
        }
        return this;
    }

    public SceneWriter bit(boolean b) {
        return bits(b ? 1 : 0, 1);
    }

    /**
     * Pads with zero bits up to the next byte boundary, and does nothing when already there.
     * Anything written to out directly must come after this, or pending bits would land after it.
     */
    public SceneWriter align() {
        while (used != 0) {
            bits(0, 1);
        }
        return this;
    }

    /**
     * The length is the UTF-8 byte count in 16 bits, so "é" counts 2.
     */
    public SceneWriter string(String s) {
        byte[] b = s.getBytes(StandardCharsets.UTF_8);
        bits(b.length, 16);
        for (byte x : b) {
            bits(x, 8);
        }
        return this;
    }

    public SceneWriter ref(String id) {
        bit(id != null);
        return id == null ? this : string(id);
    }

    /** a matrix: scale sx, sy (1.0 = FIXED), translation x, y in pixels */
    public SceneWriter matrix(int sx, int sy, int x, int y) {
        // The scale is written only when it differs from 1.0, behind a flag.
        bit(sx != FIXED || sy != FIXED);
        if (sx != FIXED || sy != FIXED) {
            bits(sx, 32).bits(sy, 32);
        }
        return bit(false).bits(x * FIXED, 32).bits(y * FIXED, 32);
    }

    public SceneWriter px12(int pixels) {
        return bits(pixels, 12);
    }

    /**
     * Any negative ms writes only the clear flag.
     */
    private SceneWriter time(int ms) {
        bit(ms >= 0);
        return ms >= 0 ? bits(ms, 32) : this;
    }

    /** tag and props: id (or null), active, and triggers given as event, target id pairs */
    public SceneWriter node(int tag, String id, boolean active, Object... triggers) {
        // The tag fits 4 bits. Triggers come as event, id pairs, at most 15 pairs, with each event
        // in 5 bits.
        bits(tag, 4).ref(id).bit(active).bit(triggers.length > 0);
        if (triggers.length > 0) {
            bits(triggers.length / 2, 4);
            for (int i = 0; i < triggers.length; i += 2) {
                bits((Integer) triggers[i], 5).ref((String) triggers[i + 1]);
            }
        }
        return this;
    }

    /** a group; selection -3 = all (no bit), -1 none, -2 clipped to origin; its count children follow */
    public SceneWriter group(String id, boolean active, int x, int y, int selection, int count) {
        return group(id, active, FIXED, x, y, selection, count);
    }

    /** a group scaled by scale (1.0 = FIXED) */
    public SceneWriter group(String id, boolean active, int scale, int x, int y, int selection, int count) {
        node(4, id, active).matrix(scale, scale, x, y).bit(selection != -3);
        if (selection != -3) {
            // -1 and -2 take the top codes 255 and 254, so a real selection index must stay below
            // 254.
            bits(selection == -1 ? 255 : selection == -2 ? 254 : selection, 8);
        }
        // The count takes 8 bits, so a group holds at most 255 children.
        return bit(false).bits(count, 8);
    }

    /** a polygon of pixel points x0, y0, x1, y1 ...; colours are table indexes (0 none); width in pixels (0 = none) */
    public SceneWriter shape(String id, boolean closed, int fill, int line, int width, int... xy) {
        node(2, id, true).bit(closed).bits(fill, 8).bits(line, 8);
        int n = xy.length / 2;
        // The first point is absolute, 24 bits per coordinate; the 5-bit 24 is that width.
        bits(n, 8).bits(24, 5);
        bits(xy[0] * FIXED, 24).bits(xy[1] * FIXED, 24);
        // From three points on, each later point is a delta from the one before. A rect at 88,110
        // of 20 x 10 writes 78,105, then 20,0, 0,10 and -20,0. Negative deltas go as 24-bit two's
        // complement.
        if (n >= 3) {
            bits(24, 5).bits(24, 5);
            for (int i = 1; i < n; i++) {
                bits((xy[2 * i] - xy[2 * i - 2]) * FIXED, 24).bits((xy[2 * i + 1] - xy[2 * i - 1]) * FIXED, 24);
            }
        } else {
            for (int i = 1; i < n; i++) {
                bits(xy[2 * i] * FIXED, 24).bits(xy[2 * i + 1] * FIXED, 24);
            }
        }
        bit(width > 0);
        if (width > 0) {
            // Width × 8 in 8 bits: up to 31 pixels fit, while 32 would write 0.
            bits(width * 8, 8);
        }
        return bit(false);
    }

    /** a rectangle centred on x, y */
    public SceneWriter rect(String id, int fill, int x, int y, int w, int h) {
        // w / 2 rounds down, so an odd size comes out one pixel smaller: w 5 spans 4.
        return shape(id, true, fill, 0, 0, x - w / 2, y - h / 2, x + w / 2, y - h / 2, x + w / 2, y + h / 2, x - w / 2, y + h / 2);
    }

    /**
     * a text: hAlign 0 centre 1 right 2 left; vAlign 0 top 1 centre 2 bottom; box width/height in pixels (-1 auto);
     * face 0 monospace 1 system 2 proportional; style 0 plain 1 bold 2 italic; size 0 small 1 medium 2 large
     */
    public SceneWriter text(String id, boolean active, String text, int color, int hAlign, int vAlign, boolean wrap,
            int boxW, int boxH, int face, int style, int size) {
        // A boxW of -1 goes as twelve 1 bits; boxH has a presence flag instead.
        node(1, id, active).string(text).bits(color, 8).bits(hAlign, 2).bits(vAlign, 2).bit(wrap).px12(boxW).bit(boxH != -1);
        if (boxH != -1) {
            px12(boxH);
        }
        return bits(face, 2).bits(style, 2).bits(size, 2);
    }

    /** a PNG picture of width x height filled with the colour rgb */
    public static byte[] png(int rgb, int width, int height) throws IOException {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(rgb));
        g.fillRect(0, 0, width, height);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** a bitmap with the PNG bytes inline */
    public SceneWriter bitmap(String id, byte[] png, Object... triggers) {
        // Inline flag, then the 32-bit length, then alignment, because the PNG bytes bypass the
        // bit buffer.
        node(6, id, true, triggers).bit(false).bit(true).bits(png.length, 32).align();
        out.write(png, 0, png.length);
        return this;
    }

    /** a bitmap loaded from a URL */
    public SceneWriter bitmap(String id, String url) {
        return node(6, id, true).bit(false).bit(false).string(url);
    }

    /** keyframes of target: durations in ms with translations x, y in pixels (matrix keys) */
    public SceneWriter keyframes(String id, String target, int start, boolean repeat, int... durXY) {
        // durXY must hold whole triples; one or two leftover numbers throw. The key count takes 8
        // bits.
        node(8, id, true).ref(target).time(start).bit(repeat).bits(durXY.length / 3, 8);
        for (int i = 0; i < durXY.length; i += 3) {
            // The true bit marks a matrix key; pointKeys writes false and two 12-bit numbers
            // instead.
            bits(durXY[i], 32).bit(true).matrix(FIXED, FIXED, durXY[i + 1], durXY[i + 2]);
        }
        return this;
    }

    /** point keys of target (a group's origin, a bitmap's zoom, a text's box): duration, x, y whole units */
    public SceneWriter pointKeys(String id, String target, int start, boolean repeat, int... durXY) {
        node(8, id, true).ref(target).time(start).bit(repeat).bits(durXY.length / 3, 8);
        for (int i = 0; i < durXY.length; i += 3) {
            // 12 bits each, so 0 to 4095.
            bits(durXY[i], 32).bit(false).px12(durXY[i + 1]).px12(durXY[i + 2]);
        }
        return this;
    }

    /** colour keys of target: duration, colour index pairs */
    public SceneWriter colorAnimation(String id, String target, int start, boolean repeat, int... durColor) {
        node(10, id, true).ref(target).time(start).bit(repeat).bits(durColor.length / 2, 8);
        for (int i = 0; i < durColor.length; i += 2) {
            bits(durColor[i], 32).bits(durColor[i + 1], 8);
        }
        return this;
    }

    /** a sequence: weight (ms), node id pairs; the node of the current span is the active one */
    public SceneWriter sequence(String id, int start, boolean cyclic, Object... weightId) {
        node(9, id, true).time(start).bit(cyclic).bits(weightId.length / 2, 8);
        for (int i = 0; i < weightId.length; i += 2) {
            bits((Integer) weightId[i], 32).ref((String) weightId[i + 1]);
        }
        return this;
    }

    /** a timed block: at time ms, the nodes written in block join group */
    public SceneWriter timedBlock(String id, int ms, SceneWriter block) {
        // The block's own bytes() pads it to whole bytes. The 16-bit length limits it to 65535
        // bytes.
        node(12, id, true).time(ms).align();
        byte[] b = block.bytes();
        bits(b.length, 16);
        out.write(b, 0, b.length);
        return this;
    }

    /** the start of a block's data: the group the nodes join, and their count */
    public SceneWriter blockOf(String group, int count) {
        return ref(group).bits(count, 8);
    }

    /** a key move: key code (rate), dx, dy pixel triples move the target group */
    public SceneWriter keyMove(String id, String target, int... keyDxDy) {
        node(13, id, true).ref(target).bits(keyDxDy.length / 3, 8);
        for (int i = 0; i < keyDxDy.length; i += 3) {
            // Negative moves go as 12-bit two's complement: -4 is 0xFFC.
            bits(keyDxDy[i], 8).px12(keyDxDy[i + 1]).px12(keyDxDy[i + 2]);
        }
        return this;
    }

    /** a text input: asks for the text of target with that title, when active */
    public SceneWriter textInput(String id, boolean active, String target, String title) {
        node(14, id, active).ref(target).bit(title != null);
        return title == null ? this : string(title);
    }

    /** an automatic scroller of a text: direction 0 left 1 right 2 up 3 down, over duration ms */
    public SceneWriter scroller(String id, String target, int start, int direction, int duration) {
        return node(15, id, true).ref(target).time(start).bit(false).bits(direction, 2).bit(true).bits(duration, 32).bit(false).bit(false);
    }

    /** a script block with its chunk */
    public SceneWriter script(String id, int start, byte[] chunk) {
        // Aligned before the 32-bit length so that the chunk, written directly, starts on a byte.
        node(11, id, true).time(start).align().bits(chunk.length, 32);
        out.write(chunk, 0, chunk.length);
        return this;
    }

    /**
     * an action: codes (rates; 5 none, 6 any key, 16 press, 17 release), url or null, then the action parts
     * written by the caller with actionPart..., count of them.
     */
    public SceneWriter action(String id, boolean active, int start, int[] codes, String url, int parts) {
        node(3, id, active).time(start);
        for (int i = 0; i < codes.length; i++) {
            // Each code carries a bit telling whether another follows; the last carries 0.
            bits(codes[i], 8).bit(i < codes.length - 1);
        }
        bit(url != null);
        if (url != null) {
            string(url);
        }
        // The 8 zero bits are the field count that the other overload fills.
        return bits(0, 8).bits(parts, 8);
    }

    /** an action with named fields (name, text node id) sent with its url */
    public SceneWriter action(String id, int[] codes, String url, String[] fields, int parts) {
        node(3, id, true).time(-1);
        for (int i = 0; i < codes.length; i++) {
            bits(codes[i], 8).bit(i < codes.length - 1);
        }
        bit(true).string(url).bits(fields.length / 2, 8);
        for (int i = 0; i < fields.length; i += 2) {
            string(fields[i]).ref(fields[i + 1]);
        }
        return bits(parts, 8);
    }

    /** one action part: disable, enable, start node ids, a hit rectangle (centre, size in pixels), a set text */
    public SceneWriter actionPart(String disable, String enable, String start, int[] rect, String textId, String text) {
        // optionalRef writes its flag before ref writes its own, so a given id is preceded by two
        // 1 bits.
        optionalRef(disable).optionalRef(enable).optionalRef(start).bit(false).bit(rect != null);
        if (rect != null) {
            px12(rect[0]).px12(rect[1]).px12(rect[2]).px12(rect[3]);
        }
        bit(textId != null);
        if (textId != null) {
            ref(textId).string(text);
        }
        return bit(false);
    }

    private SceneWriter optionalRef(String id) {
        bit(id != null);
        return id == null ? this : ref(id);
    }

    /** an action part moving group by dx, dy pixels */
    public SceneWriter movePart(String group, int dx, int dy) {
        // Three absent ids, then the flag that actionPart leaves false, set here for the move.
        return bit(false).bit(false).bit(false).bit(true).ref(group).matrix(FIXED, FIXED, dx, dy).bit(false)
                .bit(false).bit(false).bit(false);
    }

    public byte[] bytes() {
        // Pads the partial last byte. The writer is aligned afterwards, so bits written later
        // start a new byte.
        align();
        return out.toByteArray();
    }

    /** writes the scene to a file */
    public File writeTo(File file) throws IOException {
        file.getParentFile().mkdirs();
        try (FileOutputStream f = new FileOutputStream(file)) {
            f.write(bytes());
        }
        return file;
    }
}

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;

/**
 * Writes the scenes shipped with RichMedia: 001_part/src/main/resources/top.stz (the start scene) and second.stz.
 * Run from the project root: java -cp suite/target/test-classes ShippedScenes
 */
public final class ShippedScenes {
    /**
     * Scenes refer to colours by 1-based index into this table: WHITE = 1 is COLORS[0].
     */
    static final int[] COLORS = { 0xFFFFFF, 0x1A237E, 0xBBDEFB, 0xE53935, 0xFFA000, 0x43A047, 0x000000,
            0x1565C0, 0xFFF59D };
    static final int WHITE = 1, NAVY = 2, SKY = 3, RED = 4, ORANGE = 5, GREEN = 6, BLACK = 7, BLUE = 8, PALE = 9;
    /**
     * Each key code is the character code of its digit: '2' is 50.
     */
    static final int KEY_2 = 50, KEY_5 = 53, KEY_1 = 49, KEY_3 = 51, KEY_7 = 55, KEY_8 = 56, KEY_9 = 57;

    public static void main(String[] args) throws IOException {
        // The default path is relative, which is why this must run from the project root.
        File dir = new File(args.length > 0 ? args[0] : "001_part/src/main/resources");
        top().writeTo(new File(dir, "top.stz"));
        second().writeTo(new File(dir, "second.stz"));
    }

    /** a 32 x 32 PNG: a sun over a green hill */
    static byte[] picture() throws IOException {
        BufferedImage image = new BufferedImage(32, 32, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setColor(new Color(0x90CAF9));
        g.fillRect(0, 0, 32, 32);
        g.setColor(new Color(0xFFD600));
        g.fillOval(4, 3, 13, 13);
        g.setColor(new Color(0x2E7D32));
        // The hill oval reaches past the 32 x 32 image and is clipped to a curved top edge.
        g.fillOval(-8, 18, 48, 30);
        g.dispose();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(image, "png", png);
        return png.toByteArray();
    }

    static SceneWriter label(SceneWriter w, int x, int y, String text, int color, int style) {
        // A group's last argument counts the entries that follow it at its level, so this group
        // holds just its text.
        return w.group(null, true, x, y, -3, 1).text(null, true, text, color, 0, 1, false, -1, -1, 1, style, 0);
    }

    static SceneWriter titleBar(SceneWriter w, String title) {
        w.group(null, true, 0, 92, -3, 2).rect(null, NAVY, 0, 0, 176, 24);
        return w.text(null, true, title, WHITE, 0, 1, false, -1, -1, 1, 1, 1);
    }

    static SceneWriter top() throws IOException {
        SceneWriter w = new SceneWriter(176, 208, 0, COLORS, null, 1, 1);
        // 13 entries: rect, title bar, shapes, the Hello label, ball, bounce, cursor, arrows,
        // note, change, button, next, bottom label. Animations and actions count, so adding one
        // means raising this.
        w.group("root", true, 0, 0, -3, 13);
        w.rect(null, SKY, 0, 0, 176, 208);
        titleBar(w, "RichMedia");
        // shapes, a picture and a colour-animated square
        w.group("shapes", true, 0, 58, -3, 5);
        w.shape("triangle", true, RED, 0, 0, -76, -14, -48, -14, -62, 14);
        w.shape("pentagon", false, 0, GREEN, 3, -22, 14, -8, 4, -13, -12, -31, -12, -36, 4, -22, 14);
        w.group(null, true, 22, 0, -3, 1).bitmap("picture", picture());
        w.rect("square", ORANGE, 62, 0, 26, 26);
        w.colorAnimation("glow", "square", 0, true, 1000, ORANGE, 1000, RED, 1000, BLUE);
        label(w, 0, 30, "Hello, scene!", NAVY, 1);
        // a ball going left and right
        w.group("ball", true, 0, 8, -3, 1).shape(null, true, RED, BLACK, 1, -6, -3, -3, -6, 3, -6, 6, -3, 6, 3, 3, 6, -3, 6, -6, 3);
        w.keyframes("bounce", "ball", 0, true, 0, -70, 8, 1500, 70, 8, 1500, -70, 8);
        // a cursor the arrow keys move
        w.group("cursor", true, 0, -14, -3, 1).rect(null, BLACK, 0, 0, 8, 8);
        w.keyMove("arrows", "cursor", 0, 0, 4, 1, 0, -4, 2, -4, 0, 3, 4, 0);
        // key 2 changes a text; its state is kept when the scene is left
        w.group(null, true, 0, -36, -3, 1).text("note", true, "2: change me", BLACK, 0, 1, false, -1, -1, 1, 0, 0);
        w.action("change", true, -1, new int[] { KEY_2 }, null, 1).actionPart(null, null, null, null, "note", "2: changed, kept");
        // the button to the second scene
        w.group(null, true, 0, -66, -3, 2).rect(null, BLUE, 0, 0, 120, 24);
        w.text(null, true, "Next: 5 or tap", WHITE, 0, 1, false, -1, -1, 1, 1, 0);
        // The tap rectangle repeats the button group's position and size; move both together.
        w.action("next", true, -1, new int[] { KEY_5 }, "lres://second.stz", 1).actionPart(null, null, null,
                new int[] { 0, -66, 120, 24 }, null, null);
        label(w, 0, -94, "arrows move, soft key 1: exit", NAVY, 0);
        return w;
    }

    static SceneWriter second() {
        SceneWriter w = new SceneWriter(176, 208, 0, COLORS);
        // 20 entries, the tock text inside the tick group and the back action included.
        w.group("root", true, 0, 0, -3, 20);
        w.rect(null, PALE, 0, 0, 176, 208);
        titleBar(w, "Second scene");
        // tick / tock: a sequence of two texts
        w.group(null, true, 0, 64, -3, 2).text("tick", true, "tick", RED, 0, 1, false, -1, -1, 1, 1, 1);
        w.text("tock", false, "tock", BLUE, 0, 1, false, -1, -1, 1, 1, 1);
        w.sequence("clock", 0, true, 0, "tick", 500, "tock", 500, "tick");
        // a long text scrolling in its box
        w.group(null, true, 0, 42, -3, 1).text("news", true,
                "This long line scrolls by itself inside its box, again and again.", BLACK, 0, 1, false, 140, 16, 1, 0, 0);
        w.scroller("roll", "news", 0, 0, 4000);
        // key 1 asks for a text
        w.group(null, true, 0, 20, -3, 1).text("name", true, "1: type a name", NAVY, 0, 1, false, -1, -1, 1, 0, 0);
        w.textInput("ask", false, "name", "Name");
        w.action("type", true, -1, new int[] { KEY_1 }, null, 1).actionPart(null, "ask", null, null, null, null);
        // a text that a timed block adds after two seconds
        w.group("later", true, 0, 0, -3, 0);
        SceneWriter block = new SceneWriter().blockOf("later", 1);
        block.text(null, true, "two seconds later", GREEN, 0, 1, false, -1, -1, 1, 2, 0);
        w.timedBlock("timer", 2000, block);
        label(w, 0, -20, "3: a missing scene", BLACK, 0);
        w.action("missing", true, -1, new int[] { KEY_3 }, "lres://missing.stz", 0);
        label(w, 0, -34, "7: file, 8: post name, 9: http", BLACK, 0);
        w.action("file", true, -1, new int[] { KEY_7 }, "file:///c/top.stz", 0);
        w.action("prepare", true, 0, new int[] { 5 }, "cmd://setactionpost?action=send&paramToPostNames=name", 0);
        w.action("send", new int[] { KEY_8 }, "http://127.0.0.1:28080/second.stz", new String[] { "name", "name" }, 0);
        w.action("web", true, -1, new int[] { KEY_9 }, "http://127.0.0.1:28080/top.stz", 0);
        // back to the start scene
        w.group(null, true, 0, -66, -3, 2).rect(null, BLUE, 0, 0, 120, 24);
        w.text(null, true, "Back: 5 or tap", WHITE, 0, 1, false, -1, -1, 1, 1, 0);
        w.action("back", true, -1, new int[] { KEY_5 }, "lres://top.stz", 1).actionPart(null, null, null,
                new int[] { 0, -66, 120, 24 }, null, null);
        return w;
    }
}

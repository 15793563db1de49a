import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;

import org.junit.BeforeClass;

import harness.Emulator;

/**
 * Starts RichMedia once per test class (it shows lres://top.stz) and lets the tests load scenes of their own the way
 * the engine loads them: written into the class path (lres://) or the emulator's file system, then navigated to.
 */
public abstract class SceneTestBase {
    /**
     * Colour numbers are indexes into the scene's colour table, where 0 means no colour, so WHITE
     * (1) is COLORS[0] and BLACK (5) is COLORS[4].
     */
    static final int WHITE = 1, RED = 2, GREEN = 3, BLUE = 4, BLACK = 5;
    static final int[] COLORS = { 0xFFFFFF, 0xFF0000, 0x00FF00, 0x0000FF, 0x000000 };
    protected static RichMedia midlet;
    protected static SceneController engine;
    private static int count;

    @BeforeClass
    public static void startRichMedia() {
        Emulator.freshHome();
        midlet = (RichMedia) Emulator.start("RichMedia");
        engine = midlet.getEngine();
    }

    /** a scene in layout 1 (pixels from the top-left corner, y down) of the screen's size */
    static SceneWriter scene() {
        return new SceneWriter(176, 220, 1, COLORS);
    }

    /** writes the scene into the class path and loads it as lres://name; returns the URL */
    static String load(SceneWriter scene) throws IOException {
        // The counter gives every scene loaded in this class its own file name, so two loads never
        // share a file.
        String name = "test" + (++count) + ".stz";
        try {
            scene.writeTo(new File(new File(SceneTestBase.class.getResource("/").toURI()), name));
        } catch (java.net.URISyntaxException e) {
            throw new IOException(e);
        }
        engine.navigate("lres://" + name);
        return "lres://" + name;
    }

    /** the file of the emulator's file system at file:///c/name */
    static File fileSystem(String name) {
        File file = new File(System.getProperty("user.home"), ".microemulator/filesystem/c/" + name);
        file.getParentFile().mkdirs();
        return file;
    }

    static int pixel(int x, int y) {
        return pixel(screenshot(), x, y);
    }

    /** the screen, painted while the engine draws no frame into it */
    static int[] screenshot() {
        synchronized (engine.getNodeTree().frameLock) {
            return Emulator.screenshot();
        }
    }

    /** the colour at x, y of a screenshot */
    static int pixel(int[] screen, int x, int y) {
        // The screenshot is row-major at the width of the current screen: on a 176-wide screen, x
        // 10, y 2 is element 362. The mask drops the alpha byte so the value compares with
        // 0xRRGGBB.
        return screen[y * Emulator.display().getCurrent().getWidth() + x] & 0xFFFFFF;
    }

    /** waits up to five seconds until the screen shows that colour at x, y */
    static void waitPixel(int x, int y, int rgb) {
        int seen = -1;
        // 50 tries 100 ms apart make the five seconds.
        for (int i = 0; i < 50; i++) {
            if ((seen = pixel(x, y)) == rgb) {
                return;
            }
            Emulator.pause(100);
        }
        throw new AssertionError("pixel " + x + "," + y + " is " + Integer.toHexString(seen) + ", not " + Integer.toHexString(rgb));
    }

    /** waits up to five seconds until the text node shows that text */
    static void waitText(String id, String text) {
        String seen = null;
        for (int i = 0; i < 50; i++) {
            try {
                if (text.equals(seen = engine.getTextContent(id))) {
                    return;
                }
            } catch (Exception noNodeYet) {
                // While the node is missing, the exception's message takes the place of the text
                // in the failure message.
                seen = noNodeYet.getMessage();
            }
            Emulator.pause(100);
        }
        throw new AssertionError("text of " + id + " is " + seen + ", not " + text);
    }

    /** waits up to five seconds for the scene node id */
    static void waitNode(String id) {
        for (int i = 0; i < 50 && !engine.hasNode(id); i++) {
            Emulator.pause(100);
        }
        // When a Form is shown instead of the scene, its first item's label goes into the failure
        // message.
        Object screen = Emulator.display().getCurrent();
        if (screen instanceof javax.microedition.lcdui.Form) {
            screen = ((javax.microedition.lcdui.Form) screen).get(0).getLabel();
        }
        assertTrue("no node " + id + " on " + screen, engine.hasNode(id));
    }
}

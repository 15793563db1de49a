import java.io.File;
import java.util.Vector;
import java.util.function.Consumer;

import harness.Emulator;

/**
 * For the tests of RichMedia's commands: starts RichMedia the way the emulator does, and loads scenes the test wrote
 * (into the emulator's file system, then navigated to like any link) whose text nodes show what the commands did.
 */
public class CommandScenes {
    static final int[] COLORS = { 0xFFFFFF, 0x000000, 0x1565C0 };
    static final int WHITE = 1, BLACK = 2, NONE = 5;
    static RichMedia midlet;
    static SceneController engine;
    private static int loaded;

    CommandScenes() {
    }

    /** starts RichMedia with a fresh emulator home; returns once its engine runs */
    static void start() {
        Emulator.freshHome();
        midlet = (RichMedia) Emulator.start("RichMedia");
        // Polls 200 times at 50 ms, ten seconds in all. If the engine never appears, engine stays
        // null and later calls fail.
        for (int i = 0; i < 200 && (engine = midlet.getEngine()) == null; i++) {
            Emulator.pause(50);
        }
    }

    /** the emulator's file-system root c: */
    static File root() {
        File c = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
        c.mkdirs();
        return c;
    }

    /** the nodes of a scene's root group, each written by one call of its writer (a group with its children) */
    static final class Scene {
        private final Vector nodes = new Vector();

        Scene add(Consumer<SceneWriter> node) {
            nodes.addElement(node);
            return this;
        }

        int size() {
            return nodes.size();
        }

        /** the scene, in pixel layout */
        SceneWriter writer() {
            // The root group declares nodes.size() children up front, so each added writer must
            // write exactly one top-level node.
            SceneWriter w = new SceneWriter(176, 208, 1, COLORS).group("root", true, 0, 0, -3, nodes.size());
            for (int i = 0; i < nodes.size(); i++) {
                ((Consumer<SceneWriter>) nodes.elementAt(i)).accept(w);
            }
            return w;
        }
    }

    static Scene scene() {
        return new Scene();
    }

    /** an empty text node */
    static Scene text(Scene s, String id, int y) {
        return s.add(w -> w.group(null, true, 4, y, -3, 1).text(id, true, "", BLACK, 2, 0, false, -1, -1, 1, 0, 0));
    }

    /** an action that sends url at the scene's start (key -1) or on that key */
    static Scene command(Scene s, String id, int key, String url) {
        // key -1 gives trigger 0 with key NONE, which is the scene's start. Any other key gives
        // trigger -1 and that key.
        return s.add(w -> w.action(id, true, key < 0 ? 0 : -1, new int[] { key < 0 ? NONE : key }, url, 0));
    }

    /** an action that writes text into the text node textId when something starts it */
    static Scene marker(Scene s, String id, String textId, String text) {
        return s.add(w -> w.action(id, true, -1, new int[] { NONE }, null, 1).actionPart(null, null, null, null, textId, text));
    }

    /** writes the scene to file:///c/ and loads it; returns once its root group is there */
    static void load(Scene s) throws Exception {
        // Each load gets a new file name, counted across tests. open waits for the tree's URL to
        // equal this one, and a reused name would match the old scene at once.
        String name = "scene" + (++loaded) + ".stz";
        s.writer().writeTo(new File(root(), name));
        if (!open("file:///c/" + name)) {
            // On failure the emulator shows a Form. Its first item is read as a StringItem to
            // report its label.
            Object screen = Emulator.current();
            throw new AssertionError("scene not loaded; on screen: " + (screen instanceof javax.microedition.lcdui.Form
                    ? ((javax.microedition.lcdui.StringItem) ((javax.microedition.lcdui.Form) screen).get(0)).getLabel() : screen));
        }
    }

    /** navigates to url; whether its scene came within ten seconds, told after it has played for 300 ms */
    static boolean open(String url) {
        engine.navigate(url);
        for (int i = 0; i < 200 && !url.equals(engine.getNodeTree().url); i++) {
            Emulator.pause(50);
        }
        boolean shown = url.equals(engine.getNodeTree().url);
        // The pause comes whether or not the scene appeared, so its start actions have run before
        // the caller looks.
        Emulator.pause(300);
        return shown;
    }

    /** the text of the node, once it is not empty (waits up to five seconds) */
    static String text(String id) {
        String t = null;
        // Up to 100 tries at 50 ms. A lookup that throws, for example before the node exists,
        // counts as empty. After five seconds the last value is returned, which may be null or
        // empty.
        for (int i = 0; i < 100; i++) {
            try {
                t = engine.getTextContent(id);
            } catch (Exception e) {
                t = null;
            }
            if (t != null && t.length() > 0) {
                return t;
            }
            Emulator.pause(50);
        }
        return t;
    }

    /** waits until the text node shows that text (up to ten seconds) */
    static void waitText(String id, String expected) {
        for (int i = 0; i < 200 && !expected.equals(engine.getTextContent(id)); i++) {
            Emulator.pause(50);
        }
        org.junit.Assert.assertEquals(expected, engine.getTextContent(id));
    }

    /** a sequence showing its node low below half of the level, else high, and the two texts */
    static void gauge(Scene s, String id, int y) {
        s.add(w -> w.group(null, true, 4, y, -3, 2).text(id + "Low", true, id + " low", BLACK, 2, 0, false, -1, -1, 1, 0, 0)
                .text(id + "High", false, id + " high", BLACK, 2, 0, false, -1, -1, 1, 0, 0));
        s.add(w -> w.sequence(id, -1, false, 0, id + "Low", 50, id + "High", 50, id + "High"));
    }

    static boolean high(String gauge) {
        // Polls for three seconds at most.
        for (int i = 0; i < 60; i++) {
            if (engine.isNodeActive(gauge + "High") && !engine.isNodeActive(gauge + "Low")) {
                return true;
            }
            Emulator.pause(50);
        }
        return false;
    }

    /**
     * presses a key on RichMedia's canvas; returns once the engine has played the frame that took it (the key goes
     * through the display's event thread, and the engine takes one key a frame)
     */
    static void key(int code) {
        Emulator.key(code);
        java.util.concurrent.CountDownLatch delivered = new java.util.concurrent.CountDownLatch(1);
        // callSerially runs after the display's earlier events, so once the latch opens the key
        // has reached the canvas. If five seconds pass, the method goes on anyway.
        javax.microedition.lcdui.Display.getDisplay(midlet).callSerially(delivered::countDown);
        try {
            delivered.await(5, java.util.concurrent.TimeUnit.SECONDS);
        } catch (InterruptedException e) {
            // Restores the interrupt flag, which await cleared.
            Thread.currentThread().interrupt();
        }
        // Each change of getNodeCount is taken as one played frame. The wait ends after three
        // changes or five seconds.
        int frame = engine.getNodeCount();
        for (int frames = 0, i = 0; frames < 3 && i < 500; i++) {
            Emulator.pause(10);
            if (frame != engine.getNodeCount()) {
                frame = engine.getNodeCount();
                frames++;
            }
        }
    }
}

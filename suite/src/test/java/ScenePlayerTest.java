import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import harness.Emulator;

/** The rules the scene jobs rest on: loading errors, events, action parts, pointer mapping, node behaviours. */
public class ScenePlayerTest extends SceneTestBase {

    /**
     * Waits for the error dialog, checks its first item's label, then dismisses it with OK.
     */
    static void expectError(String message) {
        Form form = (Form) Emulator.waitFor(Form.class);
        assertEquals(message, ((StringItem) form.get(0)).getLabel());
        Emulator.command("OK");
    }

    @Test
    public void brokenScenesReportError6AndKeepTheCurrentScene() throws IOException {
        load(scene().group("keep", true, 0, 0, -3, 0));
        waitNode("keep");
        try (FileOutputStream out = new FileOutputStream(fileSystem("bad.stz"))) {
            out.write("not a scene".getBytes());
        }
        engine.navigate("file:///c/bad.stz");
        expectError("Erreur r\u00e9seau (6).");
        // "cut" declares three children but has none, which also fails with error 6. "keep"
        // remains the current scene.
        load(scene().group("cut", true, 0, 0, -3, 3));
        expectError("Erreur r\u00e9seau (6).");
        assertTrue(engine.hasNode("keep"));
        assertFalse(engine.hasNode("cut"));
    }

    @Test
    public void missingHttpSceneReportsNotFound() throws IOException {
        HttpServer server = ContentServer.start(0, new ContentServer(Files.createTempDirectory("empty").toFile()));
        try {
            engine.navigate("http://127.0.0.1:" + server.getAddress().getPort() + "/none.stz");
            expectError("Erreur r\u00e9seau (14).");
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void pipeAndMediaEventsStartNodes() throws IOException {
        // The event is registered before load, so loading this scene starts "loaded".
        engine.handleCommand("cmd://registerevent?name=pipe.endProcessContent&targets=loaded&pipe=HTTP");
        SceneWriter s = scene().group("root", true, 0, 0, -3, 5);
        s.text("t", true, "-", BLACK, 0, 0, false, -1, -1, 1, 0, 0);
        s.text("u", true, "-", BLACK, 0, 0, false, -1, -1, 1, 0, 0);
        s.action("loaded", true, -1, new int[] { 5 }, null, 1).actionPart(null, null, null, null, "t", "pipe event");
        // The bitmap names "shown" as the node to start on its event.
        s.bitmap("pic", SceneWriter.png(0x00FF00, 4, 4), 29, "shown");
        s.action("shown", true, -1, new int[] { 5 }, null, 1).actionPart(null, null, null, null, "u", "image event");
        load(s);
        waitText("t", "pipe event");
        waitText("u", "image event");
    }

    @Test
    public void levelsOfMissingNodesShowNoError() throws IOException {
        SceneWriter s = scene().group("root", true, 0, 0, -3, 3);
        s.group("box", true, 20, 100, -3, 1).rect(null, RED, 0, 0, 10, 10);
        s.keyframes("byTime", "box", -1, false, 0, 20, 100, 600, 150, 100);
        s.keyframes("byText", "box", -1, false, 0, 20, 100, 600, 150, 100);
        load(s);
        waitNode("byText");
        // Both sources name a node that does not exist. No error dialog may appear within 500 ms.
        engine.handleCommand("cmd://linknodetolevel?source=mediatime&sourceID=none&target=byTime&refresh=max");
        engine.handleCommand("cmd://linknodetolevel?source=text.direction.top_to_bottom&sourceID=none&target=byText&refresh=max");
        Emulator.pause(500);
        assertFalse(Emulator.current() instanceof Form);
    }

    @Test
    public void actionPartsStartStopAndMoveOnceAtTheirTime() throws IOException {
        SceneWriter s = scene().group("root", true, 0, 0, -3, 7);
        s.group("a", true, 20, 20, -3, 1).rect(null, RED, 0, 0, 10, 10);
        s.group("b", false, 40, 20, -3, 1).rect(null, GREEN, 0, 0, 10, 10);
        s.group("c", true, 60, 20, -3, 1).rect(null, BLUE, 0, 0, 10, 10);
        s.keyframes("slide", "c", -1, false, 0, 60, 20, 300, 60, 60);
        s.group("d", true, 80, 100, -3, 1).rect(null, BLACK, 0, 0, 10, 10);
        // At 200 ms, "d" moves 20 right, from x 80 to x 100. After 500 ms it must still be at 100,
        // not 120, so it moves only once.
        s.action(null, true, 200, new int[] { 5 }, null, 1).movePart("d", 20, 0);
        // Key 49 stops "a", starts the hidden "b" and starts "slide". Until then, "c" stays at
        // (60,20).
        s.action(null, true, -1, new int[] { 49 }, null, 1).actionPart("a", "b", "slide", null, null, null);
        load(s);
        waitPixel(100, 100, 0x000000);
        Emulator.pause(500);
        assertEquals(0x000000, pixel(100, 100));
        assertEquals(0xFFFFFF, pixel(120, 100));
        assertEquals(0xFF0000, pixel(20, 20));
        assertEquals(0x0000FF, pixel(60, 20));
        Emulator.key(49);
        waitPixel(40, 20, 0x00FF00);
        waitPixel(60, 60, 0x0000FF);
        assertEquals(0xFFFFFF, pixel(20, 20));
    }

    @Test
    public void tapsHitActionRectanglesInScaledAndCentredLayouts() throws IOException {
        for (int layout = 0; layout <= 2; layout += 2) {
            SceneWriter s = new SceneWriter(88, 110, layout, COLORS).group("root", true, 0, 0, -3, 2);
            s.text("t", true, "-", BLACK, 0, 0, false, -1, -1, 1, 0, 0);
            s.action(null, true, -1, new int[] { 5 }, null, 1).actionPart(null, null, null, new int[] { 20, 20, 10, 10 }, "t", "hit");
            load(s);
            waitText("t", "-");
            // Layout 0 scales the 88×110 scene by 2; layout 2 keeps scale 1 and centres it. Each
            // pair of taps mirrors across (88,110): in layout 0, (48,150) must miss and (128,70)
            // must hit.
            int scale = layout == 0 ? 2 : 1;
            Emulator.tap(88 - 20 * scale, 110 + 20 * scale);
            Emulator.pause(300);
            assertEquals("-", engine.getTextContent("t"));
            Emulator.tap(88 + 20 * scale, 110 - 20 * scale);
            waitText("t", "hit");
        }
    }

    @Test
    public void sequencesScrollersAndKeyMovesChangeTheScene() throws IOException {
        SceneWriter s = scene().group("root", true, 0, 0, -3, 6);
        s.group(null, true, 20, 20, -3, 2).text("tick", true, "tick", BLACK, 0, 0, false, -1, -1, 1, 0, 0);
        s.text("tock", true, "tock", BLACK, 0, 0, false, -1, -1, 1, 0, 0);
        // "tick" and "tock" alternate every 200 ms. Polling 20 × 50 ms must see each shown alone
        // at least once.
        s.sequence(null, 0, true, 0, "tick", 200, "tock", 200, "tick");
        s.group(null, true, 88, 80, -3, 1).text("news", true, "a line much longer than its box is wide", BLACK, 0, 0,
                false, 40, 16, 1, 0, 0);
        s.scroller(null, "news", 0, 0, 1000);
        s.group("mover", true, 100, 150, -3, 1).rect(null, RED, 0, 0, 6, 6);
        s.keyMove(null, "mover", 3, 10, 0);
        load(s);
        waitNode("mover");
        boolean tick = false, tock = false;
        for (int i = 0; i < 20; i++) {
            tick |= engine.isNodeActive("tick") && !engine.isNodeActive("tock");
            tock |= engine.isNodeActive("tock") && !engine.isNodeActive("tick");
            Emulator.pause(50);
        }
        assertTrue(tick && tock);
        assertTrue(((TextItem) engine.findNode("news")).getComputedX() < 0);
        // Key -4 moves "mover" 10 right, from x 100 to x 110.
        Emulator.key(-4);
        waitPixel(110, 150, 0xFF0000);
    }

    @Test
    public void bitmapsZoomAndTurn() throws IOException {
        SceneWriter s = scene().group("root", true, 0, 0, -3, 2);
        s.group(null, true, 60, 100, -3, 1).bitmap("pic", SceneWriter.png(0x0000FF, 10, 10));
        // The 10×10 bitmap grows 4× wide and 2× tall around (60,100), to 40×20: (42,92) is inside,
        // (60,88) outside.
        s.pointKeys(null, "pic", 0, false, 0, 1, 1, 300, 4, 2);
        load(s);
        waitPixel(60 - 18, 100 - 8, 0x0000FF);
        assertEquals(0xFFFFFF, pixel(60, 100 - 12));
        // After the turn, the box stands 20 wide and 40 tall: (60,82) is inside, (42,100) outside.
        engine.setCursorRadius("pic", 4096);
        waitPixel(60, 100 - 18, 0x0000FF);
        assertEquals(0xFFFFFF, pixel(60 - 18, 100));
    }

    @Test
    public void textsAlignAndWrapInTheirBox() throws IOException {
        SceneWriter s = scene().group("root", true, 0, 0, -3, 3);
        s.group(null, true, 20, 150, -3, 1).text("one", true, "aa", BLACK, 2, 0, false, -1, -1, 1, 0, 0);
        s.group(null, true, 100, 20, -3, 1).text("right", true, "MMM", BLACK, 1, 0, false, -1, -1, 1, 1, 1);
        s.group(null, true, 20, 60, -3, 1).text("wrap", true, "aa bb cc dd ee", BLACK, 2, 0, true, 30, 100, 1, 0, 0);
        load(s);
        waitNode("wrap");
        Emulator.pause(300);
        int last = 0;
        int[] screen = screenshot();
        for (int x = 60; x < 140; x++) {
            for (int y = 20; y < 35; y++) {
                last = pixel(screen, x, y) == 0 ? x : last;
            }
        }
        // "MMM" is right-aligned at x 100, so its last black column lies just left of 100.
        assertTrue("right end at " + last, last >= 90 && last < 100);
        TextItem wrap = (TextItem) engine.findNode("wrap");
        // At width 30, "wrap" breaks into several lines, at least twice the height of the one-line
        // "one".
        assertTrue(wrap.getTotalHeight() >= 2 * ((TextItem) engine.findNode("one")).getTotalHeight());
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Vector;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import harness.Emulator;

/** The jobs of RichMedia, each through the MIDlet's start and a scene loaded the way the engine loads it. */
public class RichMediaTest extends SceneTestBase {

    @Test
    public void drawsShapesTextImagesAndGroups() throws IOException {
        // The last group argument is the number of children that follow: six here.
        SceneWriter s = scene().group("root", true, 0, 0, -3, 6);
        s.rect(null, RED, 30, 30, 20, 20);
        s.shape(null, false, 0, GREEN, 3, 60, 20, 100, 20);
        s.group(null, true, 20, 60, -3, 1).text("t", true, "WWWW", BLACK, 2, 0, false, -1, -1, 1, 1, 2);
        s.group(null, true, 130, 80, -3, 1).bitmap(null, SceneWriter.png(0x0000FF, 10, 10));
        // With 1 in place of -3, only the second child is drawn: red at x 40 stays white, green at
        // x 60 shows.
        s.group(null, true, 40, 150, 1, 2).rect(null, RED, 0, 0, 10, 10).rect(null, GREEN, 20, 0, 10, 10);
        s.group(null, true, 2 * SceneWriter.FIXED, 130, 150, -3, 1).rect(null, BLUE, 0, 0, 10, 10);
        load(s);
        waitPixel(30, 30, 0xFF0000);
        waitPixel(80, 20, 0x00FF00);
        assertEquals(0xFFFFFF, pixel(80, 22));
        assertEquals(0x0000FF, pixel(130, 80));
        assertEquals(0x00FF00, pixel(60, 150));
        assertEquals(0xFFFFFF, pixel(40, 150));
        assertEquals(0x0000FF, pixel(138, 150));
        // Text is checked by counting black pixels in its area, not by exact glyph shapes.
        int black = 0;
        int[] screen = screenshot();
        for (int x = 20; x < 70; x++) {
            for (int y = 60; y < 75; y++) {
                black += pixel(screen, x, y) == 0 ? 1 : 0;
            }
        }
        assertTrue("no text drawn", black > 20);
    }

    @Test
    public void animatesOverTime() throws IOException {
        SceneWriter s = scene().group("root", true, 0, 0, -3, 5);
        s.group("box", true, 20, 100, -3, 1).rect("square", RED, 0, 0, 10, 10);
        // The box slides from (20,100) to (150,100) over 600 ms while the square turns from red to
        // blue, so blue at 150 means both animations finished.
        s.keyframes(null, "box", 0, false, 0, 20, 100, 600, 150, 100);
        s.colorAnimation(null, "square", 0, false, 0, RED, 600, BLUE);
        // "late" is declared with no children; the timed block adds one into it at 300 ms.
        s.group("late", true, 80, 180, -3, 0);
        s.timedBlock(null, 300, new SceneWriter().blockOf("late", 1).rect(null, GREEN, 0, 0, 10, 10));
        load(s);
        waitPixel(150, 100, 0x0000FF);
        assertEquals(0xFFFFFF, pixel(20, 100));
        assertEquals(0x00FF00, pixel(80, 180));
    }

    @Test
    public void actionsFireOnKeysAndTaps() throws IOException {
        // A first scene is loaded only to obtain a URL for the tap action to navigate to.
        String other = load(scene().group("root", true, 0, 0, -3, 1).text("b", true, "B", BLACK, 0, 0, false, -1, -1, 1, 0, 0));
        waitNode("b");
        SceneWriter s = scene().group("root", true, 0, 0, -3, 3);
        s.group(null, true, 20, 20, -3, 1).text("t", true, "before", BLACK, 2, 0, false, -1, -1, 1, 0, 0);
        s.action(null, true, -1, new int[] { 50 }, null, 1).actionPart(null, null, null, null, "t", "after");
        s.action(null, true, -1, new int[] { 5 }, other, 1).actionPart(null, null, null, new int[] { 100, 100, 40, 40 }, null, null);
        load(s);
        waitText("t", "before");
        Emulator.key(50);
        waitText("t", "after");
        // This tap is outside the action rectangle, so the scene must stay.
        Emulator.tap(20, 20);
        Emulator.pause(300);
        assertTrue(engine.hasNode("t"));
        Emulator.tap(110, 90);
        waitNode("b");
    }

    @Test
    public void linksLoadScenesFromHttpFilesAndForms() throws Exception {
        File folder = Files.createTempDirectory("content").toFile();
        final Vector requests = new Vector();
        HttpServer server = ContentServer.start(0, new ContentServer(folder) {
            public void handle(HttpExchange exchange) throws IOException {
                requests.addElement(exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath());
                super.handle(exchange);
            }
        });
        String site = "http://127.0.0.1:" + server.getAddress().getPort();
        try {
            // The string pair makes the request for b.stz carry ";jsessionid=7", as the server log
            // checks.
            new SceneWriter(176, 220, 1, COLORS, new String[] { "/dir/", ";jsessionid=7" }, -1, 0)
                    .group("root", true, 0, 0, -3, 1).action("go", true, -1, new int[] { 50 }, site + "/dir/b.stz", 0)
                    .writeTo(new File(folder, "dir/a.stz"));
            scene().group("root", true, 0, 0, -3, 1).text("fromB", true, "b", BLACK, 0, 0, false, -1, -1, 1, 0, 0)
                    .writeTo(new File(folder, "dir/b.stz"));
            engine.navigate(site + "/dir/a.stz");
            waitNode("go");
            Emulator.key(50);
            waitNode("fromB");
            assertTrue(requests.toString(), requests.contains("GET /dir/b.stz;jsessionid=7"));
            // The site root is no scene, so it fails with error 14, worded in French by default.
            engine.navigate(site);
            Form dialog = (Form) Emulator.waitFor(Form.class);
            assertEquals("Erreur r\u00e9seau (14).", ((StringItem) dialog.get(0)).getLabel());
            Emulator.command("OK");
            assertTrue(requests.toString(), requests.contains("GET /"));

            scene().group("root", true, 0, 0, -3, 1).text("fromFile", true, "f", BLACK, 0, 0, false, -1, -1, 1, 0, 0)
                    .writeTo(fileSystem("f.stz"));
            engine.navigate("file:///c/f.stz");
            waitNode("fromFile");

            SceneWriter form = scene().group("root", true, 0, 0, -3, 3);
            form.text("name", true, "Zoe & Al", BLACK, 0, 0, false, -1, -1, 1, 0, 0);
            // This time-0 action names "send" as the action to post, with "name" as its field. The
            // 300 ms pause before key 51 lets it run first.
            form.action(null, true, 0, new int[] { 5 }, "cmd://setactionpost?action=send&paramToPostNames=name", 0);
            form.action("send", new int[] { 51 }, site + "/dir/b.stz", new String[] { "name", "name" }, 0);
            load(form);
            waitNode("send");
            Emulator.pause(300);
            Emulator.key(51);
            waitNode("fromB");
            assertTrue(requests.toString(), requests.contains("POST /dir/b.stz"));
            // The "&" must arrive as part of the value, not split the field.
            assertEquals("/dir/b.stz name=Zoe & Al\n",
                    new String(Files.readAllBytes(new File(folder, "posted.txt").toPath()), StandardCharsets.UTF_8));

            // a form for an https address is not sent in clear
            SceneWriter secure = scene().group("root", true, 0, 0, -3, 3);
            secure.text("name", true, "Zoe", BLACK, 0, 0, false, -1, -1, 1, 0, 0);
            secure.action(null, true, 0, new int[] { 5 }, "cmd://setactionpost?action=secure&paramToPostNames=name", 0);
            secure.action("secure", new int[] { 51 }, "https" + site.substring(4) + "/dir/b.stz", new String[] { "name", "name" }, 0);
            load(secure);
            waitNode("secure");
            Emulator.pause(300);
            Emulator.key(51);
            Emulator.waitFor(Form.class);
            Emulator.command("OK");
            // posted.txt still holds the earlier post, so the value "Zoe" never reached the
            // server.
            assertEquals("/dir/b.stz name=Zoe & Al\n",
                    new String(Files.readAllBytes(new File(folder, "posted.txt").toPath()), StandardCharsets.UTF_8));
        } finally {
            // The server is stopped even when an assertion fails.
            server.stop(0);
        }
    }

    @Test
    public void textInputNodeAsksForText() throws IOException {
        SceneWriter s = scene().group("root", true, 0, 0, -3, 3);
        s.text("name", true, "nobody", BLACK, 0, 0, false, -1, -1, 1, 0, 0);
        s.textInput("ask", false, "name", "Name");
        // Key 49 starts the text input node. Its OK writes the typed text into "name".
        s.action(null, true, -1, new int[] { 49 }, null, 1).actionPart(null, "ask", null, null, null, null);
        load(s);
        waitNode("ask");
        Emulator.key(49);
        Form form = (Form) Emulator.waitFor(Form.class);
        TextField field = (TextField) form.get(0);
        assertEquals("Name", field.getLabel());
        field.setString("Zoe");
        Emulator.command("OK");
        waitText("name", "Zoe");
    }

    @Test
    public void errorDialogInTheChosenLanguage() throws IOException {
        engine.navigate("lres://no-such-scene.stz");
        Form form = (Form) Emulator.waitFor(Form.class);
        assertEquals("Erreur r\u00e9seau (14).", ((StringItem) form.get(0)).getLabel());
        Emulator.command("OK");
        engine.handleCommand("cmd://setLanguage?code=en-GB");
        engine.navigate("lres://no-such-scene.stz");
        form = (Form) Emulator.waitFor(Form.class);
        assertEquals("Network error (14).", ((StringItem) form.get(0)).getLabel());
        Emulator.command("OK");
        // French is set back, since other tests expect French dialog texts.
        engine.handleCommand("cmd://setLanguage?code=fr-FR");
    }

    @Test
    public void nodeStatesAreKeptInRms() throws Exception {
        SceneWriter s = new SceneWriter(176, 220, 1, COLORS, null, 2, 10).group("root", true, 0, 0, -3, 2);
        s.text("memo", true, "before", BLACK, 0, 0, false, -1, -1, 1, 0, 0);
        s.action(null, true, -1, new int[] { 50 }, null, 1).actionPart(null, null, null, null, "memo", "after");
        // Navigating away stores the node states in record store "2_a.bb". Coming back restores
        // "after", not "before".
        String url = load(s);
        waitText("memo", "before");
        Emulator.key(50);
        waitText("memo", "after");
        load(scene().group("other", true, 0, 0, -3, 0));
        waitNode("other");
        assertTrue(java.util.Arrays.asList(RecordStore.listRecordStores()).contains("2_a.bb"));
        engine.navigate(url);
        waitNode("memo");
        waitText("memo", "after");
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;
import org.microemu.MIDletBridge;

import harness.Emulator;

/** The start of RichMedia, then its soft keys: the exit bar (soft key 1 twice quits) and the trapped soft keys. */
public class SoftKeysTest extends SceneTestBase {

    @Test
    public void startShowsTopSceneThenSoftKeysWork() throws IOException {
        waitNode("next");
        waitPixel(10, 18, 0x1A237E);
        waitPixel(4, 60, 0xBBDEFB);

        SceneWriter s = scene().group("root", true, 0, 0, -3, 2);
        s.text("t", true, "none", BLACK, 0, 0, false, -1, -1, 1, 0, 0);
        s.action(null, true, -1, new int[] { 7 }, null, 1).actionPart(null, null, null, null, "t", "soft 1");
        load(s);
        waitNode("t");
        // The first press of soft key 1 turns the pixel at 10,205 to 0x88BBFF; the right soft key
        // (-7) turns it white again, so the MIDlet keeps running.
        Emulator.key(-6);
        waitPixel(10, 205, 0x88BBFF);
        Emulator.key(-7);
        waitPixel(10, 205, 0xFFFFFF);
        // While the soft keys are trapped, soft key 1 goes to the scene's action, which writes
        // "soft 1" into t, and the MIDlet stays current.
        engine.handleCommand("cmd://trapsoftkeys");
        Emulator.key(-6);
        waitText("t", "soft 1");
        assertSame(midlet, MIDletBridge.getCurrentMIDlet());
        engine.handleCommand("cmd://releasesoftkeys");
        // Once released, two presses of soft key 1 quit.
        Emulator.key(-6);
        Emulator.key(-6);
        // Waits up to five seconds (100 x 50 ms) for the MIDlet to end.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Emulator.pause(50);
        }
        assertNotSame(midlet, MIDletBridge.getCurrentMIDlet());

        // a stz-locale with no language of its own keeps the French messages
        String suite = System.getProperty("suite.jad");
        File jad = File.createTempFile("locale", ".jad");
        // A copy of the suite's JAD with one more property line, so the suite's own file is left
        // unchanged.
        Files.write(jad.toPath(), (new String(Files.readAllBytes(new File(suite).toPath())) + "stz-locale: de-DE\n").getBytes());
        System.setProperty("suite.jad", jad.getPath());
        try {
            ((RichMedia) Emulator.start("RichMedia")).getEngine().navigate("lres://no-such-scene.stz");
        } finally {
            // Set back even if the start fails, so later starts read the suite's own JAD.
            System.setProperty("suite.jad", suite);
        }
        Form form = (Form) Emulator.waitFor(Form.class);
        assertEquals("Erreur r\u00e9seau (14).", ((StringItem) form.get(0)).getLabel());
        Emulator.command("OK");
    }
}

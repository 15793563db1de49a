import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;

import harness.Emulator;

/** The commands RichMedia handles itself, sent by the action nodes of a scene. */
public class RichMediaCommandsTest extends CommandScenes {

    @BeforeClass
    public static void startRichMedia() {
        start();
    }

    @Test
    public void richMediaCommands() throws Exception {
        Scene w = scene();
        String[] texts = { "textLaunch", "rtsptimetostartedevent", "rtsptimetoplayervisible", "txtuploadtime",
                "realframerate", "averageframerate", "frametime", "soft" };
        // Rows go up the screen 12 apart: "textLaunch" at y 100, "soft" (i = 7) at y 16.
        for (int i = 0; i < texts.length; i++) {
            text(w, texts[i], 100 - 12 * i);
        }
        // The -1 commands are bound to no key, yet their results are read right after load, so
        // they run as the scene loads.
        command(w, "c1", -1, "cmd://getLaunchTime");
        command(w, "c2", -1, "cmd://getRTSPTimeConnection");
        command(w, "c3", -1, "cmd://uploadTimeStart");
        command(w, "c4", 49, "cmd://uploadTimeDipslay");
        command(w, "c5", -1, "cmd://configureexecutionmodel?FPS=10");
        command(w, "c6", -1, "cmd://startFrameRateMonitoring");
        command(w, "c7", 50, "cmd://stopFrameRateMonitoring");
        command(w, "c8", 51, "cmd://trapsoftkeys");
        w.add(x -> x.action("softkey", true, -1, new int[] { 8 }, null, 1).actionPart(null, null, null, null, "soft", "soft key 2"));
        command(w, "c9", 52, "cmd://releasesoftkeys");
        command(w, "c10", 53, "cmd://setLanguage?code=en-GB");
        // This lres resource does not exist. Key 54 must come after setLanguage (key 53), so the
        // error dialog reads in English.
        w.add(x -> x.action("broken", true, -1, new int[] { 54 }, "lres://missing.stz", 0));
        command(w, "c11", 55, "cmd://quit");
        load(w);
        long launch = Long.parseLong(text("textLaunch"));
        assertTrue(launch > 0 && launch <= System.currentTimeMillis());
        // No RTSP stream is ever opened here, so both RTSP timers read 0.
        assertEquals("0", text("rtsptimetostartedevent"));
        assertEquals("0", text("rtsptimetoplayervisible"));
        // uploadTimeStart ran at load. Waiting 2500 ms before key 49 displays the upload time
        // makes it at least 2500.
        Emulator.pause(2500);
        key(49);
        assertTrue(Long.parseLong(text("txtuploadtime")) >= 2500);
        // frames a sample, and a sample ends with the first frame one second after the last one: at most one more
        int fps = Integer.parseInt(text("frametime"));
        // FPS=10 was configured, so the measured rate must land near 10.
        assertTrue("frames per second: " + fps, fps >= 7 && fps <= 11);
        key(50);
        // Monitoring has stopped, so a marker written now must survive 300 ms untouched.
        engine.setTextContent("frametime", "-");
        Emulator.pause(300);
        assertEquals("-", text("frametime"));
        // Soft keys are not trapped yet, so -7 must leave "soft" empty.
        key(-7);
        assertEquals("", engine.getTextContent("soft"));
        key(51);
        key(-7);
        assertEquals("soft key 2", text("soft"));
        // After releasing the soft keys, -7 no longer reaches the scene's softkey action.
        key(52);
        engine.setTextContent("soft", "-");
        key(-7);
        assertEquals("-", engine.getTextContent("soft"));
        key(53);
        key(54);
        javax.microedition.lcdui.Form dialog = (javax.microedition.lcdui.Form) Emulator.waitFor(javax.microedition.lcdui.Form.class);
        assertEquals("Network error (14).", ((javax.microedition.lcdui.StringItem) dialog.get(0)).getLabel());
        // Dismissing the dialog returns to the Canvas, so key 55 reaches the scene.
        Emulator.command("OK");
        Emulator.waitFor(javax.microedition.lcdui.Canvas.class);
        Emulator.key(55);
        // Quit is waited on for up to 100 × 50 ms = 5 s.
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() == midlet; i++) {
            Emulator.pause(50);
        }
        assertTrue(MIDletBridge.getCurrentMIDlet() != midlet);
    }
}

package ralsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Alert;

import org.junit.Test;
import org.microemu.MIDletBridge;

import app.config.Localization;
import harness.Emulator;

/** A camera that cannot start: the retry question, from the MIDlet's start. */
public class TagScanRetryTest {

    /** Waits for the retry question (the log's own error alert may come first). */
    static void retryQuestion() {
        String question = Localization.getStringAt(TagDecodeMidlet.keyRetryMsg);
        for (int i = 0; i < 200 && !(Emulator.current() instanceof Alert && question.equals(((Alert) Emulator.current()).getString())); i++) {
            Emulator.pause(50);
        }
        assertEquals(question, ((Alert) Emulator.current()).getString());
    }

    @Test
    public void retryRestartsTheCameraAndExitQuits() throws Exception {
        System.setProperty("camera.unavailable", "true");
        CameraPicture.show("041www.example.com/retry");
        Emulator.freshHome();
        Emulator.start("ralsavia.TagDecodeMidlet");
        retryQuestion();
        Emulator.command(Localization.getStringAt(Localization.backIndex));
        // the camera is tried again: still held by another application
        retryQuestion();

        System.setProperty("camera.unavailable", "false");
        Emulator.command(Localization.getStringAt(Localization.backIndex));
        Emulator.waitFor(CameraScreen.class);
        Emulator.key(TagReader.SELECT);
        TagScanTest.decoded("041www.example.com/retry");

        System.setProperty("camera.unavailable", "true");
        ((CameraScreen) TagDecodeMidlet.cameraCanvas2).releasePlayer();
        TagScanTest.camera();
        retryQuestion();
        Emulator.command(Localization.getStringAt(TagDecodeMidlet.exitLabelKey));
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() instanceof TagDecodeMidlet; i++) {
            Emulator.pause(50);
        }
        assertFalse(MIDletBridge.getCurrentMIDlet() instanceof TagDecodeMidlet);
    }
}

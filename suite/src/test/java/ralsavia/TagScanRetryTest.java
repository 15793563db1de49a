package ralsavia;

import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

import org.junit.Test;

import app.action.Action;
import app.config.Localization;
import harness.Emulator;

/** A camera that cannot start: the retry question, from the MIDlet's start. */
public class TagScanRetryTest {

    /** Waits for a retry question other than the one before (the log's own error alert shows about the same time). */
    static Displayable question(Displayable before) {
        // The question is the localized string at keyRetryMsg.
        String question = Localization.getStringAt(TagDecodeMidlet.keyRetryMsg);
        // Waits up to 200 x 50 ms = 10 s.
        for (int i = 0; i < 200; i++) {
            Displayable d = Emulator.display().getCurrent();
            // The alert still shown from before is skipped, so only a new question counts.
            if (d != before && d instanceof Alert && question.equals(((Alert) d).getString())) {
                return d;
            }
            Emulator.pause(50);
        }
        throw new AssertionError("no retry question, current: " + Emulator.display().getCurrent());
    }

    static void answer(Displayable question, String label) throws Exception {
        // getCommands is not public, so it is reached by reflection; commandAction then acts as if
        // the user had picked that command.
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        commands.setAccessible(true);
        for (Object c : (Vector) commands.invoke(question)) {
            if (label.equals(((Command) c).getLabel())) {
                Emulator.display().commandAction((Command) c, question);
                return;
            }
        }
        throw new AssertionError("no command " + label);
    }

    @Test
    public void retryRestartsTheCameraAndExitQuits() throws Exception {
        // Set before the MIDlet starts, so the first camera start already fails.
        System.setProperty("camera.unavailable", "true");
        CameraPicture.show("041www.example.com/retry");
        Emulator.freshHome();
        Emulator.start("ralsavia.TagDecodeMidlet");
        // The retry answer is labelled with the back string.
        String retry = Localization.getStringAt(Localization.backIndex);
        Displayable asked = question(null);
        answer(asked, retry);
        // the camera is tried again: still held by another application, the question comes again
        asked = question(asked);
        // Cleared before answering, so this retry opens the camera.
        System.setProperty("camera.unavailable", "false");
        answer(asked, retry);
        Emulator.waitFor(CameraScreen.class);
        TagReader.key(TagReader.SELECT);
        TagScanTest.decoded("041www.example.com/retry");

        // a camera that cannot be opened (its player does not realize): the camera's error message
        String locator = Localization.getStringAt(Localization.camPlayerIndex);
        Localization.setOverride("L_CAM_CREATE_PLAYER", "file:///c/no-camera");
        try {
            ((CameraScreen) TagDecodeMidlet.cameraCanvas2).releasePlayer();
            new Action(6, "camera").execute();
            TagReader.message(Localization.getStringAt(TagDecodeMidlet.keyInitError));
        } finally {
            // Restored so the camera further on opens again with the usual locator.
            Localization.setOverride("L_CAM_CREATE_PLAYER", locator);
        }

        System.setProperty("camera.unavailable", "true");
        ((CameraScreen) TagDecodeMidlet.cameraCanvas2).releasePlayer();
        new Action(6, "camera").execute();
        // The exit answer ends the MIDlet, which left() then confirms.
        answer(question(asked), Localization.getStringAt(TagDecodeMidlet.exitLabelKey));
        assertTrue(TagReader.left());
    }
}

package ralsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.Arrays;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import com.sun.net.httpserver.HttpServer;

import app.action.Action;
import app.config.Localization;
import app.ui.AppImage;
import app.util.Log;
import camera.CameraCanvas2;
import harness.Emulator;

/** Scanning a Data Matrix with the camera, from the MIDlet's start; TagDecoder's rules on what it decoded. */
public class TagScanTest {
    static HttpServer server;
    static final Vector vibrations = new Vector();

    @BeforeClass
    public static void start() throws Exception {
        // the resolution stand-in answers for the 6-digit tag's code
        server = TagReader.tagServer("5410000000123456 url http://www.example.com/six\n", new Vector());
        // Before start, so the first frames the camera shows hold no tag.
        CameraPicture.showNothing();
        TagReader.start();
        // Encoded URLs are resolved by the local server on its chosen port.
        Localization.setOverride("L_MTAG_RESOLVE_URL", "http://127.0.0.1:" + server.getAddress().getPort() + "/resolve");
        TagDecodeMidlet.uuid = "a-device";
        // the phone's vibrator, watched
        final Device device = DeviceFactory.getDevice();
        // Every call on the device goes on to the real one; only vibrate's first argument is also
        // recorded, so the phone behaves as before while its vibrations are counted.
        DeviceFactory.setDevice((Device) Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] { Device.class },
                (proxy, method, args) -> {
                    if (method.getName().equals("vibrate")) {
                        vibrations.addElement(args[0]);
                    }
                    return method.invoke(device, args);
                }));
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    static CameraScreen camera() {
        new Action(6, "camera").execute();
        return (CameraScreen) Emulator.waitFor(CameraScreen.class);
    }

    /** Takes a picture with the Fire key of the camera screen, once the scan before has ended (Fire is ignored till then). */
    static void shoot() {
        // Fire is ignored while the previous scan still runs, so the key would be lost without
        // this wait.
        quiet();
        camera();
        // Cleared so decoded() cannot match the code of an earlier shot; the success test shoots
        // the same tag twice.
        CodeParser.rawCode = null;
        TagReader.key(TagReader.SELECT);
    }

    /** Waits until that code was decoded and handed on, and the scan has ended (its vibration and sound come after). */
    static void decoded(String code) {
        // Waits at most 200 × 50 ms, about 10 s, for both the code and the end of the scan, so the
        // vibration and sound that follow a decode have happened before the caller checks them.
        for (int i = 0; i < 200 && !(code.equals(CodeParser.rawCode) && !scanning()); i++) {
            Emulator.pause(50);
        }
        assertEquals(code, CodeParser.rawCode);
    }

    /** Waits until the scans before have ended. */
    static void quiet() {
        for (int i = 0; i < 200 && scanning(); i++) {
            Emulator.pause(50);
        }
    }

    /** True while a picture is taken or decoded (the camera screen's capture thread runs), or the next is asked (108). */
    static boolean scanning() {
        // Any live thread whose stack holds CameraPlayer.run or SendingThread.run counts as a scan
        // in progress.
        for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
            for (StackTraceElement call : stack) {
                if (call.getMethodName().equals("run") && (call.getClassName().equals("camera.CameraPlayer")
                        || call.getClassName().equals("ralsavia.SendingThread"))) {
                    return true;
                }
            }
        }
        return false;
    }

    static int logged(String text) {
        int n = 0;
        // Counts exact matches only; callers clear the buffer first so entries from earlier tests
        // are not counted.
        for (int i = 0; i < Log.logBuffer.length; i++) {
            n += text.equals(Log.logBuffer[i]) ? 1 : 0;
        }
        return n;
    }

    /** Saves the settings (0 yes, 1 no); in debug mode the form also offers the camera's mode (snapshot, automatic). */
    static void settings(int sound, int vibration, int cameraMode) {
        // Without debug mode the form has no third choice group and form.get(2) would not be the
        // camera mode.
        TagDecodeMidlet.debugMode = true;
        Form form = (Form) TagReader.choose(TagReader.menu(), "param");
        ((ChoiceGroup) form.get(0)).setSelectedIndex(sound, true);
        ((ChoiceGroup) form.get(1)).setSelectedIndex(vibration, true);
        ((ChoiceGroup) form.get(2)).setSelectedIndex(cameraMode, true);
        Emulator.command("Back");
    }

    @Test
    public void photoScanShowsTheResultOfEachKindOfTag() throws Exception {
        CameraPicture.show("041www.example.com/tag");
        shoot();
        TagReader.message(Localization.getStringAt(TagDecodeMidlet.encodedUrlTitleIndex));
        TagReader.key(TagReader.LEFT_SOFT);
        assertTrue(Emulator.told("http://www.example.com/tag"));

        CameraPicture.show("01612345678");
        shoot();
        assertEquals("612345678", ((ContactSaveForm) Emulator.waitFor(ContactSaveForm.class)).getText(0));

        // six digits are the code of an encoded URL, resolved by the server
        CameraPicture.show("123456");
        shoot();
        decoded("5410000000123456");
        TagReader.message("http://www.example.com/six");
    }

    @Test
    public void continuousModeDecodesEachNewFrameUntilATagIsSeen() throws Exception {
        settings(0, 0, 1);
        try {
            CameraPicture.showNothing();
            CameraScreen.decodeCount = 0;
            CodeParser.rawCode = null;
            CameraCanvas2 camera = camera();
            // Two decodes of an empty frame show that automatic mode keeps taking pictures without
            // a key press.
            for (int i = 0; i < 200 && CameraScreen.decodeCount < 2; i++) {
                Emulator.pause(50);
            }
            assertTrue(camera.isRunning());
            assertNull(CodeParser.rawCode);
            CameraPicture.show("041www.example.com/auto");
            decoded("041www.example.com/auto");
            // Once a tag is decoded, the camera stops taking frames.
            assertFalse(camera.isRunning());
        } finally {
            // Restores snapshot mode with sound and vibration on, which the other tests expect.
            settings(0, 0, 0);
        }
    }

    @Test
    public void noTagOrAnInvalidOneIsNotDecodedAndTheScanStartsAgain() throws Exception {
        CameraPicture.show("99 not a tag");
        shoot();
        TagReader.message(Localization.getStringAt(TagDecodeMidlet.keyNoTagText));
        CameraPicture.showNothing();
        // action 108: "please wait", then the next picture
        int shots = CameraScreen.decodeCount;
        // Two more decodes after the no-tag message show that the scan starts again by itself.
        for (int i = 0; i < 200 && CameraScreen.decodeCount < shots + 2; i++) {
            Emulator.pause(50);
        }
        assertTrue(CameraScreen.decodeCount >= shots + 2);
        assertNull(CodeParser.rawCode);
        CameraPicture.show("041www.example.com/again");
        decoded("041www.example.com/again");
    }

    @Test
    public void successVibratesAndSoundsOnlyWhenTheirSettingIsOn() throws Exception {
        quiet();
        vibrations.clear();
        Arrays.fill(Log.logBuffer, null);
        CameraPicture.show("041www.example.com/tag");
        shoot();
        decoded("041www.example.com/tag");
        assertEquals(Arrays.asList(150), vibrations);
        assertEquals(1, logged("dINFO: contentType = audio/x-wav"));

        settings(1, 1, 0);
        try {
            vibrations.clear();
            Arrays.fill(Log.logBuffer, null);
            shoot();
            decoded("041www.example.com/tag");
            assertTrue(vibrations.isEmpty());
            assertEquals(0, logged("dINFO: contentType = audio/x-wav"));
        } finally {
            settings(0, 0, 0);
        }
    }

    @Test
    public void cameraOptionsSetTheCameraControls() {
        TagDecodeMidlet.optionsEnabled = true;
        try {
            CameraScreen camera = camera();
            // the forms show the camera's current resolutions (each the index of its width, height pair)
            camera.getCameraControl().setVideoResolution(2);
            camera.getCameraControl().setStillResolution(1);
            Form form = camera.buildCameraForm();
            // The form is checked after the control changes again, so the selection seen is the
            // one taken when the form was built.
            camera.getCameraControl().setStillResolution(-1);
            assertEquals(2, ((ChoiceGroup) form.get(5)).getSelectedIndex());
            assertEquals(1, ((ChoiceGroup) form.get(7)).getSelectedIndex());

            TagReader.key(TagReader.LEFT_SOFT);
            List options = (List) Emulator.waitFor(List.class);

            form = option(options, 3);
            ((ChoiceGroup) form.get(1)).setSelectedIndex(1, true);
            camera.itemStateChanged(form.get(1));
            assertEquals(200, camera.getZoomControl().getDigitalZoom());

            form = option(options, 0);
            ChoiceGroup exposure = (ChoiceGroup) form.get(3);
            // Looked up by name so the test does not depend on the order of the supported modes.
            exposure.setSelectedIndex(Arrays.asList(camera.getCameraControl().getSupportedExposureModes()).indexOf("night"), true);
            camera.itemStateChanged(exposure);
            assertEquals("night", camera.getCameraControl().getExposureMode());

            form = option(options, 1);
            ChoiceGroup iso = (ChoiceGroup) form.get(5);
            iso.setSelectedIndex(iso.size() - 1, true);
            camera.itemStateChanged(iso);
            // The ISO entries are numbers as text; the last one is expected to become the
            // control's ISO value.
            assertEquals(Integer.parseInt(iso.getString(iso.size() - 1)), camera.getExposureControl().getISO());

            form = option(options, 2);
            ((ChoiceGroup) form.get(1)).setSelectedIndex(0, true);
            camera.itemStateChanged(form.get(1));
            assertTrue(camera.getFocusControl().getMacro());

            Emulator.command("Back");
            // Puts the zoom back to 100 so later pictures are not zoomed.
            camera.getZoomControl().setDigitalZoom(100);
        } finally {
            TagDecodeMidlet.optionsEnabled = false;
        }
    }

    /** Chooses an entry of the camera's option list; returns the form it opens. */
    static Form option(List options, int index) {
        // An option opens a form, so the list is brought back before the next entry is chosen.
        if (Emulator.current() != options) {
            Emulator.command("Back");
            Emulator.waitFor(List.class);
        }
        options.setSelectedIndex(index, true);
        Emulator.display().commandAction(List.SELECT_COMMAND, options);
        return (Form) Emulator.waitFor(Form.class);
    }

    /** What TagDecoder makes of the picture of a label holding text: the tag, or null when it is not one. */
    static String decode(String text) throws Exception {
        return decode(CameraPicture.of(text));
    }

    static String decode(byte[] png) throws Exception {
        TagDecodeMidlet.capturedImage = AppImage.fromBytes(png, 0, png.length);
        TagDecodeMidlet.rotatedSnapshot = new AppImage(TagDecodeMidlet.capturedImage.image);
        // Null when decodeImage reports failure, so a rejected text and a missing tag look the
        // same here.
        return TagDecodeMidlet.tagDecoder.decodeImage(false) ? TagDecodeMidlet.tagDecoder.result : null;
    }

    @Test
    public void pictureOfAnotherSizeIsScaledToTheDecodeSize() throws Exception {
        quiet();
        CameraCanvas2 camera = TagDecodeMidlet.cameraCanvas2;
        // Each row holds the picture's width and height, then the expected decode size: 400×240
        // becomes 320×240 and 240×400 becomes 240×320.
        int[][] sizes = { { 400, 240, 320, 240 }, { 240, 400, 240, 320 } };
        for (int[] size : sizes) {
            BufferedImage picture = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_RGB);
            picture.createGraphics().drawImage(ImageIO.read(new ByteArrayInputStream(CameraPicture.of("041x.example.com"))), 0, 0,
                    size[0], size[1], null);
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            ImageIO.write(picture, "png", png);
            camera.snapshot = png.toByteArray();
            AppImage image = TagDecodeMidlet.tagDecoder.getImageToDecode(true);
            assertEquals(size[2], image.image.getWidth());
            assertEquals(size[3], image.image.getHeight());
        }
        // Cleared so later scans use the camera picture again.
        camera.snapshot = null;
    }

    @Test
    public void decodedTextBecomesATagOnlyWhenItIsOne() throws Exception {
        // Six digits come out with the prefix 5410000000, making 16 characters in all.
        assertEquals("5410000000654321", decode("654321"));
        // Latin-1 letters of the symbol come out as the same letters (through UTF-8), a backslash as itself
        assertEquals("03+33612345678|Bonjour \u00e9t\u00e9", decode("03+33612345678|Bonjour \u00e9t\u00e9"));
        assertEquals("041x.example.com/a\\b", decode("041x.example.com/a\\b"));
        // A tag whose kind is unknown, a carriage return inside a phone tag, and only five digits
        // are each rejected.
        assertNull(decode("99 unknown kind"));
        assertNull(decode("01ABC\rDEF"));
        assertNull(decode("12345"));
    }

    @Test
    public void filtersKeepThePictureReadable() throws Exception {
        String[] filters = { "L_MTAG_FILTRE_NOISE", "L_MTAG_FILTRE_SHARPEN", "L_MTAG_FILTRE_SCALE", "L_MTAG_FILTRE_CLEANER" };
        try {
            for (int i = 0; i < filters.length; i++) {
                Localization.setOverride(filters[i], "true");
            }
            assertEquals("041www.example.com/filtered", decode("041www.example.com/filtered"));
        } finally {
            for (int i = 0; i < filters.length; i++) {
                Localization.setOverride(filters[i], "false");
            }
        }
    }

    @Test
    public void antiFlouSharpensAndKeepsABlurredNoisyPhotoReadable() throws Exception {
        Localization.setOverride("L_MTAG_FILTRE_SHARPEN", "true");
        try {
            assertEquals("041www.example.com/blurred", decode(CameraPicture.blurred("041www.example.com/blurred")));
        } finally {
            Localization.setOverride("L_MTAG_FILTRE_SHARPEN", "false");
        }
        // an edge between grey 100 and 200 comes out steeper: darker on its dark side, lighter on its light side
        int[] edge = new int[8];
        // Multiplying by 0x10101 puts the grey value in each of the red, green and blue bytes, so
        // 100 becomes 0x646464.
        Arrays.fill(edge, 0, 4, 100 * 0x10101);
        Arrays.fill(edge, 4, 8, 200 * 0x10101);
        int[] sharpened = new math.ImageFilter(edge, 8, 1).applyFilterD();
        // Only the low byte is checked; pixel 0 lies far from the edge and keeps its value.
        assertTrue((sharpened[3] & 255) < 100 && (sharpened[4] & 255) > 200 && (sharpened[0] & 255) == 100);
    }
}

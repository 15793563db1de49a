package ralsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.StringItem;

import org.junit.Test;

import harness.Emulator;

/** The debug mode with a fixed picture (MIDlet-IMAGE_CAMERA in the JAD) and its "Image & Info" form. */
public class TagScanDebugTest {

    @Test
    public void cameraPngIsDecodedAndShownWithTheSymbolOutline() throws Exception {
        File jad = File.createTempFile("debug", ".jad");
        jad.deleteOnExit();
        // The suite's JAD with MIDlet-IMAGE_CAMERA added, written to a temporary copy. The
        // property points there before start so that start reads it.
        Files.write(jad.toPath(), (new String(Files.readAllBytes(Paths.get(System.getProperty("suite.jad"))), "UTF-8")
                + "MIDlet-IMAGE_CAMERA: true\n").getBytes("UTF-8"));
        System.setProperty("suite.jad", jad.getPath());
        CameraPicture.showNothing();
        TagReader.start();
        // as when the reader starts in debug mode (L_DEV_DEBUG)
        TagDecodeMidlet.debugMode = true;
        // Decoder debug keeps the picture and trial information for the "info" form.
        TagDecoder.decoder.setDebug(true);
        TagScanTest.shoot();
        TagScanTest.decoded("041www.example.com/camera");

        MainMenuScreen menu = TagReader.menu();
        menu.refresh();
        Form details = (Form) TagReader.choose(menu, "info");
        // Form items: 0 the labelled title, 1 the image with the outline, 2 the decoding
        // information.
        assertEquals("IMAGE DECODEUR", ((StringItem) details.get(0)).getLabel());
        Image image = ((ImageItem) details.get(1)).getImage();
        int[] argb = new int[image.getWidth() * image.getHeight()];
        image.getRGB(argb, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
        // the timing sides in green, the L finder in magenta
        int green = 0, magenta = 0;
        for (int i = 0; i < argb.length; i++) {
            green += (argb[i] & 0xFFFFFF) == 0x00FF00 ? 1 : 0;
            magenta += (argb[i] & 0xFFFFFF) == 0xFF00FF ? 1 : 0;
        }
        // More than 100 pixels of each colour, so the outline is drawn, not a few stray pixels.
        assertTrue(green > 100 && magenta > 100);
        String info = ((StringItem) details.get(2)).getText();
        // The information must name the trial and the decoded code.
        assertTrue(info, info.indexOf("TRIAL:1") >= 0 && info.indexOf("CODE : 041www.example.com/camera") >= 0);
    }
}

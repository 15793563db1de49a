package harness;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Starts a MIDlet of the suite headless, in this JVM, the way the emulator starts it by class name with the suite's JAD
 * properties (--propertiesjad), and reaches its current screen. RMS is kept in files under user.home (target/emu-home).
 */
public final class Emulator {

    /** What the emulator told the user: platformRequest URLs ("...following URL: tel:123") and error messages. */
    public static final Vector messages = new Vector();

    static {
        // Registered once per JVM. messages is never cleared here, so told can match a message
        // left by an earlier test.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.addElement(text);
            }
        });
    }

    private Emulator() {
    }

    /** Removes the emulator's state (RMS stores, file system, stand-in data) under user.home. */
    public static void freshHome() {
        // listFiles returns null for a missing path or a plain file, so a home that does not exist
        // yet is no error; failed deletes are ignored.
        delete(new File(System.getProperty("user.home"), ".microemulator"));
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        for (int i = 0; children != null && i < children.length; i++) {
            delete(children[i]);
        }
        f.delete();
    }

    /** Starts the MIDlet class of the suite; the MIDlet's startApp has run when this returns. */
    public static MIDlet start(String midletClass) {
        // The tests read and set the MIDlet's static fields directly, which needs the MIDlet to
        // run on the same classes as the tests (system class loader).
        Headless.main(new String[] { "--usesystemclassloader", "--rms", "file", "--impl",
                "org.microemu.cldc.file.FileSystem", "--propertiesjad", System.getProperty("suite.jad"), midletClass });
        return MIDletBridge.getCurrentMIDlet();
    }

    public static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** The current Displayable, once the display's pending screen changes are done. */
    public static Displayable current() {
        // A fixed wait, not a check that the display is idle.
        pause(300);
        return display().getCurrent();
    }

    /** Waits up to ten seconds for a current Displayable of that type and returns it. */
    public static Displayable waitFor(Class type) {
        // 200 x 50 ms, about ten seconds.
        for (int i = 0; i < 200; i++) {
            Displayable d = display().getCurrent();
            if (type.isInstance(d)) {
                return d;
            }
            pause(50);
        }
        throw new AssertionError("no " + type.getName() + " on screen, current: " + display().getCurrent());
    }

    /** Presses and releases a key on the current screen. */
    public static void key(int keyCode) {
        DisplayAccess display = display(); // the key may end the MIDlet (Exit): it is released where it was pressed
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        pause(100);
    }

    /** Taps the screen at x, y. */
    public static void tap(int x, int y) {
        display().pointerPressed(x, y);
        display().pointerReleased(x, y);
        pause(100);
    }

    /** Fires the current screen's command with that label. */
    public static void command(String label) {
        Displayable d = current();
        try {
            // getCommands is not public in Displayable, so it is reached by reflection.
            Method m = Displayable.class.getDeclaredMethod("getCommands");
            m.setAccessible(true);
            Vector commands = (Vector) m.invoke(d);
            for (int i = 0; i < commands.size(); i++) {
                Command c = (Command) commands.elementAt(i);
                if (label.equals(c.getLabel())) {
                    display().commandAction(c, d);
                    pause(100);
                    return;
                }
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        throw new AssertionError("no command " + label + " on " + d);
    }

    /** Paints the current screen into an image of its size and returns its ARGB pixels. */
    public static int[] screenshot() {
        Displayable d = current();
        Image image = Image.createImage(d.getWidth(), d.getHeight());
        Graphics g = image.getGraphics();
        display().paint(g);
        // Row-major with scanlength equal to the width: pixel x, y is at y * width + x.
        int[] argb = new int[d.getWidth() * d.getHeight()];
        image.getRGB(argb, 0, d.getWidth(), 0, 0, d.getWidth(), d.getHeight());
        return argb;
    }

    /** True once some message of the emulator contains that text (waits up to five seconds). */
    public static boolean told(String text) {
        for (int i = 0; i < 100; i++) {
            for (int j = 0; j < messages.size(); j++) {
                // String.valueOf also copes with a message whose text is null.
                if (String.valueOf(messages.elementAt(j)).indexOf(text) >= 0) {
                    return true;
                }
            }
            pause(50);
        }
        return false;
    }

    public static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Keeps the interrupt flag set for the caller.
            Thread.currentThread().interrupt();
        }
    }
}

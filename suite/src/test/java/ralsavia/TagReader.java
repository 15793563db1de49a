package ralsavia;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Enumeration;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Displayable;
import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMList;

import org.microemu.MIDletBridge;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import app.action.Action;
import app.ui.menu.ListCanvas;
import app.ui2.TextPanel;
import harness.Emulator;

/** Drives the tag reader started through its MIDlet (test helper). */
final class TagReader {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2, LEFT = -3;

    /** Starts the tag reader on a fresh phone, with its settings saved once (as the first code asks). */
    static Displayable start() {
        Emulator.freshHome();
        Emulator.start("ralsavia.TagDecodeMidlet");
        // The first screen shown, taken before the settings are saved.
        Displayable first = settled();
        // Saving the settings once, then going back, leaves the reader ready for codes.
        choose(menu(), "param");
        Emulator.command("Back");
        return first;
    }

    /** Starts the tag-resolution stand-in on a free local port, on that table; it records each request's URI. */
    static HttpServer tagServer(String table, final Vector requests) throws Exception {
        File file = File.createTempFile("tags", ".txt");
        file.deleteOnExit();
        Files.write(file.toPath(), table.getBytes(StandardCharsets.UTF_8));
        // the stand-in is in the default package of stubs.jar
        final HttpHandler tags = (HttpHandler) Class.forName("TagServer").getConstructor(File.class).newInstance(file);
        // Port 0 lets the system choose a free port, on loopback only; backlog 0 means the system
        // default.
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.addElement(exchange.getRequestURI().toString());
            tags.handle(exchange);
        });
        server.start();
        return server;
    }

    /** Leaves the tag reader from its menu (Exit), then starts it again; false if it did not leave. */
    static boolean exitAndRestart() {
        MainMenuScreen menu = menu();
        move(menu, entry(menu, "exit"));
        Emulator.key(SELECT); // the reader ends: nothing to wait for on its display
        boolean left = left();
        Emulator.start("ralsavia.TagDecodeMidlet");
        Emulator.waitFor(CameraScreen.class);
        return left;
    }

    /** Waits until the tag reader has ended; false if it is still the running MIDlet. */
    static boolean left() {
        // Waits up to five seconds (100 x 50 ms).
        for (int i = 0; i < 100 && MIDletBridge.getCurrentMIDlet() instanceof TagDecodeMidlet; i++) {
            Emulator.pause(50);
        }
        return !(MIDletBridge.getCurrentMIDlet() instanceof TagDecodeMidlet);
    }

    /** Presses and releases a key, and waits until the reader has handled it (and shown the screen it chose). */
    static void key(int keyCode) {
        Emulator.key(keyCode);
        settled();
    }

    /** Moves the list's selection to that entry and selects it; returns the screen shown then. */
    static Displayable select(ListCanvas list, int index) {
        move(list, index);
        key(SELECT);
        return settled();
    }

    private static void move(ListCanvas list, int index) {
        while (list.getSelectedIndex() != index) {
            // Each step settles before the selection is read again.
            key(DOWN);
        }
    }

    /**
     * The current screen once the display has handled what was queued before (keys, screen changes), three times over:
     * a key's handler queues the screen change it makes, and the change queues the old screen's hiding.
     */
    static Displayable settled() {
        for (int i = 0; i < 3; i++) {
            CountDownLatch done = new CountDownLatch(1);
            // callSerially runs after the events already queued, so each round waits for those to
            // be handled.
            Emulator.display().getDisplay().callSerially(done::countDown);
            try {
                done.await(10, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        return Emulator.display().getCurrent();
    }

    static Displayable choose(ListCanvas menu, String value) {
        return select(menu, entry(menu, value));
    }

    private static int entry(ListCanvas menu, String value) {
        for (int i = 0; i < menu.size(); i++) {
            if (value.equals(menu.getValue(i))) {
                return i;
            }
        }
        throw new AssertionError("no entry " + value);
    }

    /** The code entry screen, emptied. */
    static CodeEntryScreen codeEntry() {
        new Action(6, "code").execute();
        // The static input is emptied, so digits from an earlier entry are not kept.
        CodeEntryScreen.inputCode = "";
        return (CodeEntryScreen) Emulator.waitFor(CodeEntryScreen.class);
    }

    /** The main menu, opened with the right soft key of the code entry screen. */
    static MainMenuScreen menu() {
        codeEntry();
        key(RIGHT_SOFT);
        return (MainMenuScreen) Emulator.waitFor(MainMenuScreen.class);
    }

    /** Types the digits on the code entry screen and confirms them; returns the screen shown then. */
    static Displayable type(String digits) {
        codeEntry();
        for (int i = 0; i < digits.length(); i++) {
            // A digit's char value is its MIDP key code: '0' to '9' are 48 to 57.
            key(digits.charAt(i));
        }
        key(LEFT_SOFT);
        return settled();
    }

    /** The text shown by the current text panel (message, SMS...). */
    static String shown() throws Exception {
        return text(Emulator.current());
    }

    private static String text(Object panel) throws Exception {
        // The panel's text field is private, so it is read by reflection.
        Field text = TextPanel.class.getDeclaredField("text");
        text.setAccessible(true);
        return (String) text.get(panel);
    }

    /** Waits for the message screen showing that text (it may show another message first, "Please wait..."). */
    static void message(String text) throws Exception {
        // Polls for ten seconds. After that, waitFor and assertEquals make the failure show the
        // text actually on screen.
        for (int i = 0; i < 200; i++) {
            Displayable d = Emulator.display().getCurrent();
            if (d instanceof MessageScreen && text.equals(text(d))) {
                return;
            }
            Emulator.pause(50);
        }
        Emulator.waitFor(MessageScreen.class);
        assertEquals(text, shown());
    }

    /** Opens the options of the current screen (centre key) and chooses the option at that position. */
    static Displayable option(int position) {
        key(SELECT);
        for (int i = 0; i < position; i++) {
            key(DOWN);
        }
        key(SELECT);
        return settled();
    }

    /** The SMS sent so far (the stand-in network's outbox). */
    static String outbox() throws Exception {
        File file = new File(System.getProperty("user.home"), ".microemulator/sms-outbox.txt");
        for (int i = 0; i < 100 && !file.exists(); i++) {
            Emulator.pause(50);
        }
        return file.exists() ? new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8) : "";
    }

    /** The address book's contacts, one "formatted name:number,number" each. */
    static String contacts() throws Exception {
        StringBuffer all = new StringBuffer();
        PIMList list = PIM.getInstance().openPIMList(PIM.CONTACT_LIST, PIM.READ_ONLY);
        for (Enumeration e = list.items(); e.hasMoreElements();) {
            Contact c = (Contact) e.nextElement();
            // A contact without a formatted name starts with ':'. Each number is followed by a
            // comma, e.g. ":0601,0602,\n".
            all.append(c.countValues(Contact.FORMATTED_NAME) > 0 ? c.getString(Contact.FORMATTED_NAME, 0) : "").append(':');
            for (int i = 0; i < c.countValues(Contact.TEL); i++) {
                all.append(c.getString(Contact.TEL, i)).append(',');
            }
            all.append('\n');
        }
        // Closed again, so the list is not held open after reading.
        list.close();
        return all.toString();
    }
}

package ralsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.net.ServerSocket;
import java.util.Vector;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import app.config.Localization;
import app.ui.menu.CommandBar;
import app.ui.menu.ListCanvas;
import app.ui2.TextPanel;
import app.util.TagAttributes;
import harness.Emulator;

/** Indirect tags (51-54) through the resolution stand-in, the device UUID, the User-Agent page: from the MIDlet's start. */
public class TagReaderIndirectTest {
    static HttpServer server;
    static String base;
    /**
     * The tag server records each request's path and query here. Nothing clears it between tests,
     * so the tests only check that a request is present, never its place or count.
     */
    static final Vector requests = new Vector();

    @BeforeClass
    public static void start() throws Exception {
        // One line per code the tests type. A short code pads to 16 digits: "541" becomes
        // 5410000000000001.
        server = TagReader.tagServer("5110000000000001 tel +33612345678\n5210000000000001 vcard John Smith|+33611111111|"
                + "+33122222222|john@example.com\n5310000000000001 sms +33633333333|Hi there\n"
                + "5410000000000001 url http://www.example.com/welcome\n", requests);
        // The port is only known once the server is bound, so the settings are built after it.
        base = "http://127.0.0.1:" + server.getAddress().getPort();
        TagReader.start();
        settings(base);
    }

    @AfterClass
    public static void stop() {
        server.stop(0);
    }

    static void settings(String server) {
        Localization.setOverride("L_MTAG_UUID_URL", server + "/uuid");
        Localization.setOverride("L_MTAG_RESOLVE_URL", server + "/resolve");
        Localization.setOverride("L_MTAG_USER_AGENT_URL", server + "/useragent");
    }

    @Test
    public void firstIndirectCodeFetchesTheUuidFirst() throws Exception {
        // "NONE" makes the first indirect code fetch a UUID before resolving. The fetched one is
        // 36 characters, the text form of a UUID, and is kept both in the field and as the UUID
        // attribute of record 1.
        TagDecodeMidlet.uuid = "NONE";
        TagReader.type("541");
        TagReader.message("http://www.example.com/welcome");
        String uuid = TagAttributes.findAttribute(new String(TagDecodeMidlet.historyStore.getRecord(1)), "UUID");
        assertEquals(36, uuid.length());
        assertEquals(uuid, TagDecodeMidlet.uuid);
        assertTrue(requests.contains("/resolve?key=mtag&code=5410000000000001&uuid=" + uuid + "&java=true"));
        // The left soft key hands the resolved address to the phone.
        TagReader.key(TagReader.LEFT_SOFT);
        assertTrue(Emulator.told("http://www.example.com/welcome"));
    }

    @Test
    public void eachIndirectTagThroughTheServer() throws Exception {
        TagDecodeMidlet.uuid = "a-device";
        TagReader.type("511");
        TagReader.message("+33612345678");
        TagReader.key(TagReader.LEFT_SOFT);
        assertTrue(Emulator.told("tel:+33612345678"));

        TagReader.type("521");
        // The vcard answer's '|' fields become list rows; row 2 holds the first phone number.
        ListCanvas card = (ListCanvas) Emulator.waitFor(VcardListScreen.class);
        assertEquals("+33611111111", card.getText(2));
        TagReader.select(card, 2);
        assertTrue(Emulator.told("tel:+33611111111"));

        TagReader.type("531");
        // The confirmation joins number and text with '$', although the server's answer separates
        // them with '|'.
        TagReader.message("+33633333333$Hi there");
        TagReader.key(TagReader.LEFT_SOFT);
        TagReader.message(Localization.getStringAt(TagDecodeMidlet.smsSentIndex));
        assertTrue(TagReader.outbox().contains("+33633333333\tHi there"));

        // as with L_MTAG_ANIMATIONS false: no animation, the code is resolved all the same
        Field animations = AnimationScreen.class.getDeclaredField("animationsEnabled");
        animations.setAccessible(true);
        // The field is static, hence the null receiver. It is restored in finally so later tests
        // keep their animations.
        animations.setBoolean(null, false);
        try {
            TagReader.type("541");
            TagReader.message("http://www.example.com/welcome");
        } finally {
            animations.setBoolean(null, true);
        }
    }

    @Test
    public void localModeShowsTheConfirmScreenThenOpensTheUrl() throws Exception {
        TagDecodeMidlet.uuid = "a-device";
        String[] kinds = {"TEL", "VCARD", "SMS", "URL"};
        for (int i = 0; i < 4; i++) {
            String setting = i == 0 ? "L_MTAG_INDIRECT_TEL_LOCAL" : "L_MTAG_INDIRECT_" + kinds[i] + "_LOCAL";
            Localization.setOverride(setting, "true");
            try {
                TagReader.type("5" + (i + 1) + "1");
                Emulator.waitFor(MessageScreen.class);
                TagReader.key(TagReader.LEFT_SOFT);
                // In local mode the phone gets the resolve address itself, with no uuid or java
                // parameter. For i = 0 the code is 5110000000000001.
                assertTrue(kinds[i], Emulator.told(base + "/resolve?key=mtag&code=5" + (i + 1) + "10000000000001"));
            } finally {
                // Reset after each kind, so the next kind and later tests go through the server
                // again.
                Localization.setOverride(setting, "false");
            }
        }
    }

    @Test
    public void connectionErrorsAndBadAnswersGetTheirMessages() throws Exception {
        TagDecodeMidlet.uuid = "a-device";
        // 5490000000000001 has no line in the server's table, so its answer is invalid.
        TagReader.type("549");
        TagReader.message(Localization.getString(TagDecodeMidlet.invalidResponseKey));

        TagDecodeMidlet.uuid = "NONE";
        // The user-agent page answers the UUID request with text that is not a UUID.
        Localization.setOverride("L_MTAG_UUID_URL", base + "/useragent");
        try {
            TagReader.type("541");
            TagReader.message(Localization.getString(TagDecodeMidlet.invalidResponseKey));
        } finally {
            settings(base);
        }

        TagDecodeMidlet.uuid = "a-device";
        // Port 0 takes a free port. This socket is bound but never accepts or replies, so the 500
        // ms connect timeout set next is what ends the request.
        ServerSocket silent = new ServerSocket(0);
        Localization.setOverride("L_MTAG_CONNECT_TIMEOUT", "500");
        try {
            settings("http://127.0.0.1:" + silent.getLocalPort());
            TagReader.type("541");
            TagReader.message(Localization.getString(TagDecodeMidlet.connectionErrorKey));
            // Once the socket is closed the connection is refused rather than timed out; the
            // message is the same.
            silent.close();
            TagReader.type("541");
            TagReader.message(Localization.getString(TagDecodeMidlet.connectionErrorKey));
        } finally {
            // Closing a ServerSocket twice has no effect, so this also covers a failure before the
            // close above.
            silent.close();
            settings(base);
            Localization.setOverride("L_MTAG_CONNECT_TIMEOUT", "10000");
        }
    }

    @Test
    public void userAgentPageIsShown() throws Exception {
        TagDecodeMidlet.debugMode = CommandBar.debugEnabled = true;
        try {
            MainMenuScreen menu = TagReader.menu();
            menu.refresh();
            TagReader.choose(menu, "user-agent");
            Emulator.waitFor(TextPanel.class);
            // The panel shows before its text has come from the server, so this waits up to 100 x
            // 50 ms = 5 s for both.
            for (int i = 0; i < 100 && !(Emulator.current() instanceof TextPanel && TagReader.shown() != null); i++) {
                Emulator.pause(50);
            }
            assertTrue(TagReader.shown(), TagReader.shown().startsWith("User-Agent: "));
        } finally {
            TagDecodeMidlet.debugMode = CommandBar.debugEnabled = false;
        }
    }
}

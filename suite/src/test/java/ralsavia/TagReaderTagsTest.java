package ralsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.Test;

import app.action.Action;
import app.config.Localization;
import camera.CameraCanvas2;
import harness.Emulator;

/** Code entry and the direct tags (phone, vCard, SMS, URL), recommend by SMS: from the MIDlet's start. */
public class TagReaderTagsTest {

    @BeforeClass
    public static void start() {
        TagReader.start();
        // A known UUID, so no code here makes a UUID request first.
        TagDecodeMidlet.uuid = "a-device";
    }

    static void parse(String code) {
        TagDecodeMidlet.codeParser.parse(code);
    }

    @Test
    public void codeEntryFromTheMenuExpandsThePrefixPadsAndParses() throws Exception {
        // from the first screen (the camera's), its right soft key opens the menu, and Code the code entry
        new Action(6, "camera").execute();
        Emulator.waitFor(CameraScreen.class);
        TagReader.key(TagReader.RIGHT_SOFT);
        TagReader.choose((MainMenuScreen) Emulator.waitFor(MainMenuScreen.class), "code");
        assertTrue(TagReader.settled() instanceof CodeEntryScreen);
        // Clears what earlier tests left; LEFT deletes the last character.
        while (CodeEntryScreen.inputCode.length() > 0) {
            TagReader.key(TagReader.LEFT);
        }
        for (char key : "01612".toCharArray()) {
            TagReader.key(key);
        }
        // "01612", one deletion and "3" give "01613".
        TagReader.key(TagReader.LEFT);
        TagReader.key('3');
        assertEquals("01613", CodeEntryScreen.inputCode);
        TagReader.key(TagReader.LEFT_SOFT);
        // The prefix "01" is kept and "613" is right-aligned with 11 zeros between them: 2 + 11 +
        // 3 = 16 digits.
        assertEquals("0100000000000613", CodeParser.rawCode);
        assertTrue(Emulator.waitFor(ContactSaveForm.class) != null);

        TagReader.type("5712");
        // "57" expands to "574", then 11 zeros and "12": 3 + 11 + 2 = 16 digits.
        assertEquals("5740000000000012", CodeParser.rawCode);
        TagReader.message(Localization.getStringAt(TagDecodeMidlet.unsupportedCodeIndex));
        // a full 16-digit code is kept as typed
        TagReader.type("5740000000000034");
        assertEquals("5740000000000034", CodeParser.rawCode);
        // A single digit is too short to parse.
        TagReader.type("0");
        TagReader.message(Localization.getString(TagDecodeMidlet.shortCodeKey));
    }

    @Test
    public void invalidAndUnsupportedPrefixesGetTheirMessages() throws Exception {
        // A first digit of 2 is invalid; "06" is well formed but unsupported.
        parse("2000000000000001");
        TagReader.message(Localization.getStringAt(TagDecodeMidlet.invalidCodeIndex));
        parse("0600000000000001");
        TagReader.message(Localization.getStringAt(TagDecodeMidlet.unsupportedCodeIndex));
    }

    @Test
    public void phoneTagCallsSavesAndEdits() throws Exception {
        ContactSaveForm form = (ContactSaveForm) TagReader.type("01612345678");
        // The field shows the 14 digits after "01": 0100000612345678 without its prefix.
        assertEquals("00000612345678", form.getText(0));
        TagReader.key(TagReader.LEFT_SOFT);
        assertTrue(Emulator.told("tel:00000612345678"));

        // in the emulator's window the call's dialog takes the centre key's release: its next press comes as a repeat
        Emulator.display().keyRepeated(TagReader.SELECT);
        // DOWN moves to the save entry, which the centre key then picks.
        TagReader.key(TagReader.DOWN);
        TagReader.key(TagReader.SELECT);
        TagReader.message(Localization.getStringAt(TagDecodeMidlet.contactSavedIndex));
        assertTrue(TagReader.contacts().contains("00000612345678:"));

        TagReader.type("01612345679");
        // Option 2 opens the contact composer, with the number already in field 0.
        VcardComposerForm composer = (VcardComposerForm) TagReader.option(2);
        assertEquals("00000612345679", ((TextField) composer.get(0)).getString());
        ((TextField) composer.get(0)).setString("Jane Doe");
        ((TextField) composer.get(1)).setString("0612345679");
        Emulator.command("Save");
        TagReader.message(Localization.getStringAt(TagDecodeMidlet.contactSavedIndex));
        assertTrue(TagReader.contacts().contains("Jane Doe:0612345679,"));
    }

    @Test
    public void withTheCameraOffEditedContactAndSmsGoBackToTheCodeEntry() throws Exception {
        CameraCanvas2 camera = TagDecodeMidlet.cameraCanvas2;
        TagDecodeMidlet.cameraCanvas2 = null; // as with L_STR_CAM_OFF true: no camera screen
        try {
            TagReader.type("0106123456");
            TagReader.option(2);
            Emulator.command("Save");
            TagReader.message(Localization.getStringAt(TagDecodeMidlet.contactSavedIndex));
            // With no camera screen, back from the message returns to the code entry.
            TagReader.key(TagReader.RIGHT_SOFT);
            Emulator.waitFor(CodeEntryScreen.class);

            // "03" codes carry the number and text separated by '|'.
            parse("03+33633333333|To edit");
            Emulator.waitFor(SmsScreen.class);
            TagReader.option(0);
            Emulator.command("Send");
            TagReader.message(Localization.getStringAt(TagDecodeMidlet.smsSentIndex));
            TagReader.key(TagReader.LEFT_SOFT);
            Emulator.waitFor(CodeEntryScreen.class);
        } finally {
            TagDecodeMidlet.cameraCanvas2 = camera;
        }
    }

    @Test
    public void phoneTagWithTheCallingScreen() {
        Localization.setOverride("L_MTAG_CALLING_SCREEN", "true");
        try {
            TagReader.type("01698765432");
            TagReader.key(TagReader.LEFT_SOFT);
            // The calling screen shows while the call is handed over, then the reader returns to
            // the code entry.
            Emulator.waitFor(SplashForm.class);
            assertTrue(Emulator.told("tel:00000698765432"));
            Emulator.waitFor(CodeEntryScreen.class);
        } finally {
            Localization.setOverride("L_MTAG_CALLING_SCREEN", "false");
        }
    }

    @Test
    public void vCardTagIsSavedAndEdited() throws Exception {
        parse("02John Smith|0611111111|0122222222|john@example.com");
        // A "02" code's four '|' fields become four rows.
        VCardScreen card = (VCardScreen) Emulator.waitFor(VCardScreen.class);
        assertEquals(4, card.size());
        TagReader.key(TagReader.LEFT_SOFT);
        TagReader.message(Localization.getStringAt(TagDecodeMidlet.contactSavedIndex));
        // The contact is saved under its name with both phone numbers.
        assertTrue(TagReader.contacts().contains("John Smith:0611111111,0122222222,"));

        parse("02Ann Lee|0633333333|0144444444|ann@example.com");
        Emulator.waitFor(VCardScreen.class);
        // Option 0 opens the composer; field 1 is the first phone number.
        VcardComposerForm composer = (VcardComposerForm) TagReader.option(0);
        assertEquals("0633333333", ((TextField) composer.get(1)).getString());
        ((TextField) composer.get(1)).setString("0655555555");
        Emulator.command("Save");
        TagReader.message(Localization.getStringAt(TagDecodeMidlet.contactSavedIndex));
        assertTrue(TagReader.contacts().contains("Ann Lee:0655555555,0144444444,"));
    }

    @Test
    public void smsTagIsSentOrEditedFirst() throws Exception {
        parse("03+33611111111|Hello there");
        Emulator.waitFor(SmsScreen.class);
        TagReader.key(TagReader.LEFT_SOFT);
        TagReader.message(Localization.getStringAt(TagDecodeMidlet.smsSentIndex));
        assertTrue(TagReader.outbox().contains("+33611111111\tHello there"));

        parse("03+33622222222|To edit");
        Emulator.waitFor(SmsScreen.class);
        SmsForm form = (SmsForm) TagReader.option(0);
        ((TextField) form.get(0)).setString("Edited text");
        Emulator.command("Send");
        TagReader.message(Localization.getStringAt(TagDecodeMidlet.smsSentIndex));
        assertTrue(TagReader.outbox().contains("+33622222222\tEdited text"));
    }

    @Test
    public void urlTagOpensTheUrlWithItsScheme() throws Exception {
        // With "043" the address gets the https scheme, and the text after '|' is its title.
        parse("043example.com/page|Example");
        TagReader.message(Localization.getStringAt(TagDecodeMidlet.encodedUrlTitleIndex));
        TagReader.key(TagReader.LEFT_SOFT);
        assertTrue(Emulator.told("https://example.com/page"));
        // 045: a streaming address
        parse("045example.com/live");
        TagReader.message(Localization.getStringAt(TagDecodeMidlet.encodedUrlTitleIndex));
        TagReader.key(TagReader.LEFT_SOFT);
        assertTrue(Emulator.told("rtsp://example.com/live"));
    }

    @Test
    public void recommendBySmsSendsTheConfiguredText() throws Exception {
        TextBox input = (TextBox) TagReader.choose(TagReader.menu(), "send");
        input.setString("+33699999999");
        Emulator.command("OK");
        TagReader.message(Localization.getStringAt(TagDecodeMidlet.smsSentIndex));
        // The sent text is the configured recommendation string, written after the number and a
        // tab.
        assertTrue(TagReader.outbox().contains("+33699999999\t" + Localization.getString(TagDecodeMidlet.recommendTextIndex)));
    }
}

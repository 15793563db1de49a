package ralsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Test;

import app.config.Localization;
import app.util.TextFileReader;
import harness.Emulator;

/** Settings saved in record 1 and shown again after the tag reader was left from its menu and started again. */
public class TagReaderSettingsTest {

    @Test
    public void settingsSurviveExitAndRestart() {
        // A fresh home, so record 1 starts from the defaults and not from what earlier tests
        // saved.
        Emulator.freshHome();
        Emulator.start("ralsavia.TagDecodeMidlet");
        ParameterForm form = (ParameterForm) TagReader.choose(TagReader.menu(), "param");
        ((ChoiceGroup) form.get(0)).setSelectedIndex(1, true);
        Emulator.command("Back");
        assertTrue(new String(TagDecodeMidlet.historyStore.getRecord(1)).indexOf("state_sound=\"No\" state_vibreur=\"Yes\"") > 0);

        // Cleared so the restart must read the state back from the record, not keep the one in
        // memory.
        TagDecodeMidlet.soundState = null;
        assertTrue(TagReader.exitAndRestart());
        form = (ParameterForm) TagReader.choose(TagReader.menu(), "param");
        assertEquals(1, ((ChoiceGroup) form.get(0)).getSelectedIndex());
        // The second group was never touched and keeps index 0.
        assertEquals(0, ((ChoiceGroup) form.get(1)).getSelectedIndex());
    }

    /** A settings file edited with other line ends: LF, an empty CRLF line, none after the last line. */
    @Test
    public void settingsFileIsReadWhateverItsLineEnds() throws Exception {
        // Written at the class-path root so "/edited.txt" is found as a resource.
        Files.write(new File(new File(TagReaderSettingsTest.class.getResource("/").toURI()), "edited.txt").toPath(),
                "L_EDITED_A 1\nL_EDITED_B 2\r\n\r\nL_EDITED_C 3".getBytes(StandardCharsets.UTF_8));
        // Registered with "0", so each check shows the file's value replaced it.
        Localization.register("L_EDITED_A", "0", 0);
        Localization.register("L_EDITED_B", "0", 0);
        Localization.register("L_EDITED_C", "0", 0);
        Localization.loadFile("/edited.txt");
        assertEquals("1 2 3", Localization.getString("L_EDITED_A") + " " + Localization.getString("L_EDITED_B") + " "
                + Localization.getString("L_EDITED_C"));
        TextFileReader reader = new TextFileReader("/edited.txt");
        assertEquals("L_EDITED_A 1", reader.readLine());
        assertEquals("L_EDITED_B 2", reader.readLine());
        assertEquals("L_EDITED_C 3", reader.readLine());
        // The empty CRLF line is skipped, and "$" comes back once the file has no more lines.
        assertEquals("$", reader.readLine());
    }
}

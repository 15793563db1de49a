package ralsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextField;

import org.junit.Test;

import app.config.Localization;
import app.util.TagAttributes;
import harness.Emulator;

/** History: every parsed code saved in RMS, listed, opened again, deleted, renamed (sfr skin), kept over a restart. */
public class TagReaderHistoryTest {

    static HistoryList history() {
        return (HistoryList) TagReader.choose(TagReader.menu(), "histo");
    }

    /** Chooses an option of the history's options menu (left soft key). */
    static void option(int position) {
        TagReader.key(TagReader.LEFT_SOFT);
        for (int i = 0; i < position; i++) {
            TagReader.key(TagReader.DOWN);
        }
        TagReader.key(TagReader.SELECT);
    }

    @Test
    public void historyListsOpensDeletesRenamesAndSurvivesARestart() throws Exception {
        TagReader.start();
        TagDecodeMidlet.uuid = "a-device";
        TagDecodeMidlet.codeParser.parse("0100000012345678");
        TagDecodeMidlet.codeParser.parse("03+33611111111|Hi");
        TagDecodeMidlet.codeParser.parse("041example.com/a/longer");
        // Parsed again: the list still has three entries, newest first, and the repeated code
        // keeps its place at the bottom.
        TagDecodeMidlet.codeParser.parse("0100000012345678");

        HistoryList list = history();
        assertEquals(3, list.size());
        assertEquals("WEB DIRECT", TagAttributes.findAttribute(list.getText(0), "type"));
        assertEquals("http://example.com/a/longer", TagAttributes.findAttribute(list.getText(0), "content"));
        assertEquals("+33611111111|Hi", TagAttributes.findAttribute(list.getText(1), "content"));
        assertEquals("TEL DIRECT", TagAttributes.findAttribute(list.getText(2), "type"));

        // The stored raw code is parsed again and leads to the contact form.
        TagReader.select(list, 2);
        assertEquals("0100000012345678", CodeParser.rawCode);
        Emulator.waitFor(ContactSaveForm.class);

        list = history();
        TagReader.key(TagReader.DOWN);
        // With the default skin, option 1 deletes the selected entry after the yes confirmation.
        option(1);
        Emulator.command(Localization.getStringAt(TagDecodeMidlet.yesLabelIndex));
        assertEquals(2, list.size());
        // The store holds one record more than the list shows: 3 records for 2 entries here, 1 for
        // 0 at the end.
        assertEquals(3, TagDecodeMidlet.historyStore.enumerateRecords().numRecords());

        // With the sfr skin, option 1 opens the rename form instead of deleting.
        Localization.setOverride("L_MTAG_OPERATOR", "sfr");
        try {
            list = history();
            option(1);
            HistoryEditForm form = (HistoryEditForm) Emulator.waitFor(HistoryEditForm.class);
            // a URL longer than the 20-character name field: as much of it as fits
            assertEquals("http://example.com/a", ((TextField) form.get(0)).getString());
            ((TextField) form.get(0)).setString("My page");
            // Going back saves the edited name into the entry's history attribute.
            Emulator.command("Back");
            list = (HistoryList) Emulator.waitFor(HistoryList.class);
            assertEquals("My page", TagAttributes.findAttribute(list.getText(0), "history"));
        } finally {
            // Set back to orange even when an assertion fails.
            Localization.setOverride("L_MTAG_OPERATOR", "orange");
        }

        // The history is read back from RMS after the restart.
        assertTrue(TagReader.exitAndRestart());
        list = history();
        assertEquals(2, list.size());
        // Option 2 deletes every entry once confirmed.
        option(2);
        Emulator.command(Localization.getStringAt(TagDecodeMidlet.yesLabelIndex));
        assertEquals(0, list.size());
        assertEquals(1, TagDecodeMidlet.historyStore.enumerateRecords().numRecords());
    }
}

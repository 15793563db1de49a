package ralsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;

import org.junit.Test;

import harness.Emulator;

/** Settings saved in record 1 and shown again after the tag reader was left from its menu and started again. */
public class TagReaderSettingsTest {

    @Test
    public void settingsSurviveExitAndRestart() {
        Emulator.freshHome();
        Emulator.start("ralsavia.TagDecodeMidlet");
        ParameterForm form = (ParameterForm) TagReader.choose(TagReader.menu(), "param");
        ((ChoiceGroup) form.get(0)).setSelectedIndex(1, true);
        Emulator.command("Back");
        assertTrue(new String(TagDecodeMidlet.historyStore.getRecord(1)).indexOf("state_sound=\"No\" state_vibreur=\"Yes\"") > 0);

        TagDecodeMidlet.soundState = null;
        assertTrue(TagReader.exitAndRestart());
        form = (ParameterForm) TagReader.choose(TagReader.menu(), "param");
        assertEquals(1, ((ChoiceGroup) form.get(0)).getSelectedIndex());
        assertEquals(0, ((ChoiceGroup) form.get(1)).getSelectedIndex());
    }
}

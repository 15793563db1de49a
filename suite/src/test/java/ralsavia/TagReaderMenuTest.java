package ralsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

import app.action.Action;
import app.ui.menu.CommandBar;
import app.ui.menu.ListCanvas;
import app.ui2.HelpScreen;
import harness.Emulator;

/** The tag reader's start and its menu jobs, from the MIDlet's own start. */
public class TagReaderMenuTest {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7, SELECT = -5, UP = -1, DOWN = -2;

    static Displayable first;

    @BeforeClass
    public static void start() {
        Emulator.freshHome();
        Emulator.start("ralsavia.TagDecodeMidlet");
        first = Emulator.current();
    }

    /** Moves the list's selection to that entry and selects it; returns the screen shown then. */
    static Displayable select(ListCanvas list, int index) {
        while (list.getSelectedIndex() != index) {
            Emulator.key(DOWN);
        }
        Emulator.key(SELECT);
        return Emulator.current();
    }

    static Displayable choose(ListCanvas menu, String value) {
        for (int i = 0; i < menu.size(); i++) {
            if (value.equals(menu.getValue(i))) {
                return select(menu, i);
            }
        }
        throw new AssertionError("no entry " + value);
    }

    /** The main menu, opened with the right soft key of the code entry screen. */
    static MainMenuScreen menu() {
        new Action(6, "code").execute();
        Emulator.waitFor(CodeEntryScreen.class);
        Emulator.key(RIGHT_SOFT);
        return (MainMenuScreen) Emulator.waitFor(MainMenuScreen.class);
    }

    static int lastMessage() throws Exception {
        Field f = MessageScreen.class.getDeclaredField("lastRequest");
        f.setAccessible(true);
        return f.getInt(null);
    }

    @Test
    public void startsOnTheCodeEntryScreen() {
        assertTrue(first instanceof CodeEntryScreen);
        assertFalse(TagDecodeMidlet.cameraMode);
    }

    @Test
    public void menuEntriesOpenWhatTheyNameAndBackReturns() throws Exception {
        MainMenuScreen menu = menu();
        assertTrue(choose(menu, "histo") instanceof HistoryList);
        Emulator.key(RIGHT_SOFT);
        assertSame(menu, Emulator.waitFor(MainMenuScreen.class));

        assertTrue(choose(menu, "send") instanceof TextBox);
        Emulator.command("Cancel");
        assertSame(menu, Emulator.waitFor(MainMenuScreen.class));

        assertTrue(choose(menu, "param") instanceof ParameterForm);
        Emulator.command("Back");
        assertSame(menu, Emulator.waitFor(MainMenuScreen.class));

        assertTrue(choose(menu, "about") instanceof MessageScreen);
        assertEquals(MessageScreen.textScreen, lastMessage());
        Emulator.key(RIGHT_SOFT);
        assertSame(menu, Emulator.waitFor(MainMenuScreen.class));

        SecondaryMenuForm helpMenu = (SecondaryMenuForm) choose(menu, "help");
        assertTrue(choose(helpMenu, "help") instanceof HelpScreen);
        Emulator.key(RIGHT_SOFT);
        assertSame(helpMenu, Emulator.waitFor(SecondaryMenuForm.class));
        Emulator.key(RIGHT_SOFT);
        assertSame(menu, Emulator.waitFor(MainMenuScreen.class));
        Emulator.key(RIGHT_SOFT);
        Emulator.waitFor(CodeEntryScreen.class);
    }

    @Test
    public void helpPageIsLaidOutAndScrolls() {
        HelpScreen help = (HelpScreen) choose((SecondaryMenuForm) choose(menu(), "help"), "help");
        int[] top = Emulator.screenshot();
        for (int i = 0; i < 6; i++) {
            Emulator.key(DOWN);
        }
        assertFalse(Arrays.equals(top, Emulator.screenshot()));
        for (int i = 0; i < 6; i++) {
            Emulator.key(UP);
        }
        assertTrue(Arrays.equals(top, Emulator.screenshot()));
        assertSame(help, Emulator.current());
    }

    @Test
    public void aboutShowsTheVersion() throws Exception {
        choose(menu(), "about");
        assertEquals(MessageScreen.textScreen, lastMessage());
        assertEquals("1.0.0", TagDecodeMidlet.version);
    }

    @Test
    public void updateHandsTheUpdateUrlToThePhone() {
        choose(menu(), "update");
        assertTrue(Emulator.told("http://127.0.0.1:18080/update?version=1.0.0"));
    }

    @Test
    public void debugMenuShowsLogPropertiesAndLocalization() {
        TagDecodeMidlet.debugMode = CommandBar.debugEnabled = true;
        try {
            MainMenuScreen menu = menu();
            menu.refresh();
            assertEquals("info", menu.getValue(menu.size() - 1));
            Emulator.key('#');
            ListCanvas debug = (ListCanvas) Emulator.current();
            ListCanvas log = (ListCanvas) select(debug, 0);
            assertTrue(log.size() > 0);
            Emulator.key(RIGHT_SOFT);
            ListCanvas properties = (ListCanvas) select(debug, 1);
            assertEquals("microedition.platform", properties.getText(0));
            Emulator.key(RIGHT_SOFT);
            ListCanvas localization = (ListCanvas) select(debug, 2);
            assertEquals("L_DEV_DEBUG", localization.getText(findEntry(localization, "L_DEV_DEBUG")));
        } finally {
            TagDecodeMidlet.debugMode = CommandBar.debugEnabled = false;
        }
    }

    static int findEntry(ListCanvas list, String text) {
        for (int i = 0; i < list.size(); i++) {
            if (text.equals(list.getText(i))) {
                return i;
            }
        }
        return -1;
    }
}

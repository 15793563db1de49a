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
import app.action.Registry;
import app.ui.menu.CommandBar;
import app.ui.menu.ListCanvas;
import app.ui2.HelpScreen;
import harness.Emulator;

/** The tag reader's start and its menu jobs, from the MIDlet's own start. */
public class TagReaderMenuTest {
    static Displayable first;

    @BeforeClass
    public static void start() {
        first = TagReader.start();
    }

    static int lastMessage() throws Exception {
        Field f = MessageScreen.class.getDeclaredField("lastRequest");
        f.setAccessible(true);
        return f.getInt(null);
    }

    @Test
    public void startsOnTheCameraScreen() {
        assertTrue(first instanceof CameraScreen);
        assertTrue(TagDecodeMidlet.cameraMode);
    }

    @Test
    public void menuEntriesOpenWhatTheyNameAndBackReturns() throws Exception {
        MainMenuScreen menu = TagReader.menu();
        assertTrue(TagReader.choose(menu, "histo") instanceof HistoryList);
        TagReader.key(TagReader.RIGHT_SOFT);
        assertSame(menu, Emulator.waitFor(MainMenuScreen.class));

        assertTrue(TagReader.choose(menu, "send") instanceof TextBox);
        Emulator.command("Cancel");
        assertSame(menu, Emulator.waitFor(MainMenuScreen.class));

        assertTrue(TagReader.choose(menu, "param") instanceof ParameterForm);
        Emulator.command("Back");
        assertSame(menu, Emulator.waitFor(MainMenuScreen.class));

        assertTrue(TagReader.choose(menu, "about") instanceof MessageScreen);
        assertEquals(MessageScreen.textScreen, lastMessage());
        TagReader.key(TagReader.RIGHT_SOFT);
        assertSame(menu, Emulator.waitFor(MainMenuScreen.class));

        SecondaryMenuForm helpMenu = (SecondaryMenuForm) TagReader.choose(menu, "help");
        assertTrue(TagReader.choose(helpMenu, "help") instanceof HelpScreen);
        TagReader.key(TagReader.RIGHT_SOFT);
        assertSame(helpMenu, Emulator.waitFor(SecondaryMenuForm.class));
        TagReader.key(TagReader.RIGHT_SOFT);
        assertSame(menu, Emulator.waitFor(MainMenuScreen.class));
    }

    @Test
    public void helpPageIsLaidOutAndScrolls() {
        HelpScreen help = (HelpScreen) TagReader.choose((SecondaryMenuForm) TagReader.choose(TagReader.menu(), "help"), "help");
        int[] top = Emulator.screenshot();
        for (int i = 0; i < 6; i++) {
            TagReader.key(TagReader.DOWN);
        }
        assertFalse(Arrays.equals(top, Emulator.screenshot()));
        for (int i = 0; i < 6; i++) {
            TagReader.key(TagReader.UP);
        }
        assertTrue(Arrays.equals(top, Emulator.screenshot()));
        assertSame(help, TagReader.settled());
    }

    @Test
    public void aboutShowsTheInfoLinesWithTheVersion() throws Exception {
        TagReader.choose(TagReader.menu(), "about");
        assertEquals(MessageScreen.textScreen, lastMessage());
        // the suite's MIDlet-Version, drawn in place of the lines' "xx.xx.xx"
        assertEquals("1.0.0", TagDecodeMidlet.version);
        int[] shown = Emulator.screenshot();
        TagDecodeMidlet.version = "2.0.0";
        try {
            assertFalse(Arrays.equals(shown, Emulator.screenshot()));
        } finally {
            TagDecodeMidlet.version = "1.0.0";
        }
    }

    @Test
    public void updateHandsTheUpdateUrlToThePhone() {
        TagReader.choose(TagReader.menu(), "update");
        assertTrue(Emulator.told("http://127.0.0.1:18080/update?version=1.0.0"));
    }

    @Test
    public void debugMenuShowsLogPropertiesAndLocalization() {
        TagDecodeMidlet.debugMode = CommandBar.debugEnabled = true;
        try {
            MainMenuScreen menu = TagReader.menu();
            menu.refresh();
            assertEquals("info", menu.getValue(menu.size() - 1));
            TagReader.key('#');
            ListCanvas debug = (ListCanvas) TagReader.settled();
            ListCanvas log = (ListCanvas) TagReader.select(debug, 0);
            assertTrue(log.size() > 0);
            TagReader.key(TagReader.RIGHT_SOFT);
            ListCanvas properties = (ListCanvas) TagReader.select(debug, 1);
            assertEquals("microedition.platform", properties.getText(0));
            TagReader.key(TagReader.RIGHT_SOFT);
            ListCanvas localization = (ListCanvas) TagReader.select(debug, 2);
            assertEquals("L_DEV_DEBUG", localization.getText(findEntry(localization, "L_DEV_DEBUG")));
        } finally {
            TagDecodeMidlet.debugMode = CommandBar.debugEnabled = false;
        }
    }

    @Test
    public void actionEngineCalculatesAndBranches() throws Exception {
        Registry.register("count");
        Registry.register("size");
        Registry.setText("count", "4");
        Registry.registerValue(3, "big", new Action(8, "size=big"));
        Registry.registerValue(3, "small", new Action(8, "@size=small"));
        new Action(12, "@count=@count*2+1").execute();
        assertEquals("9", Registry.getText("count"));
        new Action(11, "@count>10?@big:@small").execute();
        assertEquals("small", Registry.getText("size"));
        new Action(11, "@count==9?@big:@small").execute();
        assertEquals("big", Registry.getText("size"));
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

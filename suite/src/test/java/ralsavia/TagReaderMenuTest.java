package ralsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

import app.action.Action;
import app.action.Registry;
import app.axml.AxmlParser;
import app.data.ItemList;
import app.data.PageXml;
import app.ui.AppImage;
import app.ui.menu.CommandBar;
import app.ui.menu.ListCanvas;
import app.ui2.HelpScreen;
import app.ui2.ScreenLayout;
import app.util.TagAttributes;
import harness.Emulator;

/** The tag reader's start and its menu jobs, from the MIDlet's own start. */
public class TagReaderMenuTest {
    /**
     * The displayable returned by start, kept for startsOnTheCameraScreen.
     */
    static Displayable first;

    @BeforeClass
    public static void start() {
        first = TagReader.start();
    }

    /**
     * Reads MessageScreen's private static lastRequest, the kind of message last shown.
     */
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
        // Each screen has its own way back: the right soft key here, the LCDUI Cancel and Back
        // commands for the TextBox and the form.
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

        // Help is a submenu, so back returns one level at a time: to it first, then to the main
        // menu.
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
        // Six steps down must change the picture, and six steps up must restore it pixel for
        // pixel.
        assertFalse(Arrays.equals(top, Emulator.screenshot()));
        for (int i = 0; i < 6; i++) {
            TagReader.key(TagReader.UP);
        }
        assertTrue(Arrays.equals(top, Emulator.screenshot()));
        // Scrolling must not have opened another screen.
        assertSame(help, TagReader.settled());
    }

    @Test
    public void aboutShowsTheInfoLinesWithTheVersion() throws Exception {
        TagReader.choose(TagReader.menu(), "about");
        assertEquals(MessageScreen.textScreen, lastMessage());
        // the suite's MIDlet-Version, drawn in place of the lines' "xx.xx.xx"
        assertEquals("1.0.0", TagDecodeMidlet.version);
        int[] shown = Emulator.screenshot();
        // The screen reads the version at each paint, so a new value shows in the next screenshot.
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
        // The update address carries the current version, 1.0.0, as its query.
        assertTrue(Emulator.told("http://127.0.0.1:18080/update?version=1.0.0"));
    }

    @Test
    public void debugMenuShowsLogPropertiesAndLocalization() {
        TagDecodeMidlet.debugMode = CommandBar.debugEnabled = true;
        try {
            MainMenuScreen menu = TagReader.menu();
            menu.refresh();
            // With both debug flags set, refresh adds "info" as the last entry; '#' then opens the
            // debug list.
            assertEquals("info", menu.getValue(menu.size() - 1));
            TagReader.key('#');
            ListCanvas debug = (ListCanvas) TagReader.settled();
            // Debug list rows: 0 the log, 1 the properties, 2 the localization keys.
            ListCanvas log = (ListCanvas) TagReader.select(debug, 0);
            assertTrue(log.size() > 0);
            TagReader.key(TagReader.RIGHT_SOFT);
            ListCanvas properties = (ListCanvas) TagReader.select(debug, 1);
            assertEquals("microedition.platform", properties.getText(0));
            // a tap on the list's down arrow moves the selection down
            properties.setScrollArrows(true);
            Emulator.screenshot(); // painted, so the arrows have their areas
            // Just right of the centre, 4 pixels above the footer, is the down arrow.
            Emulator.tap(properties.getWidth() / 2 + 1, properties.getHeight() - ScreenLayout.footerHeight - 4);
            assertEquals(1, properties.getSelectedIndex());
            // Painted again so the arrow areas match the new selection.
            Emulator.screenshot();
            // 12 pixels above the footer a tap moves the selection back up, from 1 to 0.
            Emulator.tap(properties.getWidth() / 2 + 1, properties.getHeight() - ScreenLayout.footerHeight - 12);
            assertEquals(0, properties.getSelectedIndex());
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
        // The @big and @small branches below name the actions registered here.
        Registry.registerValue(3, "big", new Action(8, "size=big"));
        Registry.registerValue(3, "small", new Action(8, "@size=small"));
        // 4 * 2 + 1 = 9.
        new Action(12, "@count=@count*2+1").execute();
        assertEquals("9", Registry.getText("count"));
        // 9 > 10 is false, so the @small action runs.
        new Action(11, "@count>10?@big:@small").execute();
        assertEquals("small", Registry.getText("size"));
        new Action(11, "@count==9?@big:@small").execute();
        assertEquals("big", Registry.getText("size"));
        // The unary minus signs and spaces parse: -2 * 9 * -1 = 18.
        new Action(12, "@count= -2 * @count * -1").execute();
        assertEquals("18", Registry.getText("count"));
        // a constant of the layout, named in lower case
        AxmlParser layout = new AxmlParser();
        layout.setBuffer(new StringBuffer("<axml><constants><set name=\"step\" value=\"3\"/></constants></axml>"));
        // False means no error; the broken documents below return true.
        assertFalse(layout.parseDocument());
        // The layout's constant step is 3, so count becomes 3 + 1 = 4.
        new Action(12, "@count=$step+1").execute();
        assertEquals("4", Registry.getText("count"));
    }

    /**
     * The timeout fails the test instead of hanging if the parser loops on a broken document.
     */
    @Test(timeout = 10000)
    public void layoutParserEndsOnBrokenDocuments() {
        AxmlParser parser = new AxmlParser();
        // A byte-order mark before the root and text after it.
        parser.setBuffer(new StringBuffer("\uFEFF<axml></axml> end"));
        assertFalse(parser.parseDocument()); // text outside the root is dropped
        parser.setBuffer(new StringBuffer("<axml><fields name=\"a\""));
        assertTrue(parser.parseDocument()); // cut inside a tag
        // On the opening of the page tag the handler turns on fast advance. That tag is never
        // closed, so the parse must end at the buffer's end with an error.
        parser = new AxmlParser((p, tag, action) -> {
            if (action == 0 && tag.name.equals("page")) {
                p.enableFastAdvance();
            }
        });
        parser.setBuffer(new StringBuffer("<axml><page>text</axml>"));
        assertTrue(parser.parseDocument()); // the skipped tag is never closed
    }

    @Test(timeout = 10000)
    public void pageTagsPlaceTheirItems() throws Exception {
        int line = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL).getHeight();
        StringBuffer word = new StringBuffer();
        // 400 letters with no break point, far wider than the 100-pixel page.
        for (int i = 0; i < 400; i++) {
            word.append('a');
        }
        int[] shown = page("", "<advanceby l=\"1\"/><advance y=\"20\"/>W<p/>" + word + "<p/>");
        // One line plus 20 pixels down, the "W" occupies the band from line + 20; the check starts
        // one pixel lower.
        assertTrue(drawn(shown, 0, 21 + line, 20, 21 + 2 * line)); // one line and 20 pixels down, at the left
        assertFalse(drawn(shown, 100, 0, 200, 200)); // the long word is broken within the page's width
        // type 2: only items with pos are placed; a filled round rectangle (graphic 6)
        shown = page(" type=\"2\"", "<graphic graphic=\"2\" width=\"10\" height=\"10\"/>"
                + "<graphic graphic=\"6\" gtab=\"10,4\" width=\"10\" height=\"10\" pos=\"50,50\"/>");
        assertFalse(drawn(shown, 0, 0, 20, 20));
        // The shape covers 50..60 on each axis; the checked square stays 2 pixels inside it, clear
        // of the rounded corners.
        assertTrue(drawn(shown, 52, 52, 58, 58));
    }

    /** Lays the page out 100 pixels wide and draws it into a 200x200 image; returns its pixels. */
    static int[] page(String attributes, String body) throws Exception {
        // The attributes go both into TagAttributes and into the tag text, so the page sees them
        // either way.
        PageXml page = new PageXml(new TagAttributes("name=\"test\"" + attributes), "test");
        page.buffer = new StringBuffer("<page name=\"test\"" + attributes + ">" + body + "</page>");
        page.begin(100, 200, null, "test");
        ItemList items = new ItemList();
        page.allocateWith(items);
        AppImage image = AppImage.createEmpty(200, 200);
        items.render(image.createPainter(), 0, 0);
        int[] argb = new int[200 * 200];
        image.image.getRGB(argb, 0, 200, 0, 0, 200, 200);
        return argb;
    }

    static boolean drawn(int[] argb, int left, int top, int right, int bottom) {
        for (int y = top; y < bottom; y++) {
            for (int x = left; x < right; x++) {
                // Alpha is masked off; any pixel that is not white counts, so the empty image is
                // taken to be white.
                if ((argb[y * 200 + x] & 0xffffff) != 0xffffff) {
                    return true;
                }
            }
        }
        return false;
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

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

import harness.Emulator;

/**
 * The script jobs of RichMedia: a scene with a script block, loaded by the engine from file:///c/, runs its
 * script when the block starts; the script writes what it finds into the text node "result".
 */
public class ScriptJobsTest implements ChunkAssembler.Opcodes {
    private static SceneController engine;
    private final ChunkAssembler.Pool pool = new ChunkAssembler.Pool();

    @BeforeClass
    public static void start() {
        Emulator.freshHome();
        RichMedia midlet = (RichMedia) Emulator.start("RichMedia");
        // getEngine can return null right after start; this tries up to 100 times, 50 ms apart.
        for (int i = 0; i < 100 && (engine = midlet.getEngine()) == null; i++) {
            Emulator.pause(50);
        }
    }

    private ChunkAssembler.Code code() {
        // Every code shares pool with the chunk, so the pool refs it makes are found in the chunk
        // written.
        return new ChunkAssembler.Code(pool, 64);
    }

    /**
     * A scene with the text nodes "input" (its text given) and "result", and script blocks given as id, start time
     * (-1: not started by itself), chunk; the root group has room for extra nodes written after.
     */
    private static SceneWriter scene(String input, Object... scripts) {
        return scene(0, input, scripts);
    }

    private static SceneWriter scene(int extra, String input, Object... scripts) {
        // One colour only, so text colour index 1 is black.
        SceneWriter w = new SceneWriter(176, 208, 0, new int[] { 0x000000 });
        // Root children are the input text, the result group, one per script, plus extra; scene(3,
        // "", one script) gives 6.
        w.group("root", true, 0, 0, -3, 2 + scripts.length / 3 + extra);
        w.text("input", true, input, 1, 0, 1, false, -1, -1, 1, 0, 0);
        w.group(null, true, 0, -30, -3, 1).text("result", true, "", 1, 0, 1, false, -1, -1, 1, 0, 0);
        for (int i = 0; i < scripts.length; i += 3) {
            w.script((String) scripts[i], (Integer) scripts[i + 1], (byte[]) scripts[i + 2]);
        }
        return w;
    }

    /** Loads the scene the way the engine loads a link; its "result" text once it contains the marker. */
    private static String play(SceneWriter scene, String name, String marker) throws Exception {
        File root = new File(System.getProperty("user.home"), ".microemulator/filesystem/c");
        scene.writeTo(new File(root, name));
        engine.navigate("file:///c/" + name);
        String[] result = new String[1];
        // Polls on its own thread with a ten-second join, so a poll that never finishes still
        // leaves the test free to report.
        Thread poll = new Thread(() -> {
            // At most 100 polls 50 ms apart, stopping once the marker shows.
            for (int i = 0; i < 100 && (result[0] == null || !result[0].contains(marker)); i++) {
                Emulator.pause(50);
                try {
                    result[0] = engine.getTextContent("result");
                } catch (Exception e) {
                    // no text "result" while the scene loads
                }
            }
        });
        poll.setDaemon(true);
        poll.start();
        poll.join(10000);
        Displayable shown = Emulator.display().getCurrent();
        // A poll still running while a Form is shown counts as a script error: its details are
        // read, the form is dismissed with OK, and the test fails with them.
        if (poll.isAlive() && shown instanceof Form) {
            ScriptException error = Context.of(engine).lastError;
            Emulator.command("OK");
            fail(((Form) shown).get(0).getLabel() + " script error " + error.code + " at " + error.detail);
        }
        // Null, or a text without the marker, when the marker never appeared; the caller's
        // assertEquals then fails.
        return result[0];
    }

    /** The chunk of these module functions (function 0 runs). */
    private byte[] chunk(ChunkAssembler.Code... functions) {
        return chunk(null, null, functions);
    }

    private byte[] chunk(ChunkAssembler.Bytes interfaces, ChunkAssembler.Bytes classes, ChunkAssembler.Code... functions) {
        return ChunkAssembler.chunk(interfaces, classes, ChunkAssembler.module(functions), null, pool);
    }

    /** register 60 gets the scene class (MediaCommand), then "result" gets the text of register text */
    private static ChunkAssembler.Code show(ChunkAssembler.Code code, int text) {
        // Registers 60 to 62 are overwritten before the text is copied, so text must not be in 60
        // or 61.
        return code.op(LOADUH, 60, SCENE).string(61, "result").op(MOVE, 62, text)
                .call("setTextString", 0x3EE2B28A, 60, 59).op(VRETURN);
    }

    @Test
    public void computesAndWritesItsResultIntoTheScene() throws Exception {
        ChunkAssembler.Code c = code().op(LOADUH, 30, SCENE).string(31, "input")
                .call("getTextString", 0x539B86A2, 30, 32)                                           // "20"
                .op(LOADUH, 33, NUMERIC).op(MOVE, 34, 32).host(20, 33, 1)                           // parseInt
                .op(LOAD8, 2, 3).op(MUL, 3, 1, 2).op(LOAD8, 4, 4).op(SUB, 3, 3, 4).op(REM, 3, 3, 1) // 56 % 20
                .op(LOADF, 5).s32(Float.floatToIntBits(1.25f)).op(LOADF, 6).s32(Float.floatToIntBits(2f))
                .op(MUL, 7, 5, 6).op(LOADP32, 8).s32(0x1800).op(LOADP32, 9).s32(0x2000).op(MUL, 10, 8, 9)
                .string(11, "hello").op(LOAD8, 12, 1).op(LOAD8, 13, 4).op(SCBSTR, 14, 11, 12, 13)    // "ell"
                .op(LOADCH, 15).u16('A').op(ADD, 17, 15, 12).op(LOADT, 18, 17, 1).op(LOADAR, 19, 11, 12)
                .op(LOAD8, 20, 2).op(ALOAD, 21, 20, 1).op(LOAD8, 22, 0).op(SAVEAR, 18, 21, 22)
                .op(SAVEAR, 19, 21, 12).op(SCSASCEA, 23, 21)                                         // "Be"
                .join(24, 3, 7, 10, 14, 23);
        byte[] script = chunk(show(c, 24));
        // 3 × 20 − 4 = 56 and 56 % 20 = 16; 1.25 × 2 = 2.5; 0x1800 and 0x2000 are 1.5 and 2.0 in
        // 20.12, with product 3.0000; 'A' + 1 and "hello"[1] make "Be".
        assertEquals("16 2.5 3.0000 ell Be", play(scene("20", "calc", 0, script), "compute.stz", "ell Be"));
    }

    @Test
    public void sceneGettersReadWhatTheirSettersWrote() throws Exception {
        // An FPArray of 2 with index 1 set to 0x2000, which is 2.0, becomes the scale of
        // "picture"; its getter then reads 2.0000.
        ChunkAssembler.Code c = code().op(LOADUH, 1, SCENE).op(LOADUH, 5, FP_ARRAY).op(LOADID, 4, 5).op(LOAD8, 5, 2)
                .call("FPArray", 0x000197EF, 4, 9).op(LOAD8, 5, 1).op(LOADP32, 6).s32(0x2000)
                .call("setValueAt", 0x8E5FD282, 4, 9).string(2, "picture").op(MOVE, 3, 4)
                .call("setBitmapScale", 0x4867D35F, 1, 9).host(2, 1, 10)                          // getBitmapScale
                .op(LOAD8, 11, 1).call("getValueAt", 0x7015CA14, 10, 11).string(2, "go").string(3, "lres://other.stz")
                .call("setActionUrl", 0x3EE2B28A, 1, 9).call("getActionUrl", 0x539B86A2, 1, 12)
                .string(2, "ask").call("getTextInputTitle", 0x539B86A2, 1, 13).join(14, 11, 12, 13);
        // Room for three nodes written after: the bitmap, the action and the text input.
        SceneWriter w = scene(3, "", "pairs", 0, chunk(show(c, 14)));
        w.bitmap("picture", SceneWriter.png(0, 2, 2)).action("go", true, -1, new int[] { 5 }, "lres://top.stz", 0);
        // Inactive, so it asks for no text during the test.
        w.textInput("ask", false, "input", "Your name");
        assertEquals("2.0000 lres://other.stz Your name", play(w, "pairs.stz", "Your name"));
    }

    @Test
    public void scriptClassesWithFieldsMethodsInterfacesAndCasts() throws Exception {
        // Both classes name get under this one hash, so the call through it reaches Sub's version.
        int get = 0x11111111;
        ChunkAssembler.Code twice = code().op(LOADSL, 1, 0, 0, 0).op(ADD, 2, 1, 1).op(RETURN, 2);
        ChunkAssembler.Bytes classes = new ChunkAssembler.Bytes()
                .add(ChunkAssembler.type("Base", pool, new String[] { "Shape" }, 1, 0, new ChunkAssembler.Code[] { twice },
                        ChunkAssembler.named("get", get, code().op(LOADSL, 1, 0, 0, 0).op(RETURN, 1))))
                .add(ChunkAssembler.type("Sub", pool, new String[] { "Base", "Shape" }, 1, 0,
                        new ChunkAssembler.Code[] { twice }, ChunkAssembler.named("get", get,
                                code().op(LOADSL, 1, 0, 0, 0).op(LOAD8, 2, 100).op(ADD, 3, 1, 2).op(RETURN, 3))));
        // Sub's field 0 gets 5: Sub.get gives 5 + 100 = 105, twice gives 10, and a Sub is a Shape,
        // hence "105 10 true".
        ChunkAssembler.Code c = code().op(LOADRH, 1).u24(pool.ref("Sub", 0)).op(LOAD8, 2, 5).op(SAVESL, 2, 1, 0, 0)
                .op(CALLH).u24(pool.ref("get", get)).op(1, 1, LOADRES, 3).op(CALLR, 0, 0, 1, 1, LOADRES, 4)
                .op(LOADTOR, 5).u24(pool.ref("Shape", 0)).op(FALSE, 6).op(JNATT, 1, 5).to("cast").op(TRUE, 6)
                .at("cast").op(LOADTOR, 7).u24(pool.ref("Base", 0)).op(VATT, 1, 7).join(8, 3, 4, 6);
        byte[] script = chunk(new ChunkAssembler.Bytes().name("Shape", 0), classes, show(c, 8));
        assertEquals("105 10 true", play(scene("", "classes", 0, script), "classes.stz", "105 10"));
    }

    @Test
    public void exceptionsAreCaughtByHandlersOrReachTheSceneErrorHandler() throws Exception {
        ChunkAssembler.Code c = code().op(LOADUH, 5, CONTROL).op(LOAD8, 1, 7).op(LOAD8, 2, 0)
                .at("divide").op(DIV, 3, 1, 2).at("divided").op(LOADE, 6).host(9, 5, 10)            // 5
                .op(NULL, 7).at("null").op(SIZAO, 8, 7).at("nulled").op(LOADE, 6).host(9, 5, 11)    // 8
                .op(LOAD8, 6, 42).string(7, "boom").op(LOAD8, 8, 0).host(8, 5, 12)
                .at("throw").op(THROW, 12).at("thrown").op(LOADE, 6).host(9, 5, 13).host(10, 5, 14) // 42 boom
                .join(15, 10, 11, 13, 14);
        c.handler("divide", "divided", "divided").handler("null", "nulled", "nulled").handler("throw", "thrown", "thrown");
        // the second script registers the scene's error.script handler (the third script), then fails uncaught
        ChunkAssembler.Code failing = code().op(LOADUH, 1, CONTROL).string(2, "registererror").op(LOAD8, 5, 2)
                .op(ALOAD, 3, 5, 5).op(ALOAD, 4, 5, 5).op(LOAD8, 6, 0).op(LOAD8, 7, 1)
                .string(8, "code").op(SAVEAR, 8, 3, 6).string(8, "target").op(SAVEAR, 8, 3, 7)
                .string(8, "error.script").op(SAVEAR, 8, 4, 6).string(8, "handler").op(SAVEAR, 8, 4, 7)
                .host(3, 1, 9).op(LOAD8, 10, 1).op(LOAD8, 11, 0).op(REM, 12, 10, 11).op(VRETURN);
        // Appends to whatever "result" already shows, so "handled" follows the caught script's
        // text only if that was shown first.
        ChunkAssembler.Code handler = code().op(LOADUH, 1, SCENE).string(2, "result")
                .call("getTextString", 0x539B86A2, 1, 3).string(5, " handled").op(STRCAT, 3, 3, 5);
        byte[] caught = chunk(show(c, 15));
        byte[] uncaught = chunk(failing);
        byte[] handled = chunk(show(handler, 3));
        // The handler script's start of -1 keeps it from running by itself; it runs as the handler
        // registered for error.script.
        SceneWriter w = scene("", "caught", 0, caught, "uncaught", 0, uncaught, "handler", -1, handled);
        assertEquals("5 8 42 boom handled", play(w, "exceptions.stz", "handled"));
    }

    @Test
    public void hostLibrariesListFpArrayFixedPointNumericOps() throws Exception {
        ChunkAssembler.Code c = code().op(LOADUH, 1, LIST).op(LOADID, 2, 1).op(LOAD8, 3, 7).host(1, 2, 9)
                .op(LOAD8, 3, 8).host(1, 2, 9).host(11, 2, 4)                                      // List size 2
                .op(LOADUH, 5, FP_ARRAY).op(LOADID, 6, 5).op(LOAD8, 7, 6).call("FPArray", 0x000197EF, 6, 9)
                .op(LOADP32, 8).s32(0x1000).op(LOAD8, 7, 0).call("setValueAt", 0x8E5FD282, 6, 9)
                .op(LOAD8, 7, 3).call("setValueAt", 0x8E5FD282, 6, 9)                              // identity
                .op(LOADP32, 10).s32(0x10000).call("sqrt", 0xFC8614E5, 10, 11)                     // FixedPoint 4.0
                .op(LOADUH, 12, NUMERIC).op(MOVE, 13, 6).op(MOVE, 14, 6).host(2, 12, 15)          // translate
                .op(MOVE, 13, 15).host(8, 12, 16).op(LOAD8, 17, 0).call("getValueAt", 0x7015CA14, 16, 17)
                .op(LOAD8, 13, 16).op(LOAD8, 14, 32).op(LOAD8, 15, 48).host(4, 12, 18)           // 0xFF102030
                .op(MOVE, 13, 18).host(6, 12, 19).op(LOAD8, 7, 2).op(LOADAR, 20, 19, 7)          // its green
                .string(13, "2.5").host(18, 12, 21).join(22, 4, 11, 17, 20, 21);
        byte[] script = chunk(show(c, 22));
        // 0x10000 is 16.0 in 20.12, whose root is 4.0000. 16, 32, 48 are 0x10, 0x20, 0x30, so
        // element 2 of the colour is 32.
        assertEquals("2 4.0000 1.0000 32 2.5", play(scene("", "libraries", 0, script), "libraries.stz", "32 2.5"));
    }

    @Test
    public void aBitmapWithAnEmptyUrlLeavesTheSceneToLoad() throws Exception {
        // Room for one extra node: the bitmap with an empty URL, written after the script.
        SceneWriter w = scene(1, "", "done", 0, chunk(show(code().string(1, "done"), 1)));
        assertEquals("done", play(w.bitmap("blank", ""), "blank.stz", "done"));
    }

    @Test
    public void aTrackMixingMatrixAndPointKeysMovesAGroupFromStartToEnd() throws Exception {
        // keys 200 ms apart: matrix (10, 5), point (20, 5), matrix (30, 5), matrix (50, 5) 600 ms later
        int one = SceneWriter.FIXED;
        // The script starts at 1500 ms, after the 1200 ms of keys, so "done" marks the end of the
        // track.
        SceneWriter w = scene(2, "", "done", 1500, chunk(show(code().string(1, "done"), 1)));
        // Written by hand because keyframes() and pointKeys() each write only one kind of key.
        // Start 0, no repeat, 4 keys.
        w.group("moved", true, 0, 0, -3, 0).node(8, null, true).ref("moved").bit(true).bits(0, 32).bit(false).bits(4, 8);
        w.bits(200, 32).bit(true).matrix(one, one, 10, 5).bits(200, 32).bit(false).px12(20).px12(5)
                .bits(200, 32).bit(true).matrix(one, one, 30, 5).bits(600, 32).bit(true).matrix(one, one, 50, 5);
        java.util.TreeSet<Integer> seen = new java.util.TreeSet<>();
        Thread sample = new Thread(() -> {
            // About 400 samples 5 ms apart cover the track.
            for (int i = 0; i < 400; i++, Emulator.pause(5)) {
                Node moved = engine.findNode("moved");
                IntPair origin = moved instanceof GroupLayer ? ((GroupLayer) moved).origin : null;
                // origin.width holds x in 20.12; dividing by one gives whole pixels.
                if (origin != null) seen.add(origin.width / one);
            }
        });
        sample.setDaemon(true);
        sample.start();
        assertEquals("done", play(w, "track.stz", "done"));
        sample.join();
        assertFalse(Emulator.display().getCurrent() instanceof Form);
        // A value from 31 to 49 shows that the last 600 ms were interpolated rather than jumping
        // from 30 to 50.
        assertFalse(seen.toString(), seen.subSet(31, 50).isEmpty());
        assertEquals(50 * one, ((GroupLayer) engine.findNode("moved")).origin.width);
    }

    @Test
    public void controlOpsTimeInfoPersistentLogAndEngineCommands() throws Exception {
        ChunkAssembler.Code c = code().op(LOADUH, 1, CONTROL).host(1, 1, 9)                     // reset
                .host(2, 1, 20).host(5, 1, 9)                                                      // time, gc
                .string(2, "scriptlog").host(0, 1, 9).string(2, "hello").host(7, 1, 9)            // persistent log
                .string(2, "getmemoryusage").op(LOAD8, 5, 1).op(ALOAD, 3, 5, 5).op(ALOAD, 4, 5, 5).op(LOAD8, 6, 0)
                .string(7, "usedHeap").op(SAVEAR, 7, 3, 6).string(7, "input").op(SAVEAR, 7, 4, 6)
                .host(3, 1, 21).op(LOAD8, 2, 20).host(6, 1, 22).op(LOAD8, 2, 11).host(6, 1, 23)  // command, infos
                .join(24, 20, 21, 23, 22);
        byte[] script = chunk(show(c, 24));
        // Whole seconds, rounded down, like the time the script reports.
        long before = System.currentTimeMillis() / 1000;
        String result = play(scene("?", "control", 0, script), "control.stz", "No Error");
        String[] words = result.split(" ");
        long time = Long.parseLong(words[0]);
        assertTrue(result, time >= before && time <= System.currentTimeMillis() / 1000);
        assertTrue(result, result.contains(" true No Error ") && result.endsWith("getmemoryusage {usedHeap=input} done\n"));
        // The getmemoryusage command mapped usedHeap to the node "input", replacing its "?" with
        // digits.
        assertTrue(engine.getTextContent("input").matches("\\d+"));
        // The record "scriptlog" holds what the script logged, after a newline.
        assertEquals("\nhello", new String((byte[]) DeviceBridge.getInstance().readRecord("scriptlog"), "UTF-8"));
    }
}

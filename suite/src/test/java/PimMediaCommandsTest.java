import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;

import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;

import org.junit.BeforeClass;
import org.junit.Test;

import harness.Emulator;

/** RichMedia's contacts, agenda, audio/video and camera commands, sent by the action nodes of a scene. */
public class PimMediaCommandsTest extends CommandScenes {

    @BeforeClass
    public static void startRichMedia() {
        start();
    }

    /** an action sending url on that key, with name=text of the text node for each name, node pair */
    static Scene command(Scene s, int key, String url, String... fields) {
        return s.add(w -> w.action(null, new int[] { key }, url, fields, 0));
    }

    @Test
    public void contactsAreSearchedReadEditedAndDeleted() throws Exception {
        Scene w = scene();
        for (String t : new String[] { "id1", "id2", "first", "mobile", "status", "number" }) {
            text(w, t, 100 - 12 * w.size());
        }
        marker(w, "ok", "status", "ok");
        marker(w, "failed", "status", "failed");
        command(w, "c1", 49, "cmd://pk_addentry?firstname=Ada&lastname=Lovelace&mainpn=111&mobilepn=222");
        command(w, "c2", 49, "cmd://pk_addentry?firstname=Charles&lastname=Babbage&mainpn=333");
        command(w, "c3", 49, "cmd://pk_addentry?firstname=Alan&lastname=Turing&mainpn=444&storage=SIM");
        // Babbage and Lovelace match. Sorted by last name, page 0 puts Babbage in id1 and Lovelace
        // in id2. Turing never shows, since the reload after the delete leaves id2 empty.
        command(w, "c4", 50, "cmd://pk_setfilter?name=people&expr=(LASTNAME ~ 'a' OR FIRSTNAME = 'Alan') BY_ASC LASTNAME");
        command(w, "c5", 50, "cmd://pk_varset?name=page&value=0");
        // Page 0 fills the two nodes with the first two ids.
        command(w, "c6", 50, "cmd://pk_loadid?filter=people&index=page&idT=id1,id2");
        command(w, 51, "cmd://pk_getattr?name=FIRSTNAME&target=first&idS=ok&idH=failed", "id", "id1");
        // Writes the content of number, set to 555 below, as Lovelace's mobile number.
        command(w, 52, "cmd://pk_updateattr?name=MOBILEPN&source=number&success=ok&error=failed", "id", "id2");
        command(w, 53, "cmd://pk_getattr?name=MOBILEPN&target=mobile", "id", "id2");
        // Same key as the line above: Lovelace's MAINPN, 111, goes into first.
        command(w, 53, "cmd://pk_getattr?name=MAINPN&target=first", "id", "id2");
        command(w, 54, "cmd://pk_delentry?success=ok&error=failed", "id", "id2");
        command(w, "c7", 55, "cmd://pk_freefilter?name=people");
        // Runs after freefilter. A freed filter loads nothing, so id1 keeps the - written before
        // key 56.
        command(w, "c8", 56, "cmd://pk_loadid?filter=people&index=page&idT=id1,id2");
        load(w);
        key(49);
        key(50);
        String babbage = text("id1"), lovelace = text("id2");
        assertTrue(babbage.length() > 0 && lovelace.length() > 0 && !babbage.equals(lovelace));
        key(51);
        waitText("first", "Charles");
        waitText("status", "ok");
        engine.setTextContent("number", "555");
        key(52);
        key(53);
        waitText("mobile", "555");
        waitText("first", "111");
        engine.setTextContent("status", "");
        key(54);
        waitText("status", "ok");
        key(50);
        waitText("id1", babbage);
        waitText("id2", "");
        key(55);
        engine.setTextContent("id1", "-");
        key(56);
        Emulator.pause(300);
        assertEquals("-", engine.getTextContent("id1"));
    }

    @Test
    public void agendaEventsAreSearchedReadEditedAndDeleted() throws Exception {
        Scene w = scene();
        for (String t : new String[] { "e1", "e2", "summary", "date", "status", "newDate" }) {
            text(w, t, 100 - 12 * w.size());
        }
        marker(w, "ok", "status", "ok");
        marker(w, "failed", "status", "failed");
        // start is in seconds: 1800000000 is read back below as 1800000000000 ms.
        command(w, "c1", 49, "cmd://addagendaevent?summary=Dentist&start=1700000000");
        command(w, "c2", 49, "cmd://addagendaevent?summary=Concert&start=1800000000");
        command(w, "c3", 49, "cmd://addagendaevent?summary=Gym&start=1750000000");
        // ~~ matches Dentist and Concert whatever the case of N, and never Gym. Sorted by start,
        // Dentist comes first, in e1.
        command(w, "c4", 50, "cmd://ag_setfilter?name=events&expr=(SUMMARY ~~ 'N' AND START AFT '20230101') BY_ASC START");
        command(w, "c5", 50, "cmd://ag_varset?name=page&value=0");
        command(w, "c6", 50, "cmd://ag_loadid?filter=events&index=page&idT=e1,e2&idS=ok,ok");
        command(w, 51, "cmd://ag_getattr?name=SUMMARY&target=summary", "id", "e1");
        command(w, 51, "cmd://ag_getattr?name=START&target=date&dateformat=dd/MM/yyyy", "id", "e2");
        command(w, 52, "cmd://ag_updateattr?name=START&source=newDate&success=ok&error=failed", "id", "e2");
        command(w, 53, "cmd://ag_getattr?name=START&target=date&dateformat=yyyy-MM-dd HH:mm", "id", "e2");
        command(w, 54, "cmd://ag_delentry?success=ok&error=failed", "id", "e1");
        command(w, "c7", 55, "cmd://ag_freefilter?name=events");
        command(w, "c8", 56, "cmd://ag_loadid?filter=events&index=page&idT=e1,e2");
        load(w);
        key(49);
        key(50);
        String dentist = text("e1"), concert = text("e2");
        assertTrue(dentist.length() > 0 && concert.length() > 0 && !dentist.equals(concert));
        key(51);
        waitText("summary", "Dentist");
        waitText("date", new java.text.SimpleDateFormat("dd/MM/yyyy").format(new java.util.Date(1800000000000L)));
        // START is written as yyyyMMdd:HH:mm:ss; text in any other form runs failed.
        engine.setTextContent("newDate", "20280203:14:30:00");
        engine.setTextContent("status", "");
        key(52);
        waitText("status", "ok");
        key(53);
        waitText("date", "2028-02-03 14:30");
        engine.setTextContent("newDate", "next week");
        key(52);
        waitText("status", "failed");
        key(54);
        waitText("status", "ok");
        key(50);
        // After the delete only Concert is left, so e2 stays empty.
        waitText("e2", "");
        key(55);
        engine.setTextContent("e1", "-");
        key(56);
        Emulator.pause(300);
        assertEquals("-", engine.getTextContent("e1"));
    }

    /** picks the entry of the choice list on screen that has that label */
    static void pick(String label) {
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) Emulator.waitFor(javax.microedition.lcdui.List.class);
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(label)) {
                list.setSelectedIndex(i, true);
            }
        }
        // Fails here when no entry has the label, instead of going on with another entry.
        assertEquals(label, list.getString(list.getSelectedIndex()));
        Emulator.key(-5);
        // Waits up to 5 s for the list to leave the screen, so the next pick sees the next list.
        for (int i = 0; i < 100 && Emulator.display().getCurrent() == list; i++) {
            Emulator.pause(50);
        }
    }

    @Test
    public void userPicksAContactAndANumber() throws Exception {
        Scene w = scene();
        for (String t : new String[] { "id", "phone", "status" }) {
            text(w, t, 100 - 12 * w.size());
        }
        marker(w, "picked", "status", "picked");
        marker(w, "cancelled", "status", "cancelled");
        command(w, "c1", -1, "cmd://pk_addentry?firstname=Grace&lastname=Hopper&mainpn=0611&mobilepn=0622");
        command(w, "c2", 49, "cmd://getcontactinfo?title=Call whom?&id=id&phoneNumber=phone&success=picked&cancel=cancelled");
        load(w);
        key(49);
        // The first list names the contacts and the second the numbers of the chosen one; Mobile
        // gives 0622.
        pick("Grace Hopper");
        pick("Mobile");
        waitText("status", "picked");
        assertEquals("0622", text("phone"));
        assertTrue(text("id").length() > 0);
        key(49);
        Emulator.waitFor(javax.microedition.lcdui.List.class);
        Emulator.command("Annuler");
        waitText("status", "cancelled");
    }

    /** a silent WAV of that many seconds, 8 kHz 8-bit mono */
    static byte[] wav(int seconds) throws Exception {
        // 8 kHz 8-bit mono is 8000 bytes a second, and 128 is silence in unsigned 8-bit samples.
        byte[] pcm = new byte[8000 * seconds];
        java.util.Arrays.fill(pcm, (byte) 128);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        javax.sound.sampled.AudioSystem.write(new javax.sound.sampled.AudioInputStream(new java.io.ByteArrayInputStream(pcm),
                new javax.sound.sampled.AudioFormat(8000, 8, 1, false, false), pcm.length),
                javax.sound.sampled.AudioFileFormat.Type.WAVE, out);
        return out.toByteArray();
    }

    /** a Motion JPEG of frames 64 x 48 pictures, one a second */
    static byte[] mjpeg(int frames) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < frames; i++) {
            java.awt.image.BufferedImage frame = new java.awt.image.BufferedImage(64, 48, java.awt.image.BufferedImage.TYPE_INT_RGB);
            // Frame i fills 16 * (i + 1) of the 64 columns, so the first four frames differ and
            // later ones are fully filled.
            frame.getGraphics().fillRect(0, 0, 16 * (i + 1), 48);
            javax.imageio.ImageIO.write(frame, "jpeg", out);
        }
        return out.toByteArray();
    }

    /** a media node: tag 5 video or 7 audio, with the url, started by the scene (start -1: when something starts it) */
    static SceneWriter media(SceneWriter w, int tag, String id, String url, int start, Object... triggers) {
        // The flag bit says whether a 32-bit start follows. Start -1 writes no start, so the node
        // waits for something to start it.
        w.node(tag, id, true, triggers).bit(false).bit(start >= 0);
        if (start >= 0) {
            w.bits(start, 32);
        }
        w.bit(false).string(url);
        // Video nodes carry two more 12-bit fields, written as 0.
        return tag == 5 ? w.bits(0, 12).bits(0, 12) : w;
    }

    static Scene media(Scene s, int tag, String id, String url, int start, Object... triggers) {
        return s.add(w -> media(w, tag, id, url, start, triggers));
    }

    static VideoControl video(String id) {
        for (int i = 0; i < 100; i++) {
            // Polls up to 100 x 50 ms = 5 s for the node's player to reach STARTED.
            Object tag = ((SpriteLayer) engine.findNode(id)).sprite == null ? null : ((SpriteLayer) engine.findNode(id)).sprite.player;
            if (tag != null && ((Player) tag).getState() == Player.STARTED) {
                return (VideoControl) ((Player) tag).getControl("VideoControl");
            }
            Emulator.pause(50);
        }
        throw new AssertionError("the video does not play");
    }

    @Test
    public void audioAndVideoNodesPlay() throws Exception {
        Files.write(new File(root(), "tone.wav").toPath(), wav(3));
        Files.write(new File(root(), "clip.mjpeg").toPath(), mjpeg(3));
        Scene w = scene();
        text(w, "audio", 100);
        text(w, "video", 88);
        marker(w, "audioStarted", "audio", "audio started");
        marker(w, "audioEnded", "audio", "audio ended");
        marker(w, "videoStarted", "video", "video started");
        marker(w, "videoStopped", "video", "video stopped");
        gauge(w, "level", 70);
        media(w, 7, "song", "file:///c/tone.wav", 0, 5, "audioStarted", 8, "audioEnded");
        // The level follows the song's play time: low at the start, high after 1.6 of its 3
        // seconds.
        command(w, "c0", -1, "cmd://linknodetolevel?source=mediatime&sourceID=song&target=level&refresh=max");
        // Start -1: the clip plays only when the play action on key 49 starts it.
        w.add(x -> media(x.group("screen", true, 60, 120, -3, 1), 5, "clip", "file:///c/clip.mjpeg", -1, 5, "videoStarted", 6,
                "videoStopped"));
        w.add(x -> x.action("play", true, -1, new int[] { 49 }, null, 1).actionPart(null, null, "clip", null, null, null));
        w.add(x -> x.action("move", true, -1, new int[] { 50 }, null, 1).movePart("screen", 20, 10));
        String[] volume = { "muteon", "muteoff", "maxvolume", "voldown", "volup", "fullscreenvideo", "normalvideo" };
        for (int i = 0; i < volume.length; i++) {
            command(w, volume[i], 51 + i, "cmd://" + volume[i]);
        }
        load(w);
        waitText("audio", "audio started");
        assertTrue(engine.isNodeActive("levelLow"));
        Emulator.pause(1600);
        assertTrue(high("level"));
        waitText("audio", "audio ended");
        DeviceBridge phone = engine.getDocument();
        // muteon gives 0, muteoff brings back 80, maxvolume gives 100, and voldown and volup step
        // by 10.
        int[] expected = { 0, 80, 100, 90, 100 };
        for (int i = 0; i < expected.length; i++) {
            key(51 + i);
            assertEquals(volume[i], expected[i], phone.getVolume());
        }
        key(49);
        waitText("video", "video started");
        VideoControl window = video("clip");
        int x = window.getDisplayX(), y = window.getDisplayY();
        // 64 is the width of the mjpeg frames.
        assertEquals(64, window.getDisplayWidth());
        key(50);
        Emulator.pause(300);
        assertEquals(x + 20, window.getDisplayX());
        assertEquals(y + 10, window.getDisplayY());
        // Keys 56 and 57 are fullscreenvideo and normalvideo: 51 plus their place in volume.
        key(56);
        Emulator.pause(300);
        assertEquals(phone.getBufferWidth(), window.getDisplayWidth());
        key(57);
        Emulator.pause(300);
        assertEquals(64, window.getDisplayWidth());
        Player clip = (Player) ((SpriteLayer) engine.findNode("clip")).sprite.player;
        Scene next = scene();
        text(next, "other", 100);
        // Loading another scene must close the clip's player.
        load(next);
        Emulator.pause(300);
        assertEquals(Player.CLOSED, clip.getState());
    }

    @Test
    public void mediaSourcesAreReplaced() throws Exception {
        Files.write(new File(root(), "note.txt").toPath(), "Hello from a file".getBytes("UTF-8"));
        Files.write(new File(root(), "pic.png").toPath(), SceneWriter.png(0, 40, 30));
        Files.write(new File(root(), "bad.png").toPath(), "not a picture".getBytes());
        // first.mjpeg lasts 20 frames, so it is still playing when replaced. second.mjpeg ends
        // after two frames and runs secondEnded on the same node.
        Files.write(new File(root(), "first.mjpeg").toPath(), mjpeg(20));
        Files.write(new File(root(), "second.mjpeg").toPath(), mjpeg(2));
        Scene w = scene();
        text(w, "note", 100);
        text(w, "status", 88);
        marker(w, "changed", "status", "changed");
        marker(w, "failed", "status", "failed");
        marker(w, "secondEnded", "status", "second video ended");
        byte[] small = SceneWriter.png(0, 8, 8);
        w.add(x -> x.group(null, true, 20, 150, -3, 1).bitmap("pic", small));
        w.add(x -> media(x.group(null, true, 100, 150, -3, 1), 5, "clip", "file:///c/first.mjpeg", 0, 8, "secondEnded"));
        command(w, "c1", 49, "cmd://setmediasource?media=note&source=file:///c/note.txt&onChange=changed&onError=failed");
        command(w, "c2", 50, "cmd://setmediasource?media=note&source=file:///c/missing.txt&onChange=changed&onError=failed");
        command(w, "c3", 51, "cmd://setbitmapmedia?id=pic&fileName=file:///c/pic.png&onContentError=failed");
        // Bytes that are not a picture run onContentError.
        command(w, "c4", 52, "cmd://setbitmapmedia?id=pic&fileName=file:///c/bad.png&onContentError=failed");
        // Key 53 sends setavmedia, then the replay action starts the clip with the new source.
        command(w, "c5", 53, "cmd://setavmedia?id=clip&url=file:///c/second.mjpeg");
        w.add(x -> x.action("replay", true, -1, new int[] { 53 }, null, 1).actionPart(null, null, "clip", null, null, null));
        load(w);
        key(49);
        waitText("note", "Hello from a file");
        waitText("status", "changed");
        key(50);
        waitText("status", "failed");
        engine.setTextContent("status", "");
        key(51);
        Emulator.pause(300);
        // 40 is the width of pic.png: the 8-pixel picture was replaced and no error ran.
        assertEquals(40, ((javax.microedition.lcdui.Image) ((ImageLayer) engine.findNode("pic")).image).getWidth());
        assertEquals("", engine.getTextContent("status"));
        key(52);
        waitText("status", "failed");
        video("clip");
        Player first = (Player) ((SpriteLayer) engine.findNode("clip")).sprite.player;
        key(53);
        waitText("status", "second video ended");
        // Replacing the source closes the old player.
        assertEquals(Player.CLOSED, first.getState());
    }

    /** an MP3 with an ID3v2.3 title and artist and ten silent frames */
    static byte[] mp3(String title, String artist) throws Exception {
        ByteArrayOutputStream tags = new ByteArrayOutputStream();
        String[][] frames = { { "TIT2", title }, { "TPE1", artist } };
        for (String[] f : frames) {
            byte[] text = f[1].getBytes("ISO-8859-1");
            tags.write(f[0].getBytes("ISO-8859-1"));
            // Four size bytes, two flag bytes and text encoding 0 (ISO-8859-1). The size counts
            // the encoding byte plus the text.
            tags.write(new byte[] { 0, 0, 0, (byte) (text.length + 1), 0, 0, 0 });
            tags.write(text);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // ID3v2 tag sizes use seven bits per byte and only the last byte is set, so the frames
        // must stay under 128 bytes; Moonlight and Ludwig give 20 + 17 = 37.
        out.write(new byte[] { 'I', 'D', '3', 3, 0, 0, 0, 0, 0, (byte) tags.size() });
        tags.writeTo(out);
        for (int i = 0; i < 10; i++) {
            out.write(new byte[] { (byte) 0xFF, (byte) 0xFB, (byte) 0x90, 0 });
            // Each frame is the four header bytes plus 413 zero bytes, 417 bytes in all.
            out.write(new byte[413]);
        }
        return out.toByteArray();
    }

    @Test
    public void metadataIsWrittenIntoATextNode() throws Exception {
        Files.write(new File(root(), "song.mp3").toPath(), mp3("Moonlight", "Ludwig"));
        Scene w = scene();
        text(w, "title", 100);
        text(w, "status", 88);
        marker(w, "found", "status", "found");
        marker(w, "missing", "status", "missing");
        command(w, "c1", 49, "cmd://media_getmetadata?fileName=c/song.mp3&name=TITLE&target=title&idS=found&idH=missing");
        command(w, "c2", 50, "cmd://media_getmetadata?fileName=file:///c/song.mp3&name=ARTIST&target=title&idS=found&idH=missing");
        command(w, "c3", 51, "cmd://media_getmetadata?fileName=file:///c/song.mp3&name=ALBUM&target=title&idS=found&idH=missing");
        command(w, "c4", 52, "cmd://media_getmetadata?fileName=a.mp3&name=TITLE&target=title&idS=found&idH=missing");
        load(w);
        key(49);
        waitText("title", "Moonlight");
        waitText("status", "found");
        key(50);
        waitText("title", "Ludwig");
        engine.setTextContent("status", "");
        key(51);
        waitText("status", "missing");
        engine.setTextContent("status", "");
        key(52);
        waitText("status", "missing");
    }

    @Test
    public void cameraTakesPhotosAndVideos() throws Exception {
        File lens = new File(root(), "../lens.png");
        Files.write(lens.toPath(), SceneWriter.png(0, 32, 24));
        // The emulated camera shows this picture. It lies in the parent of root(), where the
        // relative urls written below are resolved.
        System.setProperty("camera.image", lens.getPath());
        Scene w = scene();
        text(w, "url", 100);
        text(w, "video", 88);
        text(w, "status", 76);
        marker(w, "shot", "status", "photo saved");
        marker(w, "recording", "status", "recording");
        marker(w, "recorded", "status", "video saved");
        marker(w, "failed", "status", "failed");
        w.add(x -> media(x.group(null, true, 88, 140, -3, 1), 5, "viewfinder", "capture://video", 0));
        command(w, "c1", 49, "cmd://cameracapture?target=viewfinder&url=url&onSuccess=shot&onError=failed");
        command(w, "c2", 50, "cmd://cameravideo?target=viewfinder&url=video&onRecord=recording&onSuccess=recorded&onError=failed");
        command(w, "c3", 51, "cmd://camerastopvideo?target=viewfinder");
        load(w);
        video("viewfinder");
        key(49);
        waitText("status", "photo saved");
        String photo = text("url");
        assertTrue(photo, photo.startsWith("c/pictures/") && photo.endsWith(".jpg"));
        assertTrue(new File(root(), "../" + photo).length() > 0);
        key(50);
        waitText("status", "recording");
        // Records for 2.5 s before the stop.
        Emulator.pause(2500);
        key(51);
        waitText("status", "video saved");
        String movie = text("video");
        assertTrue(movie, movie.startsWith("c/videos/") && movie.endsWith(".3gp"));
        assertTrue(new File(root(), "../" + movie).length() > 0);
    }

    @Test
    public void contactQueriesUseTheContactFields() throws Exception {
        Scene w = scene();
        text(w, "r1", 100);
        text(w, "r2", 88);
        text(w, "first", 76);
        command(w, "a1", -1, "cmd://pk_addentry?firstname=Ann&lastname=Zed&mainpn=1&workpn=200");
        command(w, "a2", -1, "cmd://pk_addentry?firstname=Bob&lastname=Young&mainpn=300");
        command(w, "a3", -1, "cmd://pk_addentry?firstname=Cy&lastname=O'Neil&mainpn=5");
        command(w, "v", -1, "cmd://pk_varset?name=p&value=0");
        // The fourth query has an apostrophe inside a quoted value and the fifth ends in blanks;
        // both must still match.
        String[] queries = { "(ISPBKENTRY = 'yes' AND WORKPN ^ '2')", "(ISSIMENTRY = 'yes' OR HOMEPN = '300')",
                "LASTNAME ## 'young' BY_ASC FIRSTNAME", "(FIRSTNAME = 'Nobody' OR LASTNAME = 'O'Neil')",
                "FIRSTNAME = 'Bob' BY_ASC LASTNAME  ",
                "((LASTNAME = 'Zed' AND MAINPN = '1') OR (LASTNAME = 'Hopper' AND MAINPN = '9'))" };
        for (int i = 0; i < queries.length; i++) {
            // Filter and load share a key, and the filter runs first.
            command(w, "f" + i, 49 + i, "cmd://pk_setfilter?name=q" + i + "&expr=" + queries[i]);
            command(w, "l" + i, 49 + i, "cmd://pk_loadid?filter=q" + i + "&index=p&idT=r1,r2");
        }
        command(w, 48, "cmd://pk_getattr?name=FIRSTNAME&target=first", "id", "r1");
        load(w);
        // Each query matches exactly one entry, so r2 stays empty. The expected first names follow
        // the queries in order.
        String[] expected = { "Ann", "Bob", "Bob", "Cy", "Bob", "Ann" };
        for (int i = 0; i < queries.length; i++) {
            // Cleared so that each wait sees the result of the new query.
            engine.setTextContent("r1", "");
            engine.setTextContent("first", "");
            key(49 + i);
            key(48);
            waitText("first", expected[i]);
            assertEquals("", engine.getTextContent("r2"));
        }
    }

    @Test
    public void fileQueriesKeepTheirValidConditions() throws Exception {
        new File(root(), "pq").mkdirs();
        Files.write(new File(root(), "pq/a.txt").toPath(), new byte[10]);
        Scene w = scene();
        text(w, "r1", 100);
        text(w, "status", 88);
        marker(w, "none", "status", "none");
        command(w, "v", -1, "cmd://fs_varset?name=p&value=0");
        // c/pq/a.txt is the only file, and it is 10 bytes.
        command(w, "f", 49, "cmd://fs_setfilter?name=pq&expr=(PATH = 'c/pq' OR SIZE INF '1k')");
        command(w, "l", 49, "cmd://fs_loadid?filter=pq&index=p&idT=r1");
        // An id that names no file loads nothing and runs none.
        command(w, "m", 50, "cmd://fs_loadid?filter=pq&id=c/pq/gone.txt&delta=0&idT=r1&empty=none");
        load(w);
        key(49);
        waitText("r1", "c/pq/a.txt");
        key(50);
        waitText("status", "none");
    }

    @Test
    public void streamsEndAndStopWhileLoading() throws Exception {
        byte[] tone = wav(1);
        java.util.concurrent.CountDownLatch asked = new java.util.concurrent.CountDownLatch(1);
        java.util.concurrent.CountDownLatch answer = new java.util.concurrent.CountDownLatch(1);
        com.sun.net.httpserver.HttpServer server = ContentServer.start(0, exchange -> {
            // slow.wav answers only after answer counts down, or after 10 s at most; asked tells
            // the test that the request arrived.
            if (exchange.getRequestURI().getPath().equals("/slow.wav")) {
                asked.countDown();
                try {
                    answer.await(10, java.util.concurrent.TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                }
            }
            exchange.sendResponseHeaders(200, tone.length);
            exchange.getResponseBody().write(tone);
            exchange.close();
        });
        String site = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        try {
            Scene w = scene();
            text(w, "audio", 100);
            text(w, "net", 88);
            marker(w, "ended", "audio", "audio ended");
            marker(w, "idle", "net", "network idle");
            command(w, "c1", -1, "cmd://registerevent?name=pipe.network.inactive&pipe=HTTP&targets=idle");
            media(w, 7, "stream", site + "tone.wav", 0, 8, "ended");
            load(w);
            waitText("audio", "audio ended");
            waitText("net", "network idle");
            Scene slow = scene();
            text(slow, "audio", 100);
            media(slow, 7, "slow", site + "slow.wav", 0);
            load(slow);
            assertTrue(asked.await(10, java.util.concurrent.TimeUnit.SECONDS));
            engine.getDocument().release(); // what leaving RichMedia does to the media, while slow.wav loads
            answer.countDown();
            Emulator.pause(500);
            Scene next = scene();
            text(next, "audio", 100);
            marker(next, "started", "audio", "audio started");
            media(next, 7, "next", site + "tone.wav", 0, 5, "started");
            // The late answer of slow.wav must not keep this stream from starting.
            load(next);
            waitText("audio", "audio started");
        } finally {
            // Counted down here too, so the handler does not hang for 10 s when the test fails
            // before the count down above.
            answer.countDown();
            server.stop(0);
        }
    }
}

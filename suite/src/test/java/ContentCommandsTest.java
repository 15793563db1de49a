import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Random;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.util.FileRecordStoreManager;
import org.microemu.util.RecordStoreImpl;

import com.sun.net.httpserver.HttpServer;

import harness.Emulator;

/** RichMedia's cache, cache queue, download, upload and file browser commands, sent by a scene's action nodes. */
public class ContentCommandsTest extends CommandScenes {
    static File site;
    static HttpServer server;
    static String url;
    /** the Range headers the server was asked for */
    static Vector ranges = new Vector();
    /** the paths the server was asked for */
    static Vector requested = new Vector();
    /** the Content-Range headers of the upload segments to /slow/ */
    static Vector uploads = new Vector();

    @BeforeClass
    public static void startRichMedia() throws Exception {
        start();
        site = Files.createTempDirectory("content").toFile();
        ContentServer content = new ContentServer(site);
        // files under /slow/ go out 512 bytes every 100 ms
        server = ContentServer.start(0, exchange -> {
            // A request without Range is recorded as the string "null", so the list still holds
            // one entry per request.
            ranges.addElement(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
            requested.addElement(exchange.getRequestURI().getPath());
            if (exchange.getRequestURI().getPath().startsWith("/slow/") && exchange.getRequestMethod().equals("POST")) {
                uploads.addElement(exchange.getRequestHeaders().getFirst("Content-Range"));
                // Each upload segment takes 300 ms, which gives the test time to stop an upload
                // between segments.
                Emulator.pause(300);
            } else if (exchange.getRequestURI().getPath().startsWith("/slow/")) {
                // Passing null keeps the request stream. Every write goes out 512 bytes at a time
                // with 100 ms between, so the 10240-byte movie takes about two seconds.
                exchange.setStreams(null, new FilterOutputStream(exchange.getResponseBody()) {
                    public void write(byte[] b, int off, int len) throws IOException {
                        for (int i = off; i < off + len; i += 512) {
                            out.write(b, i, Math.min(512, off + len - i));
                            out.flush();
                            Emulator.pause(100);
                        }
                    }
                });
            }
            // Every request, slowed or not, is then served from site.
            content.handle(exchange);
        });
        // Port 0 lets the system pick a free port, and the URL uses the port actually bound.
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    static byte[] file(String name, int size) throws IOException {
        byte[] data = new byte[size];
        // Seeded by size, so the same size gives the same bytes on every run.
        new Random(size).nextBytes(data);
        File f = new File(site, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return data;
    }

    /** the status reports the server kept, once they end with that text (waits up to five seconds) */
    static String reports(String end) throws IOException {
        File f = new File(site, "reports.txt");
        String kept = "";
        for (int i = 0; i < 100 && !kept.endsWith(end); i++) {
            Emulator.pause(50);
            // Re-read on each try. After five seconds the text may still not end with end, and
            // callers assert on what comes back.
            kept = f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
        }
        return kept;
    }

    @Test
    public void downloadsFetchResumeAndReport() throws Exception {
        byte[] photo = file("photo.png", 3000);
        byte[] movie = file("slow/movie.3gp", 10240);
        String targets = "&beginDownloadTarget=begun&endOfDownloadTarget=ended&totalSizeTarget=total&actualSizeTarget=actual"
                + "&fullFileName=full&error2DownloadTarget=cancelled&error4DownloadTarget=mismatch&onResumeTarget=resumed"
                + "&reportURL=" + url + "report";
        Scene w = scene();
        String[] texts = { "status", "total", "actual", "full" };
        for (int i = 0; i < texts.length; i++) {
            text(w, texts[i], 100 - 14 * i);
        }
        marker(w, "begun", "status", "begun");
        marker(w, "ended", "status", "ended");
        marker(w, "cancelled", "status", "cancelled");
        marker(w, "mismatch", "status", "mismatch");
        marker(w, "resumed", "status", "resumed");
        gauge(w, "bar", 20);
        // Keys 49 to 57 are the MIDP number keys 1 to 9.
        command(w, "c1", 49, "cmd://download?contentURL=" + url + "photo.png&contentName=photo.png&size=3000&type=image"
                + "&progressTarget=bar" + targets);
        // size=3001 differs from the 3000 bytes served, so this download ends in the mismatch
        // target.
        command(w, "c2", 50, "cmd://download?contentURL=" + url + "photo.png&contentName=photo.png&size=3001" + targets);
        command(w, "c3", 51, "cmd://download?contentURL=" + url + "slow/movie.3gp&contentName=movie.3gp&locationMode=set"
                + "&locationValue=c/films&resumeMode=on" + targets);
        command(w, "c4", 52, "cmd://download?stop=now");
        // type=audio for a png file gives the second 905 report.
        command(w, "c5", 53, "cmd://download?contentURL=" + url + "photo.png&contentName=photo.png&type=audio" + targets);
        load(w);
        assertTrue(engine.isNodeActive("barLow"));
        key(49);
        waitText("status", "ended");
        assertTrue(high("bar"));
        assertEquals("3000", text("total"));
        assertEquals("3000", text("actual"));
        // With no location given, an image goes to c/pictures.
        assertEquals("c/pictures/photo.png", text("full"));
        assertArrayEquals(photo, Files.readAllBytes(new File(root(), "pictures/photo.png").toPath()));
        assertEquals("/report 900 Success\n", reports("Success\n"));
        // The same download again. photo.png already exists, so the new file is named photo1.png.
        key(49);
        waitText("full", "c/pictures/photo1.png");
        key(50);
        waitText("status", "mismatch");
        key(53);
        String mismatches = "/report 900 Success\n/report 905 Attribute mismatch\n/report 905 Attribute mismatch\n";
        assertTrue(reports(mismatches).endsWith(mismatches));
        key(51);
        // At 512 bytes per 100 ms, 600 ms is about 3 KB of the 10240 bytes, so the stop lands
        // mid-transfer.
        Emulator.pause(600);
        key(52);
        waitText("status", "cancelled");
        assertTrue(reports("/report 902 User Cancelled\n").endsWith("/report 902 User Cancelled\n"));
        key(51);
        waitText("status", "resumed");
        String range = (String) ranges.lastElement();
        // Cuts off "bytes=" and the trailing "-". For example, "bytes=3072-" gives 3072, the bytes
        // kept from the stopped download.
        int sent = Integer.parseInt(range.substring(6, range.length() - 1));
        assertTrue(range, range.matches("bytes=\\d+-") && sent > 0 && sent < 10240);
        waitText("status", "ended");
        assertEquals("10240", text("total"));
        assertArrayEquals(movie, Files.readAllBytes(new File(root(), "films/movie.3gp").toPath()));
        assertTrue(downloadEnds());
        key(51);
        Emulator.pause(600);
        // the stop comes while the download waits to show its progress, between two reads: its thread ends
        synchronized (engine.getNodeTree().frameLock) {
            Emulator.pause(300);
            engine.handleCommand("cmd://download?stop=now");
        }
        waitText("status", "cancelled");
        assertTrue(downloadEnds());
    }

    /** whether no download's thread runs (waits up to a second) */
    static boolean downloadEnds() {
        for (int i = 0; i < 20; i++) {
            boolean running = false;
            for (StackTraceElement[] stack : Thread.getAllStackTraces().values()) {
                for (StackTraceElement call : stack) {
                    // A thread counts as a download while any frame of its stack is
                    // DownloadManager.run.
                    running |= call.getClassName().equals("DownloadManager") && call.getMethodName().equals("run");
                }
            }
            if (!running) {
                return true;
            }
            Emulator.pause(50);
        }
        return false;
    }

    @Test
    public void uploadsSendSegmentsAndResume() throws Exception {
        byte[] photo = new byte[5000];
        new Random(1).nextBytes(photo);
        // 5000 bytes with segmentSize 1000 make five segments, each worth 20 of progress.
        Files.write(new File(root(), "photo.jpg").toPath(), photo);
        String calls = "&onBegin=begun&onSuccess=done&onError=failed&onResume=resumed&progressTarget=progress";
        Scene w = scene();
        text(w, "status", 90);
        text(w, "progress", 76);
        marker(w, "begun", "status", "begun");
        marker(w, "done", "status", "done");
        marker(w, "failed", "status", "failed");
        marker(w, "resumed", "status", "resumed");
        command(w, "c1", 49, "cmd://uploadfile?fileName=c/photo.jpg&fileType=image/jpeg&destURL=" + url + "slow/photo.jpg"
                + "&segmentSize=1000&resume=on" + calls);
        command(w, "c2", 50, "cmd://uploadfile?stop=now");
        command(w, "c3", 51, "cmd://uploadfile?fileName=c/photo.jpg&fileType=image/jpeg&destURL=" + url + "slow/photo.jpg"
                + "&segmentSize=0" + calls);
        command(w, "c4", 52, "cmd://uploadfile?fileName=file:///c/photo.jpg&fileType=image/jpeg&destURL=" + url
                + "photo.jpg" + calls);
        load(w);
        key(49);
        waitText("status", "begun");
        key(50);
        // Each segment takes 300 ms at the server, so 400 ms after the stop between 1 and 4
        // segments have arrived.
        Emulator.pause(400);
        int sent = uploads.size();
        assertTrue(sent > 0 && sent < 5);
        assertEquals(sent * 1000, new File(site, "slow/photo.jpg").length());
        // For example, 2 segments mean 2000 bytes on the server and a progress of "40".
        assertEquals(sent * 20 + "", engine.getTextContent("progress"));
        key(49);
        waitText("status", "done");
        // The resumed upload starts at the first byte not yet sent. With 2 sent, that is "bytes
        // 2000-2999/5000".
        assertEquals("bytes " + sent * 1000 + "-" + (sent * 1000 + 999) + "/5000", uploads.elementAt(sent));
        assertEquals("100", text("progress"));
        assertArrayEquals(photo, Files.readAllBytes(new File(site, "slow/photo.jpg").toPath()));
        // c3 has segmentSize=0, which has to end in onError.
        key(51);
        waitText("status", "failed");
        key(52);
        waitText("status", "done");
        assertArrayEquals(photo, Files.readAllBytes(new File(site, "photo.jpg").toPath()));
    }

    @Test
    public void fileBrowserQueriesPagesAndReadsFiles() throws Exception {
        // PICTURES is read from this property, so fs_getfullpath gives c/photos.
        System.setProperty("fileconn.dir.graphics", "file:///c/photos/");
        String[] names = { "photos/a.jpg", "photos/b.png", "photos/c.jpg", "photos/old/d.jpg", "docs/e.txt" };
        for (int i = 0; i < names.length; i++) {
            new File(root(), names[i]).getParentFile().mkdirs();
            // Sizes are 100, 200, ... in order, so a.jpg is 100 bytes.
            Files.write(new File(root(), names[i]).toPath(), new byte[100 * (i + 1)]);
        }
        new File(root(), "photos/a.jpg").setLastModified(new java.text.SimpleDateFormat("yyyyMMdd").parse("20230415").getTime());
        Scene w = scene();
        String[] texts = { "r1", "r2", "size", "date", "name", "short", "dir", "status", "pictures" };
        for (int i = 0; i < texts.length; i++) {
            text(w, texts[i], 100 - 12 * i);
        }
        marker(w, "none", "status", "no more");
        marker(w, "png", "status", "a png");
        // Both commands have key -1, so they run when the scene starts: the filter is set and page
        // is 0.
        command(w, "c1", -1, "cmd://fs_setfilter?name=jpegs&expr=EXTENSION = 'jpg' BY_DESC FULLNAME");
        command(w, "c2", -1, "cmd://fs_varset?name=page&value=0");
        command(w, "c3", 49, "cmd://fs_loadid?filter=jpegs&index=page&idT=r1,r2&idS=NULLID,NULLID&empty=none");
        command(w, "c4", 50, "cmd://fs_varadd?name=page&value=2");
        command(w, "c5", 51, "cmd://fs_getattr?id=c/photos/a.jpg&name=SIZE&target=size");
        command(w, "c6", 51, "cmd://fs_getattr?id=c/photos/a.jpg&name=MODIFICATIONDATE&target=date&dateformat=dd/MM/yyyy");
        command(w, "c7", 51, "cmd://fs_getattrs?id=c/photos/a.jpg&names=FULLNAME,SHORTNAME,PATH&targets=name,short,dir");
        command(w, "c8", 52, "cmd://fs_testattr?id=c/photos/b.png&expr=EXTENSION == 'PNG'&yes=png&no=notpng");
        marker(w, "notpng", "status", "not a png");
        command(w, "c9", 53, "cmd://fs_freefilter?name=jpegs");
        command(w, "c10", 54, "cmd://fs_getfullpath?alias=PICTURES&target=pictures");
        load(w);
        key(49);
        // By descending full name the order is old/d.jpg, c.jpg, a.jpg. b.png and docs/e.txt fail
        // the filter. Page 0 fills r1 and r2.
        assertEquals("c/photos/old/d.jpg", text("r1"));
        assertEquals("c/photos/c.jpg", text("r2"));
        key(50);
        key(49);
        // page is an item offset. After adding 2 only a.jpg is left, and r2, which gets no item,
        // keeps its old text.
        assertEquals("c/photos/a.jpg", text("r1"));
        assertEquals("c/photos/c.jpg", engine.getTextContent("r2"));
        key(51);
        assertEquals("100", text("size"));
        assertEquals("15/04/2023", text("date"));
        assertEquals("a.jpg", text("name"));
        assertEquals("a", text("short"));
        assertEquals("c/photos", text("dir"));
        key(52);
        // == matched 'PNG' against the png extension, so this compare ignores case.
        waitText("status", "a png");
        key(53);
        // Cleared so that anything shown next comes from after the filter is freed.
        engine.setTextContent("status", "");
        engine.setTextContent("r1", "");
        key(49);
        waitText("status", "no more");
        // A freed filter loads no ids and starts the empty action.
        assertEquals("", engine.getTextContent("r1"));
        key(54);
        assertEquals("c/photos", text("pictures"));
    }

    /** empties the cache and gives the phone's record stores room for only free more bytes */
    static void limitRecordStores(int free) {
        // The cache is emptied first, so the limit is set on stores without cached pages.
        engine.handleCommand("cmd://cleanrmsdata?cached=TRUE");
        Common phone = (Common) MIDletBridge.getMicroEmulator();
        FileRecordStoreManager small = new FileRecordStoreManager() {
            long limit = -1;

            public int getSizeAvailable(RecordStoreImpl store) {
                long used = 0;
                for (File f : getSuiteFolder().listFiles()) {
                    used += f.length();
                }
                // The limit is fixed on the first call as the bytes used then plus free. For
                // example, 5000 used and free 28000 give 33000, and available space drops to 0
                // once the stores reach it.
                limit = limit < 0 ? used + free : limit;
                return (int) Math.max(0, limit - used);
            }
        };
        small.init(phone);
        phone.setRecordStoreManager(small);
    }

    /** the cache commands' scene, with a text of size bytes, as site/name */
    static String page(String name, int size) throws IOException {
        Scene w = scene();
        text(w, "status", 100);
        text(w, "used", 88);
        text(w, "free", 76);
        text(w, "reserved", 64);
        marker(w, "yes", "status", "cached");
        marker(w, "no", "status", "not cached");
        marker(w, "reservedAll", "status", "reserved");
        marker(w, "reservedPart", "status", "not reserved");
        char[] filler = new char[size];
        java.util.Arrays.fill(filler, 'x');
        // A hidden text of size chars makes the scene file roughly size bytes, which is what fills
        // the cache.
        w.add(x -> x.group(null, false, 0, 0, -3, 1).text(null, true, new String(filler), BLACK, 2, 0, false, -1, -1, 1, 0, 0));
        command(w, "c1", 49, "cmd://tstcltcache?url=" + url + "p1.stz&yes=yes&no=no");
        command(w, "c2", 50, "cmd://tstcltcache?urlPattern=" + url + "p&yes=yes&no=no");
        command(w, "c3", 51, "cmd://clrcltcache?url=" + url + "p2.stz");
        command(w, "c4", 52, "cmd://getcacheusage?usedCache=used&freeCache=free");
        command(w, "c5", 53, "cmd://setclientcachecleaningstrategy?mode=OLDEST_STORED_FIRST&preserve=NONE");
        command(w, "c6", 54, "cmd://cleanrmsdata?cached=TRUE");
        command(w, "c7", 55, "cmd://reservecache?request=4&reservation=reserved&onSuccess=reservedAll&onError=reservedPart");
        command(w, "c8", 56, "cmd://reservecache?request=64&reservation=reserved&onSuccess=reservedAll&onError=reservedPart");
        command(w, "c9", 57, "cmd://startcacheusage");
        w.writer().writeTo(new File(site, name));
        return url + name;
    }

    @Test
    public void loadedScenesAreCachedFoundAndEvicted() throws Exception {
        limitRecordStores(28000);
        // 28000 bytes hold two of these 9000-char pages, but not three.
        String p1 = page("p1.stz", 9000), p2 = page("p2.stz", 9000), p3 = page("p3.stz", 9000);
        open(p1);
        open(p2);
        key(49);
        waitText("status", "cached");
        key(52);
        long size = new File(site, "p1.stz").length();
        // The figure is in KB. Two pages of 9300 bytes give 18600 >> 10 = 18.
        assertEquals(String.valueOf(2 * size >> 10), text("used"));
        int free = Integer.parseInt(text("free"));
        assertTrue(free > 4 && free < 10);
        key(53);
        // Under OLDEST_STORED_FIRST, p3 evicts p1. c1 then reports not cached, while the pattern
        // "p" still matches p2 and p3.
        open(p3);
        key(49);
        waitText("status", "not cached");
        key(50);
        waitText("status", "cached");
        key(51);
        key(52);
        waitText("used", String.valueOf(size >> 10));
        // This empties the cache, so the pattern then matches nothing.
        key(54);
        key(50);
        waitText("status", "not cached");
        key(55);
        waitText("status", "reserved");
        // The request is in KB: 4 reserves 4096 bytes, and 64 is more than is free.
        assertEquals("4096", engine.getTextContent("reserved"));
        key(56);
        waitText("status", "not reserved");
        key(57);
        assertTrue(engine.verbose);
    }

    @Test
    public void cacheKeepsOneEntryForHttpAndHttpsAndReservesWhatIsAsked() throws Exception {
        limitRecordStores(60000);
        // Swaps http for https. HttpServer speaks only plain HTTP, so the https page can only come
        // from the cache.
        String a = page("a.stz", 3000), https = "https" + a.substring(4);
        open(a);
        // the https form of a cached http URL is served from the cache, counted and removed as the same entry
        assertTrue(open(https));
        key(52);
        assertEquals(String.valueOf(new File(site, "a.stz").length() >> 10), text("used"));
        engine.handleCommand("cmd://clrcltcache?url=" + https);
        assertTrue(!CacheManager.getInstance().isCached(a, null));
        // a reservation grows over a filler that has a full block; the filler gives way to a page, no more
        key(54);
        // A 12 KB reservation, then a 16 KB one. The reserved text then shows 16384.
        engine.handleCommand("cmd://reservecache?request=12");
        engine.handleCommand("cmd://reservecache?request=16&reservation=reserved&onSuccess=reservedAll&onError=reservedPart");
        waitText("status", "reserved");
        assertEquals("16384", text("reserved"));
        key(52);
        int free = Integer.parseInt(text("free"));
        open(page("b.stz", 2000));
        key(52);
        assertTrue(Integer.parseInt(text("free")) < free);
    }

    @Test
    public void queuedUrlsArePreloadedIntoTheCache() throws Exception {
        file("q1.bin", 2000);
        file("q2.bin", 2000);
        file("q3.bin", 2000);
        Scene w = scene();
        text(w, "status", 100);
        marker(w, "yes", "status", "yes");
        marker(w, "no", "status", "no");
        command(w, "c1", 49, "cmd://setclientcachequeueactivity?status=OFF");
        // Both commands have key 49. The queue is stopped and set to take the most recently queued
        // first.
        command(w, "c2", 49, "cmd://setclientcachequeuestrategy?mode=MOST_RECENTLY_QUEUED_FIRST");
        for (int i = 1; i <= 3; i++) {
            // urlKey differs from urlSource, so the cache entry is under url + "q1", not the file
            // name.
            command(w, "a" + i, 50, "cmd://addcachequeueitem?urlSource=" + url + "q" + i + ".bin&urlKey=" + url + "q" + i);
        }
        command(w, "c3", 51, "cmd://tstcltcachequeue?url=" + url + "q1&yes=yes&no=no");
        command(w, "c4", 52, "cmd://clrcltcachequeue?url=" + url + "q2");
        command(w, "c5", 53, "cmd://tstcltcachequeue?url=" + url + "q2&yes=yes&no=no");
        command(w, "c6", 54, "cmd://setclientcachequeueactivity?status=ON");
        command(w, "c7", 55, "cmd://tstcltcache?url=" + url + "q1&yes=yes&no=no");
        load(w);
        key(49);
        key(50);
        key(51);
        waitText("status", "yes");
        key(52);
        key(53);
        waitText("status", "no");
        // Cleared so that only the fetches made once the queue runs are counted.
        requested.removeAllElements();
        key(54);
        Emulator.pause(1000);
        // q2 was removed from the queue, and the rest go most recently queued first.
        assertEquals("[/q3.bin, /q1.bin]", requested.toString());
        key(51);
        // Once loaded, q1 is no longer in the queue.
        waitText("status", "no");
        key(55);
        waitText("status", "yes");
        assertArrayEquals(Files.readAllBytes(new File(site, "q1.bin").toPath()),
                readAll(CacheManager.getInstance().openStream(url + "q1")));
    }

    static byte[] readAll(java.io.InputStream in) throws IOException {
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        for (int b; (b = in.read()) != -1;) {
            out.write(b);
        }
        return out.toByteArray();
    }

    @Test
    public void fileQueriesFollowTheQueryLanguage() throws Exception {
        String[] names = { "q/a.txt", "q/b.txt", "q/c.jpg", "q/sub/d.txt" };
        int[] sizes = { 300, 100, 200, 50 };
        for (int i = 0; i < names.length; i++) {
            new File(root(), names[i]).getParentFile().mkdirs();
            Files.write(new File(root(), names[i]).toPath(), new byte[sizes[i]]);
        }
        new File(root(), "q/c.jpg").setLastModified(new java.text.SimpleDateFormat("yyyyMMdd").parse("20230415").getTime());
        String[] queries = { "(PATH = 'c/q' AND EXTENSION = 'txt') BY_ASC SIZE",
                "((PATH = 'c/q' AND SHORTNAME ^ $prefix) OR (PATH ^ 'c/q/s' AND SIZE = @size)) BY_DESC FULLNAME",
                "(PATH ~ 'q' AND MODIFICATIONDATE BEF '20240101')", "(PATH = 'c/q' AND EXTENSION !== 'TXT') BY_ASC FULLNAME LIMIT 1",
                "PATH = 'c/q' BY_ASC FULLNAME LIMIT 2", "COLOUR = 'red'" };
        Scene w = scene();
        text(w, "r1", 100);
        text(w, "r2", 88);
        text(w, "r3", 76);
        w.add(x -> x.group(null, true, 0, 0, -3, 1).text("prefix", true, "a", BLACK, 2, 0, false, -1, -1, 1, 0, 0));
        command(w, "v1", -1, "cmd://fs_varset?name=size&value=50");
        command(w, "v2", -1, "cmd://fs_varset?name=page&value=0");
        for (int i = 0; i < queries.length; i++) {
            // Both commands have key 49 + i: the filter comes first, then the load that uses it.
            command(w, "f" + i, 49 + i, "cmd://fs_setfilter?name=q" + i + "&expr=" + queries[i]);
            command(w, "l" + i, 49 + i, "cmd://fs_loadid?filter=q" + i + "&index=page&idT=r1,r2,r3");
        }
        load(w);
        // Sizes are a 300, b 100, c 200, d 50. $prefix reads the text node prefix ("a"), and @size
        // reads the variable size (50). ^ matched by start, as SHORTNAME ^ "a" gives a.txt. BEF
        // keeps only c.jpg, set to 2023. The unknown COLOUR matches nothing.
        String[][] expected = { { "c/q/b.txt", "c/q/a.txt", "" }, { "c/q/sub/d.txt", "c/q/a.txt", "" }, { "c/q/c.jpg", "", "" },
                { "c/q/c.jpg", "", "" }, { "c/q/a.txt", "c/q/b.txt", "" }, { "", "", "" } };
        for (int i = 0; i < queries.length; i++) {
            for (int r = 1; r <= 3; r++) {
                // Cleared before each query, because a target that gets no result keeps its text.
                engine.setTextContent("r" + r, "");
            }
            key(49 + i);
            Emulator.pause(300);
            for (int r = 1; r <= 3; r++) {
                assertEquals(queries[i], expected[i][r - 1], engine.getTextContent("r" + r));
            }
        }
    }

    @Test
    public void downloadFolderModes() throws Exception {
        byte[] song = file("song.mp3", 1500);
        String targets = "&endOfDownloadTarget=ended&fullFileName=full&error2DownloadTarget=cancelled";
        Scene w = scene();
        text(w, "status", 100);
        text(w, "full", 88);
        marker(w, "ended", "status", "ended");
        marker(w, "cancelled", "status", "cancelled");
        command(w, "c1", 49, "cmd://download?contentURL=" + url + "song.mp3&contentName=song.mp3&locationMode=user" + targets);
        command(w, "c2", 50, "cmd://download?contentURL=" + url + "song.mp3&contentName=tune.mp3&locationMode=last" + targets);
        command(w, "c3", 51, "cmd://download?contentURL=" + url + "song.mp3&contentName=song" + targets);
        command(w, "c4", 52, "cmd://download?contentURL=" + url + "song.mp3&contentName=song.mp3" + targets);
        load(w);
        // Makes a second root, e, beside c.
        new File(root(), "../e").mkdirs();
        key(49);
        javax.microedition.lcdui.List folders = (javax.microedition.lcdui.List) Emulator.waitFor(javax.microedition.lcdui.List.class);
        // The roots may come in either order, so e/ is looked for among the first two.
        int e = folders.getString(0).equals("e/") ? 0 : 1;
        assertEquals("e/", folders.getString(e));
        folders.setSelectedIndex(e, true);
        // Key -5 selects the highlighted root.
        Emulator.key(-5);
        waitText("full", "e/song.mp3");
        assertArrayEquals(song, Files.readAllBytes(new File(root(), "../e/song.mp3").toPath()));
        key(50);
        // locationMode=last reuses the folder picked before.
        waitText("full", "e/tune.mp3");
        key(52);
        // With no location mode, the .mp3 goes to c/music.
        waitText("full", "c/music/song.mp3");
        key(51);
        // A contentName without an extension is kept as given.
        waitText("full", "c/music/song");
        assertArrayEquals(song, Files.readAllBytes(new File(root(), "music/song").toPath()));
    }

    @Test
    public void cacheStrategiesChooseTheirVictim() throws Exception {
        // 32000 bytes hold small, big and other, about 20000 together, but not next as well.
        limitRecordStores(32000);
        String small = page("small.stz", 4000), big = page("big.stz", 12000), other = page("other.stz", 4000);
        for (String p : new String[] { small, big, other }) {
            open(p);
        }
        engine.handleCommand("cmd://setclientcachecleaningstrategy?mode=BIGGEST_FIRST");
        // BIGGEST_FIRST evicts big alone, and then the 10000-byte page fits.
        open(page("next.stz", 10000));
        assertTrue(CacheManager.getInstance().isCached(small, null) && !CacheManager.getInstance().isCached(big, null));
        // Opening small makes it the most recently accessed page.
        open(small);
        engine.handleCommand("cmd://setclientcachecleaningstrategy?mode=MOST_RECENTLY_ACCESSED_FIRST");
        // MOST_RECENTLY_ACCESSED_FIRST then evicts small rather than other.
        open(page("last.stz", 12000));
        assertTrue(!CacheManager.getInstance().isCached(small, null) && CacheManager.getInstance().isCached(other, null));
    }
}

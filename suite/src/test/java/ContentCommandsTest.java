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

import com.sun.net.httpserver.HttpServer;

import harness.Emulator;

/** Issue 10: RichMedia's cache, cache queue, download, upload and file browser commands, sent by a scene's action nodes. */
public class ContentCommandsTest extends CommandScenes {
    static File site;
    static HttpServer server;
    static String url;
    /** the Range headers the server was asked for */
    static Vector ranges = new Vector();

    @BeforeClass
    public static void startRichMedia() throws Exception {
        start();
        site = Files.createTempDirectory("content").toFile();
        ContentServer content = new ContentServer(site);
        // files under /slow/ go out 512 bytes every 100 ms
        server = ContentServer.start(0, exchange -> {
            ranges.addElement(String.valueOf(exchange.getRequestHeaders().getFirst("Range")));
            if (exchange.getRequestURI().getPath().startsWith("/slow/")) {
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
            content.handle(exchange);
        });
        url = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    static byte[] file(String name, int size) throws IOException {
        byte[] data = new byte[size];
        new Random(size).nextBytes(data);
        File f = new File(site, name);
        f.getParentFile().mkdirs();
        Files.write(f.toPath(), data);
        return data;
    }

    static String reports() throws IOException {
        File f = new File(site, "reports.txt");
        return f.exists() ? new String(Files.readAllBytes(f.toPath())) : "";
    }

    /** waits until the text node shows that text */
    static void waitText(String id, String expected) {
        for (int i = 0; i < 100 && !expected.equals(engine.getTextContent2(id)); i++) {
            Emulator.pause(50);
        }
        assertEquals(expected, engine.getTextContent2(id));
    }

    @Test
    public void downloadsFetchResumeAndReport() throws Exception {
        byte[] photo = file("photo.png", 3000);
        byte[] movie = file("slow/movie.3gp", 10240);
        String targets = "&beginDownloadTarget=begun&endOfDownloadTarget=ended&totalSizeTarget=total&actualSizeTarget=actual"
                + "&fullFileName=full&error2DownloadTarget=cancelled&error4DownloadTarget=mismatch&onResumeTarget=resumed"
                + "&reportURL=" + url + "report";
        SceneWriter w = scene(14);
        String[] texts = { "status", "total", "actual", "full" };
        for (int i = 0; i < texts.length; i++) {
            text(w, texts[i], 100 - 14 * i);
        }
        marker(w, "begun", "status", "begun");
        marker(w, "ended", "status", "ended");
        marker(w, "cancelled", "status", "cancelled");
        marker(w, "mismatch", "status", "mismatch");
        marker(w, "resumed", "status", "resumed");
        command(w, "c1", 49, "cmd://download?contentURL=" + url + "photo.png&contentName=photo.png&size=3000&type=image" + targets);
        command(w, "c2", 50, "cmd://download?contentURL=" + url + "photo.png&contentName=photo.png&size=3001" + targets);
        command(w, "c3", 51, "cmd://download?contentURL=" + url + "slow/movie.3gp&contentName=movie.3gp&locationMode=set"
                + "&locationValue=c/films&resumeMode=on" + targets);
        command(w, "c4", 52, "cmd://download?stop=now");
        command(w, "c5", 53, "cmd://download?contentURL=" + url + "photo.png&contentName=photo.png&type=audio" + targets);
        load(w);
        key(49);
        waitText("status", "ended");
        assertEquals("3000", text("total"));
        assertEquals("3000", text("actual"));
        assertEquals("c/pictures/photo.png", text("full"));
        assertArrayEquals(photo, Files.readAllBytes(new File(root(), "pictures/photo.png").toPath()));
        assertEquals("/report 900 Success\n", reports());
        key(49);
        waitText("full", "c/pictures/photo1.png");
        key(50);
        waitText("status", "mismatch");
        key(53);
        Emulator.pause(500);
        assertTrue(reports().endsWith("/report 900 Success\n/report 905 Attribute mismatch\n/report 905 Attribute mismatch\n"));
        key(51);
        Emulator.pause(600);
        key(52);
        waitText("status", "cancelled");
        assertTrue(reports().endsWith("/report 902 User Cancelled\n"));
        key(51);
        waitText("status", "resumed");
        String range = (String) ranges.lastElement();
        int sent = Integer.parseInt(range.substring(6, range.length() - 1));
        assertTrue(range, range.matches("bytes=\\d+-") && sent > 0 && sent < 10240);
        waitText("status", "ended");
        assertEquals("10240", text("total"));
        assertArrayEquals(movie, Files.readAllBytes(new File(root(), "films/movie.3gp").toPath()));
    }
}

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.device.Device;
import org.microemu.device.DeviceFactory;

import com.sun.net.httpserver.HttpServer;

import harness.Emulator;

/** RichMedia's device, info, events, input and form commands, sent by the action nodes of a scene. */
public class DeviceCommandsTest extends CommandScenes {

    @BeforeClass
    public static void startRichMedia() {
        // Set before start() so the running RichMedia reports it; getsystemlanguage must write
        // it-IT.
        System.setProperty("microedition.locale", "it-IT");
        start();
    }

    /** the durations the phone was asked to vibrate */
    static Vector vibrations() throws Exception {
        Vector calls = new Vector();
        Field f = DeviceFactory.class.getDeclaredField("device");
        f.setAccessible(true);
        Device device = (Device) f.get(null);
        // Puts in DeviceFactory a proxy that records the argument of each vibrate call and hands
        // every call on to the phone it replaces, so the phone still behaves as before. Each call
        // wraps the current phone again, so a vector from an earlier call keeps recording as well.
        f.set(null, Proxy.newProxyInstance(Device.class.getClassLoader(), new Class[] { Device.class }, (p, m, a) -> {
            if (m.getName().equals("vibrate")) {
                calls.addElement(a[0]);
            }
            return m.invoke(device, a);
        }));
        return calls;
    }

    @Test
    public void deviceCommandsReachThePhone() throws Exception {
        File folder = Files.createTempDirectory("content").toFile();
        // An empty app.jad is enough for installapp to succeed and run called.
        new File(folder, "app.jad").createNewFile();
        // Port 0 takes any free port; the URL reads the port actually bound.
        HttpServer server = ContentServer.start(0, new ContentServer(folder));
        String site = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Vector vibrations = vibrations();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        Scene w = scene();
        text(w, "number", 90);
        text(w, "result", 76);
        marker(w, "called", "result", "called");
        // The keys 49 to 56 are the MIDP codes of the keys 1 to 8.
        command(w, "c1", 49, "cmd://sms?num=+3312345&msg=hello phone");
        // number=number takes the number from the text node number, which is set to 0612 before
        // key 50.
        command(w, "c2", 50, "cmd://call?number=number&onSuccess=called");
        command(w, "c3", 51, "cmd://wap?url=http://wap.example/");
        command(w, "c4", 52, "cmd://vibrate?status=on&delay=1500");
        command(w, "c5", 53, "cmd://vibrate?status=off");
        command(w, "c6", 54, "cmd://forcebacklight");
        command(w, "c7", 55, "cmd://defaultbacklight");
        command(w, "c8", 56, "cmd://installapp?package=" + site + "app.jad&onSuccess=called&onFailure=failed");
        marker(w, "failed", "result", "failed");
        load(w);
        engine.setTextContent("number", "0612");
        key(49);
        String outbox = new String(Files.readAllBytes(new File(System.getProperty("user.home"), ".microemulator/sms-outbox.txt").toPath()));
        assertTrue(outbox, outbox.contains("sms://+3312345\thello phone"));
        key(50);
        assertTrue(Emulator.told("tel:0612"));
        assertEquals("called", text("result"));
        key(51);
        assertTrue(Emulator.told("http://wap.example/"));
        key(52);
        key(53);
        // delay=1500 asks the phone for 1500 ms, and status=off asks for 0.
        assertEquals(1500, vibrations.elementAt(0));
        assertEquals(0, vibrations.elementAt(1));
        // The backlight commands are seen only through what the emulator prints, so System.out is
        // captured; the finally restores it even when an assertion fails.
        System.setOut(new PrintStream(log, true));
        try {
            key(54);
            Emulator.pause(200);
            assertTrue(log.toString().contains("DeviceControl.setLights(0, 100)"));
            key(55);
            // Drops the forcebacklight line and anything key 55 printed at once; the check covers
            // only what comes in the next 200 ms.
            log.reset();
            Emulator.pause(200);
            assertEquals("", log.toString());
        } finally {
            System.setOut(out);
        }
        // Cleared so that the called checked below comes from the install, not from the earlier
        // call.
        engine.setTextContent("result", "-");
        key(56);
        assertTrue(Emulator.told(site + "app.jad"));
        assertEquals("called", text("result"));
        server.stop(0);
    }

    @Test
    public void infoCommandsWriteTheirValues() throws Exception {
        Scene w = scene();
        String[] texts = { "date", "clock", "used", "free", "lang", "app", "name", "version", "rme" };
        for (int i = 0; i < texts.length; i++) {
            // Nine text nodes at 100, 88, ... down to 4 for i = 8.
            text(w, texts[i], 100 - 12 * i);
        }
        marker(w, "fits", "free", "fits");
        // Only the part before the seconds is compared, since ss.SSS changes between writing and
        // checking.
        command(w, "c1", -1, "cmd://getdate?target=date&format=yyyy-MM-dd 'at' ss.SSS");
        // Only this command refreshes, every 200 ms. After the 500 ms pause the clock must differ
        // and the date must not.
        command(w, "c2", -1, "cmd://getdate?target=clock&format=ss.SSS&refresh=200");
        command(w, "c3", -1, "cmd://getmemoryusage?usedHeap=used&freeHeap=free");
        command(w, "c4", -1, "cmd://getsystemlanguage?DEF=lang");
        command(w, "c5", 49, "cmd://setapplicationlanguage?code=fr-FR");
        command(w, "c6", 50, "cmd://getapplicationlanguage?DEF=app");
        // &amp; and &#61; come out as & and = in the name, and ignored=1 stays a parameter of its
        // own.
        command(w, "c7", 51, "cmd://setapplicationname?name=Tom &amp; Jerry &#61; 2&ignored=1");
        command(w, "c8", 52, "cmd://getapplicationname?target=name");
        command(w, "c9", 53, "cmd://setapplicationversion?version=2.1");
        command(w, "c10", 54, "cmd://getapplicationversion?target=version");
        command(w, "c11", 55, "cmd://getrmeversion?target=rme");
        DeviceBridge device = engine.getDocument();
        // Asks for the screen's own buffer size, which runs fits. That overwrites the free heap
        // value only after the value has been checked.
        command(w, "c12", 56, "cmd://adapttoscreensize?width=" + device.getBufferWidth() + "&height=" + device.getBufferHeight()
                + "&adaptation=fits");
        // VALUE sets 70 and DELTA adds -20, so 50 is expected at the end.
        command(w, "c13", 57, "cmd://setbrightness?mode=VALUE&value=70");
        command(w, "c14", 48, "cmd://setbrightness?mode=DELTA&value=-20");
        // The six hex digits come back with an opaque alpha: 0xFF12AB34.
        command(w, "c15", 42, "cmd://configureavengine?colorKey=12AB34");
        command(w, "c16", 35, "cmd://startmemoryusage");
        // Key 42 also runs this action, which sends the content of node name as the name field. It
        // is pressed twice so that a field left in the stored url would show.
        w.add(x -> x.action("named", new int[] { 42 }, "cmd://setapplicationname", new String[] { "name", "name" }, 0));
        load(w);
        String date = text("date");
        assertTrue(date, date.startsWith(new DateFormatter("yyyy-MM-dd 'at' ").format()));
        String clock = text("clock");
        assertTrue(Integer.parseInt(text("used")) > 0);
        assertTrue(Integer.parseInt(text("free")) > 0);
        assertEquals("it-IT", text("lang"));
        Emulator.pause(500);
        assertEquals(date, text("date"));
        assertTrue(!clock.equals(text("clock")));
        // Pressed in order, so each set command runs before the get command on the next key.
        for (int k = 49; k <= 57; k++) {
            key(k);
        }
        key(48);
        key(42);
        key(42);
        key(35);
        // an action's named fields are added to its command each time, not to the command sent before
        assertEquals("cmd://setapplicationname", ((UrlRequest) engine.findNode("named")).url);
        assertEquals("fr-FR", text("app"));
        assertEquals("Tom & Jerry = 2", text("name"));
        assertEquals("2.1", text("version"));
        assertEquals("6.01.00", text("rme"));
        assertEquals("fits", text("free"));
        assertEquals(50, engine.getVolume());
        assertEquals(0xFF12AB34, engine.getBackgroundColor());
        assertTrue(engine.debugMode);
    }

    @Test
    public void variablesCountAndShow() throws Exception {
        Scene w = scene();
        text(w, "value", 90);
        text(w, "missing", 76);
        marker(w, "none", "missing", "no such variable");
        // Loaded at 3; +4 and -2 through the pk_ and ag_ commands leave 5, so all three prefixes
        // share one variable.
        command(w, "c1", -1, "cmd://fs_varset?name=page&value=3");
        command(w, "c2", 49, "cmd://pk_varadd?name=page&value=4");
        command(w, "c3", 50, "cmd://ag_varsub?name=page&value=2");
        command(w, "c4", 51, "cmd://ag_varget?name=page&idT=value");
        // An unknown variable runs none and leaves value at 5.
        command(w, "c5", 52, "cmd://fs_varget?name=nothing&idT=value&idH=none");
        load(w);
        key(49);
        key(50);
        key(51);
        key(52);
        assertEquals("5", text("value"));
        assertEquals("no such variable", text("missing"));
    }

    @Test
    public void registeredErrorStartsItsNodeInsteadOfTheDialog() throws Exception {
        Scene w = scene();
        text(w, "status", 90);
        marker(w, "handler", "status", "handled");
        // Registered at load, so the failed load on key 50 runs handler and the canvas stays.
        // After key 49 unregisters it, the same failure shows the error Form, which OK closes.
        command(w, "c1", -1, "cmd://registererror?code=error.network.open&target=handler");
        command(w, "c2", 49, "cmd://unregistererror?code=error.network.open");
        w.add(x -> x.action("broken", true, -1, new int[] { 50 }, "lres://missing.stz", 0));
        load(w);
        key(50);
        assertEquals("handled", text("status"));
        assertTrue(Emulator.current() instanceof javax.microedition.lcdui.Canvas);
        key(49);
        key(50);
        Emulator.waitFor(javax.microedition.lcdui.Form.class);
        Emulator.command("OK");
        Emulator.waitFor(javax.microedition.lcdui.Canvas.class);
    }

    /** a server whose answer to /slow.stz comes in ten pieces over a second; it counts the requests */
    static HttpServer slowServer(byte[] scene, int[] requests) throws Exception {
        return ContentServer.start(0, exchange -> {
            // Counts each request, so a test can check that nothing reached the server.
            requests[0]++;
            // The full length is announced before the first slice, so the client knows the size
            // while the data trickles in for about a second.
            exchange.sendResponseHeaders(200, scene.length);
            try (java.io.OutputStream out = exchange.getResponseBody()) {
                for (int i = 0; i < 10; i++) {
                    // Slice i runs from i * n / 10 to (i + 1) * n / 10, so the slices meet with no
                    // gap and the last one ends at n even when n is not a multiple of ten; for n =
                    // 25 they are 2, 3, 2, 3, ... bytes.
                    out.write(scene, i * scene.length / 10, (i + 1) * scene.length / 10 - i * scene.length / 10);
                    out.flush();
                    Emulator.pause(100);
                }
            }
        });
    }

    @Test
    public void eventsStartTheirNodes() throws Exception {
        Scene slow = scene();
        text(slow, "events", 90);
        marker(slow, "slowly", "events", "slow network");
        int[] requests = { 0 };
        HttpServer server = slowServer(slow.writer().bytes(), requests);
        String site = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Scene w = scene();
        text(w, "events", 90);
        w.add(x -> x.group(null, true, 4, 60, -3, 1).text("long", true, "one two three four five six seven eight nine ten eleven",
                BLACK, 2, 0, true, 40, 14, 1, 0, 0));
        marker(w, "scrollable", "events", "text goes on below");
        marker(w, "processed", "events", "scene processed");
        command(w, "c1", 49, "cmd://registerevent?name=text.direction.top_on&source=long&targets=scrollable");
        command(w, "c2", 50, "cmd://registerevent?name=pipe.endProcessContent&pipe=HTTP&targets=processed");
        // Both commands run on key 51 and together remove both registrations, so the reload below
        // writes nothing.
        command(w, "c3", 51, "cmd://unregisterall?source=&targets=processed");
        command(w, "c3b", 51, "cmd://unregisterevent?name=text.direction.top_on&source=long&targets=scrollable");
        // Key 52 also closes the HTTP pipe; the request count must stay 0.
        w.add(x -> x.action("never", true, -1, new int[] { 52 }, site + "never.stz", 0));
        command(w, "c4", 52, "cmd://closepipe?pipe=HTTP");
        // With this floor, ten slices spread over a second count as a slow network.
        command(w, "c5", 53, "cmd://setpipeperformancecontrol?floorbandwidth=1000&threshold=300&pipe=HTTP&mode=1");
        command(w, "c6", 54, "cmd://registerevent?name=pipe.HTTP.lowNetworkPerformance&pipe=HTTP&targets=slowly");
        load(w);
        key(49);
        assertEquals("text goes on below", text("events"));
        key(50);
        // Reloaded so that the end of processing this scene runs processed.
        load(w);
        assertEquals("scene processed", text("events"));
        key(51);
        load(w);
        // Leaves time for an event to run before checking that none did.
        Emulator.pause(300);
        assertEquals("", engine.getTextContent("events"));
        key(52);
        Emulator.pause(500);
        assertEquals(0, requests[0]);
        key(53);
        key(54);
        engine.navigate(site + "slow.stz");
        Emulator.pause(1500);
        assertEquals("slow network", text("events"));
        server.stop(0);
        // a scene of over two megabytes that comes as fast is not slow for that floor bandwidth
        server = slowServer(java.util.Arrays.copyOf(slow.writer().bytes(), 2200000), requests);
        assertTrue(open("http://127.0.0.1:" + server.getAddress().getPort() + "/big.stz"));
        Emulator.pause(500);
        assertEquals("", engine.getTextContent("events"));
        server.stop(0);
    }

    @Test
    public void nodesFollowLevels() throws Exception {
        // Battery at 20 should read low and network at 75 high; setting battery to 90 later makes
        // it high.
        System.setProperty("sensor.battery_charge", "20");
        System.setProperty("sensor.network_field_intensity", "75");
        Scene w = scene();
        gauge(w, "volume", 90);
        gauge(w, "battery", 70);
        gauge(w, "network", 50);
        gauge(w, "pointer", 30);
        command(w, "c1", -1, "cmd://linknodetodeviceinfo?audiovolume=volume");
        command(w, "c2", -1, "cmd://linknodetolevel?source=battery&target=battery&refresh=max");
        command(w, "c3", -1, "cmd://linknodetolevel?source=network&target=network&refresh=max");
        command(w, "c4", -1, "cmd://linknodetolevel?source=pointer_x&target=pointer&mode=absolute&refresh=max");
        load(w);
        assertTrue(high("volume"));
        assertTrue(high("network"));
        assertTrue(!high("battery"));
        System.setProperty("sensor.battery_charge", "90");
        // Leaves time for the battery level to be read again.
        Emulator.pause(2500);
        assertTrue(high("battery"));
        assertTrue(engine.isNodeActive("pointerLow"));
        Emulator.tap(150, 100);
        assertTrue(high("pointer"));
    }

    /** types the text into the text editor on screen */
    static void type(String text) {
        javax.microedition.lcdui.Form form = (javax.microedition.lcdui.Form) Emulator.waitFor(javax.microedition.lcdui.Form.class);
        javax.microedition.lcdui.TextField field = (javax.microedition.lcdui.TextField) form.get(0);
        field.setString(text);
        // In MIDP, setString does not notify the ItemStateListener, so the change is reported by
        // hand as the user's typing would report it.
        midlet.itemStateChanged(field);
    }

    @Test
    public void textEditorWritesTheTextNode() throws Exception {
        Scene w = scene();
        text(w, "name", 90);
        text(w, "status", 70);
        marker(w, "changed", "status", "changed");
        marker(w, "done", "status", "submitted");
        command(w, "c1", 49, "cmd://startinputtext?target=name&onSubmit=done&onChange=changed");
        // onChange=stop runs the stop command on the first change, which closes the editor without
        // OK; the typed text must still reach the node.
        command(w, "c2", 50, "cmd://startinputtext?target=name&onChange=stop");
        command(w, "stop", 5, "cmd://stopinputtext");
        load(w);
        key(49);
        type("Ada");
        assertEquals("changed", text("status"));
        Emulator.command("OK");
        assertEquals("Ada", text("name"));
        assertEquals("submitted", text("status"));
        key(50);
        type("Bob");
        Emulator.waitFor(javax.microedition.lcdui.Canvas.class);
        assertEquals("Bob", text("name"));
    }

    @Test
    public void formPostLoadsTheAnswer() throws Exception {
        File folder = Files.createTempDirectory("content").toFile();
        Scene answer = scene();
        text(answer, "answer", 90);
        answer.writer().writeTo(new File(folder, "answer.stz"));
        HttpServer server = ContentServer.start(0, new ContentServer(folder));
        Scene w = scene();
        w.add(x -> x.group(null, true, 4, 90, -3, 2).text("name", true, "Ada & Charles = 2", BLACK, 2, 0, false, -1, -1, 1, 0, 0)
                .text("city", true, "London", BLACK, 2, 0, false, -1, -1, 1, 0, 0));
        command(w, "c1", -1, "cmd://setactionpost?action=send&paramToPostNames=name,city");
        w.add(x -> x.action("send", new int[] { 49 }, "http://127.0.0.1:" + server.getAddress().getPort() + "/answer.stz",
                new String[] { "name", "name", "city", "city" }, 0));
        load(w);
        key(49);
        // Waits up to 100 x 50 ms = 5 s for the answer scene.
        for (int i = 0; i < 100 && engine.findNode("answer") == null; i++) {
            Emulator.pause(50);
        }
        String posted = new String(Files.readAllBytes(new File(folder, "posted.txt").toPath()));
        // Values holding & and = must arrive whole, one line per field.
        assertTrue(posted, posted.contains("/answer.stz name=Ada & Charles = 2\n"));
        assertTrue(posted, posted.contains("/answer.stz city=London\n"));
        assertTrue(engine.findNode("answer") != null);
        server.stop(0);
    }

    @Test
    public void datesFollowThePattern() throws Exception {
        // In 'o''clock', a doubled quote inside a quoted part stands for one apostrophe.
        String pattern = "dd/MM/yy hh 'o''clock' HH:mm a";
        Scene w = scene();
        text(w, "date", 90);
        command(w, "c1", -1, "cmd://getdate?target=date&format=" + pattern + "&refresh=MAX");
        load(w);
        String expected = new java.text.SimpleDateFormat(pattern).format(new java.util.Date());
        // The engine writes the letter a as it stands, not an AM/PM marker, so the last two
        // characters of the JDK result are replaced; the check takes the JDK marker to be two
        // characters long.
        assertEquals(expected.substring(0, expected.length() - 2) + "a", text("date"));
    }

    @Test
    public void errorCategoriesCatchTheirErrors() throws Exception {
        Scene w = scene();
        text(w, "status", 90);
        marker(w, "network", "status", "network error");
        marker(w, "any", "status", "some error");
        // error.network catches the failed load of a missing lres page. After unregisterallerrors,
        // the general error code catches reportError(1).
        command(w, "c1", -1, "cmd://registererror?code=error.network&target=network");
        command(w, "c2", 49, "cmd://unregisterallerrors");
        command(w, "c3", 50, "cmd://registererror?code=error&target=any");
        load(w);
        engine.navigate("lres://missing.stz");
        assertEquals("network error", text("status"));
        key(49);
        key(50);
        engine.setTextContent("status", "");
        engine.reportError(1);
        assertEquals("some error", text("status"));
    }

    @Test
    public void failedCallsAndInstallsStartTheirErrorNodes() throws Exception {
        File folder = Files.createTempDirectory("content").toFile();
        HttpServer server = ContentServer.start(0, new ContentServer(folder));
        Vector vibrations = vibrations();
        Scene w = scene();
        text(w, "status", 90);
        marker(w, "noCall", "status", "no call");
        marker(w, "noInstall", "status", "no install");
        // number=nowhere names no text node of the scene; the call must fail and run noCall.
        command(w, "c1", 49, "cmd://call?number=nowhere&onSuccess=noInstall&onError=noCall");
        command(w, "c2", 50, "cmd://installapp?package=http://127.0.0.1:" + server.getAddress().getPort()
                + "/missing.jad&quit=YES&onSuccess=noCall&onFailure=noInstall");
        // Off, sent first, records nothing; only on reaches the phone, and with no delay it asks
        // for 86,400,000 ms, which is 24 hours.
        command(w, "c3", 51, "cmd://vibrate?status=off");
        command(w, "c4", 52, "cmd://vibrate?status=on");
        load(w);
        key(49);
        assertEquals("no call", text("status"));
        key(50);
        assertEquals("no install", text("status"));
        key(51);
        key(52);
        assertEquals(1, vibrations.size());
        assertEquals(86400000, vibrations.elementAt(0));
        server.stop(0);
    }
}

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

/** Issue 9: RichMedia's device, info, events, input and form commands, sent by the action nodes of a scene. */
public class DeviceCommandsTest extends CommandScenes {

    @BeforeClass
    public static void startRichMedia() {
        System.setProperty("microedition.locale", "it-IT");
        start();
    }

    /** the durations the phone was asked to vibrate */
    static Vector vibrations() throws Exception {
        Vector calls = new Vector();
        Field f = DeviceFactory.class.getDeclaredField("device");
        f.setAccessible(true);
        Device device = (Device) f.get(null);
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
        new File(folder, "app.jad").createNewFile();
        HttpServer server = ContentServer.start(0, new ContentServer(folder));
        String site = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        Vector vibrations = vibrations();
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        PrintStream out = System.out;
        SceneWriter w = scene(12);
        text(w, "number", 90);
        text(w, "result", 76);
        marker(w, "called", "result", "called");
        command(w, "c1", 49, "cmd://sms?num=+3312345&msg=hello phone");
        command(w, "c2", 50, "cmd://call?number=number&onSuccess=called");
        command(w, "c3", 51, "cmd://wap?url=http://wap.example/");
        command(w, "c4", 52, "cmd://vibrate?status=on&delay=1500");
        command(w, "c5", 53, "cmd://vibrate?status=off");
        command(w, "c6", 54, "cmd://forcebacklight");
        command(w, "c7", 55, "cmd://defaultbacklight");
        command(w, "c8", 56, "cmd://installapp?package=" + site + "app.jad&onSuccess=called&onFailure=failed");
        marker(w, "failed", "result", "failed");
        load(w);
        engine.setTextContent2("number", "0612");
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
        assertEquals(1500, vibrations.elementAt(0));
        assertEquals(0, vibrations.elementAt(1));
        System.setOut(new PrintStream(log, true));
        try {
            key(54);
            Emulator.pause(200);
            assertTrue(log.toString().contains("DeviceControl.setLights(0, 100)"));
            key(55);
            log.reset();
            Emulator.pause(200);
            assertEquals("", log.toString());
        } finally {
            System.setOut(out);
        }
        engine.setTextContent2("result", "-");
        key(56);
        assertTrue(Emulator.told(site + "app.jad"));
        assertEquals("called", text("result"));
        server.stop(0);
    }

    @Test
    public void infoCommandsWriteTheirValues() throws Exception {
        SceneWriter w = scene(26);
        String[] texts = { "date", "clock", "used", "free", "lang", "app", "name", "version", "rme" };
        for (int i = 0; i < texts.length; i++) {
            text(w, texts[i], 100 - 12 * i);
        }
        marker(w, "fits", "free", "fits");
        command(w, "c1", -1, "cmd://getdate?target=date&format=yyyy-MM-dd 'at' ss.SSS");
        command(w, "c2", -1, "cmd://getdate?target=clock&format=ss.SSS&refresh=200");
        command(w, "c3", -1, "cmd://getmemoryusage?usedHeap=used&freeHeap=free");
        command(w, "c4", -1, "cmd://getsystemlanguage?DEF=lang");
        command(w, "c5", 49, "cmd://setapplicationlanguage?code=fr-FR");
        command(w, "c6", 50, "cmd://getapplicationlanguage?DEF=app");
        command(w, "c7", 51, "cmd://setapplicationname?name=Demo");
        command(w, "c8", 52, "cmd://getapplicationname?target=name");
        command(w, "c9", 53, "cmd://setapplicationversion?version=2.1");
        command(w, "c10", 54, "cmd://getapplicationversion?target=version");
        command(w, "c11", 55, "cmd://getrmeversion?target=rme");
        DeviceBridge device = engine.getDocument();
        command(w, "c12", 56, "cmd://adapttoscreensize?width=" + device.getBufferWidth() + "&height=" + device.getBufferHeight()
                + "&adaptation=fits");
        command(w, "c13", 57, "cmd://setbrightness?mode=VALUE&value=70");
        command(w, "c14", 48, "cmd://setbrightness?mode=DELTA&value=-20");
        command(w, "c15", 42, "cmd://configureavengine?colorKey=12AB34");
        command(w, "c16", 35, "cmd://startmemoryusage");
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
        for (int k = 49; k <= 57; k++) {
            key(k);
        }
        key(48);
        key(42);
        key(35);
        assertEquals("fr-FR", text("app"));
        assertEquals("Demo", text("name"));
        assertEquals("2.1", text("version"));
        assertEquals("6.01.00", text("rme"));
        assertEquals("fits", text("free"));
        assertEquals(50, engine.getVolume());
        assertEquals(0xFF12AB34, engine.getBackgroundColor());
        assertTrue(engine.debugMode);
    }

    @Test
    public void variablesCountAndShow() throws Exception {
        SceneWriter w = scene(8);
        text(w, "value", 90);
        text(w, "missing", 76);
        marker(w, "none", "missing", "no such variable");
        command(w, "c1", -1, "cmd://fs_varset?name=page&value=3");
        command(w, "c2", 49, "cmd://pk_varadd?name=page&value=4");
        command(w, "c3", 50, "cmd://ag_varsub?name=page&value=2");
        command(w, "c4", 51, "cmd://ag_varget?name=page&idT=value");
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
        SceneWriter w = scene(5);
        text(w, "status", 90);
        marker(w, "handler", "status", "handled");
        command(w, "c1", -1, "cmd://registererror?code=error.network.open&target=handler");
        command(w, "c2", 49, "cmd://unregistererror?code=error.network.open");
        w.action("broken", true, -1, new int[] { 50 }, "lres://missing.stz", 0);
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
}

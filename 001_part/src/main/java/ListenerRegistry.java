import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * The network half of the cache queue (TaskScheduler): fetches a queued URL with a plain GET while no other
 * connection is open, and hands the body to TaskScheduler.sendData, which stores it in the cache under the
 * queued key. When a foreground connection opens (notifyListeners), the fetch is dropped and the entry stays
 * queued for the next idle moment.
 */
public final class ListenerRegistry {

    private static ListenerRegistry instance = null;
    private SceneController scene = null;
    private DeviceBridge device = null;
    /**
     * Written by notifyListeners from the foreground side and read by the fetch loop on the
     * scheduler's thread, so the flag is volatile.
     */
    private volatile boolean interrupted = false;

    private ListenerRegistry() {
    }

    public static synchronized ListenerRegistry getInstance() {
        if (instance == null) {
            instance = new ListenerRegistry();
        }
        return instance;
    }

    public final void register(SceneController scene, DeviceBridge device) {
        this.scene = scene;
        this.device = device;
    }

    /** A second connection has opened: the background fetch gives way to it. */
    public final void notifyListeners() {
        interrupted = true;
    }

    /** Fetches the entry's URL on the scheduler's thread. */
    public final void process(ResourceInfo info) {
        // Cleared first so an interruption left over from an earlier fetch does not cancel this
        // one.
        interrupted = false;
        Object connection = device.openOutputStreamTask(info.url, scene.getClientInfo(), (byte) 0, null, null);
        // An Integer or null means no connection was made. Nothing is read then, and the entry is
        // finished as if it had been fetched.
        if (!(connection instanceof Integer) && connection != null) {
            try {
                InputStream in = (InputStream) device.openInput(connection);
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[1024];
                int read;
                while (!interrupted && (read = in.read(buffer)) != -1) {
                    body.write(buffer, 0, read);
                }
                in.close();
                // A read cut short leaves a partial body, which is never stored.
                if (!interrupted) {
                    TaskScheduler.getInstance().sendData(body.toByteArray());
                }
            } catch (Exception e) {
            } finally {
                device.closeHttp(connection);
            }
        }
        // A dropped fetch leaves the entry queued, with dirty cleared. A completed or failed one
        // ends it.
        if (interrupted) {
            info.dirty = false;
        } else {
            TaskScheduler.getInstance().finishCurrent();
        }
    }
}

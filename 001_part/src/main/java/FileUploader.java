import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

/**
 * Uploads a file of the phone (cmd://uploadfile) to a server, on its own thread.
 *
 * The file is a file-system path ("c/photos/a.jpg" or "file:///c/photos/a.jpg") or the name of a photo or video
 * that MediaCapture keeps in RMS ("*.pic", "*.vid"). Wire form: the file goes in segments of segmentSize bytes
 * (the whole file when no segment size is given), each one HTTP POST to destURL in order, with the segment's bytes
 * as the body and the headers
 *
 *     Content-Type: <fileType>
 *     Content-Range: bytes <first>-<last>/<file size>
 *
 * The server appends each segment to the file it keeps for that URL (a segment starting at byte 0 starts the file
 * anew) and answers 200; any other answer ends the upload with onError. After each segment the percentage sent is
 * written into the progressTarget text node. With resume "on", the bytes sent so far are kept in RMS (for resumeTTL
 * ms, or without limit) when the upload stops or fails, and the next upload of the same file to the same URL goes
 * on from there, starting onResume first.
 */
public final class FileUploader implements Runnable {

    private static FileUploader instance = null;
    private final SceneController app;
    private final DeviceBridge device;
    private Thread thread = null;
    private volatile boolean stopped = false;
    private String fileName;
    private String mimeType;
    private String destUrl;
    private String[] calls;
    private int segmentSize;
    private boolean resume;
    private long resumeTtl;

    private FileUploader(SceneController app, DeviceBridge device) {
        this.app = app;
        this.device = device;
    }

    /**
     * There is one uploader. The arguments of later calls are ignored.
     */
    public static synchronized FileUploader getInstance(SceneController app, DeviceBridge device) {
        if (instance == null) {
            instance = new FileUploader(app, device);
        }
        return instance;
    }

    /** Stops the running upload; its offset is kept for a resume. Does nothing when idle. */
    public final synchronized void stop() {
        stopped = true;
    }

    /** calls: [0] onBegin, [1] onSuccess, [3] onError, [4] progressTarget, [5] onResume. */
    public final synchronized void upload(String fileName, String mimeType, String destUrl, String[] calls,
            int segmentSize, String resume, long resumeTtl) {
        // A call made while an upload runs is dropped, not queued.
        if (thread != null) return;
        this.fileName = fileName;
        this.mimeType = mimeType;
        this.destUrl = destUrl;
        this.calls = calls;
        this.segmentSize = segmentSize;
        this.resume = resume != null && resume.toLowerCase().equals("on");
        this.resumeTtl = resumeTtl;
        stopped = false;
        thread = new Thread(this);
        thread.start();
    }

    public final void run() {
        int sent = 0;
        boolean success = false;
        try {
            byte[] data = readFile();
            // The kept offset is read before onBegin starts. onResume starts only when it is above
            // 0.
            sent = resumeOffset(data.length);
            start(calls[0]);
            start(sent > 0 ? calls[5] : null);
            // A segment size of 0 or less sends the whole file in one POST.
            int size = segmentSize > 0 ? segmentSize : data.length;
            // The loop runs at least once, so an empty file still makes one POST of 0 bytes.
            do {
                int length = Math.min(size, data.length - sent);
                success = sendSegment(data, sent, length);
                if (success) {
                    sent += length;
                    try {
                        // For example, 30000 of 120000 bytes writes "25". A failure to write the
                        // text node does not stop the upload.
                        app.setTextContent(calls[4], String.valueOf(data.length == 0 ? 100 : sent * 100 / data.length));
                    } catch (Exception e) {
                    }
                }
            } while (success && !stopped && sent < data.length);
            // Success means the whole file was sent.
            success = success && sent == data.length;
        } catch (Exception e) {
            success = false;
        }
        CacheManager cache = CacheManager.getInstance();
        // The kept offset is always removed. It is written again only for a failed resumable
        // upload that sent something, as "file:<name>;nbbytes:<n>;time:<ms>;ttl:<ms>;".
        cache.removeDownload(destUrl);
        if (!success && resume && sent > 0) {
            cache.putDownload(destUrl, ("file:" + fileName + ";nbbytes:" + sent + ";time:" + System.currentTimeMillis()
                    + ";ttl:" + resumeTtl + ";").getBytes());
        }
        cache.persistDownloadHeaders();
        synchronized (this) {
            thread = null;
            // After stop, neither onSuccess nor onError starts. thread is cleared under the lock,
            // so a new upload can begin at once.
            if (!stopped) start(success ? calls[1] : calls[3]);
        }
    }

    private void start(String node) {
        try {
            app.startNode(node);
        } catch (Exception e) {
        }
    }

    private byte[] readFile() throws Exception {
        if (fileName.endsWith(MediaCapture.PICTURE_EXTENSION) || fileName.endsWith(MediaCapture.VIDEO_EXTENSION)) {
            return (byte[]) device.readRecord(fileName);
        }
        FileSystemHelper fs = (FileSystemHelper) device.getRenderer();
        Object file = fs.openConnection(fileName, 1);
        InputStream in = fs.openInputStream(file);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        in.close();
        fs.closeConnection(file);
        return out.toByteArray();
    }

    /** The bytes of this file already sent to this URL, if resuming is on and the kept offset has not expired. */
    private int resumeOffset(int fileSize) {
        byte[] kept = CacheManager.getInstance().getDownloaded(destUrl);
        if (!resume || kept == null) return 0;
        String info = new String(kept);
        if (!info.startsWith("file:" + fileName + ";")) return 0;
        long time = Long.parseLong(field(info, "time:"));
        long ttl = Long.parseLong(field(info, "ttl:"));
        int offset = Integer.parseInt(field(info, "nbbytes:"));
        // A ttl of 0 or less never expires. An offset past the file size starts over at 0.
        return (ttl > 0 && System.currentTimeMillis() - time > ttl) || offset > fileSize ? 0 : offset;
    }

    private static String field(String info, String name) {
        int start = info.indexOf(name) + name.length();
        return info.substring(start, info.indexOf(';', start));
    }

    private boolean sendSegment(byte[] data, int offset, int length) throws Exception {
        String[] keys = { "Content-Type", "Content-Range" };
        // The range is inclusive: offset 0, length 1000 of 5000 gives "bytes 0-999/5000".
        String[] values = { mimeType, "bytes " + offset + "-" + (offset + length - 1) + "/" + data.length };
        Object connection = device.openOutputStreamTask(destUrl, app.getClientInfo(), (byte) 1, keys, values);
        if (connection == null || connection instanceof Integer) return false;
        try {
            DataOutputStream out = (DataOutputStream) device.openOutput(connection);
            out.write(data, offset, length);
            out.close();
            Object code = device.getConnectionInfo(connection, 2);
            // Only an answer of 200 counts. The connection is closed in finally even when writing
            // fails.
            return code instanceof Integer && ((Integer) code).intValue() == 200;
        } finally {
            device.closeHttp(connection);
        }
    }
}

package app.net;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

import app.util.Log;

/**
 * One HTTP GET, run in its own thread. Redirects are not followed: a 302 is an answer whose Location header can be
 * kept (addHeader). getResponseCode and getBody wait until the fetch ends or the timeout passes; -1 means no answer.
 */
public final class HttpFetcher implements Runnable {
    private String url;
    private int timeout;
    private Vector headerNames = new Vector(2, 2);
    private Hashtable headers = new Hashtable();
    /**
     * Stays -1 unless run gets past reading the body.
     */
    private int responseCode = -1;
    private byte[] body = new byte[0];
    private boolean done;

    public HttpFetcher(String url, int timeout) {
        this.url = url;
        this.timeout = timeout;
    }

    /** Keeps that header of the response, for getHeader. */
    public void addHeader(String name) {
        // Names added after run has read the response headers are never looked up.
        headerNames.addElement(name);
    }

    public void run() {
        HttpConnection connection = null;
        try {
            // true asks the platform to throw on timeouts instead of blocking.
            connection = (HttpConnection) Connector.open(url, Connector.READ, true);
            connection.setRequestMethod(HttpConnection.GET);
            int code = connection.getResponseCode();
            for (int i = 0; i < headerNames.size(); i++) {
                String value = connection.getHeaderField((String) headerNames.elementAt(i));
                // A header missing from the response is not stored, so getHeader gives null for
                // it.
                if (value != null) {
                    headers.put(headerNames.elementAt(i), value);
                }
            }
            body = read(connection);
            // Set after the body is read. read swallows its own errors, so a valid code can come
            // with an empty or partial body.
            responseCode = code;
        } catch (Exception e) {
            Log.log("HttpFetcher " + url + ": " + e, 2);
        } finally {
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception e) {
                Log.log("HttpFetcher close: " + e, 2);
            }
            // Set in finally so that waiters wake on failure too.
            synchronized (this) {
                done = true;
                notifyAll();
            }
        }
    }

    private static byte[] read(HttpConnection connection) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        InputStream in = null;
        try {
            in = connection.openInputStream();
            byte[] buffer = new byte[512];
            // A read of 0 bytes also ends the body.
            for (int n; (n = in.read(buffer)) > 0;) {
                out.write(buffer, 0, n);
            }
        } catch (Exception e) {
            Log.log("HttpFetcher: no body: " + e, 3);
        } finally {
            try {
                if (in != null) {
                    in.close();
                }
            } catch (Exception e) {
                Log.log("HttpFetcher close: " + e, 2);
            }
        }
        return out.toByteArray();
    }

    private synchronized void waitForEnd() {
        // Each call waits up to timeout ms from its own start.
        long end = System.currentTimeMillis() + timeout;
        try {
            while (!done && System.currentTimeMillis() < end) {
                // At least 1 ms, because wait(0) would wait with no time limit.
                wait(Math.max(1, end - System.currentTimeMillis()));
            }
        } catch (InterruptedException e) {
            Log.log("HttpFetcher interrupted", 2);
        }
    }

    public int getResponseCode() {
        waitForEnd();
        synchronized (this) {
            // After a timeout this gives -1 even if the fetch finishes later.
            return done ? responseCode : -1;
        }
    }

    public byte[] getBody() {
        waitForEnd();
        synchronized (this) {
            return body;
        }
    }

    public String getHeader(String name) {
        // Does not wait. Call it after getResponseCode or getBody, or a header not yet read gives
        // null.
        return (String) headers.get(name);
    }
}

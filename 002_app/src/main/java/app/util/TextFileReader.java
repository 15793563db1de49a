/*
 * Reads a classpath resource, found relative to this class, as text, either whole or line by line.
 * The constructor opens the stream, and readChars, readBytes and readLine consume it. Whichever of
 * them reaches the end or fails closes the stream and sets done; after that the read methods
 * return an emptied buffer or "$". mode 10 marks read mode, and the read methods only log when it
 * is 11.
 */
package app.util;

import app.config.Localization;
import java.io.InputStream;
import java.io.InputStreamReader;

/** TextFile Reader
 * reads a text resource, optionally decoding it with a given character encoding. */

public final class TextFileReader {

    private int mode;
    private InputStream input = null;
    private InputStreamReader reader = null;

    private String resourceName;
    /**
     * Set once the stream ends or fails and never cleared, so each reader makes a single pass.
     */
    private boolean done;

    private String encoding = null;

    private StringBuffer lineBuffer = new StringBuffer();

    /** opens the named resource */
    public TextFileReader(String name) {
        this.resourceName = name;
        // read mode
        this.mode = 10;

        try {
            this.input = getClass().getResourceAsStream(name);
            done = false;
        } catch(Exception e) {
            Log.logException("Error opening " + name + " file",e);
            done = true;
        }
    }

    /** constructor with encoding support */
    public TextFileReader(String name, String textEncoding) {
        this.resourceName = name;
        // read mode
        this.mode = 10;
        this.encoding = textEncoding;

        try {
            this.input = getClass().getResourceAsStream(name);
            // Only this constructor builds the character reader that readChars reads through.
            this.reader = new InputStreamReader(this.input, this.encoding);

            Log.log("INP-Encoding: "+this.encoding, 3);
            done = false;
        } catch(Exception e) {
            Log.logException("Error opening " + name + " file",e);
            done = true;
        }
    }

    /** read the remaining content */
    public boolean readChars(StringBuffer buffer) {
        // write mode
        if(mode == 11) {
            Log.logForcedException("Attempt to Write to a READ_MODE file: " + resourceName);
        }

        // The chunk size comes from the localization setting L_TEXTREAD_BUFFER_SIZE.
        char[] b = new char[Localization.getInt("L_TEXTREAD_BUFFER_SIZE")];
        int len  = b.length;
        int read = 0;

        // The caller's buffer is emptied first, so afterwards it holds only this call's text.
        if(buffer.length() > 0) {
            buffer = buffer.delete(0, buffer.length());
        }

        if(done == true) {
            return true;
        }

        try {
            while((read = reader.read(b, 0, len)) > 0) {
                // A short read appends only the filled part of the array; a full read appends all
                // of it.
                if(read < len) {
                    buffer.append(b, 0, read);
                    continue;
                }
                buffer.append(b);
            }

            input.close();
            done = true;
        } catch (Exception e) {
            Log.logException("Error reading " + resourceName + " file",e);
            done = true;

            try {
                input.close();
            } catch(Exception ee) {
               Log.logException("Cant close: " + resourceName + " after Exception",ee);
            }

            return false;
        }

        return true;
    }


    // read the remaining content of the file, as bytes
    public boolean readBytes(StringBuffer buffer) {
        // write mode
        if (mode == 11) {
            Log.logForcedException("Attempt to Write to a READ_MODE file: " + resourceName);
        }

        // Each chunk of up to 20000 bytes is decoded on its own, with the encoding given to the
        // constructor.
        byte[] b = new byte[20000];
        int len = b.length;
        int read = 0;

        if (buffer.length() > 0) {
            buffer = buffer.delete(0, buffer.length());
        }

        if (done) {
            return true;
        }

        try {
            // FIXME: read at least a number of bytes specified by the encoding
            while ((read = input.read(b, 0, len)) > 0) {
                if (read < len) {
                    buffer.append(new String(b, 0, read, encoding));
                    continue;
                }
                buffer.append(new String(b, encoding));
            }

            input.close();
            done = true;
        }
        catch (Exception e) {
            Log.logException("Error reading " + resourceName + " file", e);
            done = true;

            try {
                input.close();
            }
            catch(Exception ee) {
               Log.logException("Cant close: " + resourceName + " after Exception", ee);
            }

            return false;
        }

        return true;
    }

    /** read the next line from the current position in the file */
    public String readLine() {
        // write mode
        if(mode == 11) {
            Log.logForcedException("Attempt to Write to a READ_MODE file: " + resourceName);
        }

        if(done == true) {
            // "$" is the end marker this method returns once done is set.
            return "$";
        }

        // Each byte is taken as one char. A CR or LF ends the line unless it is the first byte
        // counted, in which case it is skipped, so a CRLF pair or a blank line never yields an
        // empty line. For example, with "ab\r\ncd", the first call returns "ab" at the CR; the
        // second skips the LF, reads c and d, reaches the end and returns "cd"; the third returns
        // "$".
        int c, line_char_count = 0;
        lineBuffer.delete(0, lineBuffer.length());

        // no support for reading multi-byte string lines at the moment
        try {
 	    while( (c = input.read()) != -1) {
                line_char_count++;
                if(c == 13 || c== 10) {
                    if(line_char_count != 1) {
                
                        break;
                    } else {
                        line_char_count = 0;
                    }
                } else {
                    lineBuffer.append((char)c);
                }
            }
            // end of the file reached: the last line, if it has no line end, comes first
            if(c == -1) {
                input.close();
                done = true;
                // Text still pending at the end is returned now, and the next call returns "$".
                if(lineBuffer.length() == 0) return "$";
            }
        } catch (Exception e) {
            Log.logException("Error reading " + resourceName + " file",e);
            done = true;

            try {
                input.close();
            } catch(Exception ee) {
                Log.logException("Cant close: " + resourceName + " after Exception",ee);
            }

            return "$";
        }
        Log.log(lineBuffer.toString(), 10);
        return lineBuffer.toString();
    }
}

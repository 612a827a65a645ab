/*
 * Wraps a stream, detects a Unicode byte-order mark on first use and then reads the content after
 * it. init reads up to four bytes, picks UTF-32, UTF-8 or UTF-16 from the mark, or the default
 * encoding if none matches, and pushes back every byte that is not part of the mark. Both
 * getEncoding and read trigger init, so either call order works. Only the single-byte read is
 * overridden; InputStream's bulk reads go through it.
 */
package cn.valbetor.tiny.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

public class UnicodeInputStream extends InputStream {
    /**
     * Four bytes cover the longest mark (UTF-32), and the pushback buffer must hold that many for
     * unread.
     */
    private static final int BOM_SIZE = 4;
    PushbackInputStream internalIn;
    boolean isInited = false;
    String defaultEnc;
    String encoding;

    public UnicodeInputStream(InputStream in, String defaultEnc) {
        internalIn = new PushbackInputStream(in, BOM_SIZE);
        this.defaultEnc = defaultEnc;
    }

    public String getDefaultEncoding() {
        return defaultEnc;
    }

    public String getEncoding() {
        // An IOException from the first read is rethrown as IllegalStateException with the
        // original cause attached.
        if (!isInited) {
            try {
                init();
            } catch (IOException ex) {
                IllegalStateException ise = new IllegalStateException("Init method failed.");
                ise.initCause(ex);
                throw ise;
            }
        }
        return encoding;
    }

    protected void init() throws IOException {
        if (isInited) return;

        byte bom[] = new byte[BOM_SIZE];
        int n, unread;
        // n can be under 4, or -1 at end of stream. In that case no bytes are unread.
        n = internalIn.read(bom, 0, bom.length);

        if ((bom[0] == (byte) 0x00) && (bom[1] == (byte) 0x00) &&
                (bom[2] == (byte) 0xFE) && (bom[3] == (byte) 0xFF)) {
            encoding = "UTF-32BE";
            unread = n - 4;
        } else if ((bom[0] == (byte) 0xFF) && (bom[1] == (byte) 0xFE) &&
                (bom[2] == (byte) 0x00) && (bom[3] == (byte) 0x00)) {
            encoding = "UTF-32LE";
            unread = n - 4;
        } else if ((bom[0] == (byte) 0xEF) && (bom[1] == (byte) 0xBB) &&
                (bom[2] == (byte) 0xBF)) {
            encoding = "UTF-8";
            unread = n - 3;
        } else if ((bom[0] == (byte) 0xFE) && (bom[1] == (byte) 0xFF)) {
            encoding = "UTF-16BE";
            unread = n - 2;
        } else if ((bom[0] == (byte) 0xFF) && (bom[1] == (byte) 0xFE)) {
            encoding = "UTF-16LE";
            unread = n - 2;
        } else {
            // Unicode BOM mark not found, unread all bytes
            encoding = defaultEnc;
            unread = n;
        }

        // Bytes after the mark are pushed back. For example, a UTF-8 mark with n = 4 gives unread
        // = 1, and the byte at index 3 is returned first by read.
        if (unread > 0) internalIn.unread(bom, (n - unread), unread);
        isInited = true;
    }

    @Override
    public void close() throws IOException {
        // Closing marks the stream initialised, so a later getEncoding does not try to read from
        // the closed stream.
        isInited = true;
        internalIn.close();
    }

    @Override
    public int read() throws IOException {
        init();
        return internalIn.read();
    }
}

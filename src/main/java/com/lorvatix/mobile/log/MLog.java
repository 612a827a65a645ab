/*
 * Keeps a static file path and byte limit set by init and appends one line per traceError or
 * traceInfo call. Each line holds a millisecond timestamp, a level letter and the message in
 * UTF-8. Calls before init write nothing. Both init and write lock the class, so lines from
 * several threads do not interleave.
 */
package com.lorvatix.mobile.log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends timestamped lines to one log file. When the file would pass the size limit it is
 * started again empty.
 */
public final class MLog {
    private static String filePath;
    private static int maxBytes;

    private MLog() {
    }

    public static synchronized void init(String path, int maxFileBytes) {
        filePath = path;
        maxBytes = maxFileBytes;
    }

    public static void traceError(String msg) {
        write("E", msg);
    }

    public static void traceInfo(String msg) {
        write("I", msg);
    }

    private static synchronized void write(String level, String msg) {
        if (filePath == null) return;
        File file = new File(filePath);
        byte[] line = (new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS", Locale.US).format(new Date())
                + " " + level + " " + msg + "\n").getBytes(Charset.forName("UTF-8"));
        boolean append = file.length() + line.length <= maxBytes;
        OutputStream out = null;
        try {
            out = new FileOutputStream(file, append);
            // IO errors are swallowed, so a failed write silently drops the line.
            out.write(line);
        } catch (IOException ignore) {
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignore) {
                }
            }
        }
    }
}

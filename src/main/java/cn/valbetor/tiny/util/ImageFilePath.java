package cn.valbetor.tiny.util;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import cn.valbetor.tiny.Tiny;

/**
 * Files for camera shots and paths of picked images.
 */
public class ImageFilePath {

    /**
     * A new empty jpg in the public pictures folder, or null when it cannot be made.
     */
    public static File createImageFile() {
        try {
            String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            if (!dir.exists() && !dir.mkdirs()) return null;
            return File.createTempFile("JPEG_" + timeStamp + "_", ".jpg", dir);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * The file path of a document/content/file URI; "" when it cannot be resolved.
     */
    public static String getPath(Context context, Uri uri) {
        String path = Tiny.getAbsoluteImagePath(context, uri);
        return path == null ? "" : path;
    }
}

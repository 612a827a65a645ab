/*
 * Sorts URIs by their content provider authority and reads the file path a provider exposes in its
 * "_data" column. The predicates only compare the authority string, and getDataColumn runs the
 * query.
 */
package cn.valbetor.tiny.util;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * Helpers to turn document and content URIs into file paths.
 */
public class PathUtils {

    /**
     * A null authority gives false, because equals is called on the literal.
     */
    public static boolean isExternalStorageDocument(Uri uri) {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    public static boolean isDownloadsDocument(Uri uri) {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    public static boolean isMediaDocument(Uri uri) {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    public static boolean isGooglePhotosUri(Uri uri) {
        return "com.google.android.apps.photos.content".equals(uri.getAuthority());
    }

    /**
     * The "_data" column of the first row the query returns, or null.
     */
    public static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        if (uri == null) return null;
        final String column = "_data";
        Cursor cursor = null;
        try {
            // Only "_data" is projected; selection and its args pass through unchanged to pick the
            // row.
            cursor = context.getContentResolver().query(uri, new String[]{column}, selection, selectionArgs, null);
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(column));
            }
        } catch (Exception e) {
            // A provider without the column, or a query that throws, is logged and ends in null
            // rather than failing the caller.
            e.printStackTrace();
        } finally {
            // Closing in finally also covers the return from inside the try.
            if (cursor != null) cursor.close();
        }
        return null;
    }
}

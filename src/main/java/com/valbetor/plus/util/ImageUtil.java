/*
 * Encodes a bitmap as JPEG at quality 85. While the bytes exceed
 * WXMediaMessage.THUMB_LENGTH_LIMIT, it halves both sides and encodes again, stopping early once a
 * side reaches 1 px; in that case the result can still be over the limit.
 */
package com.valbetor.plus.util;

import android.graphics.Bitmap;

import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;

import java.io.ByteArrayOutputStream;

public class ImageUtil {

    /**
     * JPEG bytes of the bitmap, scaled down until they fit WeChat's thumbnail limit.
     */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        Bitmap current = bmp;
        byte[] bytes = compress(current);
        // Requiring both sides to be greater than 1 keeps the halved sizes at 1 or more.
        while (bytes.length > WXMediaMessage.THUMB_LENGTH_LIMIT && current.getWidth() > 1 && current.getHeight() > 1) {
            Bitmap smaller = Bitmap.createScaledBitmap(current, current.getWidth() / 2, current.getHeight() / 2, true);
            // Intermediate copies are recycled as soon as they are replaced; the caller's bitmap
            // is never recycled at this point.
            if (current != bmp) current.recycle();
            current = smaller;
            bytes = compress(current);
        }
        if (current != bmp) current.recycle();
        // After this, a caller that passed true must not use bmp again.
        if (needRecycle) bmp.recycle();
        return bytes;
    }

    private static byte[] compress(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        return out.toByteArray();
    }
}

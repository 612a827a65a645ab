/*
 * Encodes text with ZXing's QR writer into a bit matrix of the requested size. Each module is then
 * copied as a black or white pixel into an ARGB_8888 bitmap.
 */
package cn.valbetor.plus.utils;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.text.TextUtils;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import java.util.HashMap;
import java.util.Map;

public class QRCodeUtils {

    /**
     * Renders content as a black-on-white QR code bitmap of the given size; null for empty content
     * or content that does not fit a QR code.
     */
    public static Bitmap createQRcodeImage(String content, int width, int height) {
        // Bad input is rejected before encoding; a zero size would give an empty pixel array.
        if (TextUtils.isEmpty(content) || width <= 0 || height <= 0) return null;
        Map<EncodeHintType, Object> hints = new HashMap<>();
        hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
        BitMatrix matrix;
        try {
            // The writer scales the code to fill width x height with a margin. It throws
            // WriterException when the content is too long, and IllegalArgumentException for
            // arguments it rejects.
            matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
        } catch (WriterException | IllegalArgumentException e) {
            return null;
        }
        // Pixels are row-major: with width 200, pixel (x=3, y=2) is at index 2*200+3 = 403.
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                pixels[y * width + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        // The stride equals width, which matches the row-major layout above.
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}

/*
 * Static helpers that turn a Bitmap into JPEG bytes and back, shrink images under a kilobyte
 * limit, read EXIF rotation, and apply scale, quality, format and crop options read from a
 * V8Object. compressByte and compressImgFile are built on bytesToBitmap and bitmapToBytes.
 * scaleImage runs rotateBitmapByExif, then adjustPhotoRotation, then a Matrix scale before writing
 * the image back. cropImage launches the CropImage activity and returns where its output will go.
 * compressImgFile, scaleImage and compressImage overwrite the file they read in place, and
 * saveBitmap2File recycles the bitmap it is given.
 */
package cn.valbetor.tiny.util;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import cn.valbetor.tiny.BaseTinyApplication;
import cn.valbetor.tiny.R;
import cn.valbetor.tiny.log.TinyLog;

import com.eclipsesource.v8.V8Object;
import com.theartofdev.edmodo.cropper.CropImage;
import com.theartofdev.edmodo.cropper.CropImageView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class ImageUtil
{
    private static final String TAG = "ImageUtil";

    /**
     * bitmap转换成字节数组
     *
     * @param bitmap
     * @return
     */
    public static byte[] bitmapToBytes(Bitmap bitmap)
    {
        // Quality 100 keeps JPEG loss as low as the encoder allows, but the output is always JPEG,
        // so any alpha channel in the bitmap is dropped.
        return bitmapToBytes(bitmap, 100);
    }

    /**
     * bitmap转换成字节数组
     *
     * @param bitmap
     */
    private static byte[] bitmapToBytes(Bitmap bitmap, int count)
    {
        // count is the JPEG quality handed to Bitmap.compress, 0 to 100; the whole encoded image
        // is held in memory before the array is returned.
        ByteArrayOutputStream outputStream = null;
        try
        {
            outputStream = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, count, outputStream);
            byte[] out = outputStream.toByteArray();
            return out;
        }
        finally
        {
            if (outputStream != null)
            {
                try
                {
                    outputStream.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 字节数组转换成bitmap
     *
     * @param bytes
     * @return
     */
    public static Bitmap bytesToBitmap(byte[] bytes)
    {
        // Sample size 1 decodes at full resolution.
        return bytesToBitmap(bytes, 1);
    }

    /**
     * 字节数组转换成bitmap
     *
     * @param bytes
     * @return
     */
    public static Bitmap bytesToBitmap(byte[] bytes, int inSampleSize)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // A sample size of n keeps about every nth pixel in each direction, so 2 turns a 4000x3000
        // image into about 2000x1500 using a quarter of the memory; BitmapFactory returns null
        // when the bytes are not a decodable image.
        options.inSampleSize = inSampleSize;
        // ARGB_8888 stores four bytes per pixel, keeping full color and alpha.
        options.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap b = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        return b;
    }

    /**
     * Classifies by name only: anything starting with http counts, otherwise the lowercased path
     * must end in one of the listed extensions; the contents are never read.
     */
    public static boolean isImage(String path)
    {
        String tPath = path.toLowerCase();
        return tPath.startsWith("http") || tPath.endsWith(".jpg") || tPath.endsWith(".jpeg") || tPath.endsWith(".png") || tPath.endsWith(".gif")
                || tPath.endsWith(".bmp") || tPath.endsWith(".webp");
    }

    /**
     * Returns the input unchanged when it is null, when the limit is not positive, or when it
     * already fits; otherwise it re-encodes downsampled JPEG copies until the size is at most
     * kblimit KB.
     */
    public static byte[] compressByte(byte[] bytes, int kblimit) {
        byte[] compressed = bytes;
        if(bytes != null && kblimit > 0 && bytes.length > kblimit * 1024) {
            // Sampling shrinks both sides, so area falls with the square of the sample size; the
            // start is the square root of the size ratio, e.g. 400 KB against a 100 KB limit gives
            // sqrt(4) = 2.
            double sampl = Math.sqrt((double)bytes.length * 1.0D / ((double)(kblimit * 1024) * 1.0D));
            int inSampleSize = (int)sampl;
            // Ratios below 4 truncate to 1, which would not shrink anything, so the first pass
            // uses 2; e.g. 150 KB against 100 KB gives sqrt(1.5) = 1.22, then 1, then 2.
            if(inSampleSize == 1) {
                ++inSampleSize;
            }

            // each pass decodes the original bytes with a larger sample size
            while(compressed.length > kblimit * 1024) {
                // Starting every pass from the original bytes keeps quality loss from piling up;
                // the loop stops at the first sample size whose JPEG output fits.
                Bitmap bm = bytesToBitmap(bytes, inSampleSize);
                compressed = bitmapToBytes(bm);
                ++inSampleSize;
            }
        }

        return compressed;
    }

    /**
     * Only paths ending in jpg, jpeg or png, in any case, with a positive limit are processed;
     * every path, rewritten or not, comes back as a File for the same path.
     */
    public static File compressImgFile(String path, int kblimit) {
        if(kblimit > 0 && (path.toLowerCase().endsWith("jpg") || path.toLowerCase().endsWith("png") || path.toLowerCase().endsWith("jpeg"))) {
            FileOutputStream fileOut = null;

            try {
                byte[] bytes = ByteUtil.fileToBytes(path);
                // An empty read leaves the file as it is.
                if(ByteUtil.isEmpty(bytes)) {
                    return new File(path);
                }

                bytes = compressByte(bytes, kblimit);
                Bitmap bm = bytesToBitmap(bytes);
                // This check comes before the output stream is opened, so an undecodable result
                // never truncates the original file.
                if(bm == null) {
                    return new File(path);
                }
                // Overwrites the source in place, always as JPEG at quality 100, even for a .png
                // path; an IOException is only printed and the same path is still returned.
                fileOut = new FileOutputStream(new File(path));
                bm.compress(Bitmap.CompressFormat.JPEG, 100, fileOut);
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if(fileOut != null) {
                    try {
                        fileOut.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }

            }
        }

        return new File(path);
    }

    /**
     * 通过字节数组获取图片的宽高
     *
     * @param bytes
     * @return
     */
    public static int[] getImageWidthHeight(byte[] bytes) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Bounds-only decoding fills outWidth and outHeight without allocating pixels, so this
        // stays cheap for large images; the result is {width, height}.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);

        // 图片宽度
        int width = options.outWidth;
        // 图片高度
        int height = options.outHeight;

        int[] widthHeight = new int[]{width, height};
        return widthHeight;
    }

    /**
     * 保存图片文件
     *
     * @param path
     * @param bitmap
     */
    public static String saveBitmap2File(String path, Bitmap bitmap)
    {
        FileOutputStream fos = null;
        try
        {
            File file = new File(path);
            // Missing parent directories are created first so that createNewFile can succeed on a
            // fresh path.
            if (!file.exists())
            {
                file.getParentFile().mkdirs();
                file.createNewFile();
            }

            fos = new FileOutputStream(file);
            // Always JPEG at quality 100, whatever extension the path has.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fos);
            fos.flush();
            fos.close();
            // The caller's bitmap is recycled after a successful write and must not be drawn or
            // reused afterwards; on IOException it stays unrecycled and null is returned.
            bitmap.recycle();

            return file.getPath();
        }
        catch (IOException e)
        {
            e.printStackTrace();
        }
        finally
        {
            // Closes the stream when an exception skipped the explicit close above.
            if (fos != null)
            {
                try
                {
                    fos.close();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
            }
        }

        return null;
    }

    /**
     * Returns the clockwise degrees (0, 90, 180 or 270) from the image's EXIF orientation, or 0
     * when the stream cannot be opened, the EXIF cannot be read, or any exception occurs.
     */
    public static int rotateBitmapByExif(Context context, Uri fileUri) {
        // Determine the orientation for this image
        ExifInterface orientation = null;

        try {
            InputStream ex = context.getContentResolver().openInputStream(fileUri);
            if(ex != null) {
                try {
                    // The InputStream constructor of android.media.ExifInterface exists only from
                    // API 24, so older devices always get 0.
                    if(Build.VERSION.SDK_INT >= 24) {
                        orientation = new ExifInterface(ex);
                    }
                } finally {
                    // Closed in finally so the stream is released even when EXIF parsing throws.
                    ex.close();
                }
            }
        } catch (Exception e) {
        }

        return orientation != null?rotateBitmapByExif(orientation):0;
    }

    /**
     * Maps the orientation tag to degrees; a missing tag reads as ORIENTATION_NORMAL and yields 0.
     */
    private static int rotateBitmapByExif(ExifInterface orientation) {
        int rotate = 0;
        switch(orientation.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)) {
            case ExifInterface.ORIENTATION_ROTATE_180:
                rotate = 180;
                break;
            case ExifInterface.ORIENTATION_ROTATE_90:
                rotate = 90;
                break;
            // ROTATE_270 sets 270 and falls into the flip and transpose labels, which change
            // nothing, so 270 is returned; those mirrored orientations and every other value give
            // 0.
            case ExifInterface.ORIENTATION_ROTATE_270:
                rotate = 270;
                case ExifInterface.ORIENTATION_FLIP_VERTICAL:
                case ExifInterface.ORIENTATION_TRANSPOSE:
                case ExifInterface.ORIENTATION_TRANSVERSE:
        }

        return rotate;
    }

    /**
     * createBitmap shifts the rotated image so it is fully visible, which swaps width and height
     * for 90 or 270. If memory runs out it returns null and the source bitmap is left as it was.
     */
    public static Bitmap adjustPhotoRotation(Bitmap bm, int orientationDegree) {
        Matrix m = new Matrix();
        m.reset();
        m.setRotate((float)orientationDegree);

        Bitmap bitmap = null;
        try {
            bitmap = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), m, true);
        }catch (OutOfMemoryError e){}
        return bitmap;
    }


    /**
     * Rotates and optionally downscales the image at _pathName, then writes it back in place,
     * reading the keys scale, quality, width, height and format from info.
     */
    public static void scaleImage(Object info, Uri fileUri, String _pathName) {
        if(info != null || !TextUtils.isEmpty(_pathName)) {
            V8Object infoV8 = (V8Object)info;
            if(infoV8 != null) {
                // Missing keys fall back to scale false, quality 100, and width and height equal
                // to the decoded image.
                boolean scale = infoV8.contains("scale")?infoV8.getBoolean("scale"):false;
                int quality = 100;
                if(infoV8.contains("quality")) {
                    quality = infoV8.getInteger("quality");
                }

                BitmapFactory.Options options = new BitmapFactory.Options();
                // Decodes at full resolution; outWidth and outHeight are the stored dimensions,
                // taken before any EXIF rotation.
                Bitmap bitmap = BitmapFactory.decodeFile(_pathName, options);
                int oWidth = options.outWidth;
                int oHeight = options.outHeight;
                TinyLog.i("ImageUtil", "oWidth:" + oWidth + " oHeight" + oHeight);
                int bgWidth = oWidth;
                int bgHeight = oHeight;
                if(infoV8.contains("width")) {
                    bgWidth = infoV8.getInteger("width");
                }

                if(infoV8.contains("height")) {
                    bgHeight = infoV8.getInteger("height");
                }

                // fileUri is read only for its EXIF orientation while the pixels come from
                // _pathName, so both should name the same image.
                int rotateDegrees = rotateBitmapByExif(BaseTinyApplication.getInstance().getApplicationContext(), fileUri);
                TinyLog.e("ImageUtil", "rotateResult degrees:" + rotateDegrees);
                if(rotateDegrees != 0) {
                        options.inJustDecodeBounds = false;
                    // If rotation runs out of memory, the unrotated bitmap is kept.
                    Bitmap rotated = adjustPhotoRotation(bitmap, rotateDegrees);
                    if(rotated != null) {
                        bitmap = rotated;
                    }
                }

                if(scale) {
                    // the larger requested side is the target size
                    if(bgWidth <= bgHeight) {
                        bgWidth = bgHeight;
                    }

                    int ratio;
                    if(oWidth > oHeight) {
                        ratio = oWidth / bgWidth;
                    } else {
                        ratio = oHeight / bgWidth;
                    }

                    if(ratio < 1) {
                        ratio = 1;
                    }

                    options.inSampleSize = ratio;
                    // rate1 is the target over the longer original side: a 4000x3000 image with
                    // width 1000 and height 800 gets target 1000 and rate 0.25, and becomes
                    // 1000x750.
                    float rate1 = (float)bgWidth / (float)oWidth;
                    if(oWidth < oHeight) {
                        rate1 = (float)bgWidth / (float)oHeight;
                    }

                    // Only shrinks, keeping the aspect ratio; the longer side is the same before
                    // and after a 90 degree rotation, so the rate fits either way.
                    if(Math.max(oWidth, oHeight) > bgWidth) {
                        Matrix matrix = new Matrix();
                        matrix.postScale(rate1, rate1);
                        bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                    }
                }

                // Write-back happens only for a quality below 100, so the default of 100 leaves
                // the file unchanged.
                if(quality < 100 && bitmap != null) {
                    FileOutputStream fileOut = null;
                    try {
                        // Opening this stream replaces the original image at the same path.
                        fileOut = new FileOutputStream(_pathName);
                        Bitmap.CompressFormat compressFormat = Bitmap.CompressFormat.JPEG;
                        // Only png selects PNG; jpeg, jpg, any other value or a missing key write
                        // JPEG, whatever the file's extension, and PNG ignores the quality value.
                        if(infoV8.contains("format")) {
                            String formatString = (String)infoV8.get("format");
                            if(!formatString.toLowerCase().equals("jpeg") && !formatString.toLowerCase().equals("jpg")) {
                                if(formatString.toLowerCase().equals("png")) {
                                    compressFormat = Bitmap.CompressFormat.PNG;
                                }
                            } else {
                                compressFormat = Bitmap.CompressFormat.JPEG;
                            }
                        }

                        bitmap.compress(compressFormat, quality, fileOut);
                        // Recycled after writing because the bitmap is not returned.
                        bitmap.recycle();
                    } catch (Exception e) {
                        e.printStackTrace();
                    } finally {
                        try {
                            if(fileOut != null) {
                                fileOut.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }

                    }
                }
            }
        }

    }

    /**
     * Re-encodes the image at _pathName in place at info's quality; it does nothing when info is
     * null, the path is empty or quality is absent.
     */
    public static void compressImage(Object info, String _pathName) {
        if(info != null && !TextUtils.isEmpty(_pathName)) {
            V8Object infoV8 = (V8Object)info;
            if(infoV8.get("quality") != null) {
                FileOutputStream fileOis = null;

                try {
                    int quality = infoV8.getInteger("quality");
                    Bitmap bm = BitmapFactory.decodeFile(_pathName);
                    // An undecodable file returns before the output stream opens, so the original
                    // is not truncated.
                    if(bm == null) {
                        return;
                    }
                    fileOis = new FileOutputStream(_pathName);
                    Bitmap.CompressFormat format = Bitmap.CompressFormat.JPEG;
                    // Same rule as scaleImage: only png gives PNG, and everything else is JPEG.
                    if(infoV8.get("format") != null) {
                        String formatString = (String)infoV8.get("format");
                        if(!formatString.toLowerCase().equals("jpeg") && !formatString.toLowerCase().equals("jpg")) {
                            if(formatString.toLowerCase().equals("png")) {
                                format = Bitmap.CompressFormat.PNG;
                            }
                        } else {
                            format = Bitmap.CompressFormat.JPEG;
                        }
                    }

                    // Bitmap.compress expects a quality of 0 to 100; a value outside that range
                    // throws into the catch below.
                    bm.compress(format, quality, fileOis);
                    bm.recycle();
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    try {
                        if(fileOis != null) {
                            fileOis.close();
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }

                }
            }
        }

    }

    /**
     * 裁剪图片
     *
     * @param activity
     * @param needRemoveList
     * @param info
     * @param imageUri
     * @param requestCode
     * @return
     */
    public static String cropImage(Activity activity, List<String> needRemoveList, Object info, Uri imageUri, int requestCode)
    {
        // Returns the path the crop will be written to, or null, with no crop started, when info
        // is null or format is missing or not jpeg, jpg or png.
        if (info != null)
        {
            Context context = BaseTinyApplication.getInstance().getApplicationContext();

            V8Object op = (V8Object)info;
            // The defaults are 960x960 with a fixed aspect ratio; fixAspect is parsed from its
            // string form with true passed as the fallback.
            int width = 960, height = 960;
            boolean responsesAspectRatio = true;
            if (op.get("width") != null)
                width = op.getInteger("width");

            if (op.get("height") != null)
                height = op.getInteger("height");

            if (op.contains("fixAspect"))
                responsesAspectRatio = ParseUtil.ParseBoolean(op.get("fixAspect").toString(), true);

            // Output goes in a tiny subfolder of the app's external cache directory, created if
            // missing.
            File basePath = new File(context.getExternalCacheDir(), "tiny");
            if (!basePath.exists())
                basePath.mkdirs();

            long time = System.currentTimeMillis();
            // Files are named from the millisecond time, e.g. crop<millis>.png, so requests made
            // in different milliseconds get different files.
            String pathName = time + "";
            String fullName = null;
            if (op.get("format") != null)
            {
                String format = (String) op.get("format");
                if (format.toLowerCase().equals("jpeg") || format.toLowerCase().equals("jpg"))
                {
                    fullName = basePath.getAbsolutePath() + "/crop" + pathName + ".jpg";
                }
                if (format.toLowerCase().equals("png"))
                {
                    fullName = basePath.getAbsolutePath() + "/crop" + pathName + ".png";
                }
            }

            if (!TextUtils.isEmpty(fullName))
            {
                File file = new File(fullName);
                // The path is recorded in needRemoveList before the crop starts, so the caller
                // keeps track of the file even if the crop is cancelled.
                needRemoveList.add(fullName);

                String title = context.getResources().getString(R.string.crop_image_activity_title);
                String menuDoneTitle = context.getResources().getString(R.string.crop_image_menu_done);
                // The crop screen uses a rectangular shape, guidelines, localized title and done
                // button, a requested output size of width x height, and writes to file.
                CropImage.ActivityBuilder request = CropImage.activity(imageUri).setGuidelines(CropImageView.Guidelines.ON).setActivityTitle(title).setCropShape(CropImageView.CropShape.RECTANGLE)
                         .setCropMenuCropButtonTitle(menuDoneTitle).setRequestedSize(width, height).setOutputUri(Uri.fromFile(file));

                // With fixAspect the crop box is locked to width:height; otherwise the user can
                // drag any rectangle.
                if (responsesAspectRatio)
                {
                    request.setAspectRatio(width, height);
                    request.setRequestedSize(width, height);
                }
                // The result comes back later through the activity's onActivityResult with
                // requestCode, while this method returns at once.
                request.start(activity, requestCode);

                return fullName;
            }
        }

        return null;
    }

}

/*
 * Reads the whole contents of a file path, an app asset or a buffered stream into a byte array.
 * The file and asset readers both hand their stream to bufferedInputStreamToBytes, which drains it
 * and closes it itself. Every reader prints the stack trace of a failure and returns null rather
 * than throwing, so callers must check the result for null.
 */
package cn.valbetor.tiny.util;

import android.content.Context;

import cn.valbetor.tiny.BaseTinyApplication;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class ByteUtil
{
    public static boolean isEmpty(byte[] data) {
        // A null array and a zero-length array both count as empty.
        if(data == null || data.length == 0){
            return true;
        }
        return false;
    }

    public static byte[] fileToBytes(String filePath){
        byte[] buffer = null;
        File file = new File(filePath);
        // A path that does not exist skips all reading and returns null, the same result as a
        // failed read.
        if (file.exists()) {
            UnicodeInputStream uin = null;
            FileInputStream fis = null;
            try {
                fis = new FileInputStream(file);
                // The file stream is wrapped in UnicodeInputStream with "UTF-8" passed in, and
                // getEncoding is called before the buffered read begins; its result is not kept.
                uin = new UnicodeInputStream(fis, "UTF-8");
                uin.getEncoding();
                BufferedInputStream bis = new BufferedInputStream(uin);
                buffer = bufferedInputStreamToBytes(bis);
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if(fis!=null)
                    fis.close();
                    if(uin!=null)
                        uin.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return buffer;
    }

    public static byte[] assetToBytes(String filePath){
        byte[] buffer = null;
        BufferedInputStream bis = null;
        try {
           // The context comes from the application singleton, so this only works once
           // BaseTinyApplication has been created.
           Context context = BaseTinyApplication.getInstance().getApplicationContext();
            bis = new BufferedInputStream(context.getAssets().open(filePath));
            buffer = bufferedInputStreamToBytes(bis);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if(bis!=null)
                    bis.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return buffer;
    }

    /**
     * The loop reads until read returns -1, copying only the count actually read; a 2500-byte
     * stream is copied as 1024, 1024 and then 452 bytes.
     */
    public static byte[] bufferedInputStreamToBytes(BufferedInputStream bis) {
        byte[] buffer = null;
        ByteArrayOutputStream bos = null;
        try {
            bos = new ByteArrayOutputStream();
            byte[] bu = new byte[1024];
            int num = 0;
            while ((num = bis.read(bu, 0, bu.length)) != -1) {
                bos.write(bu, 0, num);
            }
            buffer = bos.toByteArray();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // The stream passed in is closed here, so the caller gives up ownership of it by
                // calling this method.
                if(bis!=null)
                bis.close();
                if (bos != null)
                    bos.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return buffer;
    }
}

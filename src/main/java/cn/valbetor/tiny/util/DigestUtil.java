/*
 * Computes MD5 and SHA-256 digests of strings and of whole files as lowercase hex, and an
 * HMAC-SHA256 of a string as raw bytes. The string and file digests all pass through
 * byteArrayToHexString for their text form. The string versions return "" for null or empty input.
 * The file versions memory-map the entire file read-only and hash it in one update. Failures print
 * a stack trace and leave the result as "", or null for the HMAC.
 */
package cn.valbetor.tiny.util;

import android.text.TextUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class DigestUtil
{

    /**
     * Appends each byte's signed decimal value with no separator, so {1, -2} becomes "1-2".
     */
    private static String getString(byte[] b) {
        StringBuffer buf = new StringBuffer();
        for (int i = 0; i < b.length; i++) {
            buf.append(b[i]);
        }
        return buf.toString();
    }

    public static String MD5(String input) {
        String md5 = "";
        if (TextUtils.isEmpty(input)) {
            return md5;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            // String.getBytes() uses the platform default charset, so the digest depends on that
            // encoding for non-ASCII text.
            md5 = byteArrayToHexString(digest.digest(input.getBytes()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return md5;
    }

    public static String MD5(File file) {
        String result = "";
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            // The whole file, from offset 0 to file.length(), is mapped; a missing file makes the
            // stream constructor throw, and the method then returns "".
            MappedByteBuffer byteBuffer = in.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            md5.update(byteBuffer);
            result = byteArrayToHexString(md5.digest());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Each byte becomes exactly two hex digits: a negative byte is shifted into 0 to 255, so -1
     * gives "ff", and values below 16 get a leading zero, so 10 gives "0a". A null array gives "".
     */
    public static String byteArrayToHexString(byte[] b) {
        StringBuilder md5str = new StringBuilder();
        int digital;
        for (int i = 0; b != null && i < b.length; i++) {
            digital = b[i];
            if (digital < 0) {
                digital += 256;
            }
            if (digital < 16) {
                md5str.append("0");
            }
            md5str.append(Integer.toHexString(digital));
        }
        return md5str.toString().toLowerCase();
    }

    public static byte[] SHA256HMAC(String data, byte[] key)
    {
        byte[] signByHmacSha256 = null;
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key, "HmacSHA256"));
            // The MAC is returned as raw bytes, not hex; a null key or null data throws inside the
            // try, and null is returned.
            signByHmacSha256 = mac.doFinal(data.getBytes());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return signByHmacSha256;
    }

    public static String SHA256(String data)
    {
        String algorithm = "SHA-256";
        String sh256 = "";
        // As with MD5, null or empty input returns "" without hashing.
        if (TextUtils.isEmpty(data)) {
            return sh256;
        }
        try {
            MessageDigest digest = MessageDigest.getInstance(algorithm);
            sh256 = byteArrayToHexString(digest.digest(data.getBytes()));
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return sh256;
    }

    /**
     * Same mapping and hashing steps as MD5(File), with SHA-256; there is no emptiness check, so a
     * missing file yields "".
     */
    public static String SHA256(File file)
    {
        String result = "";
        FileInputStream in = null;
        try {
            in = new FileInputStream(file);
            MappedByteBuffer byteBuffer = in.getChannel().map(FileChannel.MapMode.READ_ONLY, 0, file.length());
            MessageDigest md5 = MessageDigest.getInstance("SHA-256");
            md5.update(byteBuffer);
            result = byteArrayToHexString(md5.digest());
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (in != null)
                    in.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

}

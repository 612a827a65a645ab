/*
 * Static helpers for the app: an authorization check, device type, HTTP client creation, crash
 * dumps, text measurement, screenshot blocking, signature reading, random strings, key setup and
 * HTTP-style GMT dates. The authorization check joins the package name, the Base64 app label, the
 * device type and appKey from "tiny_auth.properties", then verifies that payload against appSecret
 * with a native key. getKeyInfo starts by calling CipherUtil.generateKey(), and resetKeyInfo later
 * reads CipherUtil.getAesKey() to decrypt the reply. Both work through static state in CipherUtil
 * and AesCipher rather than returning a usable key.
 */
package cn.valbetor.tiny.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.support.annotation.NonNull;
import android.text.TextPaint;
import android.text.TextUtils;
import android.view.WindowManager;

import cn.valbetor.tiny.CrashHandler;
import cn.valbetor.tiny.JNICall;
import cn.valbetor.tiny.Tiny;
import cn.valbetor.tiny.encryption.AesCipher;
import cn.valbetor.tiny.encryption.Base64;
import cn.valbetor.tiny.encryption.CipherUtil;
import cn.valbetor.tiny.encryption.SignatureVerifier;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.net.http.HttpClientMode;

import java.io.InputStream;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Properties;
import java.util.TimeZone;

import javax.net.ssl.SSLSocketFactory;

import okhttp3.OkHttpClient;

public class TinyUtil {

    /**
     * 检测tiny授权
     */
    public static boolean checkSecret(Context ctx) {
        // The flag is set before the try, so it is true even when verification throws or fails.
        Tiny.checkAuth = true;
        boolean result = false;
        try {
            String packageName = ctx.getPackageName();
            PackageInfo pi = ctx
                    .getPackageManager()
                    .getPackageInfo(packageName, 0);
            PackageManager pckManager = ctx.getPackageManager();
            ApplicationInfo applicationInfo = pi.applicationInfo;
            String appName = (String) pckManager.getApplicationLabel(applicationInfo);
            String name = Base64.encode(appName.getBytes());
            String type = isPad(ctx);
            Properties p = new Properties();
            InputStream ins = ctx.getAssets().open("tiny_auth.properties");
            p.load(ins);
            // The stream is closed only on the success path; if load throws, the catch below
            // returns false.
            ins.close();
            String appKey = p.getProperty("appKey");
            String appSecret = p.getProperty("appSecret");
            String data = packageName + name + type + appKey + "";
            String ecData = Base64.encode(data.getBytes());
            // Any exception, such as a missing properties asset, leaves result false.
            result = SignatureVerifier.verify(
                    ecData,
                    JNICall.getSignKey(),
                    appSecret);
            // appSecret is masked as "***" so it never reaches the log.
            TinyLog.i("Tiny", String.format("package:%s\n应用名称:%s\nbase64(应用名称):%s\ntype:%s\nappkey:%s\nappSecret:%s\n验证:%s", packageName, appName, name, type, appKey, "***", result));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }


    /**
     * 设备类型，固定返回102（手机）
     */
    public static String isPad(Context context) {
        return "102";//手机
    }

    public static OkHttpClient getOkHttpClient(SSLSocketFactory sslSocketFactory){
        return HttpClientMode.NORMAL.createClient(sslSocketFactory);
    }

    public static void dumpExceptionToSDCard(Exception e){
        CrashHandler.getInstance().dumpException(e);
    }

    public static int getTextWidth(TextPaint textPaint, String text) {
        // Null or empty text measures 0. The float width is truncated toward zero, e.g. 12.7
        // becomes 12.
        if (TextUtils.isEmpty(text)) return 0;
        return (int) textPaint.measureText(text);
    }


    /**
     * 禁止当前页面截屏
     */
    public static void limitScreenShot(Activity activity) {
        // A null activity is ignored. FLAG_SECURE stays on this window until allowScreenShot
        // clears it.
        if (activity != null)
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * 解除禁止屏幕截屏锁定
     */
    public static void allowScreenShot(Activity activity) {
        if (activity != null)
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
    }

    /**
     * 获取应用签名
     */
    public static String getSignature(Context context){
        PackageManager pm = context.getPackageManager();
        StringBuilder  sb = new StringBuilder ();
        try {
            // All signatures are joined in array order as hex text. A failed package lookup
            // returns an empty string.
            PackageInfo packageInfo = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            //得到包对应的签名
            Signature[] signs = packageInfo.signatures;
            if (signs != null) for (Signature signature : signs) {
                sb.append(signature.toCharsString());
            }
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return sb.toString();
    }

    public static String getRandomString(final int sizeOfRandomString){
        // The alphabet has 71 characters (10 digits, 26 lowercase, 26 uppercase, 9 symbols). Each
        // position is drawn uniformly with SecureRandom, and a size of 0 or less gives "".
        String ALLCHAR = "0123456789"+"abcdefghijklmnopqrstuvwxyz"+"ABCDEFGHIJKLMNOPQRSTUVWXYZ"+"~!@#$%^&*";
        SecureRandom random = new SecureRandom();
        StringBuilder sb=new StringBuilder();
        for(int i=0;i<sizeOfRandomString;++i)
            sb.append(ALLCHAR.charAt(random.nextInt(ALLCHAR.length())));
        return sb.toString();
    }

    public static String getKeyInfo(String key, int appType) {
        CipherUtil.generateKey();  // 生成aes密钥
        String e1 = CipherUtil.encrypt(key.getBytes(), JNICall.getDefaultKey(appType)); // 默认密钥加密
        String e2 = CipherUtil.getObfuscatedKey(); //获取混淆密钥
        // The two parts are joined with "|", e.g. "e1" and "e2" give "e1|e2".
        String result = e1 + "|" + e2;
        return result;
    }

    public static void resetKeyInfo(@NonNull String key, @NonNull String reqKey) {
        /**
         * aes 主密钥+iv动态加载算法
         */
        TinyLog.e("initKey", String.format("reqKey:%s", reqKey));
        final String aesKey = CipherUtil.getAesKey();
        final String utilKey = CipherUtil.decrypt(reqKey, aesKey);
        // key and the decrypted text must each hold at least 16 characters, or substring throws.
        // For example, key "ABCDEFGHIJKLMNOP" and decrypted "abcdefghijklmnop" give key
        // "ABCDEFGHabcdefgh" and IV "ijklmnopIJKLMNOP".
        final String realKey = key.substring(0, 8) + utilKey.substring(0, 8);
        final String realIv = utilKey.substring(8, 16) + key.substring(8, 16);
        TinyLog.e("initKey", String.format("key:[%s] iv:[%s]", "***", "***"));
        // Key and IV bytes use the platform default charset.
        AesCipher.setKey(realKey.getBytes());
        AesCipher.setIv(realIv.getBytes());
    }

    public static String getGMTTime(Date date) {
        // Locale.US keeps day and month names in English whatever the device language, and the
        // zone is forced to GMT.
        SimpleDateFormat df = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss 'GMT'", Locale.US);
        df.setTimeZone(TimeZone.getTimeZone("GMT"));
        return df.format(date);
    }
}

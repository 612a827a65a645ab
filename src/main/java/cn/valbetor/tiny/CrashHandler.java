/*
 * Installs itself as the process-wide uncaught-exception handler and starts an optional
 * crash-reporting plugin. On a crash it writes a trace file (debug builds only), reads the current
 * page URL by reflection, forwards the throwable to the plugin and kills the process. Set the
 * plugin with setCrashLyticsListener before calling init, or crashLyticsInit is never called.
 * Every plugin forwarder, such as onResume or log, does nothing while no plugin is set.
 */
package cn.valbetor.tiny;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Environment;
import android.text.format.Formatter;
import android.view.WindowManager;

import cn.valbetor.tiny.log.TinyLog;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Date;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    /**
     * Application context stored by init; the device-info and reporting methods all read it, so
     * init must run before they are used.
     */
    private Context context;
    public boolean initialized = false;
    private TinyCrashLyticsListener crashLyticsListener = null;
    /**
     * Directory for trace files on the primary external storage, resolved once when the class
     * loads.
     */
    public static final String LOG_DIR = Environment.getExternalStorageDirectory()
            .getPath() + "/tiny/log/";
    /**
     * When false, dumpException returns before opening a file, though it has already checked the
     * storage state and created the directory.
     */
    public static boolean dumpEnabled = true;

    private CrashHandler() {
    }

    public CrashHandler setCrashLyticsListener(TinyCrashLyticsListener listener){
        crashLyticsListener = listener;
        return this;
    }

    public static CrashHandler getInstance() {
        return SingletonHolder.instance;
    }

    /**
     * The holder class is initialized only when getInstance first touches it, and JVM class
     * initialization makes that single construction hold across threads.
     */
    private static class SingletonHolder {
        private static final CrashHandler instance = new CrashHandler();
    }

    public void init(Context ctx) {
        // Keeping the application context avoids holding the caller's activity for the life of the
        // process.
        context = ctx.getApplicationContext();
        Thread.setDefaultUncaughtExceptionHandler(this);
        // The plugin is only initialized if it was set before this call; setting it later still
        // routes reports to it but skips crashLyticsInit.
        if(crashLyticsListener != null){
            crashLyticsListener.crashLyticsInit(context);
            TinyLog.i("CrashHandler", "崩溃统计插件->com.valbetor.plus.tpcrashlytics.TPCrashLytics");
        }else {
            TinyLog.i("CrashHandler", "没有崩溃统计的插件！！！");
        }
        initialized = true;
        TinyLog.i("CrashHandler", "CrashHandler initialized...");
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (TinyLog.DEBUG) {
            dumpException(ex);
        }
        String traceUrl = "";
        // The page URL is read by reflection only on API 19 and above; any failure, including the
        // class being absent, leaves traceUrl empty and the crash is still reported.
        if (Build.VERSION.SDK_INT >= 19) {
            try {
                Class<?> clazz = Class.forName("cn.valbetor.tiny.frame.TinyFrame");
                Method getTopURL = clazz.getMethod("getTopURL");
                traceUrl = getTopURL.invoke(null).toString();
                TinyLog.e("CrashHandler", "tiny url:" + traceUrl);
            } catch (Exception ex2) {
                ex2.printStackTrace();
            }
        }
        // The report is sent while the process is alive; the next two lines end it without passing
        // the exception to any earlier default handler.
        reportCrash(traceUrl, ex);

        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(10);
    }

    public void dumpException(Throwable ex) {
        String sdStatus = Environment.getExternalStorageState();
        if (!sdStatus.equals(Environment.MEDIA_MOUNTED)) {
            TinyLog.e("CrashHandler", "sdcard unmounted,skip dump exception");
            return;
        }
        // The mkdirs result is ignored; if creation fails, the FileWriter below throws and the
        // catch logs a failed dump.
        File dir = new File(LOG_DIR);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        long crtTime = System.currentTimeMillis();
        SimpleDateFormat formatter = new SimpleDateFormat(
                "yyyyMMddHHmmss");
        Date date = new Date(crtTime);
        String fileTimeStamp = formatter.format(date);
        // The name carries the crash time down to the second: "crash", 14 digits, then ".trace".
        // Two dumps in the same second share one name, and FileWriter truncates the earlier file.
        File file = new File(LOG_DIR + "crash" + fileTimeStamp + ".trace");
        if (!dumpEnabled) return;
        PrintWriter pw = null;
        try {
            pw = new PrintWriter(new BufferedWriter(new FileWriter(file)));
            pw.println(fileTimeStamp);
            // If the package lookup in writeDeviceInfo throws, the file keeps only the timestamp
            // line and the catch logs the failure.
            writeDeviceInfo(pw);
            pw.println();
            ex.printStackTrace(pw);
            pw.close();
        } catch (Exception ex2) {
            TinyLog.e("CrashHandler", "dump crash info failed");
        } finally {
            if (pw != null) {
                pw.close();
            }
        }
    }

    /**
     * Writes the trace header, one item per line: app version as versionName_versionCode, the
     * current page URL after "TML:", then model, SDK and release, screen size and available
     * memory.
     */
    private void writeDeviceInfo(PrintWriter pw) throws PackageManager.NameNotFoundException {
        PackageManager pm = context.getPackageManager();
        PackageInfo pi = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        pw.print("App Version: ");
        pw.print(pi.versionName);
        pw.print('_');
        pw.println(pi.versionCode);
        // Looked up again here without the API level check used in uncaughtException; on failure
        // the line reads "TML:" with an empty value.
        String traceUrl = "";
        try {
            Class<?> clazz = Class.forName("cn.valbetor.tiny.frame.TinyFrame");
            Method getTopURL = clazz.getMethod("getTopURL");
            traceUrl = getTopURL.invoke(null).toString();
            TinyLog.e("CrashHandler", "tiny url:" + traceUrl);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        pw.println("TML: " + traceUrl);

        pw.println();
        pw.print("手机型号 : " + Build.MODEL);
        pw.println();
        pw.print("系统信息 : ");
        pw.print(Build.VERSION.SDK + "," + Build.VERSION.RELEASE);
        pw.println();
        pw.print("宽*高 : ");
        pw.print(getScreenSize());
        pw.println();
        pw.print("可用内存大小  : ");
        pw.print(getAvailMemory());
        pw.println();
    }

    public void reportCrash(String traceUrl, Throwable ex) {
        reportError(context, ex);
    }
    private String getAvailMemory() {// 获取android当前可用内存大小
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // formatFileSize turns the byte count into a readable size with a unit, such as a few
        // hundred MB.
        return Formatter.formatFileSize(context, mi.availMem);// 将获取的内存大小规格化
    }
    public String getScreenSize() {// 获取屏幕宽高
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        // Width and height of the default display joined by an asterisk, for example 1080*1920.
        return wm.getDefaultDisplay().getWidth() + "*" + wm.getDefaultDisplay().getHeight();
    }

    ///////////////////////////////////////crash lytics //////////////////////////////////////
    private void reportError(Context ctx,Throwable ex){
        if(crashLyticsListener != null){
            crashLyticsListener.lyticsReportError(ctx,ex);
        }
    }

    public void onExit(Context context) {
        if(crashLyticsListener != null){
            crashLyticsListener.lyticsExit(context);
        }
    }

    public void onResume(Context context) {
        if(crashLyticsListener != null){
            crashLyticsListener.lyticsResume(context);
        }
    }

    public void onPause(Context context) {
        if(crashLyticsListener != null){
            crashLyticsListener.lyticsPause(context);
        }
    }

    public void log(int priority, String tag, String msg) {
        if(crashLyticsListener != null){
            crashLyticsListener.lyticsLog(priority,tag,msg);
        }
    }

    public void triggerCrash() {
        if(crashLyticsListener != null){
            crashLyticsListener.doCrash();
        }
    }
}

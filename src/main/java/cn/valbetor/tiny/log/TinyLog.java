/*
 * Gates logcat output behind three shared static switches: DEBUG turns everything off, LEVEL sets
 * the lowest priority that passes, and FILTERS keeps only messages that contain or fully match a
 * pattern. When TinyConfig.DEBUG_WITH_IDE is set, ii and both log overloads also add strings to
 * Tiny.debugLogs, wrapping text in a JSON envelope with a Base64 msg field. logToSD skips LEVEL
 * and FILTERS and appends a timestamped line to a per-day file under CrashHandler.LOG_DIR.
 */
package cn.valbetor.tiny.log;

import android.net.TrafficStats;
import android.text.TextUtils;
import android.util.Log;

import cn.valbetor.tiny.Tiny;
import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.CrashHandler;
import cn.valbetor.tiny.encryption.Base64;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 调试日志类
 */
public class TinyLog {
    
    public static boolean DEBUG = true;
    /**
     * 过滤，子串或正则表达式
     */
    public static String FILTERS = null;
    
    /**
     * Priorities rise from V (0) to E (4); a call logs only when LEVEL is at or below its own
     * constant.
     */
    public static final int V = 0;
    public static final int D = 1;
    public static final int I = 2;
    public static final int W = 3;
    public static final int E = 4;
    
    /**
     * Default V lets every level through; for example LEVEL = W (3) silences v, d, i and ii while
     * w and e still print.
     */
    public static int LEVEL = V;
    
    /***
     * Logs at verbose level.
     */
    public static void v(String tag,String msg) {
        
        if(DEBUG && LEVEL <= V && match(msg,FILTERS))
            Log.v(tag, msg);
    }
    
    public static void d(String tag,String msg) {
        if(DEBUG && LEVEL <= D && match(msg,FILTERS))
            Log.d(tag, msg);
    }
    
    public static void i(String tag,String msg) {
        if(DEBUG && LEVEL <= I && match(msg,FILTERS))
            Log.i(tag, msg);
    }
    
    /***
     * Appends the message to the daily log file when DEBUG is on.
     */
    public static void logToSD(String tag,String msg) {
        // Only DEBUG is checked here, so LEVEL and FILTERS never stop file logging, and any
        // failure is printed rather than thrown to the caller.
        if(DEBUG)
        try {
            writeToFile('I',tag,msg);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /***
     * Logs at info level and, when debugging with the IDE, also queues the message for it.
     */
    public static void ii(String tag,String msg) {
        if(DEBUG && LEVEL <= I && match(msg,FILTERS)){
            Log.i(tag, msg);
            if(TinyConfig.DEBUG_WITH_IDE){
                try {
                    // Base64 output holds no quotes or line breaks, so the message text cannot end
                    // the hand-built JSON string early.
                    msg = Base64.encode(msg.getBytes("utf-8"));
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                log("{\"command\":\"debug\", \"msg\":\"" +msg+
                        "\", \"priority\":\"1\", \"base64\":\"true\"}");
            }
        }
    }
    
    public static void w(String tag,String msg) {
        if(DEBUG && LEVEL <= W && match(msg,FILTERS))
            Log.w(tag, msg);
    }
    
    /***
     * Logs at error level; null messages are skipped.
     */
    public static void e(String tag,String msg) {
        // The null test comes before match, which dereferences msg whenever a filter is set.
        if(DEBUG && LEVEL <= E && msg != null && match(msg,FILTERS))
            if(msg != null)
                Log.e(tag, msg);
    }
    /**
     * 打印异常，仅限于TinyConfig.DEBUG_WITH_IDE=true时输出
     * @param t 异常
     * @param priority 日志优先级
     */
    public static void log(Throwable t,int priority){
        String str = null;
        // The stack trace is rendered into memory through a PrintWriter over a StringWriter; this
        // happens even when the IDE flag is off, and then the text is discarded.
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        t.printStackTrace(pw);
        pw.flush();
        sw.flush();
        pw.close();
        try {
            sw.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        str = sw.toString();
        if(TinyConfig.DEBUG_WITH_IDE){
            try {
                str = "{\"command\":\"debug\", \"msg\":\""+Base64.encode(str.getBytes("utf-8")) +
                        "\", \"priority\":\""+priority+"\", \"base64\":\"true\"}";
                Tiny.debugLogs.add(str);
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }
        }
    }
    /**
     * 调试信息，仅限于TinyConfig.DEBUG_WITH_IDE=true时输出
     * @param msg
     */
    public static void log(String msg){
        // The string is queued as is, so callers pass an already formatted command such as the
        // JSON envelope built in ii.
        if(TinyConfig.DEBUG_WITH_IDE)
            Tiny.debugLogs.add(msg);
    }
    
    public static boolean match(String s,String pattern){
        // An empty or null pattern accepts everything; otherwise a substring hit or a whole-string
        // regex match passes. Example: pattern "net" accepts "network up" by substring, while
        // "id=\d+" accepts "id=42" only through matches, which needs the entire string to fit.
        return TextUtils.isEmpty(pattern) || s.contains(pattern) || s.matches(pattern);
    }
    
    private static void writeToFile(final char priority,String tag, String msg) {
        // Formatters are created per call, so concurrent callers never share a SimpleDateFormat;
        // the yyyyMMdd stamp changes the file name each calendar day, giving one file per day.
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd", Locale.US);
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US);
                       Date date = new Date();
                       String fileName = CrashHandler.LOG_DIR
                               + "/log" + format.format(date)
                               + ".log";
        try {
            msg = dateFormat.format(date) +" "+ priority + " " + tag + " "+msg + "\n";
            // For the tag "request" the mobile and total byte counters from TrafficStats are
            // appended as four tab-indented lines; if reading them fails, the base line is still
            // written.
            if ("request".equals(tag)) {  
                try {
                    long rcvRxBytes = TrafficStats.getMobileRxBytes(); // 手机接收的字节数,非WiFi状态
                    long sndTxBytes = TrafficStats.getMobileTxBytes(); // 手机发送的字节数，非WiFi状态
                    long rcvAllRxBytes = TrafficStats.getTotalRxBytes(); // 全部接收的字节数
                    long sndAllTxBytes = TrafficStats.getTotalTxBytes(); // 全部发送的字节数
                    msg += "\t手机接收的字节数,非WiFi状态:" + rcvRxBytes + "\n";
                    msg += "\t手机发送的字节数，非WiFi状态:" + sndTxBytes + "\n";
                    msg += "\t全部接收的字节数:" + rcvAllRxBytes + "\n";
                    msg += "\t全部发送的字节数:" + sndAllTxBytes + "\n";
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            File dir = new File(CrashHandler.LOG_DIR);
            // The directory is created first because FileOutputStream does not create missing
            // parent folders.
            if (!dir.exists()) {
                dir.mkdirs();
            }
            FileOutputStream fos =null;
            BufferedWriter bw=null;
            try {
                fos = new FileOutputStream(fileName,true);
                bw = new BufferedWriter(new OutputStreamWriter(fos));
                bw.write(msg);
                
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e){
                e.printStackTrace();
            } finally{
                try {
                    // Closing the BufferedWriter flushes the buffered text to the file; without
                    // that close the line would never reach the file.
                    if (bw != null) {
                        bw.close();
                    }
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}

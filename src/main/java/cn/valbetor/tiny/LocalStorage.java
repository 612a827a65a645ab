/*
 * Stores strings in two stores chosen by the isFile flag: true uses the "LocalStorage" preferences
 * and the files/file directory, false uses the "JS_DATA" preferences and files/cache. Each name is
 * keyed by its hashCode, and a static in-memory map per store sits in front of disk. Values up to
 * 128 characters go to preferences, and longer ones go to a file written by a single background
 * thread. init must run first, because every disk access goes through its context, and it also
 * clears both maps and the false store's disk data.
 */
package cn.valbetor.tiny;

import android.content.Context;
import android.content.SharedPreferences;

import cn.valbetor.tiny.log.TinyLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * js本地缓存
 */

public class LocalStorage {
    private static final String JS_DATA = "JS_DATA";
    public static final String SHARED_NAME = "LocalStorage";

    private static final String TAG = "BaseTinyApplication";

    /**
     * Length threshold in chars: a 128-char value stays in preferences, and a 129-char value goes
     * to a file.
     */
    private final int MAX_SIZE = 128;

    /**
     * Static caches shared by all callers; loadString fills them, including with null for keys
     * found nowhere.
     */
    private static HashMap<String, String> jsDatas = new HashMap<>();
    private static HashMap<String, String> fileDatas = new HashMap<>();
    private static LinkedBlockingQueue<Runnable> mLinkedBlockingQueue = new LinkedBlockingQueue<>();
    /**
     * A single thread runs the file tasks in submission order, so a later write or delete of a key
     * never overtakes an earlier one.
     */
    private static ThreadPoolExecutor mThreadPoolExecutor = new ThreadPoolExecutor(1, 1, 5, TimeUnit.SECONDS, mLinkedBlockingQueue);
    /**
     * Set only by init; until then any path that reaches preferences or files throws
     * NullPointerException.
     */
    private Context context;

    private static class InstanceHolder {
        private static final LocalStorage INSTANCE = new LocalStorage();
    }

    private LocalStorage() { }


    @Deprecated
    public static final LocalStorage getInstance(Context mcontext) {
        return InstanceHolder.INSTANCE;
    }

    public static final LocalStorage getInstance() {
        return InstanceHolder.INSTANCE;
    }

    private SharedPreferences getJSBase() {
        return context.getSharedPreferences(JS_DATA, Context.MODE_PRIVATE);
    }

    public SharedPreferences getBase() {
        return context.getSharedPreferences(SHARED_NAME, Context.MODE_PRIVATE);
    }

    private File getFileBase(boolean isFile) {

        // Created on first use, and again after clear deletes the cache directory.
        File path = new File(context.getFilesDir(), isFile ? "file" : "cache");

        if (!path.exists()) {
            TinyLog.e(TAG, "create file:" + path.getAbsolutePath());
            path.mkdir();
        }
        return path;
    }

    private SharedPreferences getBase(boolean isFile) {
        return isFile ? getBase() : getJSBase();
    }

    private Map<String, String> getMap(boolean isFile) {
        return isFile ? fileDatas : jsDatas;
    }

    /**
     * Returns the whole file as one string in the default charset, or null when the file is absent
     * or reading fails.
     */
    private String loadFileValue(String name, boolean isFile) {
        String content = null;
        FileInputStream inputStream = null;
        File mCurrentPhotoFile = new File(getFileBase(isFile), name);
        if (mCurrentPhotoFile.exists()) {
            try {
                inputStream = new FileInputStream(mCurrentPhotoFile);
                byte[] buf = new byte[1024];
                // 先收集全部字节再解码，避免多字节字符被缓冲区边界截断
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                int len;
                while ((len = inputStream.read(buf)) > 0) {
                    bytes.write(buf, 0, len);
                }
                inputStream.close();
                content = new String(bytes.toByteArray());
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
        return content;
    }

    /**
     * Writes content in the default charset, replacing any earlier file for the key; a failure is
     * printed and dropped, so the caller is not told.
     */
    private class FileSaveTask implements Runnable {

        private String fileName;
        private String content;
        private boolean isFile;

        public FileSaveTask(String fileName, String content, boolean isFile) {
            this.fileName = fileName;
            this.content = content;
            this.isFile = isFile;
        }

        @Override
        public void run() {
            File mCurrentPhotoFile = new File(getFileBase(isFile), fileName);

            FileOutputStream outputStream = null;
            try {
                outputStream = new FileOutputStream(mCurrentPhotoFile);
                outputStream.write(content.getBytes());
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (outputStream != null) {
                    try {
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

    private void runSave2File(String fileName, String content, boolean isFile) {
        FileSaveTask task = new FileSaveTask(fileName, content, isFile);
        if (!mLinkedBlockingQueue.contains(task)) {
            mThreadPoolExecutor.submit(task);
        }
    }

    private class FileDeleteTask implements Runnable {

        private String fileName;
        private boolean isFile;

        public FileDeleteTask(String fileName, boolean isFile) {
            this.fileName = fileName;
            this.isFile = isFile;
        }

        @Override
        public void run() {
            // Only a regular file is removed, and a missing file is simply skipped, as happens for
            // keys that were only ever in preferences.
            File mCurrentPhotoFile = new File(getFileBase(isFile), fileName);
            if (mCurrentPhotoFile.exists() && mCurrentPhotoFile.isFile()) {
                mCurrentPhotoFile.delete();
            }
        }
    }

    private void runRemoveFile(String name, boolean isFile) {
        FileDeleteTask task = new FileDeleteTask(name, isFile);
        if (!mLinkedBlockingQueue.contains(task)) {
            mThreadPoolExecutor.submit(task);
        }
    }

    public void saveString(String name, String value, boolean isFile) {

        // Keys are the decimal hashCode of the name, e.g. "a" becomes "97", so names with the same
        // hash code share an entry. Both name and value must be non-null.
        String key = String.valueOf(name.hashCode());

        // The map is updated at once, so loadString sees the value even before a background write
        // finishes.
        getMap(isFile).put(key, value);

        if (value.length() > MAX_SIZE) {
            // Removing the short copy matters because loadString checks preferences before files;
            // a stale short value would otherwise hide the new file.
            getBase(isFile).edit().remove(key).apply();
            runSave2File(key, value, isFile);
        } else {
            // A file from an earlier long value may remain, but the preference entry is read
            // first, so it wins.
            getBase(isFile).edit().putString(key, value).apply();
        }
    }

    public void removeString(String name, boolean isFile) {
        String key = String.valueOf(name.hashCode());

        getMap(isFile).remove(key);

        // Clears all three layers so none can answer loadString with the old value; the file
        // delete is queued behind any pending write of the same key.
        getBase(isFile).edit().remove(key).apply();

        runRemoveFile(key, isFile);
    }

    public String loadString(String name, boolean isFile) {
        String key = String.valueOf(name.hashCode());

        String value;
        // Lookup order is map, then preferences, then file. Whatever is found, null included, is
        // cached, so a later call for a missing key returns null from the map without touching
        // disk.
        if (getMap(isFile).containsKey(key)) {
            value = getMap(isFile).get(key);
        } else {
            value = getBase(isFile).getString(key, null);
            if (value == null) {
                value = loadFileValue(key, isFile);
            }
            getMap(isFile).put(key, value);
        }
        return value;
    }

    /**
     * Empties both maps but only the false store's disk data, the JS_DATA preferences and the
     * cache directory. Values stored with isFile true stay on disk and are reloaded on demand.
     */
    public void clear(){
        jsDatas.clear();
        fileDatas.clear();
        getJSBase().edit().clear().apply();
        deleteDirWithFile(getFileBase(false));
    }

    /**
     * Deletes files depth first, then the directory itself. A null, missing or non-directory
     * argument, or an unreadable listing, returns without change.
     */
    public void deleteDirWithFile(File dir) {
        if (dir == null || !dir.exists() || !dir.isDirectory())
            return;
        File[] children = dir.listFiles();
        if (children == null)
            return;
        for (File file : children) {
            if (file.isFile())
                file.delete(); // 删除所有文件
            else if (file.isDirectory())
                deleteDirWithFile(file); // 递规的方式删除文件夹
        }
        dir.delete();// 删除目录本身
    }

    /**
     * Must be called before any other use, and it also clears as described in clear, so JS data
     * never survives a fresh init.
     */
    public void init(Context context) {
        this.context = context;
        clear();
    }
}

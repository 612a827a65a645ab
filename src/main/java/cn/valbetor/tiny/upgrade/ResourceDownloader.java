/*
 * Singleton front for file downloads and install checks, which are both handed to the
 * TDownloadManager singleton. It also has a helper that writes raw bytes into the app's download
 * directory. The holder class creates the instance the first time getInstance is called. At that
 * moment appContext takes whatever BaseTinyApplication.getInstance returns, and it is never
 * refreshed.
 */
package cn.valbetor.tiny.upgrade;

import android.content.Context;
import android.text.TextUtils;

import cn.valbetor.tiny.BaseTinyApplication;
import cn.valbetor.tiny.util.ResUtils;
import cn.valbetor.tiny.util.TDownloadManager;

import java.io.File;
import java.io.FileOutputStream;

/**
 * @desc 资源下载
 *
 */
public class ResourceDownloader {

    private Context appContext = null;

    // Singleton
    public static ResourceDownloader getInstance() {
        return DownloaderHolder.INSTANCE;
    }

    private ResourceDownloader() {
        appContext = BaseTinyApplication.getInstance();
    }

    public void download2(String path, String fileName, String filePath, OnProgressListener listener) {
        TDownloadManager.getInstance().download(path, fileName, filePath, listener);
    }

    public void destroy2() {
        TDownloadManager.getInstance().destroy();
    }

    //保存文件
    public String saveFile(String fileName, byte[] body) throws Exception {
        // Base directory with a trailing separator. Any sub-path from fileName is appended to it
        // as plain text.
        String filePath = ResUtils.getDownloadDir(appContext) + File.separator;
        String path = filePath;
        String result = System.currentTimeMillis() + "";

        // An empty or null name keeps the current time in milliseconds as the file name. For
        // "a/b.bin", path becomes the download dir plus "a" and result becomes "/b.bin", which
        // File joins into a/b.bin under it.
        if (!TextUtils.isEmpty(fileName)) {
            result = fileName;
            if (fileName.contains("/")) {
                int sepIndex = fileName.lastIndexOf("/");
                path += fileName.substring(0, sepIndex);
                result = fileName.substring(sepIndex, fileName.length());
            }
        }

        File myCaptureFile = new File(path, result);
        // Canonical paths resolve ".." and links. A name like "../x" resolves outside the download
        // directory and is rejected before any directory is created or any byte written.
        String baseDir = new File(filePath).getCanonicalPath() + File.separator;
        if (!myCaptureFile.getCanonicalPath().startsWith(baseDir)) {
            throw new Exception("invalid file name: " + fileName);
        }

        File f = new File(path);
        if (!f.exists()) {
            f.mkdirs();
        }

        FileOutputStream fos = new FileOutputStream(myCaptureFile);
        try {
            fos.write(body);
        } finally {
            fos.close();
        }


        return myCaptureFile.getPath();
    }

    public void checkInstall(String filePath, OnStatusListener listener) {
        TDownloadManager.getInstance().requestCheckInstall(filePath, listener);
    }

    private static class DownloaderHolder {
        private static final ResourceDownloader INSTANCE = new ResourceDownloader();
    }
}

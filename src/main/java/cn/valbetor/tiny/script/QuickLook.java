package cn.valbetor.tiny.script;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import cn.valbetor.tiny.TinyContext;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.tml.dom.impl.TmlDocument;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.yanzhenjie.permission.AndPermission;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class QuickLook {
    private static final String TAG = QuickLook.class.getSimpleName();
    private TinyContext tinyContext;
    private TmlDocument documen;
    private V8 v8;
    //文件类型
    private String type;
    /**
     * Kept across open calls: open overwrites a callback only when the receiver supplies that key,
     * and init clears both, so without init a callback from an earlier open can fire for a later
     * one.
     */
    private V8Function success;
    private V8Function error;
    //文件路径
    private String path;
    //当前文件
    private File currentFile;
    /**
     * Set by fileIsOpen as a side effect and read by openFile; it is null after an unsupported
     * type.
     */
    private String MIME;

    public String init(V8Object thiz, String... arguments) {
        success = null;
        error = null;
        return null;
    }

    public QuickLook(TinyContext tinyContext, TmlDocument documen, V8 v8) {
        this.tinyContext = tinyContext;
        this.v8 = v8;
        this.documen = documen;
    }

    /**
     * The checks run in this order: missing path, missing type, missing file, unsupported type, no
     * viewer app. The first one that fails calls error and returns, so later checks are skipped;
     * each path releases the twins it obtained before returning.
     */
    public void open(V8Object thiz, V8Object twin) {
        V8Object dom = thiz.twin();
        if (dom.contains("success")) {
            success = (V8Function) dom.get("success");
        }
        if (dom.contains("error")) {
            error = (V8Function) dom.get("error");
        }
        V8Array v8Array = new V8Array(v8);
        // A null twin means no options were passed, so only error is called.
        if (twin != null) {
            V8Object options = twin.twin();
            if (!options.contains("path")) {
                v8Array.push("缺少路径字段 path");
                doCall(error, v8Array);
                v8Array.release();
                options.release();
                dom.release();
                return;
            }
            path = options.get("path").toString();
            if (!options.contains("type")) {
                v8Array.push("缺少文件类型字段type");
                doCall(error, v8Array);
                v8Array.release();
                options.release();
                dom.release();
                return;
            }
            type = options.get("type").toString();
            options.release();
            V8Array v8Array1 = new V8Array(v8);
            // This must come before fileIsOpen and openFile because it sets currentFile, which
            // openFile reads.
            if (!fileIsExists(path)) {
                v8Array1.push("该路径下不存在待打开文件");
                doCall(error, v8Array1);
                v8Array1.release();
                v8Array.release();
                dom.release();
                return;
            }
            if (!fileIsOpen(type)) {
                v8Array1.push("不支持该文件类型");
                doCall(error, v8Array1);
                v8Array1.release();
                v8Array.release();
                dom.release();
                return;
            }
            // startActivity throws ActivityNotFoundException when no installed app handles this
            // URI and MIME type.
            try {
                openFile(currentFile);
            } catch (ActivityNotFoundException e) {
                v8Array1.push("没有可打开该文件的应用");
                doCall(error, v8Array1);
                v8Array1.release();
                v8Array.release();
                dom.release();
                return;
            }
            v8Array1.push("文件打开成功");
            doCall(success, v8Array1);
            v8Array1.release();
        } else {
            v8Array.push("未配置options");
            doCall(error, v8Array);
        }
        v8Array.release();
        dom.release();
    }

    /**
     * Runs the callback through the document's script executor; a callback the script never passed
     * is null and is skipped without any message.
     */
    private void doCall(V8Function success, V8Array array) {
        if (success != null) {
            documen.getScriptExecutor().call(success, array);
        }
    }

    /**
     * 判断文件是否存在,如果不存在,复制资源文件到本地
     *
     * @param path 文件路径
     * @return 文件是否存在
     */
    public boolean fileIsExists(String path) {
        boolean isExists;
        //获得根目录路径
        String rootDirectory =
                Environment.getExternalStorageDirectory().getAbsolutePath();
        try {
            if (path.startsWith("file:///")) {
                //去掉协议头
                String substring = path.replace("file:///", "");
                //拼接本地路径
                String local = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + tinyContext.context.getPackageName();
                currentFile = new File(local + "/" + substring);
                // The asset is copied only when no local copy exists yet, so an existing copy is
                // reused.
                if (!currentFile.exists()) {
                    copyAssetF(substring, local);
                }
            } else if (path.startsWith("local:///storage/emulated/0/")) {
                currentFile = new File(path.replace("local://", ""));
            } else if (path.startsWith("/")) {
                if (path.startsWith("/storage/emulated/0")) {
                    currentFile = new File(path);
                } else {
                    currentFile = new File(rootDirectory + path);
                }
            } else {
                currentFile = new File(rootDirectory + "/" + path);
            }
            TinyLog.e(TAG, "fileIsExists: " + currentFile.toString());
            // Existence is checked after any copy, so a failed copy shows up here as false.
            isExists = currentFile.exists();
        } catch (Exception e) {
            isExists = false;
        }
        return isExists;
    }

    /**
     * Matches the extension case-sensitively, so pdf is accepted and PDF is rejected, and stores
     * the MIME type for openFile. docx and dot share the doc type; pptx and xlsx share the ppt and
     * xls types. An unknown type sets MIME to null and returns false.
     */
    public boolean fileIsOpen(String type) {
        boolean isOpen = false;
        switch (type) {
            case "doc":
            case "docx":
            case "dot":
                MIME = "application/msword";
                isOpen = true;
                break;
            case "pdf":
                MIME = "application/pdf";
                isOpen = true;
                break;
            case "jpg":
            case "jpeg":
                MIME = "image/jpeg";
                isOpen = true;
                break;
            case "ppt":
            case "pptx":
                MIME = "application/mspowerpoint";
                isOpen = true;
                break;
            case "xls":
            case "xlsx":
                MIME = "application/msexcel";
                isOpen = true;
                break;
            case "txt":
                MIME = "text/plain";
                isOpen = true;
                break;
            default:
                MIME = null;
        }
        return isOpen;
    }

    private void openFile(File file) {
        Intent intent = new Intent();
        // NEW_TASK lets the activity start from a context that may not be an Activity; from
        // Android N on, the read grant lets the receiving app open the content URI built below.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setAction(Intent.ACTION_VIEW);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        Uri uri = AndPermission.getFileUri(tinyContext.context, file);
        intent.setDataAndType(uri, MIME);
        tinyContext.context.startActivity(intent);
    }

    /**
     * 从assets资源文件夹下拷贝一个文件到指定路径
     *
     * @param substring 要复制的资源
     */
    private void copyAssetF(String substring, String path) {
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            //检查一下,如果不存在就创建目录
            File file = new File(path);
            if (!file.exists()) {
                file.mkdirs();
            }
            //创建新文件
            File newFile = new File(path + "/" + substring);
            // Creates any subfolders in the asset name, such as docs for docs/a.pdf, which
            // creating path alone would not.
            newFile.getParentFile().mkdirs();
            inputStream = tinyContext.context.getAssets().open(substring);
            outputStream = new FileOutputStream(newFile);
            int l;
            byte[] b = new byte[1024];
            // Copies in 1 KB chunks until read returns -1 at the end of the asset.
            while ((l = inputStream.read(b)) != -1) {
                outputStream.write(b, 0, l);
            }
            outputStream.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            try {
                if (inputStream != null)
                    inputStream.close();
                if (outputStream != null)
                    outputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}

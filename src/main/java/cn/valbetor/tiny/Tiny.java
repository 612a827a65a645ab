/*
 * Tiny binds a host Context and root ViewGroup to a TinyContext that loads and renders tml pages,
 * and bridges native features such as camera, gallery, contacts, recording, clipboard, keyboard
 * and dialing to the JS layer. The constructor runs init only when the static pass flag is true;
 * init clears cached resource files after an app version change, loads asset fonts, picks a
 * NetClient and creates the TinyContext. Launch methods keep options and file paths in fields, and
 * the host must forward its onActivityResult here, which routes each request code, chains crop
 * steps and hands paths to the ResultListener. JS callbacks and scripts run through the current
 * document's ScriptExecutor, and onDestroy releases embed objects, the context and pending handler
 * messages.
 */
package cn.valbetor.tiny;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ClipboardManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.ContactsContract;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.net.NetClient;
import cn.valbetor.tiny.script.ScriptEmbedObject;
import cn.valbetor.tiny.script.ScriptExecutor;
import cn.valbetor.tiny.tml.dom.impl.HtmlViewElement;
import cn.valbetor.tiny.tml.dom.impl.InputElement;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.ui.HtmlView;
import cn.valbetor.tiny.util.DataCleanManager;
import cn.valbetor.tiny.util.ImageUtil;
import cn.valbetor.tiny.util.PathUtils;
import cn.valbetor.tiny.util.ResUtils;
import cn.valbetor.tiny.util.TinyLanguageManger;
import cn.valbetor.tiny.util.TinyUtil;
import cn.valbetor.tiny.util.ToastUtil;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.yanzhenjie.permission.AndPermission;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Stack;

import me.nereo.multi_image_selector.MultiImageSelectorActivity;

/**
 * Tiny的实现类，维护着tiny相关对象的关系
 */
@SuppressWarnings("unused")
public final class Tiny {

    /**
     * Host context; the launch-for-result paths cast it to Activity, so it must be an Activity for
     * them, and onDestroy sets it to null.
     */
    private Context context;

    /**
     * Receives every result routed by onActivityResult; setResultListener ignores null, so only
     * onDestroy clears it.
     */
    private ResultListener resultListener;
    private BackListener backListener;
    private LocalStorage localStorage;
    /**
     * Created in init only when rootView is non-null, so it stays null without a root view or when
     * pass is false.
     */
    private TinyContext tinyContext;
    private NetClient netClient;
    private TinyConfig tinyConfig;
    private ViewGroup rootView;

    /**
     * Only set and read through setLayouted and isLayouted; nothing else in this class consults
     * it.
     */
    private boolean layouted;

    /**
     * Twins of the JS option objects given to camera and photo, kept so onActivityResult can still
     * read the crop, scale and compress settings after the launch call returns.
     */
    private V8Object cameraOption;
    private V8Object photoOption;

    /**
     * Absolute path of the capture file chosen by camera, read back when REQUEST_CODE_CAMERA
     * arrives.
     */
    private String cameraFile;
    /**
     * Output path returned by ImageUtil.cropImage for the crop in progress, compressed and
     * reported when that crop's result comes back.
     */
    private String cropFile;

    public String tmlId;

    /**
     * pathStack holds the selected photos still waiting to be cropped in a multi-crop;
     * cropFileList is handed to every cropImage call of that run and copied out when the stack is
     * empty.
     */
    private Stack<String> pathStack = new Stack<>();
    private List<String> cropFileList = new ArrayList<>();

    public static final String TAG = "Tiny";

    /**
     * Font cache shared by all instances, keyed by asset file name up to the first dot and filled
     * in init.
     */
    public static HashMap<String, Typeface> fontFaces = new HashMap<>();

    public static String skin = null;

    /**
     * Android native的接口协议对象列表
     */
    public static HashSet<Class> scriptEmbedClasses = new HashSet<>();
    /**
     * Static registries shared by all instances; embedList maps a JS variable name to a native
     * class name, while scriptEmbedObjects is per instance and is emptied in onDestroy.
     */
    public static HashSet<Class> windowEmbedClasses = new HashSet<>();
    public static HashMap<String, String> embedList = new HashMap<>();
    public ArrayList<ScriptEmbedObject> scriptEmbedObjects = new ArrayList<>();


    public static List<String> debugLogs = new ArrayList<>();

    public static Stack<Object> frameThreadLocal = new Stack<>();

    /**
     * Static V8 runtime pool; null until initV8 is called, and each call replaces it.
     */
    public static TinyV8RuntimePool V8Pool;
    /**
     * Static, so one result is shared by every instance; it gates init in the constructor and the
     * navigation in load.
     */
    public static boolean pass = false;
    /**
     * When true, the constructor skips TinyUtil.checkSecret and keeps the current value of pass.
     */
    public static boolean checkAuth = false;
    /**
     * 动态弹窗Dialog
     */
    private TinyPopWindow mPopWindowDialog;
    /**
     * Dismissed and set to null by closeKeyBoard, so getKeyBoardDialog returns null after the
     * keyboard closes.
     */
    private Dialog mKeyBoardDialog;
    /**
     * Bound to the looper of the constructing thread; onDestroy drops all of its pending callbacks
     * and messages.
     */
    private Handler handler;

    /**
     * 注册接口协议对象，在运行期可以增加这个接口协议对象类
     *
     * @param clazz
     */
    public static void defineScriptEmbedClass(Class clazz) {
        // The set is static, so a registration applies to every Tiny instance, and adding the same
        // class twice has no effect.
        scriptEmbedClasses.add(clazz);
    }

    /**
     * 定义交互变量名和Android端的注册类名
     *
     * @param name
     * @param clazzName
     */
    public static void defineEmbed(String name, String clazzName) {
        // A null or empty name or class name is ignored; registering an existing name replaces its
        // class name.
        if (!TextUtils.isEmpty(name) && !TextUtils.isEmpty(clazzName)) {
            embedList.put(name, clazzName);
        }
    }

    /**
     * Returns the live static map, so changes made through it are seen by every instance.
     */
    public static HashMap<String, String> getEmbedList() {
        return embedList;
    }

    public static HashSet<Class> getScriptEmbedClasses() {
        return scriptEmbedClasses;
    }

    /**
     * Same static-set behaviour as defineScriptEmbedClass: shared by all instances and duplicates
     * are ignored.
     */
    public static void defineWindowEmbedClass(Class clazz) {
        windowEmbedClasses.add(clazz);
    }

    public static HashSet<Class> getWindowEmbedClasses() {
        return windowEmbedClasses;
    }

    public void setPopWindowDialog(TinyPopWindow dialog) {
        mPopWindowDialog = dialog;
    }

    public TinyPopWindow getPopWindowDialog() {
        return mPopWindowDialog;
    }

    public Dialog getKeyBoardDialog() {
        return mKeyBoardDialog;
    }

    public void setKeyBoardDialog(Dialog keyBoardDialog) {
        mKeyBoardDialog = keyBoardDialog;
    }

    /**
     * Kept as aliases that read and write the same keyboard dialog field.
     */
    @Deprecated
    public void setOwnerDialog(Dialog dialog) {
        setKeyBoardDialog(dialog);
    }

    @Deprecated
    public Dialog getOwnerDialog() {
        return getKeyBoardDialog();
    }

    /**
     * Only dismisses a popup that is showing, so repeated calls or a missing popup do nothing;
     * disAppear and onDestroy both rely on this.
     */
    public void close() {//关闭动态弹窗
        if (mPopWindowDialog != null && mPopWindowDialog.isShowing()) {
            mPopWindowDialog.dismissPopWindow();
        }
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public Handler getHandler() {
        return handler;
    }

    /**
     * A null config is replaced by a default TinyConfig; when pass ends up false only a toast is
     * shown, and localStorage, netClient and tinyContext stay null.
     */
    public Tiny(Context context, ViewGroup rootView, TinyConfig tinyConfig) {
        this.context = context;
        this.rootView = rootView;
        this.tinyConfig = tinyConfig;
        if (this.tinyConfig == null) {
            this.tinyConfig = new TinyConfig();
        }
        // Posts made through this handler run on the thread that built the Tiny.
        handler = new Handler(Looper.myLooper());

        // The secret check result is stored in the static pass, so later instances reuse it when
        // checkAuth is true.
        if (!checkAuth) {
            pass = TinyUtil.checkSecret(context);
        }

        if (pass) {
            init();
        } else {
            System.err.println("授权未通过");
            ToastUtil.showToast(context, "授权未通过", Toast.LENGTH_LONG);
        }
    }

    /**
     * Reads the last recorded version code and name from LocalStorage, compares them with the
     * installed package, clears the internal resource dir on a change, records the current values,
     * then loads fonts and builds the network and page context; failures in the version step are
     * logged and the rest still runs.
     */
    private void init() {
        localStorage = LocalStorage.getInstance();

        try {
            SharedPreferences sharedPreferences = localStorage.getBase();
            int last_version_code = sharedPreferences.getInt("app_version_code_tiny", -1);
            String last_version_name = sharedPreferences.getString("app_version_name_tiny", null);

            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            int version_cod = packageInfo.versionCode;
            String version_name = packageInfo.versionName;
            TinyLog.i(TAG, "app code:" + version_cod + ", last app code:" + last_version_code);
            // On a first run the stored code is -1 and the stored name is null, so any code of 0
            // or more clears the dir while the name test is skipped; later, code 5 against stored
            // 5 with name "1.1" against stored "1.0" also clears it.
            if (version_cod > last_version_code || (last_version_name != null && !version_name.equals(last_version_name))) {
                //如果是升级更新的版本，才去清除资源文件
                File dataDir = ResUtils.getInternalDir(context.getApplicationContext());
                if (dataDir.exists()) {
                    DataCleanManager.deleteFolderFile(dataDir, true);
                    TinyLog.i(TAG, "清理资源更新的文件/版本...");
                }
            }
            // Written even when nothing was cleared, so the next launch compares against this
            // run's version.
            sharedPreferences.edit().putInt("app_version_code_tiny", version_cod).putString("app_version_name_tiny", version_name).apply();
        } catch (Exception e) {
            e.printStackTrace();
        }

        // Each file under assets system/fonts is registered under its name before the first dot,
        // so "Roboto.ttf" becomes "Roboto"; a name already cached keeps its first Typeface, and an
        // exception stops the remaining files.
        if (TinyConfig.externalFonts) {
            try {
                String[] fontList = context.getAssets().list("system/fonts");
                for (int i = 0; i < fontList.length; i++) {
                    String name = fontList[i].split("\\.")[0];
                    if (!fontFaces.containsKey(name)) {
                        Typeface mTypeface = Typeface.createFromAsset(context.getAssets(), "system/fonts/" + fontList[i]);
                        fontFaces.put(name, mTypeface);
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        // With singleNetClient every instance shares NetClient.getInstance(); otherwise each Tiny
        // gets its own client.
        if (tinyConfig.singleNetClient) {
            netClient = NetClient.getInstance();
        } else {
            netClient = new NetClient();
        }

        // Without a root view there is no TinyContext, so load, turboLoad and the listener and
        // interceptor setters do nothing.
        if (rootView != null) {
            tinyContext = new TinyContext(rootView, netClient, context, this);
        }
    }


    /**
     * 初始化语言包
     *
     * @param callback
     */
    public static void initLanguage(TinyLanguageManger.InitLanguageListener callback) {
        TinyLanguageManger.getInstance().readLanguage(callback);
    }

    /**
     * 设置语言包
     *
     * @param urls
     * @param callback
     * @deprecated
     */
    @Deprecated
    public static void initLanguage(Context context, String[] urls, TinyLanguageManger.InitLanguageListener callback) {
        // The URLs are set on the shared TinyLanguageManger before reading, so they affect every
        // later readLanguage call too.
        TinyLanguageManger.getInstance().setLangUrls(urls);
        TinyLanguageManger.getInstance().readLanguage(callback);
    }

    public static void initV8() {
        V8Pool = new TinyV8RuntimePool();
    }

    public TinyConfig getTinyConfig() {
        return tinyConfig;
    }

    public Context getContext() {
        return context;
    }

    /**
     * Null is ignored, so a listener cannot be removed through this setter.
     */
    public void setResultListener(ResultListener resultListener) {
        if (resultListener != null) {
            this.resultListener = resultListener;
        }
    }

    /**
     * 主要用于设置返回按钮操作
     *
     * @param listener
     */
    public void setBackListener(BackListener listener) {
        this.backListener = listener;
    }


    /**
     * The listener is dropped silently when no TinyContext exists.
     */
    public void setStateListener(StateListener listener) {
        if (tinyContext != null) {
            tinyContext.setStateListener(listener);
        }
    }


    public LocalStorage getLocalStorage() {
        return localStorage;
    }

    /**
     * Same as setStateListener: discarded when tinyContext is null.
     */
    public void setRequestInterceptor(RequestInterceptor requestInterceptor) {
        if (tinyContext != null) {
            tinyContext.setRequestInterceptor(requestInterceptor);
        }
    }

    /**
     * Forwards the state string to the host's BackListener, if one is set.
     */
    public void back(String state) {
        if (backListener != null) {
            backListener.onBack(state);
        }
    }

    /**
     * android tiny原生的startActivity实现
     *
     * @param intent
     */
    public void startActivity(Intent intent) {
        // Only ActivityNotFoundException is caught and reported with
        // TinyConfig.ActivityNotFound_MSG; other exceptions reach the caller.
        try {
            context.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            ToastUtil.showToast(context, TinyConfig.ActivityNotFound_MSG, Toast.LENGTH_SHORT);
        }
    }

    /**
     * The cast throws ClassCastException when the context is not an Activity.
     */
    public void startActivityForResult(Intent intent, int requestCode) {
        ((Activity) context).startActivityForResult(intent, requestCode);
    }

    /**
     * 通过Java语言加载url，并且显示tml的ui到指定的ViewGroup
     *
     * @param url
     */
    public void load(URL url) {
        // A non-null rootView with pass true means init has run and created tinyContext, so the
        // navigate call has a context to use.
        TinyLog.i(TAG, "load:" + url);

        if (pass) {
            if (rootView != null) {
                tinyContext.navigate(null, url, "self");
            }
        } else {
            System.err.println("授权未通过");
        }
    }

    /**
     * 通过Java语言加载url，并且显示tml的ui到指定的ViewGroup
     *
     * @param url
     */
    public void turboLoad(URL url) {
        // Unlike load it does not test pass, but tinyContext only exists after init, so it still
        // needs pass to have been true.
        if (rootView != null && tinyContext != null) {
            tinyContext.turboCreateNavigate(null, url, "self");
        }
    }

    /**
     * 跳转到拨打电话的系统界面
     *
     * @param phoneNumber
     */
    @SuppressLint("MissingPermission")
    public void phone(String phoneNumber) {
        // A raw "#" would be read as the start of a URI fragment and cut off the number, so it is
        // percent-encoded first: "*123#" becomes "*123%23". ACTION_CALL dials straight away rather
        // than opening the dialer.
        try {
            if (phoneNumber.contains("#")) {
                phoneNumber = phoneNumber.replaceAll("#", URLEncoder.encode("#", "utf-8"));
            }
            Uri uri = Uri.parse("tel:" + phoneNumber);
            Intent intent = new Intent(Intent.ACTION_CALL, uri);
            if (context != null) {
                context.startActivity(intent);
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
    }

    /**
     * 复制内容到系统粘贴板中
     *
     * @param content
     */
    public void copyToPasteboard(String content) {
        // Uses the text-only setText of android.content.ClipboardManager, replacing whatever the
        // clipboard held.
        ClipboardManager cmb = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
        cmb.setText(content);
    }

    /**
     * 调用相机拍摄图片的实现
     *
     * @param cameraOption 拍照参数
     */
    public void camera(Object cameraOption) {
        // The previous twin is released before being replaced, so one option handle is held at a
        // time; twin gives an independent handle to the same JS object.
        if (this.cameraOption != null && !this.cameraOption.isReleased()) {
            this.cameraOption.release();
        }
        if (cameraOption != null) {
            this.cameraOption = ((V8Object) cameraOption).twin();
        } else {
            this.cameraOption = null;
        }
        // Without an option the activity starts with no output path or file extras.
        Intent intent = new Intent(context, CameraActivity.class);
        if (this.cameraOption != null) {
            TinyLog.i(TAG, "cameraOption:" + this.cameraOption);
            File file = new File(context.getExternalCacheDir(), "tiny");
            if (!file.exists()) {
                file.mkdirs();
            }
            // The file name is "camera" plus the current millis; format "png" in any letter case
            // gives ".png", and every other format keeps the default ".jpg", so "t" becomes
            // "camera<t>.png" or "camera<t>.jpg".
            String timeId = System.currentTimeMillis() + "";
            String name = "camera" + timeId + ".jpg";
            String dir = file.getAbsolutePath();


            if (this.cameraOption.contains("format")) {
                String format = (String) this.cameraOption.get("format");
                if ((format.toLowerCase().equals("jpeg") || format.toLowerCase().equals("jpg"))) {
                    name = "camera" + timeId + ".jpg";
                }
                if (format.toLowerCase().equals("png")) {
                    name = "camera" + timeId + ".png";
                }
            }

            cameraFile = dir + "/" + name;
            File mCurrentFile = new File(cameraFile);
            // The file is turned into a URI through AndPermission so the capture target can be
            // passed in the Intent.
            Uri uri = AndPermission.getFileUri(context, mCurrentFile);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, uri); //Set capture path
            intent.putExtra("fileName", name); //Set picture name
            intent.putExtra("filePath", dir);  //Set picture path
            // The logoType value is passed straight through to CameraActivity.
            if (this.cameraOption.contains("logoType")) {
                intent.putExtra("logoType", this.cameraOption.getString("logoType"));
            }
        }

        if (context != null) {
            ((Activity) context).startActivityForResult(intent, REQUEST_CODE_CAMERA);
        }
    }


    /**
     * 调用相册选择拍摄图片的实现
     *
     * @param photoOption
     */
    public void photo(Object photoOption) {
        // Releases and replaces the stored option twin the same way camera does.
        if (this.photoOption != null && !this.photoOption.isReleased()) {
            this.photoOption.release();
        }
        if (photoOption != null) {
            this.photoOption = ((V8Object) photoOption).twin();
        } else {
            this.photoOption = null;
        }
        if (context != null) {
            Intent intent = new Intent(context, MultiImageSelectorActivity.class);
            if (this.photoOption != null) {
                // 选择模式：1为多选，0为单选
                if (this.photoOption.contains("mutiSelect") && this.photoOption.getBoolean("mutiSelect")) {
                    intent.putExtra("select_count_mode", 1);
                } else {
                    intent.putExtra("select_count_mode", 0);
                }

                // maxSelect defaults to 1 when absent; the in-picker camera is always turned off
                // when an option is given, and without an option no extras are set.
                int count = 1;
                if (this.photoOption.contains("maxSelect")) {
                    count = this.photoOption.getInteger("maxSelect");
                }
                intent.putExtra("show_camera", false);
                intent.putExtra("max_select_count", count);
            }
            startActivityForResult(intent, REQUEST_CODE_PHOTO);
        }
    }

    /**
     * Request codes matched by onActivityResult; the crop codes are not launched here directly but
     * passed to ImageUtil.cropImage, whose result returns under them.
     */
    public static final int REQUEST_CODE_CAMERA = 1000;
    public static final int REQUEST_CODE_PHOTO = 1001;
    public static final int REQUEST_CODE_CAMERA_CROP = 1002;
    public static final int REQUEST_CODE_PHOTO_CROP = 1003;
    public static final int REQUEST_CODE_PHOTO_CROP_NOT_FINISH = 1004;
    public static final int REQUEST_CODE_PICK_CONTACT = 1005;

    public static final int REQUEST_CODE_RECORD_AUDIO = 1006;
    public static final int REQUEST_CODE_RECORD_VIDEO = 1007;
    public static final int REQUEST_CODE_FILECHOOSER_RESULTCODE = 1008;
    public static final int REQUEST_CODE_INPUT_FILE_REQUEST_CODE = 1009;


    /**
     * The column of the first row at the result's data uri, or "" when the query fails or returns
     * no row.
     */
    private String queryDataPath(Intent data, String column) {
        // A null cursor or a missing column throws inside this try and ends in the empty-string
        // return, while the finally still closes any cursor that was opened.
        try {
            Cursor cursor = context.getContentResolver().query(data.getData(), null, null, null, null);
            try {
                if (cursor.moveToNext()) {
                    return cursor.getString(cursor.getColumnIndex(column));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * android 原型的onActivityResult，考虑tiny的本身，需要在宿主Activity中调用，而后通过回调传递到tml的环境中
     *
     * @param requestCode
     * @param resultCode
     * @param data
     */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The two file-chooser codes are always passed through with the raw Intent, whatever the
        // result code; every other code reaches the switch only with RESULT_OK and data, and
        // otherwise goes to the popup or own listener.
        TinyLog.i(TAG, "onActivityResult:" + requestCode + " " + resultCode + " " + data);
        if (requestCode == REQUEST_CODE_FILECHOOSER_RESULTCODE ||
                requestCode == REQUEST_CODE_INPUT_FILE_REQUEST_CODE) {
            if (resultListener != null) {
                resultListener.onResult(requestCode, resultCode, data);
            }
        } else {
            if (resultCode == Activity.RESULT_OK && data != null) {
                boolean needCrop;
                Uri uri;
                switch (requestCode) {
                    case REQUEST_CODE_CAMERA:
                        needCrop = false;
                        // With crop set, the captured file is handed to cropImage, and the final
                        // path is reported later under REQUEST_CODE_CAMERA_CROP.
                        if (cameraOption != null && cameraOption.contains("crop")) {
                            needCrop = (boolean) cameraOption.get("crop");
                        }
                        if (needCrop) {
                            uri = AndPermission.getFileUri(context, new File(cameraFile));
                            cropFile = ImageUtil.cropImage((Activity) context, cropFileList, cameraOption, uri, REQUEST_CODE_CAMERA_CROP);
                        } else {
                            if (resultListener != null) {
                                String cameraFile = "local://" + this.cameraFile;
                                uri = AndPermission.getFileUri(context, new File(this.cameraFile));
                                String path = this.cameraFile;
                                ImageUtil.scaleImage(cameraOption, uri, path);
                                resultListener.onResult(requestCode, resultCode, cameraFile);
                            }
                        }
                        break;

                    case REQUEST_CODE_CAMERA_CROP:
                        if (resultListener != null) {
                            String cameraCropFile = "local://" + cropFile;
                            // The crop output is compressed with the camera option before its path
                            // is reported.
                            ImageUtil.compressImage(cameraOption, cropFile);
                            resultListener.onResult(requestCode, resultCode, cameraCropFile);
                        }
                        break;

                    case REQUEST_CODE_PHOTO:
                        needCrop = false;
                        if (photoOption != null && photoOption.contains("crop")) {
                            needCrop = (boolean) photoOption.get("crop");
                        }

                        // select_result holds the chosen absolute paths; the first one is used for
                        // single-photo handling.
                        List<String> result = data.getStringArrayListExtra("select_result");
                        String photoPath = result.get(0);
                        if (needCrop) {
                            // For a multi-crop all paths are pushed and the last is popped first,
                            // so a selection [a, b, c] is cropped c, then b, then a, each step
                            // returning as REQUEST_CODE_PHOTO_CROP_NOT_FINISH.
                            if (result.size() > 1) {
                                pathStack.clear();
                                cropFileList.clear();
                                for (int i = 0; i < result.size(); i++) {
                                    pathStack.push(result.get(i));
                                }
                                String tmp = pathStack.pop();
                                uri = AndPermission.getFileUri(context, new File(tmp));
                                cropFile = ImageUtil.cropImage((Activity) context, cropFileList, photoOption, uri, REQUEST_CODE_PHOTO_CROP_NOT_FINISH);
                            } else {
                                uri = AndPermission.getFileUri(context, new File(photoPath));
                                cropFile = ImageUtil.cropImage((Activity) context, cropFileList, photoOption, uri, REQUEST_CODE_PHOTO_CROP);
                            }
                        } else {
                            if (resultListener != null) {
                                String photo = "local://" + photoPath;
                                if (result.size() > 1) {
                                    resultListener.onResult(requestCode, resultCode, result);
                                } else {
                                    resultListener.onResult(requestCode, resultCode, photo);
                                }
                            }
                        }
                        break;
                    // Each step compresses the crop just finished, then crops the next popped path
                    // or, when the stack is empty, reports the list under REQUEST_CODE_PHOTO_CROP
                    // so the listener sees the single-crop code; with no listener the chain stops
                    // here.
                    case REQUEST_CODE_PHOTO_CROP_NOT_FINISH:
                        if (resultListener != null) {
                            ImageUtil.compressImage(photoOption, cropFile);
                            if (pathStack.isEmpty()) {
                                // A copy is delivered because the field list is cleared when the
                                // next multi-crop starts.
                                List<String> cropFileList = new ArrayList<>();
                                for (int i = 0; i < this.cropFileList.size(); i++) {
                                    cropFileList.add(this.cropFileList.get(i));
                                }
                                resultListener.onResult(REQUEST_CODE_PHOTO_CROP, resultCode, cropFileList);
                            } else {
                                String tmp = pathStack.pop();
                                uri = AndPermission.getFileUri(context, new File(tmp));
                                cropFile = ImageUtil.cropImage((Activity) context, cropFileList, photoOption, uri, REQUEST_CODE_PHOTO_CROP_NOT_FINISH);
                            }
                        }
                        break;

                    case REQUEST_CODE_PHOTO_CROP:
                        if (resultListener != null) {
                            String photoCropPath = "local://" + cropFile;
                            ImageUtil.compressImage(photoOption, cropFile);
                            resultListener.onResult(requestCode, resultCode, photoCropPath);
                        }
                        break;

                    case REQUEST_CODE_RECORD_AUDIO:
                        // audioPath is "" when the query fails or returns no row. The listener is
                        // still called.
                        String audioPath = queryDataPath(data, MediaStore.Audio.Media.DATA);

                        if (resultListener != null) {
                            resultListener.onResult(REQUEST_CODE_RECORD_AUDIO, resultCode, audioPath);
                        }
                        break;
                    case REQUEST_CODE_RECORD_VIDEO:
                        // Like the audio case, videoPath is "" when the query fails and the
                        // listener is still called.
                        String videoPath = queryDataPath(data, MediaStore.Video.Media.DATA);

                        if (resultListener != null) {
                            resultListener.onResult(REQUEST_CODE_RECORD_VIDEO, resultCode, videoPath);
                        }
                        break;
                    default:
                        // Other codes, such as the contact pick, pass the raw Intent; a showing
                        // popup whose own Tiny has a listener takes the result first, so launches
                        // made from popup content reach that content.
                        if (mPopWindowDialog != null && mPopWindowDialog.isShowing() && mPopWindowDialog.getTiny().resultListener != null) {
                            mPopWindowDialog.getTiny().resultListener.onResult(requestCode, resultCode, data);
                        } else {
                            if (resultListener != null) {
                                resultListener.onResult(requestCode, resultCode, data);
                            }
                        }
                        break;
                }
            } else {
                // Cancelled or data-less results follow the same popup-first routing with the raw
                // Intent.
                if (mPopWindowDialog != null && mPopWindowDialog.isShowing() && mPopWindowDialog.getTiny().resultListener != null) {
                    mPopWindowDialog.getTiny().resultListener.onResult(requestCode, resultCode, data);
                } else {
                    if (resultListener != null) {
                        resultListener.onResult(requestCode, resultCode, data);
                    }
                }
            }
        }
    }

    @SuppressLint("NewApi")
    public static String getAbsoluteImagePath(Context ctx, Uri uri) {
        String imagePath = null;
        String field;

        if (Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT && DocumentsContract.isDocumentUri(ctx, uri)) {

            if (PathUtils.isExternalStorageDocument(uri)) {
                String documentId = DocumentsContract.getDocumentId(uri);
                String[] split = documentId.split(":");
                String type = split[0];

                if ("primary".equalsIgnoreCase(type)) {
                    imagePath = Environment.getExternalStorageDirectory() + "/" + split[1];
                }

            } else if (PathUtils.isDownloadsDocument(uri)) {
                String id = DocumentsContract.getDocumentId(uri);
                Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(id));

                imagePath = PathUtils.getDataColumn(ctx, contentUri, null, null);

            } else if (PathUtils.isMediaDocument(uri)) {
                String documentId = DocumentsContract.getDocumentId(uri);
                String[] split = documentId.split(":");
                String type = split[0];

                Uri contentUri = null;
                if ("image".equals(type)) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(type)) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(type)) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                // The _ID constant names the same "_id" column in the image, video and audio
                // tables, so one selection serves all three.
                field = MediaStore.Images.Media._ID;

                imagePath = PathUtils.getDataColumn(ctx, contentUri, field + "=?", new String[]{split[1]});
            }
        } else {

            // Outside document URIs, content URIs are queried for their data column, except Google
            // Photos URIs, whose last path segment is used; file URIs give their path and other
            // schemes give null.
            if ("content".equalsIgnoreCase(uri.getScheme())) {

                if (PathUtils.isGooglePhotosUri(uri))
                    imagePath = uri.getLastPathSegment();
                else
                    imagePath = PathUtils.getDataColumn(ctx, uri, null, null);

            } else if ("file".equalsIgnoreCase(uri.getScheme())) {
                imagePath = uri.getPath();
            }
        }

        return imagePath;
    }

    /**
     * Hides the soft keyboard for the root view's window, calls clearInput on every InputElement
     * in the current document, then dismisses and forgets the keyboard dialog.
     */
    public void closeKeyBoard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(rootView.getWindowToken(), 0);

        TmlElement tmlElement = tinyContext.getCurDocument() != null ? (TmlElement) tinyContext.getCurDocument().getDocumentElement() : null;
        if (tmlElement != null) {
            List<TmlElement> input = tmlElement.getElementsByTagName("input");
            for (TmlElement el : input) {
                if (el instanceof InputElement) {
                    InputElement inputEl = (InputElement) el;
                    inputEl.clearInput();
                }
            }
        }

        if (mKeyBoardDialog != null && mKeyBoardDialog.isShowing()) {
            mKeyBoardDialog.dismiss();
            mKeyBoardDialog = null;
        }
    }

    /**
     * Does nothing when no view inside rootView has focus; SHOW_FORCED asks for the keyboard even
     * when the user did not request it.
     */
    public void openKeyBoard() {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (rootView.findFocus() != null) {
            imm.showSoftInput(rootView.findFocus(), InputMethodManager.SHOW_FORCED);
        }
    }

    /**
     * 回调JS的接口，在运行期调用JS端的函数
     *
     * @param callback
     * @param args
     */
    public void callFunction(V8Function callback, Object[] args) {
        // Builds a V8Array in the current document's runtime and calls the callback through its
        // ScriptExecutor. Released V8Objects are skipped, shifting later arguments left, so
        // [released, "x"] arrives as ("x"); other values become strings, so 5 arrives as "5"; null
        // becomes undefined. Any exception is logged and swallowed.
        try {
            TinyLog.i(TAG, "callFunction thread:" + Thread.currentThread().getName());
            if (callback != null && !callback.isReleased() && !callback.isUndefined() && tinyContext.getCurDocument() != null) {
                V8 runtime = tinyContext.getCurDocument().getV8();
                if (runtime != null && !runtime.isReleased() && !runtime.isUndefined()) {
                    V8Array param = new V8Array(runtime);
                    for (Object arg : args) {
                        if (arg != null) {
                            if (arg instanceof V8Object) {
                                if (!((V8Object) arg).isReleased()) {
                                    param.push((V8Object) arg);
                                }
                            } else {
                                param.push(arg.toString());
                            }
                        } else {
                            param.push(V8.getUndefined());
                        }
                    }
                    ScriptExecutor scriptExecutor = tinyContext.getCurDocument().getScriptExecutor();
                    if (scriptExecutor != null) {
                        scriptExecutor.call(callback, param);
                    }
                    // The argument array belongs to the Java side and is released after the call.
                    param.release();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 执行JS，在运行期，由Java层向JS端传递指定的JS脚本
     *
     * @param script
     * @return
     */
    public Object executeScript(String script) {
        // Returns the executor's result, or null when there is no TinyContext, document or
        // executor, or when execution throws.
        try {
            Object ret = null;
            TinyLog.i(TAG, "executeScript thread:" + Thread.currentThread().getName());
            if (tinyContext != null && tinyContext.getCurDocument() != null && tinyContext.getCurDocument().getScriptExecutor() != null) {
                ScriptExecutor scriptExecutor = tinyContext.getCurDocument().getScriptExecutor();
                ret = scriptExecutor.execute(null, script);
            }
            return ret;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * 在tiny实际使用中，当页面进入可见状态时，调用次方法，可以触发tml的事件
     *
     * @return
     */
    public boolean didAppear() {

        // Returns true only when a current document exists and its root element's onDidAppear
        // completed without throwing.
        try {
            TinyLog.i(TAG, this + " didAppear:" + tinyContext.getCurDocument());

            if (tinyContext.getCurDocument() != null) {
                TmlElement tmlElement = (TmlElement) tinyContext.getCurDocument().getDocumentElement();
                tmlElement.onDidAppear();
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return false;
    }

    /**
     * 通知页面消失，关闭弹窗
     */
    public void disAppear() {
        // Logs and closes any showing popup; exceptions are swallowed.
        try {
            TinyLog.i(TAG, this + " disAppear:" + tinyContext.getCurDocument());
            close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Unregisters and destroys embed objects before closing the popup and tearing down the
     * TinyContext, then drops references and pending handler messages; context is null afterwards,
     * so later calls that use it will fail.
     */
    public void onDestroy() {
        TinyLog.e(TAG, String.format("tiny onDestroy"));

        for (ScriptEmbedObject embedObject : scriptEmbedObjects) {
            embedObject.unRegister();
            embedObject.onDestory();
        }
        scriptEmbedObjects.clear();

        close();

        if (tinyContext != null) {
            tinyContext.onDestroy();
        }
        context = null;
        resultListener = null;
        backListener = null;
        cameraOption = null;
        photoOption = null;

        if (handler != null) {
            handler.removeCallbacksAndMessages(null);
        }
    }


    /**
     * 遍历webview，实现webview的goBack，也就是，倒退功能
     */
    public boolean webViewGoBack() {
        // Looks only at the first webview element, and goes back only when its canGoBack attribute
        // is "true" and the HtmlView can go back; true means a step back happened, false lets the
        // host handle back itself.
        boolean result = false;
        try {
            if (tinyContext != null && tinyContext.getCurDocument() != null) {
                List webs = tinyContext.getCurDocument().getElementsByTagName("webview");
                if (webs != null && webs.size() > 0) {
                    HtmlViewElement webElement = (HtmlViewElement) webs.get(0);
                    String canGoBack = webElement.getAttribute("canGoBack");
                    if (canGoBack != null && "true".equals(canGoBack)) {
                        HtmlView htmlView = (HtmlView) webElement.getRenderable();
                        if (htmlView.canGoBack()) {
                            htmlView.goBack();
                            result = true;
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * 实现webview Resume功能
     */
    public boolean webViewResume() {
        // Resumes the first webview element's HtmlView; the return value is false in every case.
        try {
            if (tinyContext != null && tinyContext.getCurDocument() != null) {
                List webs = tinyContext.getCurDocument().getElementsByTagName("webview");
                if (webs != null && webs.size() > 0) {
                    HtmlViewElement webElement = (HtmlViewElement) webs.get(0);
                    HtmlView htmlView = (HtmlView) webElement.getRenderable();
                    htmlView.resumeWebView();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 实现webview Pause功能
     */
    public boolean webViewPause() {
        // Pauses the first webview element's HtmlView; like webViewResume it returns false in
        // every case.
        try {
            if (tinyContext != null && tinyContext.getCurDocument() != null) {
                List webs = tinyContext.getCurDocument().getElementsByTagName("webview");
                if (webs != null && webs.size() > 0) {
                    HtmlViewElement webElement = (HtmlViewElement) webs.get(0);
                    HtmlView htmlView = (HtmlView) webElement.getRenderable();
                    htmlView.pause();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * 选取联系人
     */
    public void pickContact() {
        // The picked contact comes back through the default branch of onActivityResult as the raw
        // Intent.
        Intent intent = new Intent(Intent.ACTION_PICK, ContactsContract.Contacts.CONTENT_URI);
        startActivityForResult(intent, REQUEST_CODE_PICK_CONTACT);
    }

    public TinyContext getTinyContext() {
        return tinyContext;
    }

    /**
     * quality "high" maps to EXTRA_VIDEO_QUALITY 1 (high); any other or missing value gives 0
     * (low). The recorded file's path is resolved in onActivityResult.
     */
    public void recordVideo(V8Object recConfig) {
        Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        int videoQuality = 0;
        if (recConfig.contains("quality")) {
            String quality = recConfig.getString("quality");
            if ("high".equals(quality)) {
                videoQuality = 1;
            }
        }

        intent.putExtra(MediaStore.EXTRA_VIDEO_QUALITY, videoQuality);
        startActivityForResult(intent, REQUEST_CODE_RECORD_VIDEO);
    }

    /**
     * ACTION_GET_CONTENT opens a picker for existing audio/amr content; the chosen item's path is
     * resolved under REQUEST_CODE_RECORD_AUDIO.
     */
    public void recordAudio(V8Object recConfig) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("audio/amr");
        startActivityForResult(intent, REQUEST_CODE_RECORD_AUDIO);
    }


    public boolean isLayouted() {
        return layouted;
    }

    /**
     * Plain flag for callers to track whether layout has finished.
     */
    public void setLayouted(boolean layouted) {
        this.layouted = layouted;
    }
}

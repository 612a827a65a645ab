/*
 * Loads translated UI strings into the local language database and picks the app's locale. The
 * constructor scans the assets for a "lang" folder, fills langUrls with file URLs and fills
 * TinyLanguage.MatchedLanguage with the language codes found there. readLanguage then clears the
 * database and fetches every URL, either through NetClient plus an RxJava save on the io thread,
 * or by reading files directly on the calling thread. Each JSON file is stored as (language, key,
 * value) rows. getCurrentLang maps the device locale to one of the matched codes, falling back to
 * TinyLanguage.DefLanguage. PerfSettings holds the chosen language and the change-language flag
 * shared by these steps.
 */
package cn.valbetor.tiny.util;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.text.TextUtils;

import cn.valbetor.tiny.BaseTinyApplication;
import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.TinyLanguage;
import cn.valbetor.tiny.database.manager.LangDBManager;
import cn.valbetor.tiny.database.table.LangEntity;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.net.NetClient;
import cn.valbetor.tiny.net.Request;
import cn.valbetor.tiny.net.RequestData;
import cn.valbetor.tiny.net.RequestsListener;

import io.reactivex.Flowable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Function;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subscribers.ResourceSubscriber;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 语言管理类
 * system language
 * MatchedLanguage
 * langUrls
 */
public class TinyLanguageManger {

    private final String TAG = "TinyLanguageManger";
    private Context context;
    private String[] langUrls;//语言包地址

    /**
     * The flag starts false, so on first use a non-empty DefLanguage is stored as the language and
     * the flag is set. setLangInfo then keeps that value instead of overwriting it from the
     * device.
     */
    private TinyLanguageManger() {
        context = BaseTinyApplication.getInstance().getApplicationContext();
        setLangUrls();

        if (!PerfSettings.isChangeLang()) {
            if (!TextUtils.isEmpty(TinyLanguage.DefLanguage)) {
                PerfSettings.setChangeLang(true);
                PerfSettings.setSystemLanguage(TinyLanguage.DefLanguage);
            } else {
                PerfSettings.setChangeLang(false);
            }
        }
    }

    /**
     * The holder idiom builds the single instance on the first getInstance call, and the JVM's
     * class initialisation makes that thread-safe.
     */
    private static class holder {
        private static final TinyLanguageManger instance = new TinyLanguageManger();
    }

    public static final TinyLanguageManger getInstance() {
        return holder.instance;
    }

    @Deprecated
    public void setLangUrls(String[] urls) {
        this.langUrls = urls;
    }

    public void setIDELangUrls(String url) {
        if (url == null) return;
        if (TinyLanguage.MatchedLanguage != null && TinyLanguage.MatchedLanguage.length > 0) {
            langUrls = new String[TinyLanguage.MatchedLanguage.length];
            for (int i = 0; i < TinyLanguage.MatchedLanguage.length; i++) {
                langUrls[i] = "http://" + url + "/lang/" + TinyLanguage.MatchedLanguage[i] + ".js";
            }
        } else {
            langUrls = new String[]{
                    "http://" + url + "/lang/en.js",
                    "http://" + url + "",
                    "http://" + url + "/lang/zh-Hans.js",
                    "http://" + url + "/lang/zh-Hant.js"
            };
        }
    }

    public void setLangUrls() {
        try {
            AssetManager assetManager = context.getAssets();
            String[] appIds = assetManager.list("");
            for (String s : appIds) {
                String[] list = assetManager.list(s);
                if (list != null && list.length > 0) {
                    for (String item : list) {
                        if (item.equals("lang")) {
                            String[] listAll = assetManager.list(s + "/" + item);
                            if (listAll != null && listAll.length > 0) {
                                langUrls = new String[listAll.length];
                                TinyLanguage.MatchedLanguage = new String[listAll.length];
                                for (int i = 0; i < listAll.length; i++) {
                                    langUrls[i] = "file:///" + s + "/" + item + "/" + listAll[i];
                                    TinyLanguage.MatchedLanguage[i] = listAll[i].replace(".js", "");
                                }
                            }

                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }


    //set current sytem language
    private void setLangInfo() {
        // With the flag set, a stored language is kept and only an empty one is filled in. Without
        // it, the device language overwrites the stored value on every load.
        if (PerfSettings.isChangeLang()) {
            if (TextUtils.isEmpty(PerfSettings.getSystemLanguage()))
                PerfSettings.setSystemLanguage(getCurrentLang());
        } else {
            PerfSettings.setSystemLanguage(getCurrentLang());
        }
    }

    public void readLanguageWithIde(InitLanguageListener callBack) {
        readLanguage(true, callBack);
    }

    public void readLanguage(boolean iscontinue, InitLanguageListener callBack) {
        // An empty database always reloads. When it has data, the method reloads only if
        // iscontinue is true or this is the first install. Otherwise it calls back at once on the
        // calling thread.
        if (!LangDBManager.INSTANCE.hasData()) {//tiny中没有数据则进行后续操作
            TinyLog.w(TAG, "no data and go on");
        } else if (!(iscontinue || AppInstallManager.getInstance().isFirstInstall())) {
            //判断是否第一次安装，如果不是则不更新
            TinyLog.w(TAG, "no need to update!");
            if (callBack != null) {
                callBack.readEndCallBack();
            }
            return;
        }
        setLangInfo();
        // The database is cleared before any download starts. If multiLanguage is off or there are
        // no URLs, the table stays empty and the callback fires at once.
        LangDBManager.INSTANCE.deleteAll();
        if (TinyConfig.multiLanguage && langUrls != null && langUrls.length > 0) {
            List<Request> reqs = new ArrayList<>();
            for (String url : langUrls) {
                Request item = getLanguageRequest(url);
                // getLanguageRequest returns null for an unparsable URL, and those entries are
                // dropped rather than sent.
                if (item != null) reqs.add(item);
            }

            NetClient.getInstance().sendPackets(reqs, new RequestsListener() {
                @Override
                public void onComplete(List<RequestData> resultInfo) {
                    saveLanguages(resultInfo, callBack);
                }
            });

        } else if (callBack != null) {
            callBack.readEndCallBack();
        }

    }

    public void readLanguage(InitLanguageListener callBack) {
        readLanguage(false, callBack);

    }

    /**
     * The parse and save run on Schedulers.io(), and the result is delivered on the main thread.
     * The callback fires in both onNext and onError, so callers always get exactly one end signal
     * when a listener is given.
     */
    private void saveLanguages(List<RequestData> resultInfo, final InitLanguageListener callBack) {
        Disposable disposable = Flowable.just(resultInfo).map(new Function<List<RequestData>, Integer>() {
            @Override
            public Integer apply(List<RequestData> resultInfo) throws Exception {
                for (RequestData data : resultInfo) {
                    // Bytes are decoded with the platform default charset, while loadLanguage
                    // decodes as UTF-8.
                    String la = new String(data.getData());
                    String url = data.getKey();
                    // The language code is the file name without its extension, e.g.
                    // ".../lang/zh-Hans.js" gives "zh-Hans".
                    String lang = url.substring(url.lastIndexOf("/") + 1, url.lastIndexOf("."));
                    // If any file throws, for example on invalid JSON, the loop stops and the
                    // files after it are not saved. The error goes to onError.
                    saveLanguage(la, lang);
                }
                return 0;
            }
        }).subscribeOn(Schedulers.io()).
                observeOn(AndroidSchedulers.mainThread()).
                subscribeWith(new ResourceSubscriber<Integer>() {
                    @Override
                    public void onNext(Integer integer) {
                        if (TextUtils.isEmpty(getCurrentLang())) {
                            PerfSettings.setSystemLanguage(TinyLanguage.DefLanguage);
                        }

                        if (callBack != null) {
                            TinyLog.i(TAG, String.format("saveLanguages success "));
                            callBack.readEndCallBack();
                        }
                    }

                    @Override
                    public void onError(Throwable t) {
                        if (callBack != null) {
                            TinyLog.i(TAG, String.format("saveLanguages fail %s", t.getMessage()));
                            callBack.readEndCallBack();
                        }

                    }

                    @Override
                    public void onComplete() {

                    }
                });

    }

    //加载语言包
    public void readLanguage() {
        // This variant runs only on first install, ignores whether the database already has data,
        // reads each file synchronously on the caller's thread, and has no callback.
        if (!AppInstallManager.getInstance().isFirstInstall()) {
            //判断是否第一次安装，如果不是则不更新
            TinyLog.w(TAG, "no need to update!");
            return;
        }

        setLangInfo();
        LangDBManager.INSTANCE.deleteAll();
        if (TinyConfig.multiLanguage && langUrls != null) {
            for (String url :
                    langUrls) {
                loadLanguage(url);
            }
        }

    }

    /**
     * language must not be null. Only "zh-Hans" and "zh-Hant" (ignoring case) map to Chinese
     * locales, "" gives an empty-language locale, and every other code becomes Locale.US.
     */
    public ContextWrapper setAppLanguage(Context context, String language) {
        Resources resources = context.getResources();
        Configuration configuration = resources.getConfiguration();
        Locale mlocale;

        if (language.equalsIgnoreCase("zh-Hans")) {//指定locale的code,符合Locale类语言编码规范
            mlocale = Locale.SIMPLIFIED_CHINESE;
        } else if (language.equalsIgnoreCase("zh-Hant")) {
            mlocale = Locale.TRADITIONAL_CHINESE;
        } else if (language.equalsIgnoreCase("")) {
            mlocale = new Locale("");
        } else if (language.equalsIgnoreCase("")) {
            mlocale = new Locale("");
        } else {
            mlocale = Locale.US;
        }
        // This also changes the process-wide JVM default locale, not just the returned context.
        Locale.setDefault(mlocale);
        if (Build.VERSION.SDK_INT >= 24) {
            configuration.setLocale(mlocale);
        } else {
            configuration.locale = mlocale;
        }

        // From API 17 the configuration is applied to a new context, leaving the shared Resources
        // unchanged. On older versions the given Resources object itself is updated.
        if (Build.VERSION.SDK_INT >= 17) {
            context = context.createConfigurationContext(configuration);
        } else {
            resources.updateConfiguration(configuration, resources.getDisplayMetrics());
        }
        return new ContextWrapper(context);
    }


    /**
     * The code is returned only if it is exactly one of the matched codes; otherwise DefLanguage
     * is returned when it is non-null. For example, "fr" with matched codes {en, zh-Hans} gives
     * DefLanguage. With no matched codes, every input falls back.
     */
    public String matchLang(String lang) {
        boolean match = false;
        if (TinyLanguage.MatchedLanguage != null && TinyLanguage.MatchedLanguage.length > 0) {
            for (int i = 0; i < TinyLanguage.MatchedLanguage.length; i++) {
                if (lang.equals(TinyLanguage.MatchedLanguage[i])) {
                    match = true;
                    break;
                }
            }
        }
        //未匹配到则使用默认语言
        if (!match && TinyLanguage.DefLanguage != null) {
            lang = TinyLanguage.DefLanguage;
        }


        return lang;
    }

    //获取当前系统语言(中文还是英文)
    public String getCurrentLang() {

        return matchLang(lang());
    }

    //语言
    private String lang() {
        // Only Chinese gets a script suffix: country CN gives "zh-Hans", and any other country,
        // including an empty one, gives "zh-Hant". Other languages return the bare ISO code, e.g.
        // "en".
        Locale locale = context.getResources().getConfiguration().locale;
        String lan = locale.getLanguage();
        String span = locale.getCountry();
        span = span.equals("CN") ? "Hans" : "Hant";

        if (lan.equals("zh")) {
            lan += "-" + span;
        } else if (lan.equals("")) {
            lan += "";
        }
        return lan;
    }


    /**
     * Each top-level JSON key becomes one row. optString turns non-string values into their string
     * form. All rows of one file are saved in a single saveData call.
     */
    private void saveLanguage(String la, String lang) throws JSONException {
        List<LangEntity> langs = new ArrayList<>();
        JSONObject jsonObject = new JSONObject(la.trim());
        Iterator<String> it = jsonObject.keys();
        while (it.hasNext()) {
            String key = it.next();
            String value = jsonObject.optString(key);

            LangEntity item = new LangEntity();
            item.setLang(lang).setKey(key).setValue(value);
            langs.add(item);
        }
        LangDBManager.INSTANCE.saveData(langs);
    }

    private Request getLanguageRequest(String url) {
        Request mReq = null;
        try {
            URL metaUrl = new URL(url);
            // The URL is resolved through ResUtils before the request is built. A malformed URL or
            // URI is printed and null is returned.
            String metaPath = ResUtils.getResourceUrl(BaseTinyApplication.getInstance().getApplicationContext(), null, metaUrl.toURI()).toString();
            mReq = new Request(metaPath).isResPriority().isGetMethod();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (URISyntaxException e) {
            e.printStackTrace();
        }

        return mReq;
    }

    private void loadLanguage(String lanPath) {
        try {
            // The key is the file name without its extension. A path lacking "/" or "." makes
            // substring throw, which the catch below logs.
            String key = lanPath.substring(lanPath.lastIndexOf("/") + 1, lanPath.lastIndexOf("."));
            URL randomUrl = new URL(lanPath);
            String randomPath = ResUtils.getResourceUrl(BaseTinyApplication.getInstance().getApplicationContext(), null, randomUrl.toURI()).toString();
            File file = new File(randomPath.replace("file:/", ""));
            byte[] defaultResource;

            if (file.exists()) {
                defaultResource = ByteUtil.fileToBytes(file.getPath());
            } else {
                defaultResource = ByteUtil.assetToBytes(lanPath.replace("file:///", ""));
            }

            if (!ByteUtil.isEmpty(defaultResource)) {
                saveLanguage(new String(defaultResource, "UTF-8"), key);
            }


        } catch (Exception e) {
            // A failure skips only this file, so readLanguage() continues with the remaining URLs.
            e.printStackTrace();
            TinyLog.e(TAG, "language--->" + e.getMessage());
        }
    }

    /**
     * Signals that loading ended, whether it was skipped, succeeded or failed.
     */
    public interface InitLanguageListener {
        void readEndCallBack();
    }
}

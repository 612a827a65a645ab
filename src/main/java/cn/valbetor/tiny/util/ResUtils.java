/*
 * Maps resource references to files under the app's internal Documents/assets directory and picks
 * device-specific CSS variants. initCssSuffix must run first to fill the shared static cssSuffix
 * list. While that list is empty, getResourceUrl and getHackCSS skip variant matching and keep the
 * plain names. getResourceUrl checks internal storage for an image or CSS file and falls back to
 * resolving the reference against the current document. getHackCSS instead lists the packaged
 * assets and caches each directory listing in csslist.
 */
package cn.valbetor.tiny.util;

import android.content.Context;

import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.net.NetClientConfig;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;

/**
 * 获取资源文件的绝对路径.
 *
 */
public final class ResUtils {

    private static final String TAG = ResUtils.class.getSimpleName();

    /**
     * Ordered most specific first; matching code tries suffixes in this order, so the order
     * decides which variant wins for a given file.
     */
    private static List<String> cssSuffix = new ArrayList<>();

    /**
     * 页面加载的所有css文件路径要保存在csslist中，防止重复读取
     */
    private static HashMap<String, List<String>> csslist = new HashMap<>();

    private static final String spliter = "_";

    /**
     * Sorts longer names first, because the difference is s2 minus s1; a null on either side
     * compares as equal. For example, "a_ad_hdpi.css" (13 characters) sorts before "a.css" (5
     * characters).
     */
    private static class StringLengthComparator implements Comparator<String> {

        @Override
        public int compare(String s1, String s2) {
            if (s1 != null && s2 != null) {
                return s2.length() - s1.length();
            } else {
                return 0;
            }
        }
    }

    private static Context getContext(Context context) {
        return context.getApplicationContext();
    }

    public static void initCssSuffix(Context context) {
        Context mContext = getContext(context);

        // Filled only once per process; later calls, even after the display metrics change, leave
        // the first list in place.
        if (cssSuffix.isEmpty()) {
            String density = "";
            int a = mContext.getResources().getDisplayMetrics().densityDpi;
            // Density buckets by densityDpi: 240 or less gives "_ldpi", 320 gives "_mdpi", 480
            // gives "_hdpi" and 640 gives "_xhdpi". Above 640 the density part stays empty.
            if (a <= 240) {
                density = spliter + "ldpi";
            } else if (a <= 320) {
                density = spliter + "mdpi";
            } else if (a <= 480) {
                density = spliter + "hdpi";
            } else if (a <= 640) {
                density = spliter + "xhdpi";
            }

            // Height has no leading separator because width already ends in "w". At 1080x1920 and
            // 480 dpi the list is "_ad_hdpi_1080w1920h", "_hdpi_1080w1920h", "_ad_1080w1920h",
            // "_1080w1920h", "_ad_hdpi", "_hdpi", "_ad".
            String width = spliter + mContext.getResources().getDisplayMetrics().widthPixels + "w";
            String height = mContext.getResources().getDisplayMetrics().heightPixels + "h";
            cssSuffix.add(spliter + "ad" + density + width + height);
            cssSuffix.add(density + width + height);
            cssSuffix.add(spliter + "ad" + width + height);
            cssSuffix.add(width + height);
            cssSuffix.add(spliter + "ad" + density);
            cssSuffix.add(density);
            cssSuffix.add(spliter + "ad");

            if (TinyLog.DEBUG) {
                for (String css : cssSuffix) {
                    TinyLog.i(TAG, "cssSuffix:" + css);
                }
            }
        }
    }

    /**
     * 只适用于图片资源的获取
     * 查看本地URI是否存在，如果本地不存在
     * 则返回参数 currentDocumentURI => fileURI
     *
     * @param context         the context
     * @param currentDocument the current documentURI
     * @param fileUrl         the file url
     * @return file : URI
     */
    public static URI getResourceUrl(Context context, URI currentDocument,
                                     URI fileUrl) {
        Context mContext = getContext(context);

        String dir = getInternalDir(mContext) + File.separator;

        //如果url包含'.'，png/jpg图片加上资源后缀，并拆分出目录和文件名
        URI resolvePath = currentDocument == null ? fileUrl : currentDocument.resolve(fileUrl);
        // Strips the file scheme so the rest of the method works on a plain path string.
        String url = resolvePath.toString().replace("file:///", "").replace("file:/", "");
        String name;
        if (url.contains(".")) {
            name = url.substring(0, url.lastIndexOf("."));
            String ex = url.substring(url.lastIndexOf(".") + 1);
            String baseUrl;
            if (ex.equals("png") || ex.equals("jpg")) {
                baseUrl = name + NetClientConfig.getInstance().getResStuff() + "." + ex;
            } else {
                baseUrl = url;
            }

            if (baseUrl.contains("/")) {
                if (baseUrl.contains("assets/")) {
                    // The internal dir already ends in "assets/", so a path containing
                    // "assets/css/a.css" first yields ".../Documents/assets/assets/css", which the
                    // replace collapses to ".../Documents/assets/css".
                    dir += baseUrl.substring(baseUrl.lastIndexOf("assets/"), baseUrl.lastIndexOf("/"));
                    dir = dir.replaceAll("assets/assets", "assets");
                } else {
                    dir += baseUrl.substring(0, baseUrl.lastIndexOf("/"));
                }

                // From here url holds only the file name; paths without a slash keep the whole
                // name, relative to the internal assets dir.
                url = baseUrl.substring(baseUrl.lastIndexOf("/") + 1);
            }
        }

        //将字符最长的规则放在第一位
        String[] children = new File(dir).list();
        // Runs only for .css names, only after initCssSuffix, and only when dir exists and can be
        // listed. Files are scanned longest first, and the first file equal to name plus any
        // suffix replaces url.
        if (children != null && !cssSuffix.isEmpty() && url.endsWith(".css")) {
            Arrays.sort(children, new StringLengthComparator());

            String fileName = url.substring(0, url.lastIndexOf("."));
            variants:
            for (String file : children) {
                for (String append : cssSuffix) {
                    String realName = fileName + append + ".css";
                    if (file.equals(realName)) {
                        url = file;
                        break variants;
                    }
                }
            }
        }

        File file = new File(dir, url);

        URI uri;
        if (file.exists()) {
            uri = file.toURI();
        } else {
            try {
                //当前文档位于Android/data下时，相对路径按file URI处理
                if (!fileUrl.isAbsolute() && currentDocument != null && currentDocument.toString().contains("Android/data")) {
                    String path = fileUrl.toString();
                    fileUrl = new URI("file:///" + path);
                }
                uri = currentDocument == null ? fileUrl : currentDocument.resolve(fileUrl);
            } catch (Exception e) {
                uri = null;
                e.printStackTrace();
            }
        }

        return uri;
    }

    /**
     * 只适用于css文件的获取，获取最优先的一套css
     *
     * @param context       the context
     * @param fileUrl     the file url
     * @return the resource url
     */
    public static String getHackCSS(Context context, String fileUrl) {
        Context mContext = getContext(context);

        // Needs a "/" and a later "." in fileUrl; otherwise substring throws, because neither
        // index is checked.
        String parent = fileUrl.substring(0, fileUrl.lastIndexOf("/"));
        String fileName = fileUrl.substring(parent.length() + 1, fileUrl.lastIndexOf("."));
        fileUrl.substring(fileUrl.lastIndexOf(".") + 1);

        List<String> childrends = new ArrayList<>();
        try {
            String parentPath = parent.replace("file://", "").replace("file:/", "");

            // Each directory is listed at most once per process; later lookups reuse the cached
            // list, so assets added later are not seen.
            if (csslist.get(parentPath) == null) {
                long asset = System.currentTimeMillis();
                // AssetManager.list expects a path relative to the packaged assets root, so
                // parentPath must already have that form once the scheme is stripped.
                String children[] = mContext.getResources().getAssets().list(parentPath);
                Arrays.sort(children, new StringLengthComparator());

                //Arrays.asList(list) => ArrayList<String> 其中ArrayList<String>的add和remove方法都是不被支持的操作。
                Collections.addAll(childrends, children);
                TinyLog.i(TAG, "TIME getAssets.list:" + (System.currentTimeMillis() - asset));

                csslist.put(parentPath, childrends);
            } else {
                childrends = csslist.get(parentPath);
            }

            if (childrends.size() > 0 && !cssSuffix.isEmpty()) {
                for (int i = 0; i < childrends.size(); i++) {
                    String url = childrends.get(i);
                    // Variants tagged for other platforms are never chosen, even when their names
                    // match.
                    if (url.contains("_ios_") || url.contains("_pc_")) {
                        continue;
                    }

                    // Returns on the first match, so the longest matching file wins. With
                    // "style_ad_hdpi.css" and "style_hdpi.css" both present, "style.css" maps to
                    // "parent/style_ad_hdpi.css".
                    for (String append : cssSuffix) {
                        String realName = fileName + append + ".css";

                        if (url.equals(realName)) {
                            fileUrl = parent + "/" + url;
                            return fileUrl;
                        }
                    }
                }
            }

            return fileUrl;
        } catch (IOException e) {
            // When listing fails, the input path comes back unchanged.
            e.printStackTrace();
        }

        return fileUrl;
    }

    /**
     * APP assets文件后缀.
     *
     * @param context the context
     * @return the file
     */
    public static File getInternalDir(Context context) {
        Context mContext = getContext(context);

        File dir = new File(getInternalDomDir(mContext) + "/assets/");
        return dir;
    }

    /**
     * APP DOM树存放路径.
     *
     * @param context the context
     * @return the internal dom dir
     */
    public static File getInternalDomDir(Context context) {
        Context mContext = getContext(context);

        // Creates Documents under the private files dir on first use; every path helper here
        // derives from it.
        File dir = new File(mContext.getFilesDir(), "Documents");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * 下载文件的存放目录
     *
     * @param context the context
     * @return the file
     */
    public static File getDownloadDir(Context context) {
        Context mContext = getContext(context);

        // Only builds the path to a download folder in the external cache dir; the folder is not
        // created here.
        File file = mContext.getExternalCacheDir();
        File dir = new File(file + "/download/");
        return dir;
    }
}

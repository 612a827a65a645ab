/*
 * Describes one network request as a mutable bundle of URI, method, parameters, headers, upload
 * files and transfer flags, built up through setters that return the same object so calls can be
 * chained. The constructor derives the protocol from the URI prefix, and getURI later turns the
 * stored text into a URI according to that protocol. Listeners are held in a shared Vector; the
 * data and error notifications call each listener once and then empty the list. Progress
 * notifications leave the list in place, so a request can report progress many times before its
 * final data or error call.
 */
package cn.valbetor.tiny.net;

import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.util.StringUtils;

import java.net.URI;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Vector;

import org.apache.http.Header;

public class Request {
    public static final String TAG = "Request";
    public static final String LOCAL = "local";
    public static final String FILE = "file";
    public static final String HTTP = "http";
    public static final String HTTPS = "https";

    /**
     * Priority codes stored in priority; a new request starts at MAJOR, and isResPriority,
     * isDataPriority and isMajorPriority switch between these three values.
     */
    public static final int DATA = 100;
    public static final int RES = 98;
    public static final int MAJOR = 1000;

    /**
     * Method codes read by getMethodString; GET is 0, which is also the starting value of method.
     */
    public static final int GET = 0;
    public static final int POST = 0x1;
    public static final int PUT = 0x2;
    public static final int DELETE = 0x3;

    public static final String FILE_EXT = "data";//请求数据文件后缀
    /**
     * Stored and returned as set through setFileMd5; nothing in this class checks it.
     */
    private String fileMd5;//md5值校验
    @Deprecated
    public URI uri;
    /**
     * Listeners registered for this request; the data and error notify methods clear it after one
     * pass, so each listener hears at most one final outcome.
     */
    private Vector<RequestListener> listeners = new Vector<RequestListener>();
    @Deprecated
    public String requri; // 请求URL；
    @Deprecated
    public int method = Request.GET; // 请求方法
    @Deprecated
    public int upLoadMaxSize;//上传文件大小
    @Deprecated
    public String charset = "UTF-8"; // 字符集
    @Deprecated
    public String protocol = HTTP; // 协议
    @Deprecated
    public String paramsString = ""; // 请求参数字串
    @Deprecated
    public HashMap<String, String> params = new HashMap<String, String>(); // 请求参数值
    @Deprecated
    public HashMap<String, String> headers = new HashMap<String, String>(); // 请求头值
    @Deprecated
    public int priority = MAJOR;// RES DATA MAJOR
    @Deprecated
    public List<URI> file = new ArrayList<URI>();//上传文件
    /**
     * Starts at -1 and is only stored and returned here; the sender decides what that value means.
     */
    @Deprecated
    public int timeout = -1;
    @Deprecated
    public boolean isUpdateResource = false;//是否是更新包
    @Deprecated
    public boolean isDownload = false;//是否是下载请求
    @Deprecated
    public String downloadPath = null;//下载保存路径
    @Deprecated
    public boolean replaceCookies = true;//是否替换cookies
    @Deprecated
    public String ssl = TinyConfig.keystoreDefKey;//指定使用哪个证书

    /**
     * Picks the protocol from the first matching prefix; "https:" is not caught by the "http:"
     * test because its fifth character is 's', not ':'. A URI with no known prefix keeps the HTTP
     * default, and a null requri throws at the first startsWith.
     */
    public Request(String requri) {
        this.requri = requri;
        if (requri.startsWith("file:"))
            this.protocol = FILE;
        else if (requri.startsWith("local:"))
            this.protocol = LOCAL;
        else if (requri.startsWith("http:"))
            this.protocol = HTTP;
        else if (requri.startsWith("https:"))
            this.protocol = HTTPS;
    }

    /**
     * Same prefix detection as the one-argument constructor; the client argument is not stored.
     */
    @Deprecated
    public Request(String requri, NetClient client) {
        this.requri = requri;
        if (requri.startsWith("file:"))
            this.protocol = FILE;
        else if (requri.startsWith("local:"))
            this.protocol = LOCAL;
        else if (requri.startsWith("http:"))
            this.protocol = HTTP;
        else if (requri.startsWith("https:"))
            this.protocol = HTTPS;
    }

    /**
     * Looks only at the parsed params map, so a request whose text was set through setParamsString
     * alone reports no params.
     */
    public boolean hasParams() {
        return params.size() > 0;
    }

    /**
     * Null or empty input returns early and leaves paramsString untouched; otherwise the raw text
     * is kept and also parsed into params, adding to any entries already there, with later
     * duplicate keys overwriting earlier ones.
     */
    public Request setParams(String paramsString) {
        if (paramsString == null || paramsString.equals(""))
            return this;
        this.paramsString = paramsString;
        try {
            // JSON object text is read key by key and each value is stored as its toString, so a
            // nested object or array becomes its JSON text.
            if (StringUtils.isJsonObject(paramsString)) {
                org.json.JSONObject json = new org.json.JSONObject(paramsString);
                Iterator<String> it = json.keys();
                while (it.hasNext()) {
                    String key = it.next();
                    Object value = json.get(key);
                    params.put(key, value.toString());
                }
            } else {
                // Falls back to query-string form; values are taken as written, with no URL
                // decoding.
                String[] param = paramsString.split("&");
                for (int i = 0; i < param.length; i++) {
                    // Pieces without '=' are skipped; each piece is split at its first '=', so
                    // "a=1&b=x=y&c" yields a="1" and b="x=y", and drops c.
                    if (param[i].contains("=")) {
                        String key = param[i].substring(0, param[i].indexOf("="));
                        String value = param[i].substring(param[i].indexOf("=") + 1, param[i].length());
                        params.put(key, value);
                    }
                }
            }
        } catch (Exception e) {
            // A parse failure is printed and swallowed; entries stored before the failure remain
            // in params and paramsString already holds the new text.
            e.printStackTrace();
        }
        return this;
    }

    /**
     * Rebuilds uri from requri on every call, replacing any value given to setURI. For the four
     * known protocols the text is parsed as is.
     */
    public URI getURI() {
        try {
            if (protocol.equals(HTTP)) {
                uri = new URI(requri);
            } else if (protocol.equals(HTTPS)) {
                uri = new URI(requri);
            } else if (protocol.equals(FILE)) {
                uri = new URI(requri);
            } else if (protocol.equals(LOCAL)) {
                uri = new URI(requri);
            } else {
                // Reached only when setProtocol stored a value other than the four constants; the
                // result is the protocol, "://", a fixed host prefix and then requri.
                uri = new URI(protocol + "://http://www.app-host.example/" + requri);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        // If parsing threw, the previous uri value is returned unchanged, which may be null.
        return uri;
    }

    /**
     * Drops every listener so no later notification reaches them; the request itself stays usable.
     */
    public Request destory() {
        this.listeners.removeAllElements();
        return this;
    }

    @Deprecated
    public void addListener(RequestListener listener) {
        if (this.listeners != null) {
            this.listeners.add(listener);
        }
    }

    /**
     * Vector allows duplicates, so adding the same listener twice makes it hear each notification
     * twice.
     */
    public Request addRequestListener(RequestListener listener) {
        if (this.listeners != null) {
            this.listeners.add(listener);
        }
        return this;
    }

    @Deprecated
    public void removeListener(RequestListener listener) {
        if (this.listeners != null && !this.listeners.isEmpty()) {
            this.listeners.remove(listener);
        }
    }

    /**
     * Vector.remove drops only the first matching entry, so a listener added twice needs two
     * removals.
     */
    public Request removeRequestListener(RequestListener listener) {
        if (this.listeners != null && !this.listeners.isEmpty()) {
            this.listeners.remove(listener);
        }
        return this;
    }

    public void notifyListeners(Object obj) {
        // Iterates over a snapshot, so a listener that adds or removes listeners on this request
        // during its callback does not disturb this pass.
        for (RequestListener listener : new ArrayList<RequestListener>(this.listeners)) {
            listener.onData(obj);
        }
        // Clearing after the pass makes this a one-shot delivery; listeners added during the
        // callbacks are also discarded here.
        this.listeners.removeAllElements();
    }

    /**
     * Raw-bytes variant of the final delivery: each listener gets the body and its response
     * headers, then the list is emptied.
     */
    public void notifyListeners(byte[] data, Header[] options) {
        for (RequestListener listener : new ArrayList<RequestListener>(this.listeners)) {
            listener.onData(data, options);
        }
        this.listeners.removeAllElements();
    }

    /**
     * Iterates the live list by index and keeps it afterwards, since progress repeats before the
     * final data or error call. A failing listener is printed and skipped so the rest still get
     * the update.
     */
    public void notifyTransferredListeners(long total, long transferred) {
        for (int i = 0; i < this.listeners.size(); i++) {
            try {
                this.listeners.get(i).onTransferred(total, transferred);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Final error delivery; type is passed on as the varargs array it arrived as, then the list is
     * emptied.
     */
    public void notifyErrorListeners(Object msg, Object... type) {
        for (RequestListener listener : new ArrayList<RequestListener>(this.listeners)) {
            listener.onError(msg, type);
        }
        this.listeners.removeAllElements();
    }

    /**
     * Returns the live Vector, so changes made by the caller affect who gets notified.
     */
    public Vector<RequestListener> getListeners() {
        return listeners;
    }

    /**
     * The next getURI call overwrites this value from requri.
     */
    public Request setURI(URI uri) {
        this.uri = uri;
        return this;
    }

    public String getRequri() {
        return requri;
    }

    /**
     * Only replaces the text; the protocol chosen by the constructor is not recomputed.
     */
    public Request setRequri(String requri) {
        this.requri = requri;
        return this;
    }

    public int getMethod() {
        return method;
    }

    /**
     * Any code other than POST, PUT or DELETE, including unknown values, maps to "GET".
     */
    public String getMethodString() {
        String method = "GET";
        switch (this.method) {
            case Request.POST:
                method = "POST";
                break;
            case Request.PUT:
                method = "PUT";
                break;
            case Request.DELETE:
                method = "DELETE";
                break;
        }
        return method;
    }

    public Request setMethod(int method) {
        this.method = method;
        return this;
    }

    public String getCharset() {
        return charset;
    }

    public Request setCharset(String charset) {
        this.charset = charset;
        return this;
    }

    public String getProtocol() {
        return protocol;
    }

    /**
     * Changes which getURI branch runs; a value outside the four constants leads to the prefixed
     * form.
     */
    public Request setProtocol(String protocol) {
        this.protocol = protocol;
        return this;
    }

    public String getParamsString() {
        return paramsString;
    }

    /**
     * Sets only the raw text; unlike setParams it does not fill the params map.
     */
    public Request setParamsString(String paramsString) {
        this.paramsString = paramsString;
        return this;
    }

    public HashMap<String, String> getParams() {
        return params;
    }

    public HashMap<String, String> getHeaders() {
        return headers;
    }

    /**
     * A null map is accepted; addHeader and addHeaders create a new map when they find null.
     */
    public Request setHeaders(HashMap<String, String> headers) {
        this.headers = headers;
        return this;
    }

    /**
     * Entries with an existing name replace the old value. HashMap.putAll throws on a null
     * argument.
     */
    public Request addHeaders(HashMap<String, String> headers) {
        if (this.headers == null) {
            this.headers = new HashMap<String, String>();
        }
        this.headers.putAll(headers);
        return this;
    }

    public Request addHeader(String name, String value) {
        if (headers == null) {
            this.headers = new HashMap<String, String>();
        }
        this.headers.put(name, value);
        return this;
    }

    public Request removeHeader(String name) {
        if (headers != null) {
            this.headers.remove(name);
        }
        return this;
    }

    public int getPriority() {
        return priority;
    }

    public Request setPriority(int priority) {
        this.priority = priority;
        return this;
    }

    public List<URI> getFile() {
        return file;
    }

    /**
     * A null list is accepted; addFile creates a new list when it finds null.
     */
    public Request setFile(List<URI> file) {
        this.file = file;
        return this;
    }

    public Request addFile(URI file) {
        if (this.file == null) {
            this.file = new ArrayList<URI>();
        }
        this.file.add(file);
        return this;
    }

    public int getTimeout() {
        return timeout;
    }

    public Request setTimeout(int timeout) {
        this.timeout = timeout;
        return this;
    }

    public boolean isUpdateResource() {
        return isUpdateResource;
    }

    public Request setUpdateResource(boolean updateResource) {
        isUpdateResource = updateResource;
        return this;
    }

    public boolean isDownload() {
        return isDownload;
    }

    public Request setDownload(boolean isDownload) {
        this.isDownload = isDownload;
        return this;
    }

    public String getDownloadPath() {
        return downloadPath;
    }

    public Request setDownloadPath(String savePath) {
        this.downloadPath = savePath;
        return this;
    }

    public boolean isReplaceCookies() {
        return replaceCookies;
    }

    public Request setReplaceCookies(boolean replaceCookies) {
        this.replaceCookies = replaceCookies;
        return this;
    }

    public String getSSL() {
        return ssl;
    }

    public Request setSSL(String ssl) {
        this.ssl = ssl;
        return this;
    }

    public int getUpLoadMaxSize() {
        return upLoadMaxSize;
    }

    public Request setUpLoadMaxSize(int upLoadMaxSize) {
        this.upLoadMaxSize = upLoadMaxSize;
        return this;
    }

    public String getFileMd5() {
        return fileMd5;
    }

    public Request setFileMd5(String filemd5) {
        this.fileMd5 = filemd5;
        return this;
    }

    /**
     * Despite the is- prefix, these four set the method and return this for chaining.
     */
    public Request isGetMethod() {
        return setMethod(Request.GET);
    }

    public Request isPostMethod() {
        return setMethod(Request.POST);
    }

    public Request isPutMethod() {
        return setMethod(Request.PUT);
    }

    public Request isDelMethod() {
        return setMethod(Request.DELETE);
    }

    /**
     * Setters for priority in the same chainable style as the method shortcuts.
     */
    public Request isResPriority() {
        return setPriority(Request.RES);
    }

    public Request isMajorPriority() {
        return setPriority(Request.MAJOR);
    }

    public Request isDataPriority() {
        return setPriority(Request.DATA);
    }

}

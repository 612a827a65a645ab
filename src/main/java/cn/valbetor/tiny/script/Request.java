/*
 * Turns a script request object into a RequestEntity and queues it through
 * TinyContext.asyncRequest, together with the headers gathered so far. Headers build up through
 * addHeader until init replaces the map, so they apply to every send between two init calls.
 * getRequestEntity copies each optional key it finds into the entity and leaves the entity's
 * defaults for the rest. When TinyConfig.ENCODE_URL is on, it also URL-encodes the query values of
 * the url.
 */
package cn.valbetor.tiny.script;

import android.text.TextUtils;

import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tiny.TinyContext;
import cn.valbetor.tiny.tml.dom.impl.TmlDocument;

import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;
import com.eclipsesource.v8.utils.V8ObjectUtils;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Request {

    private TinyContext tinyContext;
    /**
     * The same map instance is passed to asyncRequest on every send until init swaps in a new one.
     */
    public HashMap<String, String> headers = new HashMap<String, String>();
    private TmlDocument document;

    public Request(TinyContext tinyContext, TmlDocument document) {
        this.tinyContext = tinyContext;
        this.document = document;
    }

    public void init(V8Object thiz, String... arguments) {
        headers = new HashMap<String, String>();
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    /**
     * Any exception while building the entity, such as a timeout that is not an integer, is
     * printed, and then no request is queued.
     */
    public void send(V8Object js) {
        try {
            RequestEntity entity = getRequestEntity(js);
            js.release();
            tinyContext.asyncRequest(document, headers, entity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private RequestEntity getRequestEntity(final V8Object jsobj) throws Exception {
        // Reads from a twin, released at the end, because send releases the receiver right after
        // this returns.
        V8Object js = jsobj.twin();
        RequestEntity entity = new RequestEntity();
        if (js.contains("timeout")) {
            // The timeout is parsed from its string form, so a script value of 30 gives "30" and
            // parses, while 1.5 gives "1.5" and throws NumberFormatException.
            int timeout = Integer.parseInt(js.get("timeout").toString());
            entity.setTimeout(timeout);
        }
        if (js.contains("method")) {
            String method = js.getString("method");
            entity.setMethod(method);
        }
        if (js.contains("url")) {
            String url = js.getString("url");
            entity.setUrl(url);
        }
        if (js.contains("data")) {
            // A string is sent as is. Arrays and objects are turned into a list or map and then
            // into JSON text. Other types leave data unset.
            Object data = js.get("data");
            if (data instanceof String) {
                entity.setData(js.getString("data"));
            } else if (data instanceof V8Array) {
                V8Array arrdata = (V8Array) data;
                List list = V8ObjectUtils.toList(arrdata);
                entity.setData(new JSONArray(list).toString());
                arrdata.release();
            } else if (data instanceof V8Object) {
                V8Object objdata = (V8Object) data;
                Map map = V8ObjectUtils.toMap(objdata);
                entity.setData(new JSONObject(map).toString());
                objdata.release();
            }
        }
        if (js.contains("file")) {
            // A single path string is wrapped in a new one-element array, and an array is stored
            // as is; any other type leaves file unset.
            Object o = js.get("file");
            if(o instanceof  String){
                entity.setFile(new V8Array(js.getRuntime()));
                entity.getFile().push(o.toString());
            }else if(o instanceof V8Array) {
                V8Array data = (V8Array) o;
                entity.setFile(data);
            }
        }
        // The function and object handles read from here on stay held by the entity and are not
        // released in this method.
        if (js.contains("success")) {
            entity.setSuccess((V8Function) js.get("success"));
        }
        if (js.contains("error")) {
            entity.setError((V8Function) js.get("error"));
        }
        if (js.contains("transferred")) {
            entity.setTransferred((V8Function) js.get("transferred"));
        }
        if (js.contains("options")) {
            V8Object options = js.getObject("options");
            entity.setOptions(options);
        }
        if (js.contains("replaceCookies")) {
            entity.setReplaceCookies(js.getBoolean("replaceCookies"));
        }
        if (js.contains("ssl")) {
            entity.setSSL(js.getString("ssl"));
        }
        if (js.contains("upLoadMaxSize")) {
            entity.setUpLoadMaxSize(js.getInteger("upLoadMaxSize"));
        }
        // 对URL中的查询参数值进行编码
        if (TinyConfig.ENCODE_URL) {
            // Example: ...?a=1 2&flag&c=x=y becomes ...?a=1+2&flag&c=x%3Dy. Only the text after
            // the first = in each pair is encoded, keys and pairs without = are kept as they are,
            // and everything up to the ? is left unchanged.
            if (!TextUtils.isEmpty(entity.getUrl()) && entity.getUrl().contains("?")) {
                int index = entity.getUrl().indexOf("?");
                String endStr = entity.getUrl().substring(index + 1, entity.getUrl().length());
                //存储键值的StringBuffer
                StringBuffer sb = new StringBuffer();
                // split drops trailing empty parts, so ?a=1& ends up as ?a=1; the & the loop adds
                // after the last pair is trimmed below.
                String[] spits = endStr.split("&");
                for (String aa : spits) {
                    int index1 = aa.indexOf("=");
                    if (index1 < 0) {
                        sb.append(aa).append("&");
                        continue;
                    }
                    String v = aa.substring(0, index1);
                    String v2 = aa.substring(index1 + 1, aa.length());
                    String value = URLEncoder.encode(v2, "UTF-8");
                    sb.append(v).append("=").append(value).append("&");
                }
                //获取sb的字符串表现形式
                String encodeData = sb.toString();
                //去掉最后的&然后返回
                if (encodeData.endsWith("&")) {
                    encodeData = encodeData.substring(0, encodeData.length() - 1);
                }
                entity.setUrl(entity.getUrl().substring(0, index + 1) + encodeData);
            }
        }

        js.release();
        return entity;
    }
}

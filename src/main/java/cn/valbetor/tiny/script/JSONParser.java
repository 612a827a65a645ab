/*
 * Converts an XML response string into JSON text for script code. parseFromString strips XML
 * declarations and hands the rest to xmlToJson, which pulls events with Android's XmlPullParser.
 * readElement builds one JSONObject per element recursively, and toValue types each attribute and
 * text value; a failure comes back as null.
 */
package cn.valbetor.tiny.script;

import cn.valbetor.tiny.TinyContext;
import cn.valbetor.tiny.log.TinyLog;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Object;

import android.util.Xml;

import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

import java.io.StringReader;

public class JSONParser {

    public static final String TAG = JSONParser.class.getSimpleName();
    /**
     * Matches only a declaration with version then encoding, both double-quoted; single quotes or
     * an added standalone attribute leave it in the input.
     */
    private final String PATTERN = "\\<\\?xml version=\"([\\s\\S]*?)\" encoding=\"([\\s\\S]*?)\"\\?>";
    private TinyContext tinyContext;
    private V8 v8;

    public JSONParser(TinyContext tinyContext, V8 v8) {
        this.tinyContext = tinyContext;
        this.v8 = v8;
    }

    public String init(V8Object superEle, String... attributes) {
        return null;
    }

    /**
     * Returns null on JSONException, which xmlToJson also uses for every parse error; a null rsp
     * throws NullPointerException, which is not caught here.
     */
    public String parseFromString(V8Object jsSelf, String rsp) {
        TinyLog.e(TAG,"parseFromString: "+rsp);
        String json = null;
        try {
            JSONObject jsonObject = xmlToJson(rsp.replaceAll(PATTERN, ""));
            TinyLog.e(TAG,"parseFromString: "+jsonObject.toString());
            json = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            TinyLog.e(TAG,"parseFromString: "+e.getMessage());
        }
        return json;
    }

    /**
     * XML to JSON: elements and attributes become keys, repeated keys become arrays, text goes
     * under "content" (or is the value itself for an element holding only text), and text that
     * reads as a boolean or a number becomes one.
     */
    private static JSONObject xmlToJson(String xml) throws JSONException {
        JSONObject root = new JSONObject();
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(new StringReader(xml));
            int event;
            // Only top-level START_TAG events arrive here, because readElement consumes each
            // element through its END_TAG; several top-level elements all become keys of root.
            while ((event = parser.next()) != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    readElement(parser, root);
                }
            }
        } catch (JSONException e) {
            throw e;
        } catch (Exception e) {
            throw new JSONException(e.toString());
        }
        return root;
    }

    private static void readElement(XmlPullParser parser, JSONObject parent) throws Exception {
        String name = parser.getName();
        JSONObject element = new JSONObject();
        for (int i = 0; i < parser.getAttributeCount(); i++) {
            element.accumulate(parser.getAttributeName(i), toValue(parser.getAttributeValue(i)));
        }
        int event;
        // The recursive call consumes the child's end tag, so the first END_TAG this loop sees is
        // this element's own.
        while ((event = parser.next()) != XmlPullParser.END_TAG) {
            if (event == XmlPullParser.START_TAG) {
                readElement(parser, element);
            } else if (event == XmlPullParser.TEXT) {
                String text = parser.getText().trim();
                if (text.length() > 0) {
                    element.accumulate("content", toValue(text));
                }
            } else if (event == XmlPullParser.END_DOCUMENT) {
                throw new JSONException("Unclosed tag " + name);
            }
        }
        // Examples: <b/> gives b:"", <a>5</a> gives a:5, and <c x="1">hi</c> gives
        // c:{x:1,content:"hi"}; a second b under the same parent makes b an array.
        if (element.length() == 0) {
            parent.accumulate(name, "");
        } else if (element.length() == 1 && element.has("content")) {
            parent.accumulate(name, element.get("content"));
        } else {
            parent.accumulate(name, element);
        }
    }

    /**
     * "TRUE" gives true, "42" Integer 42, "3000000000" Long since it overflows int, "1.5e3" Double
     * 1500.0; "007" stays text because leading zeros match neither pattern.
     */
    private static Object toValue(String text) {
        if ("true".equalsIgnoreCase(text)) {
            return Boolean.TRUE;
        } else if ("false".equalsIgnoreCase(text)) {
            return Boolean.FALSE;
        } else if ("null".equalsIgnoreCase(text)) {
            return JSONObject.NULL;
        } else if (text.matches("-?(0|[1-9][0-9]*)")) {
            try {
                long value = Long.parseLong(text);
                return value == (int) value ? Integer.valueOf((int) value) : Long.valueOf(value);
            } catch (NumberFormatException e) {
                return text;
            }
        } else if (text.matches("-?(0|[1-9][0-9]*)(\\.[0-9]+)?([eE][+-]?[0-9]+)?")) {
            return Double.valueOf(text);
        }
        return text;
    }
}

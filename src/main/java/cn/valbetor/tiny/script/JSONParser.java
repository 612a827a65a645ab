package cn.valbetor.tiny.script;

import cn.valbetor.tiny.TinyContext;
import cn.valbetor.tiny.log.TinyLog;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Object;

import org.json.JSONException;
import org.json.b;
import org.json.e;

public class JSONParser {

    public static final String TAG = JSONParser.class.getSimpleName();
    /**
     * Matches an XML declaration of the form <?xml version="..." encoding="..."?>. Both values
     * match lazily, so each stops at its first closing quote.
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

    public String parseFromString(V8Object jsSelf, String rsp) {
        TinyLog.e(TAG,"parseFromString: "+rsp);
        String json = null;
        try {
            // Every such declaration is stripped from the whole response before conversion.
            b jsonObject = e.a(rsp.replaceAll(PATTERN, ""));
            TinyLog.e(TAG,"parseFromString: "+jsonObject.toString());
            json = jsonObject.toString();
        } catch (JSONException e) {
            e.printStackTrace();
            TinyLog.e(TAG,"parseFromString: "+e.getMessage());
        }
        // Stays null after a JSONException, so callers get null instead of an error.
        return json;
    }
}

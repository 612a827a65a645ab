/*
 * Static helpers that read options from a V8Object with a fallback for missing keys, scale sizes
 * by TinyContext.ratio or screen density, copy a JSONObject into a map, and format or measure
 * strings.
 */
package cn.valbetor.tool;

import android.content.Context;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.DisplayMetrics;

import cn.valbetor.tiny.TinyContext;

import com.eclipsesource.v8.V8Object;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class tool {
    public static String isParamInvaild(String name, V8Object value,String defaultValue){
		//返回参数值对应的String类型的值
		return value.contains(name) == true ? value.getString(name) : defaultValue;
	}
     
    public static String isParamInvaildPer(String name, V8Object value,String defaultValue){
        // A missing key parses defaultValue instead, so it must be numeric as well.
        float test =Float.parseFloat(value.contains(name) == true ? value.getString(name) : defaultValue);
        test*=100;
        /*保留一位小数*/
        String strValue=String.format(Locale.US,"%.1f",test);
        if(strValue.endsWith(".0"))
            strValue = strValue.substring(0, strValue.length()-2);
    	return strValue;
    }
    
    public static float getNativeSize(float size){
    	return size*TinyContext.ratio;
    }

    /**
     * A size option in native pixels. A missing key keeps the current size, which is already
     * converted, so it is not converted again.
     */
    public static float getNativeSizeParam(String name, V8Object value, float current){
    	// Only a present key is scaled; the fallback is returned as given.
    	return value.contains(name) ? getNativeSize(Float.parseFloat(value.getString(name))) : current;
    }
    
    /**
     * Only top-level keys are copied; nested JSONObject or JSONArray values are stored
     * unconverted.
     */
    public static Map JsonObject2Map(JSONObject jo) throws JSONException{
        Iterator<String> nameItr = jo.keys();
        Map<String, Object> outMap = new HashMap<String, Object>();
        while (nameItr.hasNext()) {
            String name = nameItr.next();
            outMap.put(name, jo.get(name));
        }
        return outMap;
    }

    /**
     * If every value is whole they print as integers ({1, 2} gives "1", "2"). One fractional value
     * makes all of them print as floats ({1, 2.5} gives "1.0", "2.5"), and the second loop
     * overwrites the entries filled before the break.
     */
    public static String[] formatCount(float[] count) {
        String[] r = new String[count.length];
        boolean decimal = false;
        int i = 0;
        for (i = 0; i < count.length; i++) {
            if (count[i] - (int) count[i] != 0) {
                decimal = true;
                break;
            } else {
                r[i] = "" + (int) count[i];
            }
        }
        if (decimal) {
            for (i = 0; i < count.length; i++) {
                r[i] = "" + count[i];
            }
        }
        return r;
    }

    public static float str2Float(String value) {
        return Float.parseFloat(value);
    }

    public static Rect getTextRect(String text, Paint paint) {
        Rect rect = new Rect();
        //得到text绘制范围
        paint.getTextBounds(text, 0, text.length(), rect);
        return rect;
    }

    public static double getLength(String value) {
        double valueLength = 0;
        // Only the CJK range U+4E00 to U+9FA5 counts as a full character. Example: "ab中" is
        // 0.5+0.5+1=2, and "abc" is 1.5, rounded up to 2.
        String chinese = "[\u4e00-\u9fa5]";
        // 获取字段值的长度，每个中文字符长度为1，其他字符为0.5
        for (int i = 0; i < value.length(); i++) {
            // 获取一个字符
            String temp = value.substring(i, i + 1);
            // 判断是否为中文字符
            if (temp.matches(chinese)) {
                // 中文字符长度为1
                valueLength += 1;
            } else {
                // 其他字符长度为0.5
                valueLength += 0.5;
            }
        }
        //进位取整
        return Math.ceil(valueLength);
    }

    public static int dp2px(Context context, float dp) {
        DisplayMetrics metric = context.getResources().getDisplayMetrics();
        float density = metric.density;  // 屏幕密度（0.75 / 1.0 / 1.5）
        // Adding 0.5 before truncating rounds positive values to nearest: 3dp at density 1.5 is
        // 4.5+0.5, giving 5.
        return (int) (dp * density + 0.5f);
    }
}

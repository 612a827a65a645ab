/*
 * Conversions from text that never throw, plus a reader that pulls one value from a V8 script
 * object as text and releases any nested handle it fetched.
 */
package cn.valbetor.tiny.util;

import com.eclipsesource.v8.V8Object;

/**
 * Lenient parsing: the default is returned for null or unparseable text.
 */
public class ParseUtil {

    public static int ParseInt(String value, int def) {
        try {
            // A null value throws on trim, and the catches turn that into def.
            return Integer.parseInt(value.trim());
        } catch (Exception e) {
            try {
                // Decimal text truncates toward zero, so " 12.7" gives 12. Out-of-range values
                // clamp, so "1e10" gives 2147483647.
                return (int) Double.parseDouble(value.trim());
            } catch (Exception e2) {
                return def;
            }
        }
    }

    public static float ParseFloat(String value, float def) {
        try {
            return Float.parseFloat(value.trim());
        } catch (Exception e) {
            return def;
        }
    }

    public static boolean ParseBoolean(String value, boolean def) {
        if (value == null) return def;
        value = value.trim();
        // Only the words true or false count, in any letter case; "1" or "yes" give def.
        if ("true".equalsIgnoreCase(value)) return true;
        if ("false".equalsIgnoreCase(value)) return false;
        return def;
    }

    /**
     * The key's value as text; "" when the object is missing or released or the key is absent.
     */
    public static String getV8String(V8Object object, String key) {
        if (object == null || object.isReleased() || object.isUndefined() || !object.contains(key)) {
            return "";
        }
        Object value = object.get(key);
        try {
            if (value == null || (value instanceof V8Object && ((V8Object) value).isUndefined())) {
                return "";
            }
            return String.valueOf(value);
        } finally {
            // Releases a fetched V8Object on both returns, including one that is undefined.
            if (value instanceof V8Object) ((V8Object) value).release();
        }
    }
}

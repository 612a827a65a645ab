package cn.valbetor.tiny.util;

import org.json.JSONObject;

/**
 * 字符串操作工具类
 * 
 */
public class StringUtils {
	/**
	 * 字符串是否为空
	 * 
	 * @param str
	 * @return true:字符串不为空 fale:字符串为空
	 */
	public static boolean isNotEmpty(CharSequence str) {
		return !isEmpty(str);
	}
	/**
	 * 字符串是否为空
	 * 
	 * @param str
	 * @return true:字符串为空 fale:字符串不为空
	 */
	public static boolean isEmpty(CharSequence str) {
		/**
		 * 排除null 空和空串
		 */
		if (str == null || str.length() == 0) {
			return true;
		}
		/**
		 * 排除空白符的空串
		 */
		for (int i = 0; i < str.length(); i++) {
			// Whitespace-only input counts as empty, so " \t\n" returns true.
			if (Character.isWhitespace(str.charAt(i)) == false) {
				return false;
			}
		}
		return true;
	}
	/***
	 * 首字母转大写
	 * @param s
	 * @return
	 */
	public static String toUpperCaseFirstOne(String s){
		// s must be non-null and non-empty, because charAt(0) throws on "".
		if(Character.isUpperCase(s.charAt(0))){
			return s;
		}
		else{
			return  String.valueOf((char) (Character.toUpperCase(s.charAt(0)))) + s.substring(1);
		}
	}

	public static String linetoUpperCaseFirstOne(String linestr){
		StringBuilder camel = new StringBuilder();
		// "user_name" gives "UserName", and other letters keep their case. An empty segment, as in
		// "a__b", throws.
		String[] split = linestr.split("_");
		for (String s : split) {
			camel.append(toUpperCaseFirstOne(s));
		}
		return camel.toString();
	}
	
	/***
	 * 判断字符串是否为json字符串
	 * @param s
	 * @return
	 */
	public static boolean isJsonObject(String s){
		boolean isJson = false;
		if(StringUtils.isEmpty(s)){
			return isJson;
		}
		try {
			// Any exception while constructing the JSONObject means false.
			new JSONObject(s);
			isJson = true;
		} catch (Exception e) {
		}
		
		return isJson;
	}

	/**
	 * Escapes s for use inside a JSON string literal: quotes, backslashes and control characters.
	 * null gives null.
	 */
	public static String escapeJson(String s) {
		if (s == null) return null;
		StringBuilder sb = new StringBuilder();
		for (char c : s.toCharArray()) {
			switch (c) {
				case '"': sb.append("\\\""); break;
				case '\\': sb.append("\\\\"); break;
				case '\n': sb.append("\\n"); break;
				case '\r': sb.append("\\r"); break;
				case '\t': sb.append("\\t"); break;
				default:
					if (c < 0x20) {
						sb.append(String.format("\\u%04x", (int) c));
					} else {
						sb.append(c);
					}
			}
		}
		return sb.toString();
	}
}

/*
 * Converts text char by char to pinyin through one shared lowercase, toneless pinyin4j format,
 * either as whole syllables or as initials; characters with no reading are copied unchanged.
 */
package cn.valbetor.tiny.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

/**
 * Turns Chinese text into pinyin (pinyin4j); other characters are kept as they are.
 */
public class CharacterParser {

    private static CharacterParser instance;
    /**
     * Configured once in the constructor and shared by every later lookup.
     */
    private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    private CharacterParser() {
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    public static synchronized CharacterParser getInstance() {
        if (instance == null) {
            instance = new CharacterParser();
        }
        return instance;
    }

    /**
     * Returns the first reading only, so a character with several readings always uses the one
     * pinyin4j lists first; null when there is none or the lookup throws.
     */
    private String pinyin(char c) {
        try {
            String[] all = PinyinHelper.toHanyuPinyinStringArray(c, format);
            if (all != null && all.length > 0) return all[0];
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /** The full pinyin of the text, e.g. "中国" → "zhongguo". */
    public String getSelling(String chs) {
        StringBuilder sb = new StringBuilder();
        // Null input gives an empty string rather than an exception.
        if (chs == null) return "";
        for (char c : chs.toCharArray()) {
            String py = pinyin(c);
            sb.append(py != null ? py : String.valueOf(c));
        }
        return sb.toString();
    }

    /** The first pinyin letter of each character, upper case, e.g. "中国" → "ZG". */
    public String getFirstLetters(String chs) {
        StringBuilder sb = new StringBuilder();
        if (chs == null) return "";
        for (char c : chs.toCharArray()) {
            String py = pinyin(c);
            sb.append(py != null && py.length() > 0 ? py.charAt(0) : c);
        }
        // Upper-casing covers the whole result, so kept letters change too, e.g. "中a" gives "ZA".
        return sb.toString().toUpperCase();
    }
}

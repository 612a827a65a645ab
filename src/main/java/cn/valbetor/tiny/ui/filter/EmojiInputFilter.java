/*
 * Blocks single emoji typed into a text field. A static set is filled once with strings of the
 * listed code points, and filter rejects any inserted source equal to one of them. Longer input,
 * such as pasted text that mixes emoji and letters, passes unchanged.
 */
package cn.valbetor.tiny.ui.filter;

import android.text.InputFilter;
import android.text.Spanned;

import java.util.HashSet;
import java.util.Set;

/**
 * <Emoji输入限制过滤器>
 */
public class EmojiInputFilter implements InputFilter {

    /**
     * Holds one string per code point; code points above 0xFFFF are stored as two-char surrogate
     * pairs, so a lookup must compare the same UTF-16 form.
     */
    private static Set<String> emojiCodes = null;
    private static Set<Object> extraCodes = null;

    static {
        // Several ranges overlap, and the HashSet keeps one copy of each string, so the overlap
        // costs only loop time.
        emojiCodes = new HashSet<String>();
        extraCodes = new HashSet<Object>();
        addEmojiRange(emojiCodes, 0x1F601, 0x1F64F);
        addEmojiRange(emojiCodes, 0x2702, 0x27B0);
        addEmojiRange(emojiCodes, 0x1F680, 0x1F6C0);
        addEmoji(emojiCodes, 0x24C2);
        addEmojiRange(emojiCodes, 0x1F170, 0x1F251);
        addEmojiRange(emojiCodes, 0x1F600, 0x1F636);
        addEmojiRange(emojiCodes, 0x1F681, 0x1F6C5);
        addEmojiRange(emojiCodes, 0x1F30D, 0x1F567);
        addEmoji(emojiCodes, 0x1F004);
        addEmoji(emojiCodes, 0x1F0CF);
        addEmojiRange(emojiCodes, 0x1F300, 0x1F5FF);
        addEmoji(emojiCodes, 0xA9);
        addEmoji(emojiCodes, 0xAE);
        addEmoji(emojiCodes, 0x23);
        addEmoji(emojiCodes, 0x203C);
        addEmoji(emojiCodes, 0x2049);
        addEmoji(emojiCodes, 0x20E3);
        addEmoji(emojiCodes, 0x2122);
        addEmoji(emojiCodes, 0x2139);
        addEmojiRange(emojiCodes, 0x2194, 0x2199);
        addEmojiRange(emojiCodes, 0x21A9, 0x21AA);
        addEmojiRange(emojiCodes, 0x231A, 0x231B);
        addEmojiRange(emojiCodes, 0x23E9, 0x23EC);
        addEmoji(emojiCodes, 0x23F0);
        addEmoji(emojiCodes, 0x23F3);
        addEmojiRange(emojiCodes, 0x25AA, 0x25AB);
        addEmojiRange(emojiCodes, 0x25FB, 0x25FE);
        addEmojiRange(emojiCodes, 0x2600, 0x2700);
        addEmojiRange(emojiCodes, 0x2934, 0x2935);
        addEmojiRange(emojiCodes, 0x2B05, 0x2B07);
        addEmojiRange(emojiCodes, 0x2B1B, 0x2B1C);
        addEmoji(emojiCodes, 0x2B50);
        addEmoji(emojiCodes, 0x2B55);
        addEmoji(emojiCodes, 0x3030);
        addEmoji(emojiCodes, 0x303D);
        addEmoji(emojiCodes, 0x3297);
        addEmoji(emojiCodes, 0x3299);
        addEmojiRange(emojiCodes, 0x1F321, 0x1F5FA);
        addEmojiRange(emojiCodes, 0x1F6C6, 0x1F6F3);
        addEmoji(emojiCodes, 0x1F641);
        addEmoji(emojiCodes, 0x1F642);
        addEmojiRange(emojiCodes, 0x1F910, 0x1F9FF);
    }

    /**
     * <Range Emoji Unicode add to set>
     * 
     * @param emojiCodes Emoji Unicode set
     * @param start <start>
     * @param end <end>
     */
    private static void addEmojiRange(Set<String> emojiCodes, int start, int end) {
        // Both ends are inclusive; start greater than end, or a null set, adds nothing.
        if (emojiCodes != null && start <= end) {
            for (int c = start; c <= end; ++c) {
                // new String(int[], 0, 1) builds the text of one code point.
                emojiCodes.add(new String(new int[] { c }, 0, 1));
            }
        }
    }

    /**
     * <add Emoji Unicode to set>
     * 
     * @param emojiCodes Emoji Unicode set
     * @param c <add>
     */
    private static void addEmoji(Set<String> emojiCodes, int c) {
        if (emojiCodes != null) {
            emojiCodes.add(new String(new int[] { c }, 0, 1));
        }
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
        // A match needs the whole source to be one listed code point, so an emoji followed by a
        // variation selector or other text gets through; "#" is let through even if it is in the
        // set.
        if (emojiCodes.contains(source.toString()) && !source.toString().equals("#")) {
            return "";
        } else {
            // Returning source as is accepts the insertion unchanged.
            return source;
        }
    }

}

/*
 * Rejects edits to a numeric field that would add other characters, a second dot, or more than
 * maxDecimalDigits digits after the dot.
 */
package cn.valbetor.tiny.ui.filter;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecimalDigitsFilter implements InputFilter {
	private int maxDecimalDigits = 2;
    /**
     * Matches any run of digits, dots and commas, including an empty one.
     */
    Pattern numberPattern = Pattern.compile("([0-9]|\\.|,)*");
	
	public DecimalDigitsFilter(int maxDecimalDigits) {
		this.maxDecimalDigits = maxDecimalDigits;
	}

	@Override
	public CharSequence filter(CharSequence source, int start, int end,
			Spanned dest, int dstart, int dend) {
		
		String sourceContent = source.toString();
		String destContent = dest.toString();

        // An empty source is a deletion, and returning an empty string lets it through.
        if (TextUtils.isEmpty(sourceContent)) {
            return "";
		} else {
            Matcher matcher = numberPattern.matcher(source);
            if (destContent.contains(".")) {
                if (!matcher.matches()) {
                    return "";
                } else {
                    // Rebuilds the text as it would read after the edit, using all of source
                    // rather than start to end.
                    String resultContent = destContent.substring(0, dstart) + sourceContent
                            + destContent.substring(dend);
                    // Different first and last dot positions mean two dots, e.g. "1.2" plus "."
                    // gives "1.2.".
                    if (resultContent.indexOf(".") != resultContent.lastIndexOf(".")) {
                        return "";
                    }
                    // Counts the digits after the dot in the resulting text. Past maxDecimalDigits the edit
                    // is refused by returning the text it would replace.
                    if (resultContent.contains(".")
                            && (resultContent.length() - resultContent.indexOf(".") - 1) > maxDecimalDigits) {
                        return dest.subSequence(dstart, dend);
                    }

                }
            } else {
                if (!matcher.matches()) {
                    return "";
                } else {
                    // A lone dot may not start an empty field, and after a field of just "0" only
                    // a dot may follow, so typing "5" after "0" is refused.
                    if (".".equals(source.toString()) && TextUtils.isEmpty(destContent)) {
                        return "";
                    } else if (!".".equals(source.toString()) && "0".equals(destContent)) {
                        return "";
                    }
				}
			}

            return sourceContent;
        }
	}

}

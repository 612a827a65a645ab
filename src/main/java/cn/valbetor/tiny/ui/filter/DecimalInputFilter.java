/*
 * Limits a numeric field to digits, dots and commas, with one dot and at most maxDecimalDigits
 * digits after it. Unlike DecimalDigitsFilter, it builds the result from source start to end and
 * turns a leading dot into "0.".
 */
package cn.valbetor.tiny.ui.filter;

import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class DecimalInputFilter implements InputFilter {
    private int maxDecimalDigits = 2;
    Pattern numberPattern = Pattern.compile("([0-9]|\\.|,)*");

    public DecimalInputFilter(int maxDecimalDigits) {
        this.maxDecimalDigits = maxDecimalDigits;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end,
                               Spanned dest, int dstart, int dend) {

        String sourceContent = source.toString();
        String destContent = dest.toString();

        // Deletions arrive as an empty source and are accepted by returning an empty replacement.
        if (TextUtils.isEmpty(sourceContent)) {
            return "";
        } else {
            Matcher matcher = numberPattern.matcher(source);
            if (destContent.contains(".")) {
                if (!matcher.matches()) {
                    return "";
                } else {
                    // Only the source characters from start to end are inserted, while the dest
                    // text around dstart and dend stays.
                    String result = destContent.substring(0, dstart)
                            + sourceContent.substring(start, end) + destContent.substring(dend);
                    // A second dot in the resulting text refuses the edit.
                    if (result.indexOf(".") != result.lastIndexOf(".")) {
                        return "";
                    }
                    // With max 2 and dest "1.23", any digit after the dot would leave 3 > 2 decimals,
                    // so the replaced text is kept and nothing is inserted.
                    int dotIndex = result.indexOf(".");
                    if (dotIndex >= 0 && result.length() - dotIndex - 1 > maxDecimalDigits) {
                        return dest.subSequence(dstart, dend);
                    }

                }
            } else {
                if (!matcher.matches()) {
                    return "";
                } else {
                    // A dot typed into an empty field is inserted as "0." so the value never
                    // starts with a bare dot.
                    if (".".equals(source.toString()) && TextUtils.isEmpty(destContent)) {
                        return "0.";
                    } else if (!".".equals(source.toString()) && "0".equals(destContent)) {
                        return "";
                    }

                }

            }
            // Returning source unchanged accepts the edit as typed.
            return sourceContent;
        }
    }


}

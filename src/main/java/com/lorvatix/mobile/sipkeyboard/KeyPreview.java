/*
 * Builds the magnified balloon shown over a pressed key: a FrameLayout sized from the key, holding
 * one TextView with the key's label. Three background images are held as base64 text, with a
 * larger set on xxhdpi screens. setKey picks the left, right or center image by where the key sits
 * against the keyboard's padded edges. The size is fixed at construction from the key given then,
 * and onMeasure forces it, so a preview built for one key keeps that size when setKey later shows
 * another.
 */
package com.lorvatix.mobile.sipkeyboard;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.lorvatix.mobile.utils.DisplayUtils;
import com.lorvatix.mobile.utils.DrawableUtils;

@SuppressLint("ViewConstructor")
class KeyPreview extends FrameLayout {
    /**
     * These ratios set the preview size from the key's inset size, and the float products are
     * truncated. A 100 by 42 key gives a 156 by 100 preview.
     */
    private static final float WIDTH_RATIO = 1.5625F;
    private static final float HEIGHT_RATIO = 2.3809524F;

    private final TextView textView;
    private final int width;
    private final int height;

    /**
     * Base64 image text, decoded into a new drawable each time updateBackground runs.
     */
    private final String leftPreviewIcon;
    private final String rightPreviewIcon;
    private final String centerPreviewIcon;

    /**
     * These fields decide which edge of the keyboard a key touches. The paddings are read from the
     * keyboard view once, in the constructor, so later padding changes there are not seen.
     */
    private final int keyboardWidth;
    private final int keyboardPaddingLeft;
    private final int keyboardPaddingRight;

    KeyPreview(Context context, Key key, int keyboardWidth, KeyboardView kbView) {
        super(context);
        // The size comes from the key passed in, whose width and height are already reduced by the
        // gaps.
        this.width = (int) (key.getWidth() * WIDTH_RATIO);
        this.height = (int) (key.getHeight() * HEIGHT_RATIO);

        this.keyboardWidth = keyboardWidth;
        this.keyboardPaddingLeft = kbView.getPaddingLeft();
        this.keyboardPaddingRight = kbView.getPaddingRight();
        // Larger preview bitmaps for xxhdpi screens, smaller ones otherwise
        int dpi = DisplayUtils.dpi(context);
        // The dpi from DisplayUtils chooses between two image sets. Both branches assign all three
        // final fields, as the constructor must.
        if (DisplayUtils.xxhdpi(dpi)) {
            leftPreviewIcon = "iVBORw0KGgoAAAANSUhEUgAAAJYAAAEsCAMAAAAW+bp3AAAABGdBTUEAALGPC/xhBQAAAAFzUkdCAK7OHOkAAABUUExURUxpcTpEYJ6nwTtEYHB5lDxEYHB5lEVOaXR9mGhxiv///83R3sDF0p2isDlCXrK3xKisup2mwFJbdl5ngnR9l5Sdt4yVrWlyjH2GoIWNp+Di6Pj5+v4mnjsAAAAKdFJOUwBaw4/gxZz+SRBd2pGIAAAC2UlEQVR42u3c3XaiMBhG4SCNgYDhp5RguP/7HHTqTGutVVYhX+t+jz141k70xLWi1PnyJNXauFWndZrk6vPliZ4+1fqu3624fvBTB518hkonUl/YGCt2rdPZJVViXBdsvFXGpR9TaecLG3Vj7/TZFcuMKW30VWeuxLXBCljh9DuVH62IVW/uV+a8lbLenb6PuWlHMayxPR2jNsHKWeWS14tVWkn7mys3XpTK7tzhRyJ1hSxWOJxibjorbG16uFlBGstPl0u30lR20NMZ9uJYvZnOsBDH2jmVGiuRJfBqHVleIMsoM8hk7WDBggULFixYsGA9GqueWLXMWjW1YMGCBQsWLFiwHpDVSmS1sGDBggULFixYsGDBggULFixYsGDBggXrA+tZPcOCBUsCq4J14ypYsGDBggULFixYsGDBggXrR7C8RJaHBQsWLFjfsFoma/ckkrUXyRr9ViIr+Ewiq/a5RFa3VQJZxXSGAlnT91Ag6xhLHGscDrHEsapjLGmsMP2UymON3VMujzXu/europJYY39SSWKF4Z9KEKvsnv6/0yyFFXq/ffPosBDWu1RSWGephLDOU4lgfUw1ravkpYrPCn23vfTgfVxWdTFVZFbYX04Vl/VpqpisK6kisq6lisa6nioW64tUcVhfporBGr9OFYF1S6rVWbelWpt1Y6oDq5SXalXW7alWZN2Taj3WXanWYt2ZaiXWvalWYd2fag3WIZVSwlhjPSPV4qx5qRZnlV2mRLIULFjLsIbfxRpgwYIFCxYsWLBgwYIFC1Yc1n5Z1h4WLFiwYMGCBQsWLFjXWf1MVg8LFixYsGD9LlZBLQ5RXK2CQ/z5tYoHrPXbDvFFZq3HZL3AggULFixYsGDBggULFixY38BqYMlhNbBgwYL1KKxl/4qay9os+upPtZnJypqwnCo0M5+DmHIt5wrN3FhK5ZumKosFVlbNJlfzl22aRbaZfYLqD9E+4hrloXhlAAAAAElFTkSuQmCC";
            rightPreviewIcon = "iVBORw0KGgoAAAANSUhEUgAAAJYAAAEsCAMAAAAW+bp3AAAABGdBTUEAALGPC/xhBQAAAAFzUkdCAK7OHOkAAABRUExURUxpcW12kXN8l56nwWhwiztEYDtEYEZPa294k2RtiJ+nwv///87S35yhsDlCXrC1w52mwMXJ16arubzAzlVeeWNsh4WNp4+YsXmCnN/h5+3u8ryD0NAAAAALdFJOUwCrkMMQwnH+90ZlTJnGqAAAAshJREFUeNrt3Gty2jAARWElWJYcG8uAn+x/oTUkTcMQKHhq6U5z7gq+OZJn4I+M+bIst9bWcWdtXmTmzopZ5Lpx2EbcMHbtyZZnt1HttipTbNe7uv4eltculOk2jbXLr1CZrYcy7aquttmVKpTJd3CuuGDZuioFNrV1fnGvQimxo//iKpLfqz/z9ec5WiejKo+ty37HCjqscnL2I1ZbKu3wfr2yeivFKrvzMeb1pMWqzrmULvz7xlMu26mxplMuO6qxynb+GN0gxxrmU1T7EM+XvlBklfNPL0XWfLkUWd4aJ8ganWStwUnW2sKCBQsWrH/F2uux9rBgwYIFCxYsWLBgwYIFCxYsWHFYLayHWS0sWLBgwYIFCxYsWLBgwYIFC9b6CzMraNYK1IIFCxYsWLBkWZ3pYMGCBQsWLFiwYMGCBQsWLFiwYImx/F6TtZVkvfSSrFcvySq6SZGV+aDIMi9eklV0lSLL+F6SVXi1XMGf3ujzoySrUPsY31nzxzgpsjI/HgVZ8zH2iiwx1ydrdo2TIGt2+YMK6+C/PD/84oejXC2lYJesU7D+KHaIQsGuWBrBrlkSwb5jCQT7lpU+2A3WOdikx0oc7DYrabA7rJTB7rLSBbvPOgcLgiyTvaYI9ldWmmAPsFIEe4R1/kEdBFnRgz3Iih3sMD7ImoON8YI9zooa7BlWxGBPseIFe5IVK9izrEjBnmcZEyHYElaEYItY6wdbyDLFeFBkGViwYMGCBQsWLFiwYMGClYjVr8vqYcGCBevGdotZO81aux9YCxYsWLBgwYIFCxYsWLAUWMO6rAEWLFiwYMGCBQsWLFiwYMGCtWzV/1ar4m6p1Kpg/WDWFpYOq1nIamDBggULFixYsGD9SNa6f1+XsjarPlQRNgtZb82K71RMzZtZmms919QsjWVMtmnCrlphu9BsMrN8b5tmlW1OJ/gLEltwPMj6U2UAAAAASUVORK5CYII=";
            centerPreviewIcon = "iVBORw0KGgoAAAANSUhEUgAAAJYAAAEsCAMAAAAW+bp3AAAABGdBTUEAALGPC/xhBQAAAAFzUkdCAK7OHOkAAABXUExURUxpcTtEYHB5lHB5lG54kmt2j2NsiERNaG53kXiBnDtEYZ2nwTtEYP///83R3pyhsMHG0zlCXq+0wp2mwKaquI+XsHqCnE9Yc4OMp1lifWNsh9ze5e/w9El3QaoAAAANdFJOUwDF7c2dESn9/l1bw48PF7yDAAADPElEQVR42u3c2W7iQBBA0W7jHe+O2+Dm/79zDCELhMVYsrsyufU8D0fVF6QITSl1PUGaaR3Vq47WWRqo+xOkevxX/WC6csXpzDDuQaf3UNlI6orcxdiyr3V4S5VGtbG5u2n6OvuBCnU9FLnb6Wp9lVgYRVXufJorV1r3NhcwRa0vVPEhFzHNt77COs6lTFeHn13tD2JYef/xjDqyclTjM6bnsKpc0uxP6wqiQZQqL+vjl0RWW1kse3zFIDK5sOmzY1lWGise49K9NFVu9PiGnThWF41vWIhjlbXKolwiS+8FsiKlY5Esed9a76wSFixYsO6x3tjW797WGyxYsGDBggULFixYsJ6yeomsHhYsWLBgwYIFCxYsWLBgwYIFC5Y41l4iay+W1cCaOA0sWLBgwYIFCxYsWLBgwYL1K1iDRNYgk8W2YMGCBQsWLFiwYMGCBQvWJcuT+Mu+pzYS/8/+RvkCL7MYX/kC79jEvkpicXeu7JCoMK6ksaohVMoTd+iq85QSGNeYlpIXl42T432+WNj3fBOfjnhK++Yym9ORxSQWdUatOL2hkvZZLL3zpcwkFnS/83D6HCpp0Tfx5/lhX9C6jP91HFbOur4tS9C6vso61eXthHwM44vD1omMZ/z8zvp6RivhCTfXV8k3xn1eO+/HNffQ/Xd9c/2EIvIqLj6FUvI6mM3to/du8+q88PYxfqd53QzLeV72dliO87oX1nlc5XU3LKd5PQjLYV4Pw3KW1xhW8IzlIK/ycViO8qqeheUkL2t8NWn8Nf+ePewmhLV+XqUJJ6rWzKsyiZo8iWmEhXXOyxTrhOUFr7BWyuttelgffzl2wsJaLa/Da2GtlderYa2T18thnfMyi/6QULwe1vssy6qMggULFixYsGDBggULFkPWbiZrJ3Nbuz+5LViwYMGCBQsWLFiwYMGCBQsWrD/M6mayOliwYMGCBev/YhVsi0dkW9NYhcxtFWyLbcGCBQsWLFiw/iCrXJZVwoIljNUuy2plbqv9v7YFCxYsWLBgwYI1g7XsrxhzWdtF72c025mspF3wuJRtZ56DGNe1nMu2c5elVLBtm6pYYKqm3QZq/iTbdpHZPnnBf6nEkgVwILTzAAAAAElFTkSuQmCC";
        } else {
            leftPreviewIcon = "iVBORw0KGgoAAAANSUhEUgAAAGQAAADICAMAAAAp4rTzAAAABGdBTUEAALGPC/xhBQAAAAFzUkdCAK7OHOkAAABLUExURUxpcXN8l77CzXiAmHJ7lmJrhmx1j56nwIqTrENMaEJLZtLV3j5HYmdyi6CpwmdviP///zhBXX6Hok5Xc1lifWRtiJSdt+nq7vb3+BHoDkMAAAAQdFJOUwC+/PT+ZBr+/fzR/pQmq+4myM+uAAABmUlEQVR42u3cWY7CMBBF0SKDxxDcAWLvf6UdQIihGSxcFTXRexs4uvGvY6LL2s45+8M061yr6G6qszvtYwpMS7GqbXfLdNbEwL1kbHuV4Wp+4jB/UdZ2DEKLZ0XZKojN29O5uDEIznTHM68ljZAOKcpGUSTU06l0RtYIlSOSDgnRUbsRNqZDoU5LI8GS83MgcQbEpjmQAAQIECBAgJQj24UgWyBAgAABAgTIQpGdPLIDAgQIECBAgCwU2csjeyBAgAABAuRLkLiZAfGrGRDdzoA0Sh6ZvpY8MrTySDWFSCOxWcsj5ni9q5E1ViSNxOFkSCJVfb5wJ4ZEs1qTMHLJEEOuM6SQmwwZ5C5DBLnPEED+ZvAjDzK4kSlDkTDyOIMVeZbBiTzN4ENeZLAhrzKYkNcZPMibDA7kbQYD8j6jHMnIKEcaooUgdRZSeN99yEIGIECAAAECBAiQf40U/jlngAABAgQIECCLRMYsZAQCBAgQIECAfBmisxANBIgcUvTQTspD+qJ3iXyfhSjtP25JXivKU3r98fo84xfsVQ7oL64gugAAAABJRU5ErkJggg==";
            rightPreviewIcon = "iVBORw0KGgoAAAANSUhEUgAAAGQAAADICAMAAAAp4rTzAAAABGdBTUEAALGPC/xhBQAAAAFzUkdCAK7OHOkAAABOUExURUxpcXV9lnN8lr7Czo6Wr2RtiGx0j56nwENMZ4WOp9LV3j1HYkJLZmdyi5+owl9mff///zhBXVhhfE1WcnuEnmNsh5afuW94k+nq7vb2+IcJPKgAAAAQdFJOUwDzvvz+Yxr+/Pz+kNEmq/CJRdhQAAABnklEQVR42u3cWXKDMBBF0QY0IWSseACx/40Gx6nEeKTsblWI39vAqSvxqYLoOKNDcB9McyE0ms5nGldUaYhMG5K3a9eYiaGdYgN+lpRrTo2tjxJLRTC/RopC69zq+z6cj2Kr3LGlUVFwXTiGDJJILA63r3eiRkyHAwuVLBLVmBJSlE4hEr6ScWtNTtqItsmA+JABSTmQwWVAIhAgQIAAeQNk+0+QLRAgQIAAAQJkgmzkkQ0QIECAAAECBMjzyF4e2QMBAgQIECDLQYqUASl9BkTbDIgpMiAZzmtEdC2N9DSmVBmQlfRX3H898KozIFSqDAiVdZJHSBeVPEKrUiVxRDLmBBljhG6mnz66lImZIkIx/fkrVYmYC0Qi5hIRiLmGkGGOuYpwx9xAeGNuIawxtxHGmDsIX8xdhCtmR/fHEtM/QFhiHpWwxMxADjHyCNEOCBAgQIAAeROknoXUQIAAAQIECAOiFoAoIECAAAECJBvSLQDpgAABAgTIn0fsAhALRAB56QdJwzykfentn29nIcb6p1sGbw3NU1r79FpDn2DHDzcj6c1IAAAAAElFTkSuQmCC";
            centerPreviewIcon = "iVBORw0KGgoAAAANSUhEUgAAAGQAAADICAMAAAAp4rTzAAAABGdBTUEAALGPC/xhBQAAAAFzUkdCAK7OHOkAAABLUExURUxpcWZvidTX32lyjHyFn2p0j3R8lZ+nv0VOapOctXN8loqRpnR9lz5HYkJKZUJLZqCpwv///zhBXlNcd2BphIeQq+rr7/f4+cPH0WqUydMAAAARdFJOUwBq/jn+FvD9/f+n9NqVxuWrMuJ7OAAAAdVJREFUeNrt2ouOgjAQheGhhbZyr2LL+z/poruud9ZID9mYMy/wpf6IJh2R8+im7dw21XRtVsjNFI0brArRJ5oYRuOaa6ZxVfCpJ1YuuzhGa9ITh1FnRXfWgyaclKIbPWyU++7SWg+cqjk2N0jDx8NRChegiM+nKk2FNfzYiqAP4kMnegAbUxRpLBrxW2nVCkgX4IgTF1c4ifNrnIQIESJEiBAhQoTIDo/siBAhQoQIESJEiKyEDHhkIEKECBEiRIgQIfJRCPzuNw5i4LfYwUgNv49XtZQjGhlLyeDrCzYTbdCI0QIvP3UXeJQpiYjOsUilDwtL2If4+GmJZBvws3XcIUOmD+Zntw95FFuedu5wVZT5XVLUqA8sGn1eUcxAi2Sb8nLXsoS8wcb6emnUKOCTBcwS8+x2ATZ9FlvK3aTOchMEkuUuCCBLrDJ5OCmzPAqSOouqnxlSpHqJhVw/RaZfyQANcsoSoUHSZVF1MY8kyDIbJFWW+SBpvi1/Bfmehf/D8mINRIgQIUKECBEi/xLZL0P2RIgQIUKECBEiH4AsvE3ZECFChAgRIkSIfACy8BLQEiEygyy6yI6vIf2iK2bVv4QUVr19lqjsS7eyk9Lbt6d/ZHwBUNtLyIqlFHsAAAAASUVORK5CYII=";
        }
        textView = new TextView(context);
        // The key's hashCode becomes the TextView id, so the id follows the key object but is not
        // guaranteed to be unique.
        initTextView(key.hashCode());
    }

    private void initTextView(int id) {
        textView.setId(id);
        textView.setGravity(Gravity.CENTER);
        // The float overload of setTextSize takes scaled pixels, so the label grows with the
        // user's font scale.
        textView.setTextSize(30.0F);
        textView.setTextColor(0xFF38415D);
        // The TextView is added once; after that, setKey only changes its text.
        addView(textView, getTextViewLayoutParams());
    }

    private LayoutParams getTextViewLayoutParams() {
        // Full width plus the view's Gravity.CENTER centers the text across the balloon. The 5 dp
        // top margin keeps the text near the top instead of the vertical middle.
        LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.CENTER_HORIZONTAL;
        lp.topMargin = DisplayUtils.dpToPx(getContext(), 5);
        return lp;
    }

    private void updateBackground(Key key) {
        // Left is tested first, so a key touching both padded edges gets the left image. The key
        // rect runs one pixel past its cell. With keyboard width 1080 and right padding 10, a
        // last-column key whose rect right is 1071 meets 1071 >= 1070 and takes the right image. A
        // first-column key starting at the left padding takes the left image.
        if (key.getRect().left <= keyboardPaddingLeft) {
            setBackgroundDrawable(DrawableUtils.getDrawablefromBase64Data(leftPreviewIcon));
        } else if (key.getRect().right >= keyboardWidth - this.keyboardPaddingRight) {
            setBackgroundDrawable(DrawableUtils.getDrawablefromBase64Data(rightPreviewIcon));
        } else {
            setBackgroundDrawable(DrawableUtils.getDrawablefromBase64Data(centerPreviewIcon));
        }
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(width, height);
    }

    void setKey(Key key, boolean upCase) {
        // The raw label is used here, not selectLabel, so lower case is not forced when upCase is
        // false. With upCase true the label must be non-null, or toUpperCase throws.
        String text = key.getLabel();
        if (upCase) {
            text = text.toUpperCase();
        }

        textView.setText(text);
        // The background is refreshed on every call, so one preview can move between keys at
        // different edges.
        updateBackground(key);
    }
}

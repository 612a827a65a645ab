/*
 * Shows a QR code inside an embedded view, like an img tag. The constructor adds one ImageView
 * that fills its parent, and setParam encodes each non-empty "code" value into a 250 by 250 bitmap
 * and puts it into that view.
 */
package cn.valbetor.plus.teqrcode;

import android.content.Context;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import cn.valbetor.plus.utils.QRCodeUtils;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.ui.embed.Embed;

/**
 * 类似于img的方式来展示一个二维码
 * code属性：二维码内容
 */
public class TEQRCode extends Embed {

    private ImageView imageView;

    public TEQRCode(Context context, TmlElement element) {
        super(context, element);
        imageView = new ImageView(context);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(params);
        addView(imageView);
    }

    @Override
    public void setParam(String NAME, String VALUE) {
        super.setParam(NAME, VALUE);
        // Null or empty text, or a null bitmap, keeps the previous image; other parameters reach
        // only the base class.
        if ("code".equals(NAME) && !TextUtils.isEmpty(VALUE)) {
            int width = 250;
            int height = 250;
            Bitmap bitmap = QRCodeUtils.createQRcodeImage(VALUE, width, height);
            if (null != bitmap) {
                imageView.setImageBitmap(bitmap);
            }
        }
    }
}

/*
 * A VideoView that ignores its measure specs and takes its parent's measured width and height,
 * logging the size; setSrc only stores a path.
 */
package cn.valbetor.tiny.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.VideoView;

import cn.valbetor.tiny.log.TinyLog;

public class TinyVideo extends VideoView {

    private String src = "";

    public TinyVideo(Context context) {
        super(context);
    }

    public TinyVideo(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TinyVideo(Context context, AttributeSet attrs, int defStyle){
        super(context, attrs, defStyle);
    }

    public void setSrc(String src) {
        this.src = src;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Reads the parent's last measured size, so the parent must be a View and must already
        // have been measured.
        int h = ((View)getParent()).getMeasuredHeight();
        int w = ((View)getParent()).getMeasuredWidth();
        TinyLog.i("TinyVideo","TinyVideo  "+w +"  x  "+h);
        setMeasuredDimension(w,h);
    }




}

/*
 * A movement method that maps each touch to a text offset and, if a ClickableSpan covers that
 * offset, consumes the touch and clicks the span when the finger lifts.
 */
package cn.valbetor.tiny.ui.text;

import android.text.Layout;
import android.text.Spannable;
import android.text.method.BaseMovementMethod;
import android.text.method.MovementMethod;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.widget.TextView;

/**
 * 只响应 ClickableSpan 点击的 MovementMethod：抬起手指时点中的 span 执行 onClick，不做选择和滚动。
 */
public class ClickableMovementMethod extends BaseMovementMethod {

    /**
     * Created lazily on the first getInstance call and shared after that.
     */
    private static ClickableMovementMethod instance;

    public static MovementMethod getInstance() {
        if (instance == null) {
            instance = new ClickableMovementMethod();
        }
        return instance;
    }

    @Override
    public boolean onTouchEvent(TextView widget, Spannable buffer, MotionEvent event) {
        int action = event.getActionMasked();
        if (action != MotionEvent.ACTION_UP && action != MotionEvent.ACTION_DOWN) {
            return false;
        }
        // Maps view coordinates into layout coordinates, e.g. x 50 with a total left padding of 10
        // and no scroll gives 40.
        int x = (int) event.getX() - widget.getTotalPaddingLeft() + widget.getScrollX();
        int y = (int) event.getY() - widget.getTotalPaddingTop() + widget.getScrollY();
        Layout layout = widget.getLayout();
        if (layout == null) {
            return false;
        }
        int line = layout.getLineForVertical(y);
        int offset = layout.getOffsetForHorizontal(line, x);
        ClickableSpan[] spans = buffer.getSpans(offset, offset, ClickableSpan.class);
        if (spans.length == 0) {
            return false;
        }
        // Returning true on DOWN as well keeps the gesture routed here, so the matching UP can
        // perform the click.
        if (action == MotionEvent.ACTION_UP) {
            spans[0].onClick(widget);
        }
        return true;
    }
}

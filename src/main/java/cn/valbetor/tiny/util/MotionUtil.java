/*
 * Classifies a touch move as vertical or horizontal by comparing its change in Y and X since the
 * event's last historical sample. With no history, the event's own coordinates are compared
 * instead.
 */
package cn.valbetor.tiny.util;

import android.view.MotionEvent;

public class MotionUtil {

    /**
     * True when the vertical change is at least the horizontal one; equal changes make both isY
     * and isX true.
     */
    public static boolean isY(MotionEvent ev)
    {
        float endX = ev.getX();
        float endY = ev.getY();
        int hisSize = ev.getHistorySize();
        if(hisSize > 0)
        {
            endX = ev.getX() - ev.getHistoricalX(hisSize - 1);
            endY = ev.getY() - ev.getHistoricalY(hisSize - 1);
        }
        boolean result = (Math.abs(endY) < Math.abs(endX));
        if(!result){
            return true;
        }
        return false;
    }

    public static boolean isX(MotionEvent ev)
    {
        float endX = ev.getX();
        float endY = ev.getY();
        int hisSize = ev.getHistorySize();
        if(hisSize > 0)
        {
            endX = ev.getX() - ev.getHistoricalX(hisSize - 1);
            endY = ev.getY() - ev.getHistoricalY(hisSize - 1);
        }
        boolean result = (Math.abs(endX) < Math.abs(endY));
        if(!result){
            return true;
        }
        return false;
    }
}

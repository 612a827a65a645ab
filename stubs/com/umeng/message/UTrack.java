// Stand-in for Umeng push's click/dismiss tracking (com.umeng.message), not served. No server:
// the events are only logged.
package com.umeng.message;

import android.content.Context;
import android.util.Log;

import com.umeng.message.entity.UMessage;

public class UTrack {
    private static UTrack instance;

    public static synchronized UTrack getInstance(Context context) {
        if (instance == null) instance = new UTrack();
        return instance;
    }

    public void trackMsgClick(UMessage msg) {
        Log.i("UTrack", "click " + msg.custom);
    }

    public void trackMsgDismissed(UMessage msg) {
        Log.i("UTrack", "dismissed " + msg.custom);
    }
}

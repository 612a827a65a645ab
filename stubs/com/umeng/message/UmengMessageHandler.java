// Stand-in for Umeng push's message handler (com.umeng.message), not served. A notification
// message is shown in the status bar; a custom message goes to dealWithCustomMessage.
package com.umeng.message;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import com.umeng.message.entity.UMessage;

public class UmengMessageHandler {
    private static final String CHANNEL = "upush_default";

    /** Routes a received message: a custom payload without a title is a custom message. */
    public void handleMessage(Context context, UMessage msg) {
        if (msg.title == null && msg.custom != null) {
            dealWithCustomMessage(context, msg);
        } else {
            dealWithNotificationMessage(context, msg);
        }
    }

    public void dealWithNotificationMessage(Context context, UMessage msg) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26) {
            nm.createNotificationChannel(new NotificationChannel(CHANNEL, "Push", NotificationManager.IMPORTANCE_DEFAULT));
        }
        Notification notification = getNotification(context, msg);
        if (notification == null) {
            Notification.Builder builder = Build.VERSION.SDK_INT >= 26
                    ? new Notification.Builder(context, CHANNEL) : new Notification.Builder(context);
            notification = builder.setContentTitle(msg.title).setContentText(msg.text)
                    .setSmallIcon(context.getApplicationInfo().icon != 0 ? context.getApplicationInfo().icon
                            : android.R.drawable.stat_notify_chat)
                    .setAutoCancel(true).build();
        }
        nm.notify(msg.hashCode(), notification);
    }

    public void dealWithCustomMessage(Context context, UMessage msg) {
    }

    /** null means the default style. */
    public Notification getNotification(Context context, UMessage msg) {
        return null;
    }
}

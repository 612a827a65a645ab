/*
 * Turns a broadcast into a local notification. The packageName and className extras name the
 * activity a tap opens, and title and description become its text. On Android O and later a
 * default channel is created and set before the notification is posted under the fixed id 1. A
 * broadcast without a packageName posts nothing.
 */
package cn.valbetor.tiny.notification;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import cn.valbetor.tiny.R;

public class LocalNotificationReceiver extends BroadcastReceiver {

    private NotificationManager notificationManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Intent unionextraintent = null;

        intent.getStringExtra("id");

        String packageName = intent.getStringExtra("packageName");
        String className = intent.getStringExtra("className");
        //当前无内容可供打开
        if (TextUtils.isEmpty(packageName)) {
            return;
        }

        unionextraintent = new Intent();
        unionextraintent.putExtra("id", "0");
        // className must not be null, since ComponentName rejects a null class name.
        unionextraintent.setComponent(new ComponentName(
                packageName,
                className));

        // Request code 1 with FLAG_UPDATE_CURRENT reuses one pending intent, so each broadcast
        // replaces the extras of the previous one; FLAG_IMMUTABLE keeps its intent from being
        // altered by whoever sends it.
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0x01, unionextraintent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        String contentTitle = "";
        if (null != intent.getStringExtra("title"))
            contentTitle = intent.getStringExtra("title");
        String tickerMsg = "";
        if (null != intent.getStringExtra("description"))
            tickerMsg = intent.getStringExtra("description");
        builder.setContentTitle(contentTitle)
                .setContentText(tickerMsg)
                .setSmallIcon(R.drawable.btn_back)
                .setDefaults(NotificationCompat.DEFAULT_ALL)  // 设定为系统默认声音,震动和指示灯
                .setContentIntent(contentIntent)
                .setAutoCancel(true);  // 只有当用户点击才会取消提醒

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannelHelper.create(notificationManager).createChannel();
            builder.setChannelId(NotificationChannelHelper.getChannelId());
        }

        // With the fixed id 1, a new notification replaces one that is still shown.
        notificationManager.notify(1, builder.build());

    }
}

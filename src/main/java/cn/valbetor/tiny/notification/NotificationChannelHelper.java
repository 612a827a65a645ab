/*
 * Sets up the notification channel that API 26 and later require. create stores a
 * NotificationManager, then createChannel registers a channel under the fixed id from getChannelId
 * with default importance, a green light and private lock-screen visibility.
 */
package cn.valbetor.tiny.notification;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.graphics.Color;
import android.support.annotation.RequiresApi;

import java.lang.reflect.Method;

import cn.valbetor.tiny.R;

@RequiresApi(26)
public class NotificationChannelHelper {
    private NotificationManager manager;

    private NotificationChannelHelper() {
    }

    public static NotificationChannelHelper create(NotificationManager manager) {
        NotificationChannelHelper helper = new NotificationChannelHelper();
        helper.manager = manager;
        return helper;
    }

    public void createChannel() {
        String name;
        // The channel name comes from a string resource when the host application context can be
        // found, and is "default" otherwise.
        Context context = findAppContext();
        if (context != null) {
            name = context.getString(R.string.noti_channel_default);
        } else {
            name = "default";
        }
        NotificationChannel channel = new NotificationChannel(getChannelId(), name,
                NotificationManager.IMPORTANCE_DEFAULT);
        channel.setLightColor(Color.GREEN);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        getManager().createNotificationChannel(channel);
    }

    public static String getChannelId() {
        return "default";
    }

    private NotificationManager getManager() {
        return this.manager;
    }

    // Looks up the host application's context by reflection; null when unavailable
    private Context findAppContext() {
        Context context = null;
        try {
            // The application class is looked up by name and its static getAppContext is invoked
            // with a null receiver; any failure, such as a missing class or method, is printed and
            // leaves context null.
            Class<?> applicationClass = Class.forName("com.example.hellotiny.MyApplication");
            Method appContext = applicationClass.getMethod("getAppContext");
            context = (android.content.Context) appContext.invoke(null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return context;
    }
}

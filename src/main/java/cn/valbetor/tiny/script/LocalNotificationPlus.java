/*
 * Lets script code schedule and cancel local notifications through AlarmManager. add reads name,
 * date, title and description, refuses a name already in use, and calls addNotification, which
 * builds a broadcast PendingIntent for LocalNotificationReceiver and sets a wake-up alarm. remove
 * cancels an alarm by name, and both report back by posting a script callback to the host handler.
 * init must run before add, since each entry's AlarmManager field reads the static tinyContext it
 * sets.
 */
package cn.valbetor.tiny.script;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Intent;

import cn.valbetor.tiny.Tiny;
import cn.valbetor.tiny.notification.LocalNotificationReceiver;

import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

public class LocalNotificationPlus extends ScriptEmbedObject {
    /**
     * Static, so shared by all instances; set by init and read whenever a notification entry is
     * created.
     */
    public static Tiny tinyContext;
    V8Object data;

    @Override
    public String getClassName() {
        return "LocalNotification";
    }

    @Override
    public String init(V8Object superEle, String... attributes) {
        tinyContext = tiny;
        return null;
    }

    /**
     * remove stores null rather than deleting, and get treats that like an absent name, so a
     * removed name can be added again.
     */
    Map<String,notification> map = new HashMap<>();
    String error_notification_exist= "通知名已存在";
    String success_notification = "添加成功";
    /**
     * Error callback of the latest add; remove also uses it to report an unknown name.
     */
    V8Function error;
    String error_notification_date = "日期格式错误";
    /**
     * Distinct codes keep PendingIntents apart: with equal codes and equal intents,
     * FLAG_CANCEL_CURRENT would cancel an earlier one, because extras don't count in that match.
     */
    static int requestCode = 0;
    public void add(V8Object jsSelf){
        data = jsSelf.getObject("data");
        final notification  n = new notification();
        // Without a name in data, every add uses "notification1", so a second such call gets the
        // name-exists error.
        n.name = isParamInvaild("name",data,"notification1");
        n.success = (V8Function)jsSelf.get("success");
        n.error = (V8Function)jsSelf.get("error");
        error=n.error;
        if(map.get(n.name) == null){
        n.notificationDate = isParamInvaild("date",data,"2011-04-04 12:00");
        n.description = isParamInvaild("description",data,"描述信息");
        n.title = isParamInvaild("title",data,"通知标题");
        // The request code comes from a counter that only grows, so every entry gets its own code.
        addNotification(n,requestCode++);
        if(n.pi == null){
            // Callbacks run later on the handler's thread, and tiny is checked when they run, not
            // when posted.
            tiny.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if(tiny!=null) {
                        tiny.callFunction(n.error, new Object[]{error_notification_date});
                    }
                }
            });
            return;
        }
        map.put(n.name,n);
        tiny.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if(tiny!=null) {
                    tiny.callFunction(n.success, new Object[]{success_notification});
                }
            }
        });
        }else{
            tiny.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if(tiny!=null) {
                        tiny.callFunction(n.error, new Object[]{error_notification_exist});
                    }
                }
            });
        }
    }

    class notification{
        String name;
        String notificationDate;
        String description;
        String title;
        /**
         * Reads the static tinyContext, so creating an entry before init has run throws
         * NullPointerException.
         */
        AlarmManager am = (AlarmManager) tinyContext.getContext().getSystemService(tinyContext.getContext().ALARM_SERVICE);
        PendingIntent pi;
        V8Function success;
        V8Function error;
    }
    public void addNotification(notification n, int num){

        Intent i = new Intent(tiny.getContext(), LocalNotificationReceiver.class);
        i.putExtra("packageName",tiny.getContext().getClass().getPackage().getName());
        i.putExtra("className",tiny.getContext().getClass().getName());
        i.putExtra("description",n.description);
        i.putExtra("title",n.title);
        n.pi = PendingIntent.getBroadcast(tiny.getContext(),num,i,PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        Calendar calendar = new GregorianCalendar();
        //定义一个DateFormat
        DateFormat sdf=new SimpleDateFormat("yyyy-MM-dd HH:mm");
        // If parsing fails, no alarm is set and n.pi is cleared so that add reports the error.
        try {
            calendar.setTime(sdf.parse(n.notificationDate));//将通知日期字符串解析为提醒时间
        } catch (ParseException e) {
            e.printStackTrace();
            n.pi = null;
            return;
        }
        // RTC_WAKEUP takes wall-clock milliseconds and wakes the device; a time already past fires
        // at once.
        n.am.set(AlarmManager.RTC_WAKEUP,calendar.getTimeInMillis(),n.pi);

    }
    public void remove(V8Object jsSelf,final String name){
        final  notification n = map.get(name);
        if(n == null){
            tiny.getHandler().post(new Runnable() {
                @Override
                public void run() {
                    if(tiny!=null) {
                        tiny.callFunction(error, new Object[]{"没有名为 "+name+" 的通知"});
                    }
                }
            });
        }else{
        n.am.cancel(n.pi);
        tiny.getHandler().post(new Runnable() {
            @Override
            public void run() {
                if(tiny!=null) {
                    tiny.callFunction(n.success, new Object[]{"移除成功"});
                }
            }
        });
        map.put(name,null);
        }

    }
    public String isParamInvaild(String paramName, V8Object data, String defaultValue) {
        if (data.contains(paramName)) {
            return data.getString(paramName);
        } else {
            return defaultValue;
        }
    }
}

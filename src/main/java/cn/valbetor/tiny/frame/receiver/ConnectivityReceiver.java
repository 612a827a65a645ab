/*
 * On each received broadcast, reads whether the mobile and Wi-Fi networks are connected and the
 * active network's type name. It shows them as a three-line long toast, for example
 * "mobile:false", "wifi:true", "active:WIFI".
 */
package cn.valbetor.tiny.frame.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.Toast;

import cn.valbetor.tiny.util.ToastUtil;

/**    
 * 类名：ConnectivityReceiver
 * 描述：判断手机网络是否可用的广播
 */
public class ConnectivityReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
        ConnectivityManager connectivityManager = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Without a connectivity service, nothing is shown.
        if (null != connectivityManager) {
            NetworkInfo networkInfoMobile = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
            NetworkInfo networkInfoWifi = connectivityManager.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            NetworkInfo networkInfoActive = connectivityManager.getActiveNetworkInfo();
            // Stays empty when there is no active network, so the last line reads "active:".
            String typeName = "";
            if (null != networkInfoActive) {
                typeName = networkInfoActive.getTypeName();
            }
            ToastUtil.showToast(context, "mobile:" + (null != networkInfoMobile && networkInfoMobile.isConnected()) + "\n" +
                            "wifi:" + (null != networkInfoWifi && networkInfoWifi.isConnected()) + "\n" +
                            "active:"+ typeName, Toast.LENGTH_LONG);
        }
	}
}

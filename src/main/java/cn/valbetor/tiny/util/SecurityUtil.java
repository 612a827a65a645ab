/*
 * Reports true when AntiManager detects a debugger, taint tracking or monkey testing. The checks
 * short-circuit in that order. A missing class or an exception keeps whatever result had been
 * reached, so false comes back if the first check fails.
 */
package cn.valbetor.tiny.util;

import android.content.Context;

import cn.valbetor.security.AntiManager;
import cn.valbetor.tiny.BaseTinyApplication;

/**
 * 运行环境安全检测
 *
 */
public class SecurityUtil {
	public static boolean checkAnti() {
		boolean result = false;

		Context context = BaseTinyApplication.getInstance().getApplicationContext();
		//Debugged detection
		try {
			result = result || AntiManager.isDebugged();
			//TainTracking detection
			result = result || AntiManager.isTaintTrackingDetected(context);
			//Monkey detection
			result = result || AntiManager.isMonkeyDetected();
		} catch (NoClassDefFoundError e) {
			e.fillInStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return result;
	}
}

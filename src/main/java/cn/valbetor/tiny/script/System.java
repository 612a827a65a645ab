/*
 * Backs a script-facing system object whose public methods return plain Java values, or V8Objects
 * created on the runtime passed to the constructor. It covers app and resource versions, device
 * details, emulator and root checks, AES key and IV access, RSA key generation, file reading with
 * Base64 encoding, screenshot flags, the lock-screen settings page and the host's config.
 * resourceVersion and setResourceVersion share one properties file in the internal DOM directory,
 * so a value written by one is read by the other. Only when that file does not exist does
 * resourceVersion fall back to a bundled asset.
 */
package cn.valbetor.tiny.script;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.v4.util.Pair;
import android.text.TextUtils;

import cn.valbetor.security.AntiManager;
import cn.valbetor.tiny.BaseTinyApplication;
import cn.valbetor.tiny.ResultListener;
import cn.valbetor.tiny.TinyContext;
import cn.valbetor.tiny.encryption.AesCipher;
import cn.valbetor.tiny.encryption.Base64;
import cn.valbetor.tiny.encryption.CipherUtil;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.tml.dom.impl.TmlDocument;
import cn.valbetor.tiny.util.AndroidUtils;
import cn.valbetor.tiny.util.ByteUtil;
import cn.valbetor.tiny.util.FileUtil;
import cn.valbetor.tiny.util.ImageLoadUtil;
import cn.valbetor.tiny.util.ParseUtil;
import cn.valbetor.tiny.util.ResUtils;
import cn.valbetor.tiny.util.RootCheckManager;
import cn.valbetor.tiny.util.TinyConfigManager;
import cn.valbetor.tiny.util.TinyLanguageManger;
import cn.valbetor.tiny.util.TinyUtil;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;

/**
 * System API
 * usage:
 * <pre>
 *     var copyContent = 'COPY_CONTENT';
 *     Tiny.system.copyToPasteboard(copyContent);
 *     var systemInfo = Tiny.system.info();
 *     console.log(JSON.stringify(systemInfo));
 * </pre>
 */
public class System {


	private static final String TAG = "System";
	private V8 v8;
	private TinyContext context;

	public System(TinyContext tinyContext, V8 v8) {
		this.v8 = v8;
		this.context = tinyContext;
	}

	/**
	 * Prefixes the package's versionName, so a versionName of 1.2 gives "android/1.2"; if the
	 * package lookup fails, a fixed fallback string is returned.
	 */
	public Object version() {
		PackageManager manager = context.getTiny().getContext().getPackageManager();
		String systemVersion = null;
		try {
			systemVersion = "android/" + manager.getPackageInfo(context.getTiny().getContext().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			systemVersion = "android/2.0.0";

		}
		return systemVersion;
	}

	/**
	 * A readable internal file takes priority over the asset copy; if that file lacks the key,
	 * getProperty gives null and null is returned. "1.0.0" is returned only when reading throws.
	 */
	public Object resourceVersion() {
		Properties prop = new Properties();

		File internalDomDir = ResUtils.getInternalDomDir(context.context);
		File file = new File(internalDomDir, "resourceVersion.properties");
		if (file.exists()) {
			FileInputStream in = null;
			try {
				in = new FileInputStream(file);
				prop.load(in);
				String resourceVersion = prop.getProperty("resourceVersion");
				return resourceVersion;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				if (in != null) {
					try {
						in.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		} else {
			try {
				// Used only when the internal file does not exist; an IOException here falls
				// through to the default.
				InputStream inputStream = context.context.getAssets().open("resourceVersion.properties");
				prop.load(inputStream);
				inputStream.close();
				String resourceVersion = prop.getProperty("resourceVersion");
				return resourceVersion;
			} catch (IOException e) {

			}
		}

		return "1.0.0";
	}

	public void copyToPasteboard(String content) {
		context.getTiny().copyToPasteboard(content);
	}

	/**
	 * {
	 * name:'用户手机的名称',//String
	 * model:'用户的手机型号',//String
	 * systemName:'用户手机的操作系统'//String
	 * systemVersion:'用户手机操作系统的版本'//String
	 * deviceId:'设备ID'//String
	 * uuid:'设备ID'//String
	 * dpi:'设备的分辨率'//String，as:'ldpi','mdpi','hdpi','xhdpi'
	 * width:屏幕宽度像素//int
	 * height:屏幕高度像素//int
	 * package:'应用的包名'//String
	 * appName:'应用的名称'//String
	 * ip:'用户手机当前的IP地址'//String
	 * macAddress:'用户手机当前的mac地址'//String
	 * sn:'用户手机当前的sn值'//String
	 * imei:'用户手机当前的imei值'//String
	 * }
	 */
	public Object info() {
		// Reads everything from the application context, so the result does not depend on the
		// current page's context.
		Context application = BaseTinyApplication.getInstance().getApplicationContext();
		String packageName = application.getPackageName();
		String deviceUniqueID = AndroidUtils.getAndroidDeviceID(packageName);
		V8Object v8Object = new V8Object(v8);

		v8Object.add("name", Build.USER);//用户手机的名称
		v8Object.add("model", Build.MODEL);//用户手机的型号
		v8Object.add("systemName", "Android");//用户手机的操作系统
		v8Object.add("systemVersion", Build.VERSION.RELEASE);
		v8Object.add("deviceId", deviceUniqueID);
		v8Object.add("uuid", deviceUniqueID);
		// densityDpi of 240 or less maps to "ldpi", 241 to 320 to "mdpi", 321 to 480 to "hdpi",
		// and 481 to 640 to "xhdpi"; for example 420 gives "hdpi". Anything above 640 leaves the
		// empty string.
		int dp = application.getResources().getDisplayMetrics().densityDpi;
		String dpi = "";
		if (dp <= 240) {
			dpi = "ldpi";
		} else if (dp <= 320) {
			dpi = "mdpi";
		} else if (dp <= 480) {
			dpi = "hdpi";
		} else if (dp <= 640) {
			dpi = "xhdpi";
		}

		int widthPixels = application.getResources().getDisplayMetrics().widthPixels;
		int heightPixels = application.getResources().getDisplayMetrics().heightPixels;
		v8Object.add("dpi", dpi);
		v8Object.add("width", widthPixels);
		v8Object.add("height", heightPixels);
		v8Object.add("package", packageName);
		// If the package lookup fails, the object simply has no appName key.
		try {
			ApplicationInfo appInfo = application.getPackageManager().getPackageInfo(packageName, 0).applicationInfo;
			String appName = (String) application.getPackageManager().getApplicationLabel(appInfo);
			v8Object.add("appName", appName);//应用的名称
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
		// getIpAddress can return null, which is then stored under "ip".
		v8Object.add("ip", getIpAddress());//用户手机的ip地址
		v8Object.add("macAddress", AndroidUtils.getMacAddress(application));//用户手机的mac地址
		v8Object.add("sn", AndroidUtils.getSerialNumber());//用户手机的SN值
		v8Object.add("imei", AndroidUtils.getPhoneIMEI(application));//用户手机的imei
		return v8Object;
	}

	/**
	 * Returns the first non-loopback IPv4 address in the enumeration order of interfaces, then
	 * addresses; which interface wins therefore depends on that order. It returns null when there
	 * is none, and also when anything throws, including a null interface enumeration.
	 */
	public static String getIpAddress() {
		try {
			// 遍历网络接口
			for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements(); ) {
				NetworkInterface networkInterface = en.nextElement();
				// 再遍历InetAddress
				for (Enumeration<InetAddress> enAddress = networkInterface.getInetAddresses(); enAddress.hasMoreElements(); ) {
					InetAddress inetAddress = enAddress.nextElement();
					if (!inetAddress.isLoopbackAddress() && inetAddress instanceof Inet4Address) {
						return inetAddress.getHostAddress();
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * 设置资源包版本号
	 *
	 * @param resourceVersionOFServer 服务端应用资源包版本 {1.0.0}
	 * @return success 保存资源包版本成功 failure 保存失败
	 */
	public Object setResourceVersion(Object resourceVersionOFServer) {
		String mResourceOfServer = resourceVersionOFServer.toString();

		Properties prop = new Properties();

		FileInputStream in = null;
		FileOutputStream out = null;
		boolean exists = true;
		File internalDomDir = ResUtils.getInternalDomDir(context.context);
		File file = new File(internalDomDir, "resourceVersion.properties");
		if (!file.exists()) {
			try {
				// createNewFile returns false if the file exists by then, which leads straight to
				// "failure".
				exists = file.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
				return "failure";
			}
		}
		if (exists) {
			try {
				in = new FileInputStream(file);
				prop.load(in);
				in.close();
				prop.setProperty("resourceVersion", mResourceOfServer);
				out = new FileOutputStream(file);
				prop.store(out, "Comment");
				out.close();
				return "success";
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return "failure";
	}

	/**
	 * 检查当前手机是否是模拟器
	 */
	public Object checkEmulator() {
		// A NoClassDefFoundError is an Error rather than an Exception, so it is caught explicitly.
		// If the AntiManager check cannot load or throws, the Build-field heuristic decides
		// instead.
		Boolean isEmulator;
		try {
			isEmulator = AntiManager.isQEmuEnvDetected(BaseTinyApplication.getInstance().getApplicationContext());
		} catch (NoClassDefFoundError | Exception exception) {
			isEmulator = CheckEmulatorBuild();
		}
		return isEmulator;
	}


	/**
	 * True when any one of the seven Build fields exactly equals its listed literal. The match is
	 * case-sensitive, so a BRAND of "Generic" does not count.
	 */
	public Boolean CheckEmulatorBuild() {
		String BOARD = Build.BOARD;               // 主板
		String BOOTLOADER = Build.BOOTLOADER;   // 系统启动程序版本号
		String BRAND = Build.BRAND;              // 品牌
		String DEVICE = Build.DEVICE;             // 设备参数
		String HARDWARE = Build.HARDWARE;         // 硬件名
		String MODEL = Build.MODEL;              // 型号
		String PRODUCT = Build.PRODUCT;          // 整个产品的名称
		if (BOARD.equals("unknown")
				|| BOOTLOADER.equals("unknown")
				|| BRAND.equals("generic")
				|| DEVICE.equals("generic")
				|| MODEL.equals("sdk")
				|| PRODUCT.equals("sdk")
				|| HARDWARE.equals("goldfish")) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 检查设备是否已root
	 *
	 * @param args
	 */
	public Object checkRoot(Object... args) {
		// The optional first argument is passed as the package name via toString; with no
		// arguments, null is passed.
		String packageName = null;
		if (args.length >= 1) {
			packageName = args[0].toString();
		}
		return RootCheckManager.getInstance().isDeviceRooted(packageName);
	}

	/**
	 * 获取AES Key
	 */
	public Object getAESKey() {
		// The key and IV cross to scripts as Strings, decoded here and encoded in the setters with
		// the platform default charset.
		return new String(AesCipher.getKey());
	}

	public Object getAESIv() {
		return new String(AesCipher.getIv());
	}

	public void setAESKey(String key) {
		AesCipher.setKey(key.getBytes());
	}

	public void setAESIv(String iv) {
		AesCipher.setIv(iv.getBytes());
	}


	/**
	 * 用于生成指定大小的RSA密钥对
	 *
	 * @param size
	 * @return
	 */
	public Object getRSAInfo(Object size) {
		// "2048" gives 2048; unparsable input keeps 1024, and negative values become 1024. Zero is
		// passed on unchanged.
		int keySize = 1024;
		try {
			keySize = Integer.parseInt(size.toString());
			keySize = keySize < 0 ? 1024 : keySize;
		} catch (Exception e) {
			e.printStackTrace();
		}
		Pair rsaPair = CipherUtil.generateRsaKeyPair(keySize);
        /*
         * 返回生成的密钥对。
         * {
         * privateKey:私钥,//String
         * publicKey:公钥//String
         * }
         */
		V8Object obj = new V8Object(v8);
		// The pair's first element is exposed as the public key and its second as the private key.
		obj.add("publicKey", (String) rsaPair.first);
		obj.add("privateKey", (String) rsaPair.second);
		return obj;
	}

	public Object lang() {
		return TinyLanguageManger.getInstance().getCurrentLang();
	}

	/**
	 * Stores the skin name under TINY_SKIN_KEY; a failed save is only logged.
	 */
	public void setSkin(String name) {
		try {
			context.getTiny().getLocalStorage().saveString(TINY_SKIN_KEY, name, true);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public float getRatio() {
		return TinyContext.ratio;
	}

	public static final String TINY_SKIN_KEY = "TINY_SKIN_KEY@9527";

	public Object macAddress() {
		return AndroidUtils.getMacAddress(BaseTinyApplication.getInstance().getApplicationContext());
	}

	public Object imei() {
		return AndroidUtils.getPhoneIMEI(BaseTinyApplication.getInstance().getApplicationContext());
	}

	public Object SN() {
		return AndroidUtils.getSerialNumber();
	}

	/**
	 * Prefix that resolved asset URLs carry; stripping it leaves the path relative to the assets
	 * folder.
	 */
	private final String ASSETS_PATH = "file:///android_asset/";

	/**
	 * params[0] is the path, and the optional params[1] is parsed as a delete-after-read flag that
	 * defaults to false. isEncrypt returns the bytes as a String, for files that encryptFile
	 * already filled with Base64 text; otherwise the raw bytes are Base64-encoded. Missing, empty
	 * or unreadable input yields null.
	 */
	private Object getFileData(boolean isEncrypt, Object... params) {

		if (null == params || params.length == 0) {
			return null;
		}
		String filePath = params[0].toString();
		if (TextUtils.isEmpty(filePath)) {
			return null;
		}
		boolean isNeedDeleteOldFile = false;
		if (params.length >= 2) {
			isNeedDeleteOldFile = ParseUtil.ParseBoolean(params[1].toString(), false);
		}
		if (filePath.startsWith("local://")) {
			byte[] byteData = ByteUtil.fileToBytes(filePath.substring(8));
			if (!ByteUtil.isEmpty(byteData)) {
				if (isNeedDeleteOldFile) {
					FileUtil.deleteFile(filePath.substring(8));
				}
				return isEncrypt ? new String(byteData) : Base64.encode(byteData);
			}
		}
		try {
			// Input that is not a valid URI, for example one with spaces, throws
			// URISyntaxException and yields null.
			String path = ImageLoadUtil.getUrl(new URI(filePath));
			TinyLog.i(TAG, String.format("path:%s", path));
			byte[] byteData = null;
			// Asset files are never deleted. For other paths, the delete runs whether or not the
			// read returned bytes.
			if (path.startsWith(ASSETS_PATH)) {
				byteData = ByteUtil.assetToBytes(path.replace(ASSETS_PATH, ""));
			} else {
				byteData = ByteUtil.fileToBytes(path);
				if (isNeedDeleteOldFile) {
					FileUtil.deleteFile(filePath);
				}
			}
			if (!ByteUtil.isEmpty(byteData)) {
				return isEncrypt ? new String(byteData) : Base64.encode(byteData);
			}

		} catch (URISyntaxException e) {
			e.printStackTrace();
		}
		return null;

	}

	public Object getFileData(Object... params) {
		return getFileData(false, params);
	}

	public Object getEncryptFileData(Object... params) {
		return getFileData(true, params);
	}

	/**
	 * Overwrites the resolved file with the Base64 text of its own content and returns the
	 * argument unchanged. It returns null on a bad URI or when there is no content.
	 */
	public Object encryptFile(Object filePath) {
		if (filePath == null) {
			return null;
		}
		try {
			String path = ImageLoadUtil.getUrl(new URI(filePath.toString()));
			byte[] byteData = null;
			if (path.startsWith(ASSETS_PATH)) {
				path = path.replace(ASSETS_PATH, "");
				byteData = ByteUtil.assetToBytes(path);
			} else {
				byteData = ByteUtil.fileToBytes(path);
			}
			if (ByteUtil.isEmpty(byteData)) {
				return null;
			} else {
				FileUtil.save2File(Base64.encode(byteData).getBytes(), path);
			}
		} catch (URISyntaxException e) {
			e.printStackTrace();
			return null;
		}
		return filePath;
	}

	public void limitScreenShot() {
		// Screenshot flags apply only when the stored context is an Activity; otherwise the call
		// does nothing.
		if (context != null && context.context instanceof Activity) {
			TinyUtil.limitScreenShot((Activity) context.context);
		}
	}

	public void allowScreenShot() {
		if (context != null && context.context instanceof Activity) {
			TinyUtil.allowScreenShot((Activity) context.context);
		}
	}

	public Object checkScreenLock() {
		return AndroidUtils.checkScreenLock();
	}

	/**
	 * The twin is a separate handle that outlives this call and is released after the callback
	 * fires. A brand substring match swaps in another settings component; otherwise the generic
	 * lock chooser is used.
	 */
	public void chooseScreenLock(V8Function success) {
		final V8Function twin = success.twin();
		String brand = Build.BRAND;
		Intent intent = new Intent();
		ComponentName componentName = new ComponentName("com.android.settings", "com.android.settings.ChooseLockGeneric");
		if (brand.toLowerCase().contains("xiaomi")) {
			componentName = new ComponentName("com.android.settings", "com.android.settings.DevelopmentSettings");
		} else if (brand.toLowerCase().contains("lge")) {
			componentName = new ComponentName("com.android.settings", "com.android.settings.lockscreen.ChooseLockGeneric");
		}
		intent.setComponent(componentName);
		context.getTiny().setResultListener(new ResultListener() {

			@Override
			public void onResult(int requestCode, int resultCode, Object data) {
				TmlDocument document = context.getCurDocument();
				// The callback runs with no arguments on any result, but only while the current
				// document's runtime is alive; otherwise the twin is not called.
				if (document != null && document.getScriptExecutor() != null && document.getV8() != null && !document.getV8().isReleased()) {
					document.getScriptExecutor().call(twin, null);
					twin.release();
				}
			}
		});
		context.getTiny().startActivityForResult(intent, 0);
	}

	/**
	 * Returns null when no config is loaded, otherwise an object holding whichever of "common",
	 * "im" and "trace" exist. After each child is added, the local handle is released because the
	 * parent keeps the value.
	 */
	public Object getTinyConfig() {

		V8Object v8Obj = null;
		org.json.JSONObject tinyConfig = TinyConfigManager.getInstance().getTinyConfig();
		if (tinyConfig != null) {
			//common配置
			org.json.JSONObject common = tinyConfig.optJSONObject("common");
			v8Obj = new V8Object(v8);
			if (common != null) {
				V8Object _obj = getChildObject(common);
				v8Obj.add("common", _obj);
				_obj.release();
			}
			//im配置
			org.json.JSONObject im = tinyConfig.optJSONObject("im");
			if (im != null) {
				V8Object _obj = getChildObject(im);
				v8Obj.add("im", _obj);
				_obj.release();
			}
			//trace配置
			org.json.JSONObject trace = tinyConfig.optJSONObject("trace");
			if (trace != null) {
				V8Object _obj = getChildObject(trace);
				v8Obj.add("trace", _obj);
				_obj.release();
			}
		}
		return v8Obj;
	}

	/**
	 * A flat copy in which every value goes through optString, so a numeric 1 becomes "1" and
	 * nested objects become their JSON text.
	 */
	private V8Object getChildObject(@NonNull org.json.JSONObject obj) {
		V8Object _obj = new V8Object(v8);
		Iterator keys = obj.keys();
		while (keys.hasNext()) {
			String key = (String) keys.next();
			_obj.add(key, obj.optString(key));
		}
		return _obj;
	}

}

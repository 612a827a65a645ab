package cn.valbetor.tiny.util;

import android.app.Activity;
import android.content.SharedPreferences;

import cn.valbetor.tiny.BaseTinyApplication;

/**
 * APP配置文件管理类.
 * 
 */
public class PerfSettings {

	/**
	 * All settings live in one private preferences file under this name; renaming it leaves every
	 * earlier saved value unread.
	 */
	private static final String CONFIG = "CONFIG";
	
	//默认connection失效时间
	private static final String KEY_CONNECTION_TIME_OUT = "CONNECTION_TIME_OUT";
	/**
	 * Timeouts are in milliseconds: 20 * 1000 = 20000 ms, so 20 seconds while nothing has been
	 * saved.
	 */
	private static final long DEFAULT_CONNECTION_TIME_OUT = 20 * 1000;
	
	//默认read时间
	private static final String KEY_READ_TIME_OUT = "READ_TIME_OUT";
	private static final long DEFAULT_READ_TIME_OUT = 20 * 1000;

	//默认缓存模式
	//是否使用文件缓存，默认true
	private static final String KEY_FILE_CACHE = "FILE_CACHE";
	private static final boolean DEFAULT_FILE_CACHE = true;

	//是否使用内存缓存，默认false
	private static final String KEY_MEMORY_CACHE = "MEMORY_CACHE";
	private static final boolean DEFAULT_MEMORY_CACHE = false;

	//是否进行GZIP，默认true
	private static final String KEY_GZIP = "GZIP";
	private static final boolean DEFAULT_GZIP = true;

	//默认app内部密度dpi
	private static final String KEY_DENSITY_DPI = "DENSITY_DPI";
	private static final int DEFAULT_DENSITY_DPI = 320;

	//默认app图片后缀比例dpi
	private static final String KEY_RES_DENSITY_DPI = "RES_DENSITY_DPI";
	private static final int DEFAULT_RES_DENSITY_DPI = 320;

	//默认app图片后缀
	private static final String KEY_RES_STUFF = "RES_STUFF";
	private static final String DEFAULT_RES_STUFF = "@2x";

	//是否验证Certificate,默认true
	private static final String KEY_HTTPS_VERIFY_CERTIFICATE = "HTTPS_VERIFY_CERTIFICATE";
	private static final boolean DEFAULT_HTTPS_VERIFY_CERTIFICATE = true;

	//device的ID
	private static final String KEY_DEVICE_ID = "KEY_DEVICE_ID";

	//APP的版本号
	private static final String KEY_APP_VERSION = "KEY_APP_VERSION";

	//tiny系统设置中是否切换过国际化
	private static final String KEY_SETTING_LANG = "KEY_SETTING_LANG";

	//默认系统语言
	private static final String KEY_SYSTEM_LANGUAGE = "KEY_SYSTEM_LANGUAGE";

	//WebView是否接收js调用
	private static final String KEY_WEBVIEW_ACCEPT_JS = "KEY_WEBVIEW_ACCEPT_JS";
	private static final boolean DEFAULT_WEBVIEW_ACCEPT_JS = true;

	/**
	 * 本地平台配置文件.
	 * 
	 * @return the base
	 */
	public static SharedPreferences getBase() {
		// This is fetched again on each call from the application context, so BaseTinyApplication
		// must already have its instance before any setting is read or written.
		return BaseTinyApplication.getInstance().getApplicationContext()
				.getSharedPreferences(CONFIG, Activity.MODE_PRIVATE);
	}

	/**
	 * 存储String.
	 * 
	 * @param key
	 *            the key
	 * @param value
	 *            the value
	 */
	private static void setValue(String key, String value) {
		// apply() updates the in-memory values at once and writes to disk in the background, so a
		// getter called right after already sees the new value.
		getBase().edit().putString(key, value).apply();
	}

	/**
	 * 存储Boolean.
	 *
	 * @param key the key
	 * @param value the value
	 */
	private static void setValue(String key, boolean value) {
		getBase().edit().putBoolean(key, value).apply();
	}

	/**
	 *
	 * @param key the key
	 * @param value the value
	 */
	private static void setValue(String key, int value) {
		getBase().edit().putInt(key, value).apply();
	}

	/**
	 *
	 * @param key the key
	 * @param value the value
	 */
	private static void setValue(String key, long value) {
		getBase().edit().putLong(key, value).apply();
	}

	/**
	 * 获取Int.
	 */
	private static int getInt(String key, int defalt) {
		// A key must always be stored and read with the same type. SharedPreferences throws
		// ClassCastException when a key holds another type.
		return getBase().getInt(key, defalt);
	}

	/**
	 * 获取Long.
	 */
	private static long getLong(String key, long defalt) {
		return getBase().getLong(key, defalt);
	}
	/**
	 * 获取String.
	 */
	private static String getString(String key) {
		// Keys that were never set read as the empty string, not null.
		return getString(key, "");
	}

	/**
	 *
	 * @param key the key
	 * @return the value
	 */
	private static String getString(String key, String defValue) {
		return getBase().getString(key, defValue);
	}

	/**
	 * 获取Boolean.
	 * 
	 * @param key
	 *            the key
	 * @return Boolean boolean
	 */
	private static boolean getBoolean(String key) {
		// Keys that were never set read as false.
		return getBoolean(key, false);
	}

	/**
	 * 获取Boolean.
	 *
	 * @param key
	 *            the key
	 * @param defValue
	 * @return Boolean boolean
	 */
	private static boolean getBoolean(String key, boolean defValue) {
		return getBase().getBoolean(key, defValue);
	}

	/**
	 * 删除KEY.
	 * 
	 * @param key
	 *            the key
	 */
	private static void removeValue(String key) {
		getBase().edit().remove(key).apply();
	}

	/**
	 * Gets connection time out.
	 *
	 * @return the connection time out
	 */
	public static long getConnectionTimeout() {
		// Until setConnectionTimeout stores a value, the 20-second default is returned.
		long connectionTimeout = getLong(KEY_CONNECTION_TIME_OUT, DEFAULT_CONNECTION_TIME_OUT);
		return connectionTimeout;
	}

	/**
	 * Sets connection time out.
	 *
	 * @param connectionTimeout the connection time out
	 */
	public static void setConnectionTimeout(long connectionTimeout) {
		setValue(KEY_CONNECTION_TIME_OUT, connectionTimeout);
	}
	/**
	 * Gets read time out.
	 *
	 * @return the read time out
	 */
	public static long getReadTimeout() {
		long readTimeout = getLong(KEY_READ_TIME_OUT, DEFAULT_READ_TIME_OUT);
		return readTimeout;
	}

	/**
	 * Sets read time out.
	 *
	 * @param readTimeout the read time out
	 */
	public static void setReadTimeout(long readTimeout) {
		setValue(KEY_READ_TIME_OUT, readTimeout);
	}


	/**
	 * 获取默认缓存模式
	 * @return
     */
	public static boolean isFileCache() {
		boolean fileCache = getBoolean(KEY_FILE_CACHE, DEFAULT_FILE_CACHE);
		return fileCache;
	}

	/**
	 * 设置缓存模式
	 * @param fileCache
     */
	public static void setFileCache(boolean fileCache) {
		setValue(KEY_FILE_CACHE, fileCache);
	}

	/**
	 * 是否使用内存缓存
	 * @return
     */
	public static boolean isMemoryCache() {
		boolean memoryCache = getBoolean(KEY_MEMORY_CACHE, DEFAULT_MEMORY_CACHE);
		return memoryCache;
	}

	/**
	 * 设置内存缓存
	 * @param memoryCache
     */
	public static void setMemoryCache(boolean memoryCache) {
		setValue(KEY_MEMORY_CACHE, memoryCache);
	}

	/**
	 * 是否进行GZIP
	 * @return
     */
	public static boolean isGzip() {
		boolean gzip = getBoolean(KEY_GZIP, DEFAULT_GZIP);
		return gzip;
	}

	/**
	 * 设置GZIP
	 * @param gzip
	 */
	public static void setGzip(boolean gzip) {
		setValue(KEY_GZIP, gzip);
	}
	/**
	 * 获取默认屏幕密度
	 * @return
     */
	public static int getDensityDpi() {
		int densityDpi = getInt(KEY_DENSITY_DPI, DEFAULT_DENSITY_DPI);
		return densityDpi;
	}

	/**
	 * 设置屏幕密度
	 * @param densityDpi
	 */
	public static void setDensityDpi(int densityDpi) {
		setValue(KEY_DENSITY_DPI, densityDpi);
	}

	/**
	 * 获取图片资源比例
	 * @return
     */
	public static int getResDensityDpi() {
		int resDensityDpi = getInt(KEY_RES_DENSITY_DPI, DEFAULT_RES_DENSITY_DPI);
		return resDensityDpi;
	}

	/**
	 * 设置图片资源比例
	 * @param resDensityDpi
     */
	public static void setResDensityDpi(int resDensityDpi) {
		setValue(KEY_RES_DENSITY_DPI, resDensityDpi);
	}

	/**
	 * 获取图片资源后缀
	 * @return
     */
	public static String getResStuff() {
		String resStuff = getString(KEY_RES_STUFF, DEFAULT_RES_STUFF);
		return resStuff;
	}

	/**
	 * 设置图片资源后缀
	 * @param resStuff
     */
	public static void setResStuff(String resStuff) {
		setValue(KEY_RES_STUFF, resStuff);
	}
	/**
	 * https是否验证服务器证书
	 * @return
     */
	public static boolean isHttpsVerifyCertificate() {
		boolean httpsVerifyCertificate = getBoolean(KEY_HTTPS_VERIFY_CERTIFICATE, DEFAULT_HTTPS_VERIFY_CERTIFICATE);
		return httpsVerifyCertificate;
	}

	/**
	 * https是否验证服务器证书
	 * @param httpsVerifyCertificate
     */
	public static void setHttpsVerifyCertificate(boolean httpsVerifyCertificate) {
		setValue(KEY_HTTPS_VERIFY_CERTIFICATE, httpsVerifyCertificate);
	}

	/**
	 * 设备ID
	 * @return
     */
	public static String getDeviceID(){
		// This is the empty string until setDeviceID has stored a value.
		String deviceid = getString(KEY_DEVICE_ID);
		return deviceid;
	}

	/**
	 * 设备ID
	 * @param deviceID
     */
	public static void setDeviceID(String deviceID){
		setValue(KEY_DEVICE_ID,deviceID);
	}

	public static String getAPPVersion(){
		// This is the empty string until setAPPVersion has stored a value.
		String versionName = getString(KEY_APP_VERSION);
		return versionName;
	}

	/**
	 * 设置APP Version
	 * @param versionName
	 */
	public static void setAPPVersion(String versionName){
		setValue(KEY_APP_VERSION,versionName);
	}

	/**
	 * tiny系统设置中是否切换过国际化
	 * @return
     */
	public static boolean isChangeLang(){
		// This is false until setChangeLang(true) has been called.
		boolean islang = getBoolean(KEY_SETTING_LANG, false);
		return islang;
	}

	/**
	 * 设置tiny系统设置中是否切换过国际化
	 * @param isChange
	 */
	public static void setChangeLang(boolean isChange){
		setValue(KEY_SETTING_LANG,isChange);
	}

	/**
	 * 获取默认系统语言
	 * @return
     */
	public static String getSystemLanguage(){
		// This is the empty string until setSystemLanguage has stored a value.
		String system = getString(KEY_SYSTEM_LANGUAGE);
		return system;
	}

	/**
	 * 设置默认系统语言
	 * @param system
	 */
	public static void setSystemLanguage(String system){
		setValue(KEY_SYSTEM_LANGUAGE, system);
	}

	/**
	 * WebView是否接收js调用，默认true
	 * @return
     */
	public static boolean isWebViewAcceptJS(){
		boolean res = getBoolean(KEY_WEBVIEW_ACCEPT_JS, DEFAULT_WEBVIEW_ACCEPT_JS);
		return res;
	}

	/**
	 * 设置WebView是否接收js调用
	 * @param res
     */
	public static void setWebViewcceptJS(boolean res){
		// This stores under the same key that isWebViewAcceptJS reads, where the default is true
		// while unset.
		setValue(KEY_WEBVIEW_ACCEPT_JS, res);
	}
}

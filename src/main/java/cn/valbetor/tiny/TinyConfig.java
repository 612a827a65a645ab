/*
 * Global settings for the framework. Static fields are process-wide switches and defaults read
 * elsewhere. Instance fields configure a single Tiny, as TinyDialog does when it builds its
 * embedded page. Static fields keep their value until code assigns a new one.
 */
package cn.valbetor.tiny;

import android.os.Bundle;

import cn.valbetor.tiny.net.KeyStoreModul;
import cn.valbetor.tiny.util.SignRequestType;

import com.yanzhenjie.permission.Rationale;

import java.io.File;
import java.util.List;
import java.util.Map;

public class TinyConfig {
	public static boolean multiLanguage = false;//如果需使用国际化请把此变量置为true
	public static boolean FollowSystemFont = true;//是否跟随系统字体
	public static boolean externalFonts = false;//是否开启外部字体功能
	public static boolean hidesStatusBar = false;//隐藏系统状态栏
	public static boolean progressable = false;
	public static boolean windowLockCancelable = false;//锁屏窗口是否可以取消
	public static boolean windowCancelable = false;
	public static final String TINY_VERSION = "1.0.0";
	@Deprecated
	public static final String PUBLIC_KEY = "";
	@Deprecated
	public static Map<String, KeyStoreModul> keystoreId = null;//自签名相关配置，此功能将不再用使用
	@Deprecated
	public static String keystoreDefKey = null;//同上
	public static char[] KEYSTORE_PASSWORD = null;//添加证书验证
	public static final int BASE_PORT = 80;
	public static final String BASE_URL = "http://www.vendor.example/";
	/**
	 * lockable, disableDialog, singleNetClient, errorPage, param, frameIndex, navigatorIndex,
	 * DO_NOT_LAYOUT and clipChildren belong to one instance; TinyDialog sets disableDialog,
	 * singleNetClient and frameIndex for its own page.
	 */
	public boolean lockable = true;
	public boolean disableDialog = false;
	public boolean singleNetClient = true;
	public static int embedListId = -1;
	public static long clickInterval = 1000;
	public static final int animationDuration = 200;
	public static final int animationDurationVertical = 400;
	public static final int fragmentDelay = 500;
	public static String requestErrorMsg = null;
	public String errorPage = "";
	public static int FRAGMENT_ID = -1;
	public static String ActivityNotFound_MSG = "未找到相关应用";
	public static boolean ResourceEncrypted = false;
	public static boolean DEBUG_WITH_IDE = false;
	public Object param;
	public int frameIndex;
	public int navigatorIndex;
	public static Bundle savedInstanceState = null;
	public boolean DO_NOT_LAYOUT = false;
	public boolean clipChildren = true;
	public static boolean PAD_MODE = false;
	public static int CONTENT_VIEW_ID = -1;
	public static int IM_PAGE_INDEX = 1;
	public static boolean USE_TINY_FRAME = false;
	public static int LOCK_DELAY = 500;
	public static int PRESENT_DELAY = 500;
	/**
	 * Resource id read from the generated R class when TinyConfig is initialized.
	 */
	public static int INPUT_CLEAR_DRAWABLE = R.drawable.input_clear_button;
	public static boolean ENCODE_URL = false;
	public static int STATUS_BAR_COLOR = 0;
	public static boolean USE_GOOGLE_MAP = false;
	public static boolean Support_Appium = true;
	/**
	 * When false, TinyDialog skips its 40-second forced dismissal.
	 */
	public static boolean USE_LOCK_TIMEOUT = true;
	/**
	 * Rationale callbacks from the permission library; each stays null until the app assigns one.
	 */
	public static Rationale<List<String>> permission = null;
	public static Rationale<List<String>> setting = null;
	public static Rationale<Void> overlay = null;
	public static Rationale<File> install = null;
	/**
	 * Dim level behind TinyDialog's window, from 0 for none to 1 for fully dark.
	 */
	public static float dimAmount = 0.6f;
	public static boolean encrypt = false; //控制发送参数及解析返回结果是否加密
	public static SignRequestType signRequest = SignRequestType.NULL;
	public static String APP_BASE_URL = "http://p.app.example:9000/demo_key/";
	public static boolean LabelIgnoreLeading = false;
	public static boolean AllowUseMD5 = true;
}

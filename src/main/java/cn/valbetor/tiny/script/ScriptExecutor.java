/*
 * Builds the JavaScript API of one V8 runtime and then runs scripts and callbacks against it. On
 * construction, Java helper objects are bound to global names in two shapes. Some are plain global
 * objects whose properties call Java methods. Others are constructor functions whose prototype
 * carries the methods, so scripts write `new X()` and then call X's methods. The runtime, document
 * and context passed in are shared by the helpers. The Window helper is kept so destory can stop
 * its timers and notifications later. execute and call are the entry points afterwards; both turn
 * script failures into a log entry and, when TinyLog.DEBUG is set, a toast.
 */
package cn.valbetor.tiny.script;

import android.content.Context;
import android.widget.Toast;

import cn.valbetor.tiny.Tiny;
import cn.valbetor.tiny.TinyContext;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.tml.dom.impl.TmlDocument;
import cn.valbetor.tiny.tml.dom.impl.TmlElement;
import cn.valbetor.tiny.util.ToastUtil;
import cn.valbetor.tiny.util.support.ScriptClassUtils;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Registers the native objects exposed to scripts and runs script code.
 */
public class ScriptExecutor {
	
	/**
	 * Log tag used by every TinyLog call in this class.
	 */
	public final static String TAG = "ScriptExecutor";

	private final TinyContext tinyContext;
	/**
	 * The runtime every binding is registered on; execute checks that it is neither null nor
	 * released, and call also checks that it is not undefined.
	 */
	private V8 v8;
	/**
	 * Parsed page handed to the Document, Request, QuickLook and Shake helpers, so it must be
	 * assigned before init runs.
	 */
	private TmlDocument document;
	/**
	 * Assigned only by initWindow; it stays null if init fails before that step, which is why
	 * destory checks it.
	 */
	private Window window;

	public ScriptExecutor(TmlDocument document, TinyContext tinyContext, V8 v8) {
		this.document = document;
		this.tinyContext = tinyContext;
		this.v8 = v8;
		// init runs last so that document, tinyContext and v8 are already assigned when the
		// helpers built there read them.
		init();
	}

	private void init() {
		// One try covers every step, so the first step that throws stops all the steps after it;
		// the order here decides which globals still get registered when something fails.
		try {
			this.initActionSheet();
			this.initMutiMenu();
			this.initConsole();
			this.initDataBase();
			this.initDocument();
			this.initEncrypt();
			this.initMutiPicker();
			this.initPermission();
			this.initResource();
			this.initFileManager();
			this.initPage();
			this.initRequest();
			this.initSystem();
			this.initWindow();
			this.initQuickLook();
			this.initJSONParser();
			this.initShake();
			this.initSMS();
			this.initSpeechRecognition();

			// These two classes are added to Tiny's embed list before _initScriptEmbedClass walks
			// Tiny.getScriptEmbedClasses().
			Tiny.defineScriptEmbedClass(CalendarEvent.class);
			Tiny.defineScriptEmbedClass(LocalNotificationPlus.class);

			this._initScriptEmbedClass();
		} catch (Exception e) {
			// Only a stack trace is printed; the executor is still built, holding whatever globals
			// were registered before the failure.
			e.printStackTrace();
		}
	}

	private void _initScriptEmbedClass() {
		// Each class gets its own try, so a class that fails its checks or registration is logged
		// and the remaining classes are still registered.
		for (Class<?> scriptEmbedClass : Tiny.getScriptEmbedClasses()) {
			try {
				this.createScriptEmbedClass(v8, scriptEmbedClass);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Instantiates one script class through its no-arg constructor and exposes it as a global
	 * JavaScript constructor named by its getClassName() result. Fields and methods are found by
	 * reflection. The class therefore needs public fields named v8 and tiny, and must declare
	 * getClassName itself. Any missing member throws to the caller's per-class catch.
	 */
	private <T> void createScriptEmbedClass(V8 v8, Class<T> scriptClass)
			throws Exception {
		ScriptClassUtils.checkScriptClass(scriptClass);
		Constructor<?> ctor = ScriptClassUtils.findNoArgConstructor(scriptClass);
		// One instance backs every JavaScript object later made with new, so any state kept in its
		// Java fields is shared by all of them.
		Object ins = ctor.newInstance();
		// getField only sees public fields, declared or inherited; a missing one throws
		// NoSuchFieldException and this class is skipped.
		Field v8Field = scriptClass.getField("v8");
		v8Field.setAccessible(true);
		v8Field.set(ins, v8);
		Field tinyField = scriptClass.getField("tiny");
		tinyField.setAccessible(true);
		tinyField.set(ins, tinyContext.getTiny());
		// Instances of ScriptEmbedObject are kept in the Tiny object's scriptEmbedObjects list
		// after v8 and tiny are injected, and they remain there even if a later step in this
		// method throws.
		if (ins instanceof ScriptEmbedObject) {
			tinyContext.getTiny().scriptEmbedObjects.add((ScriptEmbedObject) ins);
		}
		// getDeclaredMethod ignores inherited methods, so getClassName must be declared in
		// scriptClass itself.
		Method getClassNameMethod = scriptClass
				.getDeclaredMethod("getClassName");
		String className = (String) getClassNameMethod.invoke(ins);
		// The Java method init becomes a global function named className; with includeReceiver
		// true, J2V8 passes the calling JavaScript object as the first, V8Object, argument.
		v8.registerJavaMethod(ins, "init", className, new Class[] {
				V8Object.class, String[].class }, true);
		V8Object v8Obj = v8.getObject(className);
		// Evaluating className.prototype fetches the prototype object of the function just
		// registered; methods put on it are inherited by objects created with new className().
		V8Object prototype = v8.executeObjectScript(className + ".prototype");
		Method[] methods = scriptClass.getDeclaredMethods();
		TinyLog.i(TAG, scriptClass.getSimpleName() + "-" + className);
		// Only declared methods whose name starts with neither get nor access, and whose first
		// parameter type prints as com.eclipsesource.v8.V8Object, are exposed. For example,
		// show(V8Object, String) is registered under the name show. getTitle(V8Object), close()
		// and onTap(V8Function) are all skipped.
		for (Method method : methods) {
			Class<?>[] argsClass = method.getParameterTypes();
			if (!method.getName().toString().startsWith("get") && !method.getName().toString().startsWith("access") && argsClass != null
					&& argsClass.length > 0
					&& argsClass[0].toString().contains("com.eclipsesource.v8.V8Object")) {
				TinyLog.d(TAG, "registerJavaMethod:" + method.getName());
				// Registered with includeReceiver true, so the V8Object parameter receives the
				// calling JavaScript object and the remaining parameters take the script's
				// arguments in order.
				prototype.registerJavaMethod(ins, method.getName(),
						method.getName(), argsClass, true);
			}
		}
		// Setting the prototype on the constructor function itself lets scripts call the same
		// methods directly on className as well as on its instances.
		v8Obj.setPrototype(prototype);
		// Only the Java handles are released; the JavaScript objects stay reachable through the
		// global name.
		v8Obj.release();
		prototype.release();
	}

	private void initSpeechRecognition() {
		// Follows the same constructor-plus-prototype pattern as createScriptEmbedClass, with the
		// method list written out; each method here receives the JavaScript receiver as its
		// V8Object argument.
		SpeechRecognition speechRecognition = new SpeechRecognition(tinyContext, v8);
		v8.registerJavaMethod(speechRecognition, "init", "SpeechRecognition", new Class[]{V8Object.class, String[].class}, true);
		V8Object speechRecognitionObj = v8.getObject("SpeechRecognition");
		V8Object prototype = v8.executeObjectScript("SpeechRecognition.prototype");
		prototype.registerJavaMethod(speechRecognition, "start", "start", new Class[]{V8Object.class}, true);
		prototype.registerJavaMethod(speechRecognition, "stop", "stop", new Class[]{V8Object.class}, true);
		prototype.registerJavaMethod(speechRecognition, "isSupport", "isSupport", new Class[]{V8Object.class}, true);

		speechRecognitionObj.setPrototype(prototype);
		speechRecognitionObj.release();
		prototype.release();
	}

	private void initSMS() {
		SMS sms = new SMS(tinyContext);
		v8.registerJavaMethod(sms, "init", "SMS", new Class[]{V8Object.class, String[].class});
		V8Object smsObj = v8.getObject("SMS");
		V8Object prototype = v8.executeObjectScript("SMS.prototype");
		// send receives its JavaScript receiver; the single SMS instance serves every JavaScript
		// SMS object.
		prototype.registerJavaMethod(sms, "send", "send", new Class[]{V8Object.class}, true);

		smsObj.setPrototype(prototype);
		smsObj.release();
		prototype.release();
	}

	private void initEncrypt() {
		// One Encrypt instance backs every JavaScript Encrypt object made with new.
		Encrypt encrypt = new Encrypt();
		v8.registerJavaMethod(encrypt, "init", "Encrypt", new Class[] {
				V8Object.class, String[].class });
		V8Object encryptObj = v8.getObject("Encrypt");
		V8Object prototype = v8.executeObjectScript("Encrypt.prototype");
		// These methods are registered without includeReceiver, so each Java method gets only the
		// script's arguments. J2V8 resolves each method by name and these exact parameter types. A
		// list that does not match the Java signature throws here, and init's single catch then
		// skips every later step.
		prototype.registerJavaMethod(encrypt, "fileMD5", "fileMD5", new Class[]{String.class});
		prototype.registerJavaMethod(encrypt, "md5", "md5", new Class[] {
				String.class, });
		prototype.registerJavaMethod(encrypt, "SHA256", "SHA256", new Class[] {
				String.class, });
		prototype.registerJavaMethod(encrypt, "FileSHA256", "FileSHA256", new Class[]{String.class});
		prototype.registerJavaMethod(encrypt, "base64Encode", "base64Encode", new Class[] {
				String.class, });
		prototype.registerJavaMethod(encrypt, "base64Decode", "base64Decode", new Class[] {
				String.class, });
		// rsaEncode's first parameter is Object while rsaDecode's is String; each list must track
		// its Java signature exactly.
		prototype.registerJavaMethod(encrypt, "rsaEncode", "rsaEncode", new Class[] {
				Object.class, String.class,String[].class });
		prototype.registerJavaMethod(encrypt, "rsaDecode", "rsaDecode", new Class[] {
				String.class, String.class,String[].class });
		prototype.registerJavaMethod(encrypt, "rsaSign", "rsaSign", new Class[] {
				String.class, String.class });
		prototype.registerJavaMethod(encrypt, "rsaVerify", "rsaVerify", new Class[] {
				String.class, String.class,String.class });
		prototype.registerJavaMethod(encrypt, "threeDesEncode", "threeDesEncode", new Class[] {
				String.class,String.class });
		prototype.registerJavaMethod(encrypt, "threeDesDecode", "threeDesDecode", new Class[] {
				String.class,String.class });
		prototype.registerJavaMethod(encrypt, "desEncode", "desEncode",new Class[] {
				String.class, String.class });
		prototype.registerJavaMethod(encrypt, "urlEncode", "urlEncode", new Class[] {
				String.class });
		prototype.registerJavaMethod(encrypt, "urlDecode", "urlDecode", new Class[] {
				String.class });
		prototype.registerJavaMethod(encrypt, "tinySign", "tinySign", new Class[] {
				String.class,String.class });
		// The AES and GCM calls each take a single String[] parameter rather than separate
		// strings.
		prototype.registerJavaMethod(encrypt, "aesEncode", "aesEncode", new Class[] {
				String[].class });
		prototype.registerJavaMethod(encrypt, "aesDecode", "aesDecode", new Class[] {
				String[].class });
		prototype.registerJavaMethod(encrypt, "gcmEncode", "gcmEncode", new Class[] {
				String[].class });
		prototype.registerJavaMethod(encrypt, "gcmDecode", "gcmDecode", new Class[] {
				String[].class });
		encryptObj.setPrototype(prototype);
		encryptObj.release();
		prototype.release();
	}

	private void initPage() {
		// This Page is the page-level helper; the frame Page class is exposed separately as
		// FramePage in _initWindowEmbedClass, so the two global names do not collide.
		Page page = new Page();
		v8.registerJavaMethod(page, "init", "Page", new Class[] {
				V8Object.class, String[].class }, true);
		V8Object pageObj = v8.getObject("Page");
		V8Object prototype = v8.executeObjectScript("Page.prototype");
		prototype.registerJavaMethod(page, "setStyle", "setStyle", new Class[] {
				String.class, String.class });
		pageObj.setPrototype(prototype);
		pageObj.release();
		prototype.release();
	}

	private void initRequest() {
		// Request also gets the document; send receives its JavaScript receiver, while addHeader
		// takes only its two strings.
		Request request = new Request(tinyContext, document);
		v8.registerJavaMethod(request, "init", "Request", new Class[] {
				V8Object.class, String[].class });
		V8Object requestObj = v8.getObject("Request");
		V8Object prototype = v8.executeObjectScript("Request.prototype");
		prototype.registerJavaMethod(request, "send", "send", new Class[] {
				V8Object.class }, true);
		prototype.registerJavaMethod(request, "addHeader", "addHeader",
				new Class[] { String.class, String.class });
		requestObj.setPrototype(prototype);
		requestObj.release();
		prototype.release();
	}

	private void initMutiPicker() {
		// show receives the JavaScript receiver; the picker is built with the context and the
		// runtime.
		MutiPicker mutiPicker = new MutiPicker(tinyContext, v8);
		v8.registerJavaMethod(mutiPicker, "init", "MutiPicker", new Class[] {
				V8Object.class, String[].class });
		V8Object mutiPickerObj = v8.getObject("MutiPicker");
		V8Object prototype = v8.executeObjectScript("MutiPicker.prototype");
		prototype.registerJavaMethod(mutiPicker, "show", "show", new Class[] {
				V8Object.class }, true);
		mutiPickerObj.setPrototype(prototype);
		mutiPickerObj.release();
		prototype.release();
	}

	private void initPermission() {
		Permission permission = new Permission(tinyContext, v8);
		// Unlike the constructor-style helpers, Permission is a plain global object: scripts call
		// Permission.hasPermission(...) directly and make no instances.
		V8Object object = new V8Object(v8);
		v8.add("Permission", object);
		object.registerJavaMethod(permission, "hasPermission", "hasPermission", new Class[]{String[].class}, true);
		// requestRuntimePermission and requestOverlayPermission take script functions as their
		// first two arguments; only the runtime variant also takes permission names.
		object.registerJavaMethod(permission, "requestRuntimePermission", "requestRuntimePermission", new Class[]{V8Function.class,V8Function.class,String[].class});
		object.registerJavaMethod(permission, "requestOverlayPermission", "requestOverlayPermission", new Class[]{V8Function.class,V8Function.class});
		// Releasing after the methods are added is enough, because the global name Permission
		// keeps the object alive in JavaScript.
		object.release();
	}

	private void initResource() {
		Resource resource = new Resource(tinyContext, v8);
		V8Object object = new V8Object(v8);
		v8.add("Resource", object);
		object.registerJavaMethod(resource, "checkUpdate", "checkUpdate", new Class[] {V8Function.class});
		// An empty type list means the Java cancelUpdate must be a public method with no
		// parameters.
		object.registerJavaMethod(resource, "cancelUpdate", "cancelUpdate", new Class[] {});
		object.release();
	}

	private void initFileManager() {
		// FileManager is built without the context or runtime and is exposed as a plain global
		// object.
		FileManager fileManager = new FileManager();
		V8Object object = new V8Object(v8);
		v8.add("FileManager", object);
		object.registerJavaMethod(fileManager, "deleteFile", "deleteFile",new Class[]{String.class});
		object.registerJavaMethod(fileManager, "fileExists", "fileExists",new Class[]{String.class});
		object.release();
	}

	private void initWindow() {
		// The instance is kept in the field so that getWindow and destory reach the same object
		// that scripts call.
		window = new Window(tinyContext, v8);
		V8Object object = new V8Object(v8);
		// Scripts call each method below as window.name(...); every JavaScript name equals its
		// Java method name.
		v8.add("window", object);
		object.registerJavaMethod(window, "assign", "assign", new Class[] { String.class });
		object.registerJavaMethod(window, "open", "open", new Class[] {String.class, Object.class,Object.class, Object[].class });
		object.registerJavaMethod(window, "close", "close", new Class[] {});
		object.registerJavaMethod(window, "startVibrate", "startVibrate", new Class[] { String.class });
		object.registerJavaMethod(window, "stopVibrate", "stopVibrate", new Class[] {});
		object.registerJavaMethod(window, "playAudio", "playAudio", new Class[] {V8Object.class,V8Function.class });
		object.registerJavaMethod(window, "stopAudio", "stopAudio", new Class[] {});
		object.registerJavaMethod(window, "addNotification", "addNotification", new Class[] {String.class ,V8Function.class});
		object.registerJavaMethod(window, "postNotification", "postNotification", new Class[] {String.class,Object.class });
		object.registerJavaMethod(window, "deleteNotification", "deleteNotification", new Class[] {});
		object.registerJavaMethod(window, "info", "info", new Class[] {Object.class});
		object.registerJavaMethod(window, "alert", "alert", new Class[] {Object.class,V8Function[].class });
		object.registerJavaMethod(window, "confirm", "confirm", new Class[] {Object.class ,V8Function.class});
		object.registerJavaMethod(window, "saveValue", "saveValue", new Class[] {String.class,Object.class,Object.class});
		object.registerJavaMethod(window, "loadValue", "loadValue", new Class[] {String.class ,Object.class});
		object.registerJavaMethod(window, "removeValue", "removeValue", new Class[] {String.class,Object.class });
		object.registerJavaMethod(window, "closeKeyBoard", "closeKeyBoard", new Class[] {});
		object.registerJavaMethod(window, "openKeyBoard", "openKeyBoard", new Class[] {});
		object.registerJavaMethod(window, "tel", "tel", new Class[] {Object.class});
		object.registerJavaMethod(window, "lang", "lang", new Class[] {Object.class,Object[].class });
		object.registerJavaMethod(window, "setLang", "setLang", new Class[] {Object.class });
		object.registerJavaMethod(window, "readLang", "readLang", new Class[] {});
		object.registerJavaMethod(window, "back", "back", new Class[] {String[].class});
		object.registerJavaMethod(window, "lock", "lock", new Class[] {});
		object.registerJavaMethod(window, "unlock", "unlock", new Class[] {});
		object.registerJavaMethod(window, "camera", "camera",new Class[] {V8Object.class,V8Function.class,V8Function.class});
		object.registerJavaMethod(window, "photo", "photo",new Class[] {V8Object.class,V8Function.class,V8Function.class});
		object.registerJavaMethod(window, "beginRecording", "beginRecording",new Class[] {V8Object.class});
		object.registerJavaMethod(window, "stopRecording", "stopRecording",new Class[] {V8Function.class});
		object.registerJavaMethod(window, "video", "video",new Class[] {V8Object.class,V8Function.class,V8Function.class});
		object.registerJavaMethod(window, "audio", "audio",new Class[] {V8Object.class,V8Function.class,V8Function.class});
		// setInterval and setTimeout take a long delay, while clearInterval takes an int.
		object.registerJavaMethod(window, "setInterval", "setInterval", new Class[] {V8Function.class,long.class });
		object.registerJavaMethod(window, "clearIntervals", "clearIntervals", new Class[] {});
		object.registerJavaMethod(window, "clearInterval", "clearInterval", new Class[] {int.class});
		object.registerJavaMethod(window, "setTimeout", "setTimeout", new Class[] {V8Function.class,long.class });
		object.registerJavaMethod(window, "mapNavigation", "mapNavigation",new Class[]{String.class,String.class,String.class});
		object.registerJavaMethod(window, "param", "param", new Class[]{});
		object.registerJavaMethod(window, "setRsaPublickKey", "setRsaPublickKey", new Class[]{String.class});
		object.registerJavaMethod(window, "copyToPasteboard", "copyToPasteboard", new Class[]{String.class});
		object.registerJavaMethod(window, "contact", "contact", new Class[]{V8Function.class,V8Function.class});
		object.registerJavaMethod(window, "allContact", "allContact", new Class[]{V8Function.class});
		object.registerJavaMethod(window, "setStatusBar", "setStatusBar", new Class[]{V8Object.class});
		object.registerJavaMethod(window, "addEventListener", "addEventListener", new Class[]{String.class,V8Function.class});
		object.registerJavaMethod(window, "setSoftInputMode", "setSoftInputMode", new Class[] {String.class });
		object.registerJavaMethod(window, "invisibleStatusBar", "invisibleStatusBar", new Class[]{String.class});
		object.registerJavaMethod(window, "fullScreen", "fullScreen", new Class[]{String.class});
		object.registerJavaMethod(window, "exitApp", "exitApp", new Class[]{});
		object.registerJavaMethod(window, "doCrash", "doCrash", new Class[]{});
		object.registerJavaMethod(window, "fileIsExists", "fileIsExists", new Class[]{String.class});
		object.registerJavaMethod(window, "deleteDir", "deleteDir", new Class[]{String.class});
		object.registerJavaMethod(window, "isImage", "isImage", new Class[]{String.class});
		object.registerJavaMethod(window, "deleteFile", "deleteFile", new Class[]{String.class});
		object.registerJavaMethod(window, "addKeyBoardListener", "addKeyBoardListener", new Class[]{Object.class});
		// The frame objects are attached to window before release, since release drops this Java
		// handle.
		_initWindowEmbedClass(object);
		object.release();
	}

	/**
	 * Exposes the frame classes from Tiny.getWindowEmbedClasses() as FramePage, Tabbar and
	 * Navigator constructors, then builds one instance of each under window.page. Classes are
	 * matched by full name, so any other class in the list is constructed but never registered.
	 * The parameter v8Console receives the window object from initWindow.
	 */
	private void _initWindowEmbedClass(V8Object v8Console) {
		try {
			for (Class<?> embedClass : Tiny.getWindowEmbedClasses()) {
				Constructor<?>[] ctors = embedClass.getDeclaredConstructors();
				Constructor<?> ctor = null;
				// The loop stops at the first declared constructor with exactly one parameter;
				// that constructor is made accessible and given this frame's object.
				for (int i = 0; i < ctors.length; i++) {
					ctor = ctors[i];
					if (ctor.getGenericParameterTypes().length == 1) {
						break;
					}
				}
				if (ctor != null) {
					ctor.setAccessible(true);
					// The argument is the Tiny.frameThreadLocal entry for this context's
					// frameIndex, so the instance is tied to the frame whose index this runtime's
					// config holds.
					final Object obj = ctor.newInstance(Tiny.frameThreadLocal.get(tinyContext.getTinyConfig().frameIndex));
					TinyLog.d(TAG,tinyContext.getBaseURL()+" get frameIndex:"+tinyContext.getTinyConfig().frameIndex);
					TinyLog.i(TAG,embedClass.getName());
					if (embedClass.getName().equals(
							"cn.valbetor.tiny.frame.script.Page")) {
						// Registered as FramePage rather than Page because initPage has already
						// bound the global Page.
						v8.registerJavaMethod(obj, "init", "FramePage",
								new Class[] { V8Object.class, String[].class });
						final V8Object v8Obj = v8.getObject("FramePage");
						final V8Object prototype = v8
								.executeObjectScript("FramePage.prototype");
						prototype.registerJavaMethod(obj, "present", "present",
								new Class[] { V8Object.class });
						prototype
								.registerJavaMethod(obj, "dismiss", "dismiss",
										new Class[] { V8Object.class });
						prototype.registerJavaMethod(obj, "openDrawer",
								"openDrawer", new Class[] { String.class });
						prototype.registerJavaMethod(obj, "closeDrawer",
								"closeDrawer", new Class[] {});
						v8Obj.setPrototype(prototype);
						v8Obj.release();
						prototype.release();
					}
					if (embedClass.getName().equals(
							"cn.valbetor.tiny.frame.script.Tabbar")) {
						v8.registerJavaMethod(obj, "init", "Tabbar",
								new Class[] { V8Object.class, String[].class });
						final V8Object v8Obj = v8.getObject("Tabbar");
						final V8Object prototype = v8
								.executeObjectScript("Tabbar.prototype");
						// selectIndex is registered without the receiver and takes a primitive
						// int.
						prototype.registerJavaMethod(obj, "selectIndex", "selectIndex",new Class[] { int.class});
						v8Obj.setPrototype(prototype);
						v8Obj.release();
						prototype.release();
					}
					if (embedClass.getName().equals(
							"cn.valbetor.tiny.frame.script.Navigator")) {
						v8.registerJavaMethod(obj, "init", "Navigator",
								new Class[] { V8Object.class, String[].class });
						final V8Object v8Obj = v8.getObject("Navigator");
						final V8Object prototype = v8
								.executeObjectScript("Navigator.prototype");
						// navigatorIndex is a plain value on the prototype, so every Navigator
						// instance reads the same index taken from this context's config.
						prototype.add("navigatorIndex",tinyContext.getTinyConfig().navigatorIndex);
						TinyLog.d(TAG, "add navigatorIndex:"+tinyContext.getTinyConfig().navigatorIndex);
						// The navigation calls all take the receiver plus one V8Object argument.
						prototype.registerJavaMethod(obj, "push", "push",
								new Class[] { V8Object.class, V8Object.class },
								true);
						prototype.registerJavaMethod(obj, "pop", "pop",
								new Class[] { V8Object.class, V8Object.class },
								true);
						prototype.registerJavaMethod(obj, "popToTop",
								"popToTop", new Class[] { V8Object.class,
										V8Object.class }, true);
						prototype.registerJavaMethod(obj, "popToPage",
								"popToPage", new Class[] { V8Object.class,
										V8Object.class }, true);
						prototype.registerJavaMethod(obj, "load", "load",
								new Class[] { V8Object.class, V8Object.class },
								true);
						v8Obj.setPrototype(prototype);
						v8Obj.release();
						prototype.release();
					}
				}
			}
			// These three scripts need the constructors registered above. If one is missing, the
			// script throws, the catch below logs only the message, and window.page is never set.
			V8Object page = v8
					.executeObjectScript("new FramePage();");
			V8Object navigator = v8
					.executeObjectScript("new Navigator();");
			V8Object tabbar = v8
					.executeObjectScript("new Tabbar();");
			// The result is window.page with navigator, tabBar and frame properties, where
			// frame.navigator is the same object as page.navigator.
			V8Object frame = new V8Object(v8);
			frame.add("navigator", navigator);
			v8Console.add("page", page);
			page.add("navigator", navigator);
			page.add("tabBar", tabbar);
			page.add("frame", frame);
			// Release comes after every add, since the JavaScript properties now hold the objects.
			tabbar.release();
			navigator.release();
			page.release();
			frame.release();
		} catch (Exception e) {
			// Only the message is logged here, without a stack trace.
			TinyLog.w(TAG, e.getMessage());
		}
	}

	private void initSystem() {
		// Inside this package, System refers to the package's own class, which shadows
		// java.lang.System; any use of java.lang.System in this file would need the full name.
		System system = new System(tinyContext,v8);
		V8Object object = new V8Object(v8);
		v8.add("system", object);
		object.registerJavaMethod(system,"version","version",new Class[]{});
		object.registerJavaMethod(system,"resourceVersion","resourceVersion",new Class[]{});
		object.registerJavaMethod(system,"copyToPasteboard","copyToPasteboard",new Class[]{String.class});
		object.registerJavaMethod(system,"info","info", new Class[]{});
		object.registerJavaMethod(system,"setResourceVersion","setResourceVersion", new Class[]{Object.class});
		// checkRoot, getFileData and getEncryptFileData take an Object[] parameter; the other
		// calls take fixed types or none.
		object.registerJavaMethod(system,"checkRoot","checkRoot",new Class[]{Object[].class});
		object.registerJavaMethod(system,"checkEmulator","checkEmulator",new Class[]{});
		object.registerJavaMethod(system,"setSkin","setSkin",new Class[]{String.class});
		object.registerJavaMethod(system,"getRatio","getRatio",new Class[]{});
		object.registerJavaMethod(system,"macAddress", "macAddress",new Class[]{});
		object.registerJavaMethod(system,"imei", "imei",new Class[]{});
		object.registerJavaMethod(system,"SN", "SN",new Class[]{});
		object.registerJavaMethod(system,"setAESKey", "setAESKey",new Class[]{String.class});
		object.registerJavaMethod(system,"setAESIv", "setAESIv",new Class[]{String.class});
		object.registerJavaMethod(system,"getAESKey", "getAESKey",new Class[]{});
		object.registerJavaMethod(system,"getAESIv", "getAESIv",new Class[]{});
		object.registerJavaMethod(system,"getFileData", "getFileData",new Class[]{Object[].class});
		object.registerJavaMethod(system,"getEncryptFileData", "getEncryptFileData",new Class[]{Object[].class});
		object.registerJavaMethod(system,"encryptFile", "encryptFile",new Class[]{Object.class});
		object.registerJavaMethod(system,"limitScreenShot","limitScreenShot",new Class[]{});
		object.registerJavaMethod(system,"allowScreenShot","allowScreenShot",new Class[]{});
		object.registerJavaMethod(system,"lang","lang",new Class[]{});
		object.registerJavaMethod(system,"getRSAInfo", "getRSAInfo", new Class[]{Object.class});
		object.registerJavaMethod(system,"checkScreenLock", "checkScreenLock",new Class[]{});
		object.registerJavaMethod(system,"chooseScreenLock", "chooseScreenLock",new Class[]{V8Function.class});
		object.registerJavaMethod(system,"getTinyConfig", "getTinyConfig",new Class[]{});
		object.release();
	}

    /**
     * 注册document对象
     */
	private void initDocument() {
		// The JavaScript document wraps the TmlDocument held by this executor, so element lookups
		// and creation act on that tree.
		Document documentJsObject = new Document(document,v8);
		V8Object object = new V8Object(v8);
		v8.add("document", object);
		object.registerJavaMethod(documentJsObject, "addEventListener", "addEventListener", new Class[]{String.class,V8Function.class});
		object.registerJavaMethod(documentJsObject, "getDocumentElement", "getDocumentElement", new Class[]{});
		// getElementById takes Object, so the id may be any script value; getElementsByTagName and
		// createElement take String.
		object.registerJavaMethod(documentJsObject, "getElementById","getElementById", new Class[] {Object.class });
		object.registerJavaMethod(documentJsObject, "getElementsByTagName","getElementsByTagName", new Class[] { String.class });
		object.registerJavaMethod(documentJsObject, "createElement","createElement", new Class[] { String.class });
		object.registerJavaMethod(documentJsObject, "createTextNode", "createTextNode",new Class[] { Object.class });
		object.release();
	}

    /**
     * 注册console对象
     */
	private void initConsole() {
		Console consoleJsObject = new Console();
		// The console defines only print, log and logToSD, each taking one Object argument.
		V8Object v8Console = new V8Object(v8);
		v8.add("console", v8Console);
		v8Console.registerJavaMethod(consoleJsObject, "print", "print", new Class[] { Object.class });
		v8Console.registerJavaMethod(consoleJsObject, "log", "log", new Class[] { Object.class });
		v8Console.registerJavaMethod(consoleJsObject, "logToSD", "logToSD", new Class[] { Object.class });
		v8Console.release();
	}

	private void initJSONParser() {
		// parseFromString receives its JavaScript receiver plus the string to parse.
		JSONParser jsonParser = new JSONParser(tinyContext, v8);
		v8.registerJavaMethod(jsonParser, "init", "JSONParser",
				new Class[] { V8Object.class, String[].class }, true);
		V8Object jsonParserObj = v8.getObject("JSONParser");
		V8Object prototype = v8.executeObjectScript("JSONParser.prototype");
		prototype.registerJavaMethod(jsonParser, "parseFromString",
				"parseFromString",
				new Class[] { V8Object.class, String.class }, true);
		jsonParserObj.setPrototype(prototype);
		jsonParserObj.release();
		prototype.release();
	}

	private void initDataBase(){
		// Each SQL call takes the receiver, the statement, a second string for the WithParams
		// variants, and a V8Function callback last.
		DataBase dataBase = new DataBase(tinyContext, v8);
		v8.registerJavaMethod(dataBase, "init", "DataBase",
				new Class[] { V8Object.class, String[].class }, true);
		V8Object dataBaseObj = v8.getObject("DataBase");
		V8Object prototype = v8.executeObjectScript("DataBase.prototype");
		prototype.registerJavaMethod(dataBase, "executeSql",
				"executeSql",
				new Class[] { V8Object.class,String.class,V8Function.class }, true);
		prototype.registerJavaMethod(dataBase, "executeSqlWithParams",
				"executeSqlWithParams",
				new Class[] { V8Object.class,String.class,String.class,V8Function.class }, true);
		prototype.registerJavaMethod(dataBase, "selectSql",
				"selectSql",
				new Class[] { V8Object.class,String.class,V8Function.class }, true);
		prototype.registerJavaMethod(dataBase, "selectSqlWithParams",
				"selectSqlWithParams",
				new Class[] { V8Object.class,String.class,String.class,V8Function.class }, true);
		dataBaseObj.setPrototype(prototype);
		dataBaseObj.release();
		prototype.release();
	}

	private void initQuickLook() {
		QuickLook quickLook = new QuickLook(tinyContext, document, v8);
		v8.registerJavaMethod(quickLook, "init", "QuickLook", new Class[] {
				V8Object.class, String[].class }, true);
		V8Object quickLookObj = v8.getObject("QuickLook");
		V8Object prototype = v8.executeObjectScript("QuickLook.prototype");
		// open receives the receiver plus one V8Object argument.
		prototype.registerJavaMethod(quickLook, "open", "open", new Class[] {
				V8Object.class, V8Object.class }, true);
		quickLookObj.setPrototype(prototype);
		quickLookObj.release();
		prototype.release();
	}

	private void initShake() {
		Shake shake = new Shake(tinyContext, document, v8);
		v8.registerJavaMethod(shake, "init", "Shake", new Class[] {
				V8Object.class, String[].class }, true);
		V8Object shakeObj = v8.getObject("Shake");
		V8Object prototype = v8.executeObjectScript("Shake.prototype");
		// start and stop both receive only the JavaScript receiver.
		prototype.registerJavaMethod(shake, "start", "start", new Class[] {
				V8Object.class }, true);
		prototype.registerJavaMethod(shake, "stop", "stop", new Class[] {
				V8Object.class }, true);
		shakeObj.setPrototype(prototype);
		shakeObj.release();
		prototype.release();
	}

	private void initActionSheet() {
		ActionSheet actionSheet = new ActionSheet(tinyContext,v8);
		v8.registerJavaMethod(actionSheet, "init", "ActionSheet",
				new Class[] { V8Object.class, String[].class });
		V8Object actionSheetObj = v8.getObject("ActionSheet");
		V8Object prototype = v8.executeObjectScript("ActionSheet.prototype");
		// show receives only the JavaScript receiver.
		prototype.registerJavaMethod(actionSheet, "show", "show",
				new Class[] { V8Object.class },true);
		actionSheetObj.setPrototype(prototype);
		actionSheetObj.release();
		prototype.release();
	}

	private void initMutiMenu(){
		MutiMenu mutiMenu = new MutiMenu(tinyContext,v8);
		v8.registerJavaMethod(mutiMenu, "init", "MutiMenu",
				new Class[] { V8Object.class, String[].class });
		V8Object mutiMenuObj = v8.getObject("MutiMenu");
		V8Object prototype = v8.executeObjectScript("MutiMenu.prototype");
		prototype.registerJavaMethod(mutiMenu, "show", "show",
				new Class[] { V8Object.class },true);
		prototype.registerJavaMethod(mutiMenu, "close", "close",
				new Class[] { V8Object.class },true);
		// setSelectIndex takes a boxed Integer, unlike Tabbar's selectIndex, which takes a
		// primitive int.
		prototype.registerJavaMethod(mutiMenu, "setSelectIndex", "setSelectIndex",
				new Class[] { V8Object.class,Integer.class },true);
		mutiMenuObj.setPrototype(prototype);
		mutiMenuObj.release();
		prototype.release();
	}



	/**
	 * 获取window对象
	 */
	public Window getWindow() {
		// Returns null until initWindow has run, and stays null if init stopped before that step.
		return window;
	}

	/**
	 * destory release window object
	 */
	public void destory() {
		// Stops the Window's intervals, removes its notifications and unsubscribes it; nothing in
		// this class releases the V8 runtime itself.
		if (window != null) {
			window.clearIntervals();
			window.deleteNotification();
			window.unSubscribe();
		}
	}

	public void call(V8Function function, V8Array array) {
		try {
			// A released or undefined runtime, function or argument array makes the call a silent
			// no-op; a null array is allowed and passed through.
			if(v8 == null || v8.isReleased() || v8.isUndefined() || (array != null && (array.isReleased() || array.isUndefined())) || function == null || function.isReleased() || function.isUndefined()){
				return;
			}
			TinyLog.d(TAG,
					Thread.currentThread().getName() + ":" + function);
			// The runtime itself is the receiver, so inside the function, this is the global
			// object.
			function.call(v8, array);
		} catch (Exception e) {
			e.printStackTrace();
			showError(e,tinyContext.context);
		} catch (Error e) {
			// Error is caught as well as Exception, so a failing callback is reported instead of
			// escaping to the thread that invoked call.
			e.printStackTrace();
			showError(e,tinyContext.context);
		}
	}

	/**
	 * Runs source in the runtime and returns J2V8's converted result; it returns null if the
	 * runtime is null or released, or if the script fails.
	 */
	public Object execute(TmlElement block, String source) {
		Object result = null;

		// Only the exact text window.doCrash() skips the guard and both catch blocks, so whatever
		// it throws reaches the caller; text with extra spaces takes the guarded path. A null
		// source throws NullPointerException here.
		if(source.equals("window.doCrash()")) {
			result = v8.executeScript(source);
		}else {
			try {
				if (v8 == null || v8.isReleased()) {
					return null;
				}
				TinyLog.d(TAG, Thread.currentThread().getName() + ":" + source);
				// A V8Object result is a J2V8 handle that the caller must release.
				result = v8.executeScript(source);
			} catch (Exception e) {
				TinyLog.w(TAG, "js:" + source);
				e.printStackTrace();
				// Two reports are made: one naming the failing script text, then one carrying the
				// exception itself.
				showError(new Exception("js:" + source), tinyContext.context);
				showError(e, tinyContext.context);
			} catch (Error e) {
				e.printStackTrace();
				showError(e, tinyContext.context);
			}
		}
		return result;
	}

	/**
	 * show throw error-exception
	 *
	 * @param e
	 */
	public static void showError(Throwable e, Context context) {
		// The toast appears only while TinyLog.DEBUG is true; the TinyLog.log call below runs
		// either way.
		if (TinyLog.DEBUG) {
			try {
				// A failure while showing the toast is caught so that the log call still happens.
				ToastUtil.showToast(context, e.toString(), Toast.LENGTH_LONG);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}
		TinyLog.log(e, 3);
	}

}

/*
 * Installs Java-backed globals (console, document, a Page constructor and window) into a
 * caller-supplied J2V8 runtime when constructed, then runs script text and invokes JS callbacks
 * against that runtime. Failures are printed, logged and, in debug builds, toasted. The static
 * getV8App builds its own runtime with an App constructor, evaluates the app.js asset and hands
 * back the global app object. destory undoes the timers and notification subscriptions held by the
 * Window bridge; the runtime itself is left to its owner.
 */
package cn.valbetor.tiny.frame.script;

import android.content.Context;
import android.widget.Toast;

import cn.valbetor.tiny.frame.TinyFrameContext;
import cn.valbetor.tiny.frame.dom2.FrameDocument;
import cn.valbetor.tiny.frame.dom2.FrameElement;
import cn.valbetor.tiny.log.TinyLog;
import cn.valbetor.tiny.script.Console;
import cn.valbetor.tiny.util.ByteUtil;
import cn.valbetor.tiny.util.ToastUtil;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;

import java.io.BufferedInputStream;

public class ScriptExecutor {

    public static final String TAG = "ScriptExecutor";
    private final FrameDocument document;
    private final TinyFrameContext tinyContext;
    /**
     * Supplied by the caller and never released in this class; call and execute check that it is
     * neither released nor undefined before using it.
     */
    private V8 v8;

    public ScriptExecutor(FrameDocument document, TinyFrameContext context, V8 runtime ) {
        this.document = document;
        this.tinyContext = context;
        this.v8 = runtime;
        // Runs during construction, so the JS globals exist before any execute or call.
        init();
    }

    /**
     * On any exception while loading or running app.js, the runtime is released and null is
     * returned; on success the runtime stays alive behind the returned object.
     */
    public static V8Object getV8App(Context context) {
        V8 runtime = V8.createV8Runtime();
        AppPlus appPlus = new AppPlus();
        runtime.registerJavaMethod(appPlus, "init", "App", new Class<?>[]{V8Object.class, String[].class});
        V8Object v8app = runtime.getObject("App");
        // App is a JS function whose calls reach AppPlus.init; its prototype is fetched by script
        // so open, log and execute can be registered on it.
        V8Object prototype = runtime.executeObjectScript("App.prototype");
        prototype.registerJavaMethod(appPlus, "open", "open", new Class<?>[]{String.class, String.class, String.class, String.class});
        prototype.registerJavaMethod(appPlus, "log", "log", new Class<?>[]{Object.class});
        prototype.registerJavaMethod(appPlus, "execute", "execute", new Class<?>[]{String.class});
        v8app.setPrototype(prototype);
        // Releasing these Java handles drops only the Java references; the function and prototype
        // stay reachable from the script's globals.
        v8app.release();
        prototype.release();
        V8Object app = null;
        try {
            BufferedInputStream bufferedInputStream = new BufferedInputStream(context.getAssets().open("app.js"));
            byte[] bytes = ByteUtil.bufferedInputStreamToBytes(bufferedInputStream);
            // An empty asset is not executed, so app then exists only if something else defined
            // it.
            if (!ByteUtil.isEmpty(bytes)) {
                runtime.executeScript(new String(bytes));
            }
            app = runtime.getObject("app");
        } catch (Exception e) {
            e.printStackTrace();
            // release(false) frees the runtime without reporting handles that are still open.
            runtime.release(false);
        }
        return app;
    }

    /**
     * One try block covers all four bindings, so a failure skips the ones after it; the exception
     * is only printed and construction still completes.
     */
    private void init() {
        try {
            initConsole();
            initDocument();
            initPage();
            initWindow();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void initConsole() {
        Console console = new Console();
        // Each plain binding follows the same order: create the object, add it as a global,
        // register Java methods on it, then release the Java handle.
        V8Object v8console = new V8Object(v8);
        v8.add("console", v8console);
        v8console.registerJavaMethod(console, "print", "print", new Class<?>[]{Object.class});
        v8console.release();
    }

    private void initDocument() {
        Document doc = new Document(document, v8);
        V8Object v8doc = new V8Object(v8);
        v8.add("document", v8doc);
        v8doc.registerJavaMethod(doc, "addEventListener", "addEventListener", new Class<?>[]{String.class, V8Function.class});
        v8doc.registerJavaMethod(doc, "getDocumentElement", "getDocumentElement", new Class<?>[]{});
        v8doc.registerJavaMethod(doc, "getElementById", "getElementById", new Class<?>[]{String.class});
        v8doc.registerJavaMethod(doc, "getElementsByTagName", "getElementsByTagName", new Class<?>[]{String.class});
        v8doc.release();
    }


    /**
     * Installs a Navigator constructor whose push, pop, popToTop and popToPage each take one
     * object and are routed to a Navigator built on tinyContext.
     */
    private void initNavigator() {
        Navigator navigator = new Navigator(tinyContext);
        v8.registerJavaMethod(navigator, "init", "Navigator", new Class<?>[]{V8Object.class, String[].class});
        V8Object v8navigator = v8.getObject("Navigator");
        V8Object prototype = v8.executeObjectScript("Navigator.prototype");
        prototype.registerJavaMethod(navigator, "push", "push", new Class<?>[]{V8Object.class});
        prototype.registerJavaMethod(navigator, "pop", "pop", new Class<?>[]{V8Object.class});
        prototype.registerJavaMethod(navigator, "popToTop", "popToTop", new Class<?>[]{V8Object.class});
        prototype.registerJavaMethod(navigator, "popToPage", "popToPage", new Class<?>[]{V8Object.class});

        v8navigator.setPrototype(prototype);
        v8navigator.release();
        prototype.release();
    }

    private void initPage() {
        SimplePage natPage = new SimplePage(tinyContext);
        v8.registerJavaMethod(natPage, "init", "Page", new Class<?>[]{V8Object.class, String[].class});
        V8Object v8page = v8.getObject("Page");
        V8Object prototype = v8.executeObjectScript("Page.prototype");
        prototype.registerJavaMethod(natPage, "setStyle", "setStyle", new Class<?>[]{String.class, String.class});

        v8page.setPrototype(prototype);
        v8page.release();
        prototype.release();
    }

    /**
     * Installs a Tabbar constructor whose selectIndex(int) is routed to a Tabbar built on
     * tinyContext.
     */
    private void initTabbar() {
        Tabbar tabbar = new Tabbar(tinyContext);
        v8.registerJavaMethod(tabbar, "init", "Tabbar", new Class<?>[]{V8Object.class, String[].class});
        V8Object v8tabbar = v8.getObject("Tabbar");
        V8Object prototype = v8.executeObjectScript("Tabbar.prototype");
        prototype.registerJavaMethod(tabbar, "selectIndex", "selectIndex", new Class<?>[]{int.class});

        v8tabbar.setPrototype(prototype);
        v8tabbar.release();
        prototype.release();
    }

    /**
     * Kept as a field, unlike the other bridge objects, so destory can stop its timers and drop
     * its notifications.
     */
    private Window window;

    private void initWindow() {
        window = new Window(tinyContext, v8);
        V8Object v8window = new V8Object(v8);
        v8.add("window", v8window);
        v8window.registerJavaMethod(window, "addNotification", "addNotification", new Class<?>[]{String.class, V8Function.class});
        v8window.registerJavaMethod(window, "postNotification", "postNotification", new Class<?>[]{String.class, Object.class});
        v8window.registerJavaMethod(window, "saveValue", "saveValue", new Class<?>[]{String.class, Object.class, Object.class});
        v8window.registerJavaMethod(window, "loadValue", "loadValue", new Class<?>[]{String.class, Object.class});
        v8window.registerJavaMethod(window, "info", "info", new Class<?>[]{Object.class});
        v8window.registerJavaMethod(window, "alert", "alert", new Class<?>[]{Object.class, V8Function[].class});
        v8window.registerJavaMethod(window, "setInterval", "setInterval", new Class<?>[]{V8Function.class, long.class});
        v8window.registerJavaMethod(window, "clearInterval", "clearInterval", new Class<?>[]{int.class});
        v8window.registerJavaMethod(window, "setTimeout", "setTimeout", new Class<?>[]{V8Function.class, long.class});
        v8window.release();
    }

    /**
     * The toast appears only when TinyLog.DEBUG is set, and a failure to show it is just printed;
     * the throwable is logged in every case.
     */
    public static void showError(final Throwable e, final Context context){
        if (TinyLog.DEBUG) {
            try {
                ToastUtil.showToast(context, e.toString(), Toast.LENGTH_LONG);
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
        TinyLog.log(e, 3);
    }


    /**
     * Does nothing unless the runtime and function are live and defined and arguments is null or
     * live; the runtime is the receiver, so the callback's this is the global object.
     */
    public void call(final V8Function function, final V8Array arguments) {
        try {
            if( v8 !=null && !v8.isReleased() && !v8.isUndefined() ){
                if( arguments == null || (!arguments.isReleased() && !arguments.isUndefined()) ){
                    if( function !=null && !function.isReleased() && !function.isUndefined() ){
                        TinyLog.d(TAG, Thread.currentThread().getName() + ":" + function);
                        function.call(v8, arguments);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showError(e, tinyContext.context);
        }catch (Error e) {
            e.printStackTrace();
            showError(e, tinyContext.context);
        }
    }


    /**
     * A second call does no further work: the timer map is already empty, the callback map is
     * cleared and unregistering is guarded.
     */
    public void destory() {
        if( window!=null ){
            window.clearIntervals();
            window.deleteNotification();
        }
    }


    /**
     * The script's result is discarded; on failure two errors are reported, first the script text
     * and then the exception itself.
     */
    public void execute(FrameElement e, String js) {
        try {
            if( v8 !=null && !v8.isReleased() && !v8.isUndefined() ){
                TinyLog.i(TAG, Thread.currentThread().getName() + ":" + js);
                v8.executeScript(js);
            }
        } catch (Exception e1) {
            TinyLog.w(TAG, "js:"+js);
            e1.printStackTrace();
            showError(new Exception("js:" + js), tinyContext.context);
            showError(e1, tinyContext.context);
        }catch (Error e1) {
            e1.printStackTrace();
            showError(e1, tinyContext.context);
        }
    }
}

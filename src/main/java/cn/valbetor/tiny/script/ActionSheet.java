/*
 * Connects a V8 script worker object to a native action sheet. show takes the worker's click
 * function and options, shows the sheet, then releases options and the worker, so callers must not
 * use the worker afterwards. The click function is kept in a field until the next show. A chosen
 * button index is passed to click 150 ms later, and only while both the runtime and the function
 * are still live.
 */
package cn.valbetor.tiny.script;

import android.content.DialogInterface;
import android.os.Handler;

import cn.valbetor.tiny.TinyActionSheet;
import cn.valbetor.tiny.TinyContext;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;

public class ActionSheet {

    private TinyContext tinyContext;
    private V8 v8;
    private V8Function click;

    public void init(V8Object worker, String... build) {

    }

    public ActionSheet(TinyContext tinyContext, V8 v8) {
        this.tinyContext = tinyContext;
        this.v8 = v8;
    }

    public void show(V8Object worker) {
        TinyActionSheet.ActionSheetSelected select = new TinyActionSheet.ActionSheetSelected() {
            @Override
            public void onClick(final int whichButton) {
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    public void run() {
                        // click is read when the task runs, so it is the function from the latest
                        // show.
                        if (v8 != null && !v8.isReleased() && !v8.isUndefined()) {
                            if (click != null && !click.isReleased() && !click.isUndefined()) {
                                V8Array parameters = new V8Array(v8).push(whichButton);
                                try {
                                    click.call(v8, parameters);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                parameters.release();
                            }
                        }
                    }
                }, 150);
            }
        };
        DialogInterface.OnCancelListener cancel = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
            }
        };
        // The function kept from an earlier show is released before it is replaced, so its handle
        // is not left open.
        if (click != null && !click.isReleased()) {
            click.release();
        }
        click = (V8Function) worker.getObject("click");
        V8Object options = worker.getObject("options");
        TinyActionSheet.showSheet(tinyContext.context, select, cancel, options);
        // options is released as soon as showSheet returns, so showSheet must read everything it
        // needs before returning.
        options.release();
        worker.release();
    }
}

/*
 * Bridges a script popup menu to the shared TinyPopupMenu. show stores the script's click callback
 * in the click field, releasing the previous one, and opens the menu. A chosen item later calls
 * that callback with its index after 150 ms, while close dismisses the menu and releases the
 * callback. Only one callback is held, so each show replaces the last.
 */
package cn.valbetor.tiny.script;

import android.content.DialogInterface;
import android.os.Handler;

import cn.valbetor.tiny.TinyContext;
import cn.valbetor.tiny.TinyPopupMenu;
import cn.valbetor.tiny.log.TinyLog;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Array;
import com.eclipsesource.v8.V8Function;
import com.eclipsesource.v8.V8Object;

public class MutiMenu {

    private TinyContext tinyContext;
    private V8 v8;

    public MutiMenu(TinyContext tinyContext, V8 v8) {
        this.tinyContext = tinyContext;
        this.v8 = v8;
    }

    public void init(V8Object jsSelf, String... attributes) {

    }

    public void show(V8Object jsSelf) {
        final TinyPopupMenu.ItemClickListener listener=new TinyPopupMenu.ItemClickListener() {

            @Override
            public void onClick(final int whichButton) {
                // The Handler is bound to the looper of the thread running onClick; runtime and
                // callback are checked when the delayed call fires, since close or a release may
                // come in between.
                new Handler().postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (v8 != null && !v8.isReleased() && !v8.isUndefined()) {
                            if (click != null && !click.isReleased() && !click.isUndefined()) {
                                // callback
                                V8Array param = new V8Array(v8).push(whichButton);
                                try {
                                    click.call(v8, param);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                                // Reached even when the call throws, because the exception is
                                // caught above.
                                param.release();
                            }
                        }
                    }
                }, 150);
            }
        };
        DialogInterface.OnCancelListener cancelListener=new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(DialogInterface dialog) {

            }
        };
        if (click != null && !click.isReleased()) {
            click.release();
        }
        V8Object clickObject = jsSelf.getObject("click");
        // Anything other than a function, such as the undefined value for a missing key, leaves
        // click null and has its handle released.
        click = clickObject instanceof V8Function ? (V8Function) clickObject : null;
        if (click == null && clickObject != null) {
            clickObject.release();
        }
        TinyPopupMenu.getInstance().setTinyContext(tinyContext).showMenu(tinyContext.context, listener,cancelListener, jsSelf);
        jsSelf.release();
    }

    private V8Function click;

    public void close(V8Object jsSelf) {

        TinyPopupMenu.getInstance().dismiss();
        if (click != null && !click.isReleased()) {
            click.release();
        }
        click = null;
        jsSelf.release();
    }

    public void setSelectIndex(V8Object jsSelf, Integer index) {
        TinyLog.i("setSelectIndex====", "" + index);
        TinyPopupMenu.getInstance().setSelectedIndex(index);
    }
}

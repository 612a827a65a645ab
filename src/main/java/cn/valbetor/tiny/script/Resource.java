/*
 * Lets scripts start and cancel an update check through the shared UpgradeHelper instance.
 */
package cn.valbetor.tiny.script;

import cn.valbetor.tiny.TinyContext;
import cn.valbetor.tiny.upgrade.UpgradeListener;
import cn.valbetor.tiny.util.UpgradeHelper;

import com.eclipsesource.v8.V8;
import com.eclipsesource.v8.V8Function;

public class Resource {

    private TinyContext tinyContext;
    private V8 v8;

    public Resource(TinyContext tinyContext, V8 v8) {
        this.tinyContext = tinyContext;
        this.v8 = v8;
    }
    public void checkUpdate( V8Function success) {
        // The twin keeps the callback alive after the script's handle is released. It is called
        // with the runtime as receiver and no arguments, then released in finally even if the call
        // throws.
        final V8Function twinSuccess = success.twin();
        UpgradeHelper.getInstance().checkUpdate(new UpgradeListener() {
            @Override
            public void onCallback() {
                try {
                    twinSuccess.call(v8, null);
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    twinSuccess.release();
                }
            }
        });
    }

    public void cancelUpdate() {
        UpgradeHelper.getInstance().destroy();
    }


}

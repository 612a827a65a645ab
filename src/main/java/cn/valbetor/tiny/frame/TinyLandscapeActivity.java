/*
 * Landscape activity that uses the configured content view with pad_container as its root view,
 * and has no home URL.
 */
package cn.valbetor.tiny.frame;

import cn.valbetor.tiny.TinyConfig;
import cn.valbetor.tinyframe.R;

public class TinyLandscapeActivity extends BaseTinyActivity {

    @Override
    protected void overrideContentView() {
        this.setContentView(TinyConfig.CONTENT_VIEW_ID);

        rootView = findViewById(R.id.pad_container);
    }

    @Override
    public String homeUrl() {
        return null;
    }

}

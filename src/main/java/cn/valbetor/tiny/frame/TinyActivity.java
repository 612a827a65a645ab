/*
 * Concrete activity that reports no home URL and inflates the activity_main layout, keeping its
 * drawer_layout view as rootView.
 */
package cn.valbetor.tiny.frame;

public class TinyActivity extends BaseTinyActivity {
    @Override
    public String homeUrl() {
        return null;
    }

    @Override
    protected void overrideContentView() {
        setContentView(cn.valbetor.tinyframe.R.layout.activity_main);
        rootView = findViewById(cn.valbetor.tinyframe.R.id.drawer_layout);
    }
}

/*
 * The in-app browser: shows the page of the "url" extra in a WebFragment tagged with that url, and
 * puts the titles that fragment reports on EventBus into the toolbar.
 */
package cn.cyvetia.ph;

import android.os.Bundle;

import cn.cyvetia.model.TitledTagHolder;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WebActivity extends BaseActivity {

    private String url = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.web_activity);
        initToolbar(R.id.web_activity_toolbar);
        url = getIntent().getStringExtra("url");
        // A recreated activity gets its fragment back from the fragment manager.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.web_activity_content, WebFragment.newInstance(url, url))
                    .commit();
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(TitledTagHolder holder) {
        if (url != null && url.equals(holder.getTag())) {
            setToolbarTitle(holder.getTitle());
        }
    }
}

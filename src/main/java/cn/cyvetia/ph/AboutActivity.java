package cn.cyvetia.ph;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import cn.cyvetia.api.UserApi;

import com.mivolia.base.util.AppVersion;
import com.mivolia.base.util.DateUtils;

public class AboutActivity extends BaseActivity {

    private TextView versionText = null;
    private TextView protocolText = null;
    private TextView copyrightText = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
        initContext();
        initViews();
    }

    private void initContext() {
        mContext = this;
    }

    private void initViews() {
        initToolbar(R.id.about_toolbar);
        versionText = (TextView) findViewById(R.id.about_version);
        // The version name gets a "V" prefix, so a version name of 2.3.1 is shown as "V2.3.1".
        versionText.setText("V" + AppVersion.getVersionName(mContext));
        protocolText = (TextView) findViewById(R.id.about_protocol);
        protocolText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The protocol page address from UserApi goes to WebActivity under the "url"
                // extra.
                Intent intent = new Intent(mContext, WebActivity.class);
                intent.putExtra("url", UserApi.getProtocolHtml());
                startActivity(intent);
            }
        });
        copyrightText = (TextView) findViewById(R.id.about_copyright);
        // The closing year is the current date formatted as "yyyy", so the range moves forward on
        // its own; the app name and website strings follow, separated by single spaces.
        copyrightText.setText(new StringBuilder().append("Copyright © 2015-").append(DateUtils.formatNow("yyyy")).append(" ").append(getString(R.string.app_name)).append(" ").append(getString(R.string.app_website)));
    }

}

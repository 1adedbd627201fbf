package cn.cyvetia.ph.wxapi;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

import cn.cyvetia.model.EmptyHolder;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.R;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

/**
 * Shows WeChat's answer to a payment. WeChat starts this activity with the answer in its intent, which the
 * SDK hands to onResp.
 */
public class WXPayEntryActivity extends BaseActivity implements IWXAPIEventHandler {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_activity);
		initToolbar(R.id.pay_activity_toolbar);
		IWXAPI wxApi = WXAPIFactory.createWXAPI(mContext, null);
		wxApi.registerApp("WX_APP_ID_PLACEHOLDER");
		wxApi.handleIntent(getIntent(), this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
		TextView statusText = (TextView) findViewById(R.id.pay_activity_status);
		// errCode 0 is a payment made; any other code, a payment that failed or was cancelled
		if (resp.errCode == 0) {
			org.greenrobot.eventbus.EventBus.getDefault().post(new EmptyHolder());
			statusText.setTextColor(getResources().getColor(R.color.blue));
			statusText.setText(R.string.pay_success_label);
		} else {
			statusText.setTextColor(getResources().getColor(R.color.red));
			statusText.setText(R.string.pay_failure_label);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.pay, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.menu_complete) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}

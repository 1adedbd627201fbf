/*
 * Shows the outcome of a payment whose raw result string arrives as the "result" extra and is
 * parsed by PayResult. Success needs both the status code and the map's "success" value to match.
 * The success and pending cases post an EmptyHolder on the default EventBus and show the fee,
 * while every other status shows failure and hides the fee. The completion menu item just closes
 * the screen.
 */
package cn.cyvetia.ph;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import cn.cyvetia.api.PayResult;
import cn.cyvetia.model.EmptyHolder;

import java.util.Map;

public class AlipayActivity extends BaseActivity {

	private TextView statusText = null;
	private TextView feeText = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.pay_activity);
		initToolbar(R.id.pay_activity_toolbar);
		statusText = (TextView) findViewById(R.id.pay_activity_status);
		feeText = (TextView) findViewById(R.id.pay_activity_fee);
		// 支付宝返回结果
		String result = getIntent().getStringExtra("result");
		PayResult payResult = new PayResult(result);
		// 处理交易结果
		String resultInfo = payResult.getResultStatus();
		// Map values keep their surrounding double quotes, so "success" is compared with a quoted
		// true and total_fee has its quotes stripped before display.
		Map<String, String> resultMap = payResult.getResultMap();
		// 判断resultStatus 为9000则代表支付成功
		if (TextUtils.equals(resultInfo, "9000") && TextUtils.equals(resultMap.get("success"), "\"true\"")) {
			// 发送消息，发布界面刷新，不进行调整刷新
			org.greenrobot.eventbus.EventBus.getDefault().post(new EmptyHolder());
			statusText.setTextColor(getResources().getColor(R.color.blue));
			statusText.setText(R.string.pay_success_label);
			// With quotes removed, a stored value of "0.01" in quotes is shown as ￥0.01.
			feeText.setText("￥" + resultMap.get("total_fee").replace("\"", ""));
			feeText.setVisibility(View.VISIBLE);
		} else {
			statusText.setTextColor(getResources().getColor(R.color.red));
			// 判断resultStatus 为非"9000"则代表可能支付失败
			// "8000"代表支付结果因为支付渠道原因或者系统原因还在等待支付结果确认，最终交易是否成功以服务端异步通知为准（小概率状态）
			if (TextUtils.equals(resultInfo, "8000")) {
				// 发送消息，发布界面刷新，不进行调整刷新
				org.greenrobot.eventbus.EventBus.getDefault().post(new EmptyHolder());
				statusText.setText(R.string.pay_doing_label);
				feeText.setText("￥" + resultMap.get("total_fee").replace("\"", ""));
				feeText.setVisibility(View.VISIBLE);
			} else {
				// Any status other than the two handled codes, including a missing one, counts as
				// failure and posts no event.
				statusText.setText(R.string.pay_failure_label);
				feeText.setVisibility(View.GONE);
			}
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.pay, menu);
		// Returning true makes the inflated pay menu visible.
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean ret;
		switch (item.getItemId()) {
			// Completion only closes the screen; no result is set for the caller.
			case R.id.menu_complete :
				finish();
				ret = true;
				break;
			default :
				ret = super.onOptionsItemSelected(item);
				break;
		}
		return ret;
	}

}

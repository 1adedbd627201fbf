/*
 * Lets the user pick Alipay or WeChat Pay, enter a whole-number amount and create a recharge order
 * on the server, then hands that order to the chosen payment SDK. For Alipay, PayThread runs the
 * blocking PayTask off the main thread and posts the result string to mHandler as message 100,
 * which opens AlipayActivity with it. For WeChat Pay, the order fields are copied into a PayReq
 * and sent through wxApi, which is registered in initData and released in onDestroy. Any
 * EmptyHolder event on the event bus closes the screen, and payType and payAmount are kept across
 * recreation.
 */
package cn.cyvetia.ph.users;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;

import cn.mivolia.widgets.ProgressButton;
import cn.cyvetia.api.RechargeApi;
import cn.cyvetia.entities.RechargeResultEntity;
import cn.cyvetia.model.EmptyHolder;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.AlipayActivity;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.util.Toaster;

import com.alipay.sdk.app.PayTask;
import com.google.gson.Gson;
import com.tencent.mm.sdk.modelpay.PayReq;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

import java.util.List;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * 充值页面
 */
public class RechargeActivity extends BaseActivity {

    private EditText amountEdit = null;
    private ImageButton alipayChoose = null;
    private ImageButton weixinChoose = null;
    private ProgressButton payButton = null;
    /**
     * Current Alipay worker; onStop interrupts it if needed and clears this field.
     */
    private PayThread payThread = null;

    /**
     * 0 means no method chosen, 1 means Alipay and 2 means WeChat Pay; updatePayTypeChoice and the
     * pay click both switch on these values.
     */
    private int payType = 0;
    /**
     * Last amount read from the input; it stays 0 until a positive whole number is entered.
     */
    private int payAmount = 0;
    private IWXAPI wxApi = null;

    /**
     * The keys match those read back in initData; on a fresh start nothing is restored, so both
     * values stay 0.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("checked", payType);
        outState.putInt("amount", payAmount);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.recharge_activity);

        initData(savedInstanceState);
        initViews();
    }

    // 初始化数据
    private void initData(Bundle savedInstanceState) {
        if (savedInstanceState != null) {
            payType = savedInstanceState.getInt("checked");
            payAmount = savedInstanceState.getInt("amount");
        }

        // The API object is created and registered before any view can use it, and onDestroy
        // unregisters and detaches it.
        wxApi = WXAPIFactory.createWXAPI(mContext, null);
        wxApi.registerApp("WX_APP_ID_PLACEHOLDER");
    }

    // 初始化视图
    private void initViews() {
        initToolbar(R.id.recharge_activity_toolbar);
        amountEdit = (EditText) findViewById(R.id.recharge_activity_amount);
        findViewById(R.id.recharge_activity_alipay).setOnClickListener(clickListener);
        alipayChoose = (ImageButton) findViewById(R.id.recharge_activity_alipay_button_choose);
        findViewById(R.id.recharge_activity_weixinpay).setOnClickListener(clickListener);
        weixinChoose = (ImageButton) findViewById(R.id.recharge_activity_weixinpay_bnutton_choose);
        payButton = (ProgressButton) findViewById(R.id.recharge_activity_pay);
        payButton.setOnClickListener(clickListener);
        // Draws the radio icons for the restored payType, or leaves both unchecked on a fresh
        // start.
        updatePayTypeChoice();
    }

    // 更新支付方式选择
    private void updatePayTypeChoice() {
        // Exactly one icon is checked for types 1 and 2, and none for any other value.
        switch (payType) {
            case 1:
                // 支付宝支付
                alipayChoose.setBackgroundResource(R.mipmap.icon_radio_checked);
                weixinChoose.setBackgroundResource(R.mipmap.icon_radio_unchecked);
                break;
            case 2:
                // 微信支付
                alipayChoose.setBackgroundResource(R.mipmap.icon_radio_unchecked);
                weixinChoose.setBackgroundResource(R.mipmap.icon_radio_checked);
                break;
            default:
                // 未选择支付方式
                alipayChoose.setBackgroundResource(R.mipmap.icon_radio_unchecked);
                weixinChoose.setBackgroundResource(R.mipmap.icon_radio_unchecked);
                break;
        }
    }

    //
    // 界面事件
    //

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.recharge_activity_alipay:
                    // 支付宝支付
                    payType = 1;
                    updatePayTypeChoice();
                    break;
                case R.id.recharge_activity_weixinpay:
                    // 微信支付
                    if (!wxApi.isWXAppInstalled()) {
                        Toaster.show(getString(R.string.wepay_not_installed_label));
                        break;
                    }
                    if (wxApi.getWXAppSupportAPI() < 570425345) {
                        Toaster.show(getString(R.string.wepay_not_supported_pay_label));
                        break;
                    }
                    payType = 2;
                    updatePayTypeChoice();
                    break;
                case R.id.recharge_activity_pay:
                    // 检查是否选择了支付方式
                   if (payType == 0){
                        Toaster.show("请选择支付方式");
                        break;
                   }

                    // 读取充值金额
                    payAmount = 0;
                    try {
                        payAmount = Integer.valueOf(amountEdit.getText().toString());
                    } catch (Exception ignored) {}

                    if (payAmount <= 0) {
                        Toaster.show("请输入大于0的数");
                        break;
                    }

                    // 复制当前支付方式
                    final int type = payType;

                    // 创建充值订单
                    RechargeApi.createRechargeOrder(payType, payAmount, new JsonRequestCallback<RechargeResultEntity>() {
                        @Override
                        public void onStart() {
                            payButton.showLoadingState();
                        }

                        @Override
                        public RechargeResultEntity parseResponse(boolean result, int status, Map<String, List<String>> headers, String body) {
                            return new Gson().fromJson(body, RechargeResultEntity.class);
                        }

                        @Override
                        public void onSuccess(int status, Map<String, List<String>> headers, RechargeResultEntity result) {
                            if (type == 1) {
                                // Alipay's pay call blocks, so it runs on its own thread, and its
                                // result comes back through mHandler.
                                payThread = new PayThread(activity2, mHandler, result.params);
                                payThread.start();
                            } else if (type == 2) {
                                // 调用微信API支付
                                PayReq req = new PayReq();
                                // Each field of the WeChat request is filled from the server's
                                // order reply; only extData, the amount as text, is added here.
                                req.appId = result.appid;
                                req.partnerId = result.mch_id;
                                req.prepayId = result.prepay_id;
                                req.nonceStr = result.nonce_str;
                                req.timeStamp = result.timestamp;
                                req.packageValue = result.package1;
                                req.sign = result.sign;
                                req.extData = String.valueOf(payAmount);
                                wxApi.sendReq(req);
                            }
                        }

                        @Override
                        public void onComplete(boolean result, int status, Map<String, List<String>> headers, String body) {
                            // Restores the pay button once the order request ends.
                            payButton.showNormalState();
                        }

                        @Override
                        public void onError(int status, Map<String, List<String>> headers, String body) {
                            Toaster.showError(mContext, status, body, true);
                        }
                    });
                    break;
            }
        }
    };

    //
    // 充值结果回调
    //

    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                // 100 is the what value PayThread sets; other messages are ignored.
                case 100:
                    Intent intent = new Intent(mContext, AlipayActivity.class);
                    intent.putExtra("result", (String) msg.obj);
                    startActivity(intent);
                    break;
            }
        }
    };

    //
    // 事件通知
    //

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(EmptyHolder result) {
        // 关闭界面
        finish();
    }

    //
    // 生命周期
    //

    @Override
    protected void onStop() {
        // A worker that is still alive is interrupted, and the reference is dropped in either
        // case, so a later payment starts a fresh thread.
        if (payThread != null) {
            if (payThread.isAlive()) {
                payThread.interrupt();
            }
            payThread = null;
        }
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // Undoes the registration made in initData before the base class tears down.
        wxApi.unregisterApp();
        wxApi.detach();
        super.onDestroy();
    }

    //
    // helpers
    //

    /**
     * 支付宝支付线程
     */
    private static class PayThread extends Thread {

        /**
         * The class is static, so it reaches the activity and the handler only through these
         * fields, which the constructor sets once.
         */
        private Activity activity = null;
        private Handler mHandler = null;
        private String params = null;

        public PayThread(Activity activity, Handler uiHandler, String params) {
            super();
            this.activity = activity;
            this.mHandler = uiHandler;
            this.params = params;
        }

        @Override
        public void run() {
            super.run();
            PayTask alipay = new PayTask(activity);
            // A blocking call that returns the payment result as a string, which is why it runs on
            // a worker thread.
            String result = alipay.pay(params, true);

            // 通知UI处理结果
            Message msg = new Message();
            // Must match the case in mHandler.handleMessage, which opens AlipayActivity with
            // msg.obj.
            msg.what = 100;
            msg.obj = result;
            mHandler.sendMessage(msg);
        }
    }
}

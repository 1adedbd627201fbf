/*
 * Shows which sign-in methods are linked to the current account and lets the user link or unlink
 * each one. A pull-to-refresh layout drives loadAccountInfo, which fills every row from the
 * server. The text on each bind view then decides whether a click starts a link flow or sends an
 * unlink request. QQ, WeChat and Weibo are linked through the ThirdPartyLogin singleton, which
 * hands the result back to onLogin while this activity is started. Each successful change triggers
 * a new refresh so the rows match the server again.
 */
package cn.cyvetia.ph;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.cyvetia.api.ThirdPartyLogin;
import cn.cyvetia.api.UserApi;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.users.SetEmailActivity;
import cn.cyvetia.ph.users.SetPhoneActivity;
import cn.cyvetia.ph.users.SetUsernameActivity;
import cn.cyvetia.util.PtrHelper;
import cn.cyvetia.util.Toaster;

import com.mivolia.base.util.NetworkUtil;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements LoginCallback so ThirdPartyLogin can deliver a finished third-party login to onLogin.
 */
public class BindAccountActivity extends BaseActivity implements ThirdPartyLogin.LoginCallback {
    /**
     * Set to this activity in restoreState. It is used for resources, intents and toasts,
     * including inside the request callbacks.
     */
    private Context mContext = null;
    private PtrClassicFrameLayout refreshLayout = null;
    private ScrollView contentScroll = null;

    private TextView usernameView = null;
    private TextView usernameBindView = null;
    private TextView phoneBindView = null;
    private TextView emailBindView = null;
    private TextView qqBindView = null;
    private TextView weixinBindView = null;
    private TextView weiboBindView = null;

    /**
     * Whether the account already has a password, taken from the "password" field of the account
     * response. It is forwarded as the has_password extra to each setup screen and kept across
     * recreation.
     */
    private boolean hasPassword = false;

    /**
     * Shared by all six bind views. For phone, email and the three third-party rows, the label is
     * the state: if it reads bind_account_label (ignoring case), a click starts linking; otherwise
     * it unlinks at once. Those rows do nothing without a network connection.
     */
    private View.OnClickListener bindClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent = null;
            switch (v.getId()) {
                case R.id.bind_account_username_bind:
                    // The username can only be set, never unlinked, so the row opens its screen
                    // only while no username is shown.
                    if (TextUtils.isEmpty(usernameView.getText().toString())) {
                        // 如果用户名为空，则显示绑定页面
                        intent = new Intent(mContext, SetUsernameActivity.class);
                        intent.putExtra("has_password", hasPassword);
                        startActivity(intent);
                    }
                    break;
                case R.id.bind_account_phone_bind:
                    if (NetworkUtil.isNetworkAvailable(mContext)) {
                        // Linked or unlinked is read back from the label alone, so this check
                        // depends on the text that setBindState wrote.
                        if (phoneBindView.getText().toString().equalsIgnoreCase(getString(R.string.bind_account_label))) {
                            intent = new Intent(mContext, SetPhoneActivity.class);
                            intent.putExtra("has_password", hasPassword);
                            startActivity(intent);
                        } else {
                            unbindPhone();
                        }
                    }
                    break;
                case R.id.bind_account_email_bind:
                    if (NetworkUtil.isNetworkAvailable(mContext)) {
                        if (emailBindView.getText().toString().equalsIgnoreCase(getString(R.string.bind_account_label))) {
                            intent = new Intent(mContext, SetEmailActivity.class);
                            intent.putExtra("has_password", hasPassword);
                            startActivity(intent);
                        } else {
                            unbindEmail();
                        }
                    }
                    break;
                case R.id.bind_account_qq_bind:
                    if (NetworkUtil.isNetworkAvailable(mContext)) {
                        if (qqBindView.getText().toString().equalsIgnoreCase(getString(R.string.bind_account_label))) {
                            ThirdPartyLogin.getInstance().loginQq();
                        } else {
                            // Codes 1, 2 and 3 mean QQ, WeChat and Weibo in this switch. The same
                            // code goes to the server and to removeAccount.
                            unbindThirdParty(1);
                        }
                    }
                    break;
                case R.id.bind_account_weixin_bind:
                    if (NetworkUtil.isNetworkAvailable(mContext)) {
                        if (weixinBindView.getText().toString().equalsIgnoreCase(getString(R.string.bind_account_label))) {
                            ThirdPartyLogin.getInstance().loginWechat();
                        } else {
                            unbindThirdParty(2);
                        }
                    }
                    break;
                case R.id.bind_account_weibo_bind:
                    if (NetworkUtil.isNetworkAvailable(mContext)) {
                        if (weiboBindView.getText().toString().equalsIgnoreCase(getString(R.string.bind_account_label))) {
                            ThirdPartyLogin.getInstance().loginWeibo();
                        } else {
                            unbindThirdParty(3);
                        }
                    }
                    break;
            }
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only hasPassword is saved, because every other value is reloaded by the automatic
        // refresh started in initViews.
        outState.putBoolean("has_password", hasPassword);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.bind_account_activity);
        // restoreState must run before initViews because it sets mContext, which
        // PtrHelper.setupHeader and the listeners use.
        restoreState(savedInstanceState);
        initViews();
    }

    private void restoreState(Bundle savedInstanceState) {
        mContext = this;
        if (savedInstanceState != null) {
            hasPassword = savedInstanceState.getBoolean("has_password");
        }
    }

    private void initViews() {
        initToolbar(R.id.bind_account_toolbar);

        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.bind_account_container);
        PtrHelper.setupHeader(mContext, refreshLayout);
        refreshLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                loadAccountInfo();
            }
        });

        contentScroll = (ScrollView) findViewById(R.id.bind_account_scroll_content);
        // Kept hidden until the first successful load, so default labels are never shown as real
        // state.
        contentScroll.setVisibility(View.GONE);

        usernameView = (TextView) findViewById(R.id.bind_account_username_view);
        usernameBindView = (TextView) findViewById(R.id.bind_account_username_bind);
        usernameBindView.setOnClickListener(bindClickListener);
        phoneBindView = (TextView) findViewById(R.id.bind_account_phone_bind);
        phoneBindView.setOnClickListener(bindClickListener);
        emailBindView = (TextView) findViewById(R.id.bind_account_email_bind);
        emailBindView.setOnClickListener(bindClickListener);
        qqBindView = (TextView) findViewById(R.id.bind_account_qq_bind);
        qqBindView.setOnClickListener(bindClickListener);
        weixinBindView = (TextView) findViewById(R.id.bind_account_weixin_bind);
        weixinBindView.setOnClickListener(bindClickListener);
        weiboBindView = (TextView) findViewById(R.id.bind_account_weibo_bind);
        weiboBindView.setOnClickListener(bindClickListener);

        // Starts the first load: autoRefresh shows the refresh header and calls onRefreshBegin,
        // which runs loadAccountInfo. The call is posted through the base class's mHandler with a
        // 100 ms delay rather than made directly.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh();
            }
        }, 100);
    }

    /**
     * Fetches the account of the user held by UserApi and renders every row from it.
     * refreshComplete sits in onComplete, so the refresh header closes after both success and
     * error.
     */
    private void loadAccountInfo() {
        UserApi.getUserAccount(UserApi.getInstance().getUser().getId(), new JsonRequestCallback<JSONObject>() {
            @Override
            public JSONObject parseResponse(final boolean success,
                                            final int statusCode,
                                            final Map<String, List<String>> headers, String text)
                    throws JSONException {
                // A body that is not valid JSON throws JSONException here.
                return new JSONObject(text);
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(final int statusCode,
                                  final Map<String, List<String>> headers,
                                  final JSONObject object) {
                String username = object.optString("username");
                // A missing or empty username shows the blue bind label so the user can set one.
                // Otherwise the name is shown and the label made invisible.
                if (!TextUtils.isEmpty(username)) {
                    usernameView.setText(username);
                    usernameBindView.setVisibility(View.INVISIBLE);
                } else {
                    usernameView.setText("");
                    usernameBindView.setVisibility(View.VISIBLE);
                    usernameBindView.setText(R.string.bind_account_label);
                    usernameBindView.setTextColor(mContext.getResources().getColor(R.color.blue));
                }

                // optInt gives 0 for a missing or non-numeric field, so any value other than 1
                // shows that row as unlinked.
                setBindState(phoneBindView, object.optInt("phone"));
                setBindState(emailBindView, object.optInt("email"));
                setBindState(qqBindView, object.optInt("qq"));
                setBindState(weixinBindView, object.optInt("weixin"));
                setBindState(weiboBindView, object.optInt("weibo"));

                // Example: "password": 1 sets hasPassword to true, while 0 or a missing field sets
                // it to false.
                hasPassword = object.optInt("password") == 1;
                // The content only appears here, so after a failed first load the screen stays
                // empty until a pull succeeds.
                contentScroll.setVisibility(View.VISIBLE);
            }

            @Override
            public void onComplete(final boolean success,
                                   final int statusCode,
                                   final Map<String, List<String>> headers, final String text) {
                refreshLayout.refreshComplete();
            }

            @Override
            public void onError(final int statusCode,
                                final Map<String, List<String>> headers, final String message) {
                Toaster.showError(mContext, statusCode, message, true);
            }
        });
    }

    /**
     * State 1 means linked: the row shows the gray unbind text, which the click listener takes as
     * a request to unlink. Any other value shows the blue bind text.
     */
    private void setBindState(final TextView view, final int state) {
        if (state == 1) {
            view.setText(R.string.unbind_account_label);
            view.setTextColor(mContext.getResources().getColor(R.color.gray));
        } else {
            view.setText(R.string.bind_account_label);
            view.setTextColor(mContext.getResources().getColor(R.color.blue));
        }
    }

    @Override
    protected void onStop() {
        // 解除本页面的回调
        ThirdPartyLogin.getInstance().setLoginCallback(null);
        super.onStop();
    }

    /**
     * The login callback is registered in onStart and cleared in onStop, so a third-party login
     * result only reaches onLogin while this activity is started.
     */
    @Override
    protected void onStart() {
        super.onStart();
        ThirdPartyLogin.getInstance().setLoginCallback(this);
    }

    /**
     * Receives the result of a QQ, WeChat or Weibo login started from the click listener. It sends
     * the openid, the token and the platform code stored under "platform1" to the server to link
     * that account. On success the rows are reloaded to show the new state.
     */
    @Override
    public void onLogin(Bundle extras) {
        String openid = extras.getString("openid");
        String token = extras.getString("token");
        int _platform = extras.getInt("platform1");
        UserApi.bindThirdParty(openid, token, _platform, new JsonRequestCallback<String>() {
            @Override
            public String parseResponse(final boolean success,
                                        final int statusCode,
                                        final Map<String, List<String>> headers, final String text) {
                // The body is not used; onSuccess needs only the success signal.
                return null;
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(final int statusCode,
                                  final Map<String, List<String>> headers,
                                  final String result) {
                Toaster.showSuccess(getString(R.string.bind_account_success_label));

                // Reloading all rows, rather than changing one label, keeps every row in step with
                // the server.
                refreshLayout.autoRefresh();
            }

            @Override
            public void onError(final int statusCode,
                                final Map<String, List<String>> headers, final String message) {
                Toaster.showError(mContext, statusCode, message, true);
            }

            @Override
            public void onComplete(final boolean success,
                                   final int statusCode,
                                   final Map<String, List<String>> headers,
                                   final String result) {
            }
        });
    }

    /**
     * Unlinks platform 1, 2 or 3 on the server. After a successful reply it removes the stored
     * login for the same platform through ThirdPartyLogin, then reloads.
     */
    private void unbindThirdParty(final int platform) {
        UserApi.unbindThirdParty(platform, new JsonRequestCallback<String>() {
            @Override
            public String parseResponse(final boolean success,
                                        final int statusCode,
                                        final Map<String, List<String>> headers, final String text) {
                return null;
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(final int statusCode,
                                  final Map<String, List<String>> headers,
                                  final String result) {
                Toaster.showSuccess(getString(R.string.bind_account_unbind_success_label));

                // Local removal runs only after the server confirms, so a failed request leaves
                // the stored login in place.
                ThirdPartyLogin.getInstance().removeAccount(platform);
                refreshLayout.autoRefresh();
            }

            @Override
            public void onError(final int statusCode,
                                final Map<String, List<String>> headers, final String message) {
                Toaster.showError(mContext, statusCode, message, true);
            }

            @Override
            public void onComplete(final boolean success,
                                   final int statusCode,
                                   final Map<String, List<String>> headers,
                                   final String result) {
            }
        });
    }

    /**
     * Unlinks the phone number the same way as the third-party accounts, but there is no stored
     * login to remove.
     */
    private void unbindPhone() {
        UserApi.unbindPhone(new JsonRequestCallback<String>() {
            @Override
            public String parseResponse(final boolean success,
                                        final int statusCode,
                                        final Map<String, List<String>> headers, final String text) {
                return null;
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(final int statusCode,
                                  final Map<String, List<String>> headers,
                                  final String result) {
                Toaster.showSuccess(getString(R.string.bind_account_unbind_success_label));
                refreshLayout.autoRefresh();
            }

            @Override
            public void onError(final int statusCode,
                                final Map<String, List<String>> headers, final String message) {
                Toaster.showError(mContext, statusCode, message, true);
            }

            @Override
            public void onComplete(final boolean success,
                                   final int statusCode,
                                   final Map<String, List<String>> headers,
                                   final String result) {
            }
        });
    }

    /**
     * Same flow as unbindPhone, for the email address.
     */
    private void unbindEmail() {
        UserApi.unbindEmail(new JsonRequestCallback<String>() {
            @Override
            public String parseResponse(final boolean success,
                                        final int statusCode,
                                        final Map<String, List<String>> headers, final String text) {
                return null;
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(final int statusCode,
                                  final Map<String, List<String>> headers,
                                  final String result) {
                Toaster.showSuccess(getString(R.string.bind_account_unbind_success_label));
                refreshLayout.autoRefresh();
            }

            @Override
            public void onError(final int statusCode,
                                final Map<String, List<String>> headers, final String message) {
                Toaster.showError(mContext, statusCode, message, true);
            }

            @Override
            public void onComplete(final boolean success,
                                   final int statusCode,
                                   final Map<String, List<String>> headers,
                                   final String result) {
            }
        });
    }
}

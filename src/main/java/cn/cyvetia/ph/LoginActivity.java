/*
 * Handles sign-in by account and password and through three third-party platforms, and links to
 * registration and password reset. A password login validates the trimmed fields, calls
 * UserApi.login, saves the returned user, tries to connect the chat service and closes.
 * Third-party results arrive in onLogin, which is registered only between onStart and onStop, and
 * are first tried as a server login. On a 401 reply the same credentials are registered instead,
 * and SetUsernameActivity opens with the platform nickname. loginButton shows the loading state
 * for whichever request is running.
 */
package cn.cyvetia.ph;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.mivolia.widgets.ProgressButton;
import cn.cyvetia.api.ThirdPartyLogin;
import cn.cyvetia.api.UserApi;
import cn.cyvetia.chat.client.ChatServiceManager;
import cn.cyvetia.entities.UserEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.users.SetUsernameActivity;
import cn.cyvetia.util.Toaster;

import com.mivolia.base.util.NetworkUtil;
import com.mivolia.base.util.ValidationUtils;
import com.google.gson.Gson;

import java.util.List;
import java.util.Map;

public class LoginActivity extends BaseActivity implements
        ThirdPartyLogin.LoginCallback {

    /**
     * Set to this in initContext so anonymous listeners and callbacks can pass the activity as a
     * Context.
     */
    private Context mContext = null;

    private EditText accountEditText = null;
    private EditText passwordEditText = null;
    private ProgressButton loginButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_activity);
        initContext();
        initViews();
    }

    private void initContext() {
        mContext = this;
    }

    /**
     * Every button and link shares one onClickListener, which tells them apart by view id.
     */
    private void initViews() {
        initToolbar(R.id.login_toolbar);
        accountEditText = (EditText) findViewById(R.id.login_edit_account);
        passwordEditText = (EditText) findViewById(R.id.login_edit_password);

        loginButton = (ProgressButton) findViewById(R.id.login_button_login);
        loginButton.setOnClickListener(onClickListener);

        findViewById(R.id.login_view_register).setOnClickListener(
                onClickListener);
        findViewById(R.id.login_view_forget_password).setOnClickListener(
                onClickListener);

        getSupportActionBar().setTitle(R.string.login_label);

        findViewById(R.id.login_button_qq).setOnClickListener(onClickListener);
        findViewById(R.id.login_button_wechat).setOnClickListener(
                onClickListener);
        findViewById(R.id.login_button_sinaweibo).setOnClickListener(
                onClickListener);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.login_button_login:
                    String account = accountEditText.getText().toString();
                    String password = passwordEditText.getText().toString();
                    // Both fields are trimmed before they are checked and sent, so spaces typed
                    // around them are dropped; for example, " user1 " is sent as "user1".
                    String trimAccount = account.trim();
                    String trimPassword = password.trim();
                    // The account passes if any one check accepts it: the default account rule,
                    // isValidEmail, or a phone number.
                    if (ValidationUtils.isValidAccountDefault(trimAccount)
                            || ValidationUtils.isValidEmail(trimAccount) || ValidationUtils.isValidPhoneNumber(trimAccount)) {
                        // The password is checked only after the account passes. Each failing step
                        // shows its own message: account error, password error or no network.
                        if (ValidationUtils.isValidLengthDefault(trimPassword)) {
                            // The network is checked before the request, so an offline attempt
                            // shows only the no-network warning.
                            if (NetworkUtil.isNetworkAvailable(mContext)) {
                                UserApi.login(trimAccount, trimPassword,
                                        new JsonRequestCallback<UserEntity>() {
                                            @Override
                                            public UserEntity parseResponse(
                                                    boolean requestSucceed,
                                                    int statusCode,
                                                    Map<String, List<String>> headers,
                                                    String responseString) {
                                                // The reply body is parsed by Gson directly into a
                                                // UserEntity.
                                                Gson gson = new Gson();
                                                UserEntity user = gson.fromJson(
                                                        responseString,
                                                        UserEntity.class);
                                                return user;
                                            }

                                            @Override
                                            public void onStart() {
                                                loginButton
                                                        .showLoadingState();
                                            }

                                            @Override
                                            public void onComplete(
                                                    boolean requestSucceed,
                                                    int statusCode,
                                                    Map<String, List<String>> headers,
                                                    String responseString) {
                                                // Runs after both success and error, so the button
                                                // never stays in the loading state once the request
                                                // ends.
                                                loginButton
                                                        .showNormalState();
                                            }

                                            @Override
                                            public void onSuccess(
                                                    int statusCode,
                                                    Map<String, List<String>> headers,
                                                    UserEntity user) {
                                                UserApi.getInstance()
                                                        .saveUser(user);
                                                Toaster.showSuccess(getString(R.string.login_success));
                                                // Any exception from connecting the chat service is
                                                // caught and ignored, so the toast has already shown
                                                // and finish() still runs whether or not the
                                                // connection starts.
                                                try {
                                                    ChatServiceManager.getInstance().getChatService().connect();
                                                } catch (Exception e) {

                                                }
                                                finish();
                                            }

                                            @Override
                                            public void onError(
                                                    int statusCode,
                                                    Map<String, List<String>> headers,
                                                    String responseString) {
                                                // On failure the screen stays open with the typed
                                                // fields kept, and Toaster gets the status and body.
                                                Toaster.showError(
                                                        mContext,
                                                        statusCode,
                                                        responseString,
                                                        true);
                                            }
                                        });
                            } else {
                                Toaster.showWarning(getString(R.string.no_network));
                            }
                        } else {
                            Toaster.showError(getString(R.string.register_password_error));
                        }
                    } else {
                        Toaster.showError(getString(R.string.login_account_error));
                    }
                    break;

                case R.id.login_view_register:
                    // Registration replaces this screen: finish() takes the login activity off the
                    // back stack.
                    Intent intentRegister = new Intent(mContext,
                            RegisterActivity.class);
                    startActivity(intentRegister);
                    finish();
                    break;

                case R.id.login_view_forget_password:
                    // Unlike registration, password reset opens on top without finishing, so
                    // backing out of it returns to login.
                    Intent intentFPA = new Intent(mContext,
                            FindPasswordActivity.class);
                    startActivity(intentFPA);
                    break;

                case R.id.login_button_qq:
                    // Each third-party button starts its platform login only when a network is
                    // available. Otherwise nothing happens and no message is shown. The result
                    // comes back later through onLogin.
                    if (NetworkUtil.isNetworkAvailable(mContext)) {
                        ThirdPartyLogin.getInstance().loginQq();
                    }
                    break;

                case R.id.login_button_wechat:
                    if (NetworkUtil.isNetworkAvailable(mContext)) {
                        ThirdPartyLogin.getInstance().loginWechat();
                    }
                    break;

                case R.id.login_button_sinaweibo:
                    if (NetworkUtil.isNetworkAvailable(mContext)) {
                        ThirdPartyLogin.getInstance().loginWeibo();
                    }
                    break;

                default:
                    break;
            }
        }
    };

    @Override
    protected void onStop() {
        // Clearing the callback here and setting it again in onStart means ThirdPartyLogin holds
        // this activity as its callback only while the activity is started.
        ThirdPartyLogin.getInstance().setLoginCallback(null);
        super.onStop();
    }

    @Override
    protected void onStart() {
        super.onStart();
        ThirdPartyLogin.getInstance().setLoginCallback(this);
    }

    /**
     * Receives the platform result Bundle with openid, token, nickname and platform1 and tries to
     * sign in to the server with them. nickname is used only if the account has to be registered.
     * The values are final locals so the nested register callback can still read them after this
     * method returns.
     */
    @Override
    public void onLogin(final Bundle resultBundle) {
        final String openid = resultBundle.getString("openid");
        final String token = resultBundle.getString("token");
        final String nickname = resultBundle.getString("nickname");
        // platform1 is read as an int and passed unchanged to both the login call and the register
        // call.
        final int platform = resultBundle.getInt("platform1");

        UserApi.thirdPartyLogin(openid, token, platform,
                new JsonRequestCallback<UserEntity>() {

                    @Override
                    public UserEntity parseResponse(
                            boolean requestSucceed,
                            int statusCode,
                            Map<String, List<String>> headers,
                            String responseString) {
                        Gson gson = new Gson();
                        UserEntity user = gson.fromJson(
                                responseString,
                                UserEntity.class);
                        return user;
                    }

                    @Override
                    public void onStart() {
                        // Third-party sign-in reuses the password login button to show progress.
                        loginButton
                                .showLoadingState();
                    }

                    @Override
                    public void onComplete(
                            boolean requestSucceed,
                            int statusCode,
                            Map<String, List<String>> headers,
                            String responseString) {
                        loginButton
                                .showNormalState();
                    }

                    @Override
                    public void onSuccess(
                            int statusCode,
                            Map<String, List<String>> headers,
                            UserEntity user) {
                        // On success it ends the same way as a password login: save the user,
                        // toast, attempt the chat connection, then close.
                        UserApi.getInstance()
                                .saveUser(user);
                        Toaster.showSuccess(getString(R.string.login_success));
                        try {
                            ChatServiceManager.getInstance().getChatService().connect();
                        } catch (Exception e) {

                        }
                        finish();
                    }

                    @Override
                    public void onError(
                            int statusCode,
                            Map<String, List<String>> headers,
                            String responseString) {
                        // On status 401 the same openid, token and platform are sent to
                        // thirdPartyRegister instead of showing an error. Any other status is
                        // shown through Toaster.
                        if (401 == statusCode) {
                            UserApi.thirdPartyRegister(openid, token, platform,
                                    new JsonRequestCallback<UserEntity>() {

                                        @Override
                                        public void onStart() {
                                            loginButton
                                                    .showLoadingState();
                                        }

                                        @Override
                                        public void onComplete(
                                                boolean requestSucceed,
                                                int statusCode,
                                                Map<String, List<String>> headers,
                                                String responseString) {
                                            loginButton
                                                    .showNormalState();
                                        }

                                        @Override
                                        public void onSuccess(
                                                int statusCode,
                                                Map<String, List<String>> headers,
                                                UserEntity user) {
                                            // A newly registered account is saved and connected
                                            // like a login. The flow then goes on to
                                            // SetUsernameActivity instead of simply closing.
                                            UserApi.getInstance()
                                                    .saveUser(user);
                                            Toaster.showSuccess(getString(R.string.login_success));
                                            try {
                                                ChatServiceManager.getInstance().getChatService().connect();
                                            } catch (Exception e) {

                                            }
                                            // The platform nickname is passed as the username
                                            // extra, and finish() closes the login screen behind
                                            // the new one.
                                            Intent intent = new Intent(
                                                    mContext,
                                                    SetUsernameActivity.class);
                                            intent.putExtra("username",
                                                    nickname);
                                            startActivity(intent);
                                            finish();
                                        }

                                        @Override
                                        public void onError(
                                                int statusCode,
                                                Map<String, List<String>> headers,
                                                String responseString) {
                                            Toaster.showError(
                                                    mContext,
                                                    statusCode,
                                                    responseString,
                                                    true);
                                        }

                                        @Override
                                        public UserEntity parseResponse(
                                                boolean requestSucceed,
                                                int statusCode,
                                                Map<String, List<String>> headers,
                                                String responseString) {
                                            // The registration reply is parsed into a UserEntity
                                            // the same way as the login reply.
                                            Gson gson = new Gson();
                                            UserEntity user = gson.fromJson(
                                                    responseString,
                                                    UserEntity.class);
                                            return user;
                                        }
                                    });
                        } else {
                            Toaster.showError(mContext, statusCode,
                                    responseString, true);
                        }
                    }
                });
    }
}

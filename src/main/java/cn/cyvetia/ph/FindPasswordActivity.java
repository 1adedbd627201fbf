/*
 * Runs the password reset screen: a phone field, an SMS code field with a send button, a new
 * password field and a confirm button. Typing in the phone field checks the number locally and
 * then asks the server whether it is registered. The send button is enabled only for a registered
 * number when no countdown is running. A successful send starts a countdown that keeps the button
 * disabled. The confirm button validates all three fields locally, calls UserApi.findPassword and
 * closes the screen on success. The counter index is shared by the countdown runnable, the
 * existence check and the send flow.
 */
package cn.cyvetia.ph;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import cn.mivolia.widgets.ProgressButton;
import cn.cyvetia.api.UserApi;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.util.Toaster;

import com.mivolia.base.util.NetworkUtil;
import com.mivolia.base.util.ValidationUtils;

import java.util.List;
import java.util.Map;

public class FindPasswordActivity extends BaseActivity {

    /**
     * Set to this in initContext so that anonymous listeners and callbacks, where this means the
     * callback object, can pass the activity as a Context to Toaster and NetworkUtil.
     */
    private Context mContext = null;

    private EditText phoneEditText = null;
    private EditText codeEditText = null;
    private Button codeButton = null;
    private EditText passwordEditText = null;
    private ProgressButton confirmButton = null;

    /**
     * Seconds left on the code button. The value 60 means no countdown is running, and the
     * existence check tests for it before it enables the button.
     */
    private int index = 60;
    /**
     * Ticks once per second through mHandler. Each run that finds index above 1 decrements it,
     * shows it on the disabled button and reposts itself. Starting from 60, the first run shows
     * 59. The run that finds index at 1 resets it to 60 and re-enables the button, so the label
     * counts 59 down to 1 and the button returns after about 59 seconds.
     */
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            if (index > 1) {
                --index;
                codeButton.setEnabled(false);
                codeButton.setText(index + getString(R.string.register_sending_code_label));
                // Rescheduling itself keeps the countdown going; without this the button would
                // stay disabled after the first tick.
                mHandler.postDelayed(this, 1000);
            } else {
                // Restoring 60 marks the countdown as finished, so a later existence check may
                // enable the button again.
                index = 60;
                codeButton.setEnabled(true);
                codeButton.setText(R.string.register_get_code_label);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.find_password_activity);
        initContext();
        initViews();
    }

    private void initContext() {
        mContext = this;
    }

    /**
     * Must run after setContentView, because every findViewById here reads the inflated layout.
     */
    private void initViews() {
        initToolbar(R.id.find_password_toolbar);

        phoneEditText = (EditText) findViewById(R.id.find_password_phone);
        phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String phoneNumber = s.toString();
                // Any length other than 11 disables sending without a message, so no error appears
                // while the user is still typing. It also disables the button again when a valid
                // number is edited.
                if (phoneNumber.length() != 11) {
                    codeButton.setEnabled(false);
                    return;
                }
                // An 11-character value that fails validation, such as one containing letters,
                // gets an error toast.
                if (!ValidationUtils.isValidPhoneNumber(phoneNumber)) {
                    Toaster.showError(getString(R.string.register_phone_error));
                    codeButton.setEnabled(false);
                    return;
                }
                // Asks the server whether this phone value is registered. The reply body is parsed
                // as a plain integer.
                UserApi.checkExistence("phone", phoneNumber, new JsonRequestCallback<Integer>() {
                    @Override
                    public Integer parseResponse(boolean requestSucceed, int statusCode, Map<String, List<String>> headers, String responseString) {
                        return Integer.valueOf(responseString);
                    }

                    @Override
                    public void onStart() {

                    }

                    @Override
                    public void onComplete(boolean requestSucceed, int statusCode, Map<String, List<String>> headers, String responseString) {

                    }

                    @Override
                    public void onSuccess(int statusCode, Map<String, List<String>> headers, Integer responseObject) {
                        // Disabled first, so only the registered case below can turn it back on.
                        codeButton.setEnabled(false);
                        // 0 means no account has this number, so a reset is not possible. 1 means
                        // the account exists. Any other value is reported as an invalid number.
                        if (responseObject == 0) {
                            Toaster.showError(getString(R.string.find_password_phone_not_exist));
                        } else if (responseObject == 1) {
                            // During a countdown index is below 60, so checking the number again
                            // while the countdown runs leaves the button disabled.
                            if (index == 60) {
                                codeButton.setEnabled(true);
                            }
                        } else {
                            Toaster.showError(getString(R.string.register_phone_error));
                        }
                    }

                    @Override
                    public void onError(int statusCode, Map<String, List<String>> headers, String responseString) {
                        Toaster.showError(mContext, statusCode, responseString, true);
                    }
                });
            }
        });

        codeEditText = (EditText) findViewById(R.id.find_password_code);

        codeButton = (Button) findViewById(R.id.find_password_button_code);
        codeButton.setOnClickListener(onClickListener);

        passwordEditText = (EditText) findViewById(R.id.find_password_password);

        confirmButton = (ProgressButton) findViewById(R.id.find_password_button_confirm);
        confirmButton.setOnClickListener(onClickListener);
    }

    private View.OnClickListener onClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            switch (view.getId()) {
                case R.id.find_password_button_code:
                    String phone = phoneEditText.getText().toString();
                    if (!ValidationUtils.isValidPhoneNumber(phone)) {
                        Toaster.showError(getString(R.string.register_phone_error));
                        break;
                    }
                    // parseResponse returns null, so the reply body is never used; success alone
                    // starts the countdown.
                    UserApi.sendSmsCode(phone, new JsonRequestCallback<String>() {
                        @Override
                        public String parseResponse(boolean requestSucceed, int statusCode, Map<String, List<String>> headers, String responseString) {
                            return null;
                        }

                        @Override
                        public void onStart() {
                            // Disabled as soon as the request starts, so repeated taps cannot send
                            // several codes. onError re-enables it, and after success the
                            // countdown controls it.
                            codeButton.setEnabled(false);
                        }

                        @Override
                        public void onComplete(boolean requestSucceed, int statusCode, Map<String, List<String>> headers, String responseString) {

                        }

                        @Override
                        public void onSuccess(int statusCode, Map<String, List<String>> headers, String responseObject) {
                            // post runs the first tick right away, so the button shows 59 as soon
                            // as the send succeeds.
                            mHandler.post(countdownRunnable);
                            Toaster.showSuccess(getString(R.string.register_send_code_success_label));
                        }

                        @Override
                        public void onError(int statusCode, Map<String, List<String>> headers, String responseString) {
                            codeButton.setEnabled(true);
                            Toaster.showError(mContext, statusCode, responseString, true);
                        }
                    });
                    break;

                // Checks run in this order: phone, code present, code numeric, password length,
                // network. The first failure shows its message and stops at break.
                case R.id.find_password_button_confirm:
                    String phoneNumber = phoneEditText.getText().toString();
                    String code = codeEditText.getText().toString();
                    String password = passwordEditText.getText().toString();

                    if (!ValidationUtils.isValidPhoneNumber(phoneNumber)) {
                        Toaster.showError(getString(R.string.register_phone_error));
                        break;
                    }

                    if (TextUtils.isEmpty(code)) {
                        Toaster.showError(getString(R.string.register_code_error));
                        break;
                    }

                    // The value is parsed only to test it. Anything Integer.valueOf rejects is
                    // refused, such as letters or a value beyond int range like 9999999999. A
                    // leading minus sign, as in -12, still passes.
                    try {
                        Integer.valueOf(code);
                    } catch (Exception e) {
                        Toaster.showError(getString(R.string.register_code_error));
                        break;
                    }

                    if (!ValidationUtils.isValidLengthDefault(password)) {
                        Toaster.showError(getString(R.string.register_password_error));
                        break;
                    }

                    // With no network only a warning is shown and no request is made.
                    if (NetworkUtil.isNetworkAvailable(mContext)) {
                        UserApi.findPassword(phoneNumber, code, password, new JsonRequestCallback<String>() {
                            @Override
                            public String parseResponse(boolean requestSucceed, int statusCode, Map<String, List<String>> headers, String responseString) {
                                return null;
                            }

                            @Override
                            public void onStart() {
                                // The loading state lasts for the request. onComplete returns the
                                // button to normal after both success and error.
                                confirmButton.showLoadingState();
                            }

                            @Override
                            public void onComplete(boolean requestSucceed, int statusCode, Map<String, List<String>> headers, String responseString) {
                                confirmButton.showNormalState();
                            }

                            @Override
                            public void onSuccess(int statusCode, Map<String, List<String>> headers, String responseObject) {
                                Toaster.showSuccess(getString(R.string.find_password_success_label));
                                // Closing after success returns the user to the screen that opened
                                // this one.
                                finish();
                            }

                            @Override
                            public void onError(int statusCode, Map<String, List<String>> headers, String responseString) {
                                Toaster.showError(mContext, statusCode, responseString, true);
                            }
                        });
                    } else {
                        Toaster.showWarning(getString(R.string.no_network));
                    }
                    break;

                default:
                    break;
            }
        }
    };

}

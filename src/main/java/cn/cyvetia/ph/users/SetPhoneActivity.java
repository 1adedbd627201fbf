/*
 * Binds a phone number to the current account using an SMS code. As the phone field is edited, it
 * is checked for length and format and then sent to UserApi.checkExistence. The code button is
 * enabled only when the server reports the number as free and no resend countdown is running. A
 * sent code starts countdownTask on mHandler, and the shared index field both drives the countdown
 * text and marks idle (60) versus counting. Saving checks the number and a numeric code, calls
 * UserApi.bindPhone, then finishes, opening SetPasswordActivity first when the caller said the
 * account has no password.
 */
package cn.cyvetia.ph.users;

import android.content.Context;
import android.content.Intent;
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
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.util.Toaster;

import com.mivolia.base.util.ValidationUtils;

import java.util.List;
import java.util.Map;

public class SetPhoneActivity extends BaseActivity {
    private Context mContext = null;
    private EditText phoneEditText = null;
    private EditText codeEditText = null;
    private Button sendCodeButton = null;
    private ProgressButton submitButton = null;
    /**
     * Seconds left before a resend; 60 means no countdown is running, and the text watcher reads
     * it to decide whether to re-enable the button.
     */
    private int index = 60;
    /**
     * Read from the "has_password" intent extra; false when the extra or the intent is absent,
     * which sends the user on to SetPasswordActivity after a successful bind.
     */
    private boolean hasPassword = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_phone_activity);
        initData();
        initView();
    }

    private void initData() {
        mContext = this;
        Intent intent = getIntent();
        if (intent != null) {
            hasPassword = intent.getBooleanExtra("has_password", false);
        }
    }

    private void initView() {
        initToolbar(R.id.set_phone_toolbar);
        phoneEditText = (EditText) findViewById(R.id.set_phone_edit_phone);
        phoneEditText.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @Override
            public void afterTextChanged(Editable s) {
                String phone = s.toString();
                // Any length other than 11 quietly disables the button, so no error is shown while
                // a number is still being typed; only a complete 11-character entry that fails
                // validation shows a toast.
                if (phone.length() != 11) {
                    sendCodeButton.setEnabled(false);
                } else if (!ValidationUtils.isValidPhoneNumber(phone)) {
                    Toaster.showError(getString(R.string.register_phone_error));
                    sendCodeButton.setEnabled(false);
                } else {
                    // Only a well-formed number reaches the server; the reply body is expected to
                    // be a bare integer status.
                    UserApi.checkExistence("phone", phone, new JsonRequestCallback<Integer>() {

                        @Override
                        public void onStart() {

                        }

                        @Override
                        public Integer parseResponse(boolean success, int statusCode, Map<String, List<String>> headers,
                                String rawResponse) {
                            return Integer.valueOf(rawResponse);
                        }

                        @Override
                        public void onSuccess(int statusCode, Map<String, List<String>> headers, Integer response) {
                            // Disabled first so that every reply other than "free" leaves the
                            // button off.
                            sendCodeButton.setEnabled(false);
                            // 0: number is free, 1: number already registered
                            if (response == 0) {
                                // While a countdown is running, index is below 60, so a free
                                // number does not cut the wait short; countdownTask re-enables the
                                // button when it resets.
                                if (index == 60) {
                                    sendCodeButton.setEnabled(true);
                                }
                            } else if (response == 1) {
                                Toaster.showError(getString(R.string.register_phone_is_exist));
                            } else {
                                Toaster.showError(getString(R.string.register_phone_error));
                            }
                        }

                        @Override
                        public void onError(int statusCode, Map headers, String rawResponse) {
                            Toaster.showError(mContext, statusCode, rawResponse, true);
                        }

                        @Override
                        public void onComplete(boolean success, int statusCode, Map headers, String rawResponse) {

                        }
                    });
                }
            }
        });

        // The watcher above reads sendCodeButton, which is assigned here; the watcher only fires
        // on later edits, after initView has returned.
        codeEditText = (EditText) findViewById(R.id.set_phone_edit_code);
        sendCodeButton = (Button) findViewById(R.id.set_phone_button_code);
        // Both buttons share one listener that branches on the view id.
        sendCodeButton.setOnClickListener(buttonClickListener);

        submitButton = (ProgressButton) findViewById(R.id.set_phone_button_save);
        submitButton.setOnClickListener(buttonClickListener);
    }

    // Resend countdown: ticks once per second until the code button can be used again
    private Runnable countdownTask = new Runnable() {
        @Override
        public void run() {
            // Trace: the first run sees 60 and shows 59, then reposts itself every 1000 ms; when a
            // run finds index at 1, it resets it to 60 and restores the button, so 59 numbers are
            // shown.
            if (index > 1) {
                index--;
                sendCodeButton.setEnabled(false);
                sendCodeButton.setText(index + getString(R.string.register_sending_code_label));
                mHandler.postDelayed(this, 1000);
            } else {
                index = 60;
                sendCodeButton.setEnabled(true);
                sendCodeButton.setText(R.string.register_get_code_label);
            }
        }
    };

    private View.OnClickListener buttonClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.set_phone_button_code:
                    // The number is checked again here because the button may still be enabled
                    // after the field was edited.
                    String phone = phoneEditText.getText().toString();
                    if (!ValidationUtils.isValidPhoneNumber(phone)) {
                        Toaster.showError(getString(R.string.register_phone_error));
                    } else {
                        UserApi.sendSmsCode(phone, new JsonRequestCallback<String>() {
                            @Override
                            public void onStart() {
                                // Disabled as soon as the request starts, so repeated taps cannot
                                // send several codes; onError turns it back on.
                                sendCodeButton.setEnabled(false);
                            }

                            @Override
                            public String parseResponse(boolean success, int statusCode,
                                    Map<String, List<String>> headers, String rawResponse) {
                                // The reply body is not used; success alone starts the countdown.
                                return null;
                            }

                            @Override
                            public void onSuccess(int statusCode, Map<String, List<String>> headers, String response) {
                                // Posting with no delay shows 59 at once instead of waiting a
                                // second.
                                mHandler.post(countdownTask);
                                Toaster.showSuccess(getString(R.string.register_send_code_success_label));
                            }

                            @Override
                            public void onError(int statusCode, Map headers, String rawResponse) {
                                sendCodeButton.setEnabled(true);
                                Toaster.showError(mContext, statusCode, rawResponse, true);
                            }

                            @Override
                            public void onComplete(boolean success, int statusCode, Map headers, String rawResponse) {

                            }
                        });
                    }
                    break;
                case R.id.set_phone_button_save:
                    String number = phoneEditText.getText().toString();
                    String code = codeEditText.getText().toString();
                    if (!ValidationUtils.isValidPhoneNumber(number)) {
                        Toaster.showError(getString(R.string.register_phone_error));
                    } else if (TextUtils.isEmpty(code)) {
                        Toaster.showError(getString(R.string.register_code_error));
                    } else {
                        try {
                            // Only used to reject codes that do not parse as an int, such as "12a"
                            // or digits beyond the int range; the code is still sent as the text
                            // typed.
                            Integer.valueOf(code);
                        } catch (Exception e) {
                            Toaster.showError(getString(R.string.register_code_error));
                            // Leaves the switch, so bindPhone is not called.
                            break;
                        }
                        UserApi.bindPhone(number, code, new JsonRequestCallback<String>() {

                            @Override
                            public void onStart() {
                                submitButton.showLoadingState();
                            }

                            @Override
                            public String parseResponse(boolean success, int statusCode,
                                    Map<String, List<String>> headers, String rawResponse) {
                                return null;
                            }

                            @Override
                            public void onSuccess(int statusCode, Map<String, List<String>> headers, String response) {
                                Toaster.showSuccess(getString(R.string.set_phone_success_label));
                                // Both paths finish this screen; without a password, the user is
                                // first sent to set one.
                                if (!hasPassword) {
                                    Intent intent = new Intent(mContext, SetPasswordActivity.class);
                                    startActivity(intent);
                                }
                                finish();
                            }

                            @Override
                            public void onError(int statusCode, Map headers, String rawResponse) {
                                Toaster.showError(mContext, statusCode, rawResponse, true);
                            }

                            @Override
                            public void onComplete(boolean success, int statusCode, Map headers, String rawResponse) {
                                // Runs after success or failure, so the button leaves its loading
                                // state either way.
                                submitButton.showNormalState();
                            }
                        });
                    }
                    break;
            }
        }
    };
}

/*
 * Lets the user set an account name. The current name, if one is passed as the "username" extra,
 * is put into the field. Saving checks it with ValidationUtils.isValidAccountDefault and then
 * calls UserApi.setUsername, with the button in its loading state until the request completes. On
 * success the screen finishes, first opening SetPasswordActivity if "has_password" was false or
 * missing.
 */
package cn.cyvetia.ph.users;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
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

public class SetUsernameActivity extends BaseActivity {
    private Context mContext = null;
    private EditText usernameEditText = null;
    private ProgressButton submitButton = null;
    /**
     * Only used to prefill the field; the click handler reads its own local value from the field
     * instead.
     */
    private String username = null;
    private boolean hasPassword = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_username_activity);
        initData();
        initView();
    }

    private void initData() {
        mContext = this;
        Intent intent = getIntent();
        if (intent != null) {
            username = intent.getStringExtra("username");
            hasPassword = intent.getBooleanExtra("has_password", false);
        }
    }

    private void initView() {
        initToolbar(R.id.set_username_toolbar);
        usernameEditText = (EditText) findViewById(R.id.set_username_username);
        // Without the extra, the field keeps whatever the layout gives it.
        if (username != null) {
            usernameEditText.setText(username);
        }
        submitButton = (ProgressButton) findViewById(R.id.set_username_save);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String username = usernameEditText.getText().toString();
                // A name that fails the check never reaches the server; the user only sees a
                // toast.
                if (!ValidationUtils.isValidAccountDefault(username)) {
                    Toaster.showError(getString(R.string.register_username_error));
                } else {
                    UserApi.setUsername(username, new JsonRequestCallback<String>() {
                        @Override
                        public void onStart() {
                            submitButton.showLoadingState();
                        }

                        @Override
                        public String parseResponse(boolean success, int statusCode,
                                Map<String, List<String>> headers, String rawResponse) {
                            // The reply body is not used; success alone decides what happens next.
                            return null;
                        }

                        @Override
                        public void onSuccess(int statusCode, Map<String, List<String>> headers, String response) {
                            Toaster.showSuccess(getString(R.string.register_username_success_label));
                            // False also when the intent carried no "has_password" extra, so a
                            // missing flag leads to the password screen.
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
                            // Called after both success and error, so the button always leaves its
                            // loading state.
                            submitButton.showNormalState();
                        }
                    });
                }
            }
        });
    }
}

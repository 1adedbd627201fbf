/*
 * Binds an email address to the account. The address is checked with ValidationUtils and sent
 * through UserApi.bindEmail, and on success the screen finishes. When the starting intent says the
 * user has no password, SetPasswordActivity is opened first so the user can set one.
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

/**
 * 绑定邮箱界面
 */
public class SetEmailActivity extends BaseActivity {
    private Context mContext = null;
    private EditText emailEdit = null;
    private ProgressButton saveButton = null;
    /**
     * Read from the "has_password" intent extra; it stays false when the extra or the intent is
     * missing, which sends the user on to the password screen after binding.
     */
    private boolean hasPassword = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_email_activity);

        initData();
        initViews();
    }

    private void initData() {
        mContext = this;
        Intent intent = getIntent();
        if (intent != null) {
            hasPassword = intent.getBooleanExtra("has_password", false);
        }
    }

    private void initViews() {
        initToolbar(R.id.set_email_toolbar);
        emailEdit = (EditText) findViewById(R.id.set_email_edit_email);
        saveButton = (ProgressButton) findViewById(R.id.set_email_button_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String email = emailEdit.getText().toString();

                // 验证数据
                if (!ValidationUtils.isValidEmail(email)) {
                    // An invalid address shows an error, and no request is sent.
                    Toaster.show(getString(R.string.set_email_error));
                    return;
                }

                // 绑定邮箱
                UserApi.bindEmail(email, new JsonRequestCallback<String>() {
                    @Override
                    public void onStart() {
                        // The button shows progress while the request runs; onComplete puts it
                        // back.
                        saveButton.showLoadingState();
                    }

                    @Override
                    public String parseResponse(boolean result, int status, Map<String, List<String>> headers, String body) {
                        // The reply body is not needed, so nothing is parsed.
                        return null;
                    }

                    @Override
                    public void onSuccess(int status, Map<String, List<String>> headers, String body) {
                        Toaster.show(getString(R.string.set_email_success_label));

                        // 跳转到设置密码界面
                        if (!hasPassword) {
                            // Started before finish, so the password screen opens as this one
                            // closes.
                            Intent intent = new Intent(mContext, SetPasswordActivity.class);
                            startActivity(intent);
                        }

                        // 返回上一级界面
                        finish();
                    }

                    @Override
                    public void onComplete(boolean result, int status, Map<String, List<String>> headers, String body) {
                        saveButton.showNormalState();
                    }

                    @Override
                    public void onError(int status, Map<String, List<String>> headers, String body) {
                        Toaster.showError(mContext, status, body, true);
                    }
                });
            }
        });
    }
}

/*
 * Sets a new account password. The text is checked against ValidationUtils' default length rule
 * and sent through UserApi.modifyPassword, and on success a message is shown and the screen
 * finishes. When the starting intent sets "is_modify", the info text is hidden.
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
 * 设置密码界面
 */
public class SetPasswordActivity extends BaseActivity {
    private Context mContext = null;
    private EditText passwordEdit = null;
    private ProgressButton saveButton = null;
    /**
     * Read from the "is_modify" intent extra; it defaults to false, which leaves the info text
     * visible.
     */
    private boolean isModify = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.set_password_activity);

        initData();
        initViews();
    }

    private void initData() {
        mContext = this;
        Intent intent = getIntent();
        if (intent != null) {
            isModify = intent.getBooleanExtra("is_modify", false);
        }
    }

    private void initViews() {
        initToolbar(R.id.set_password_toolbar);
        if (isModify)
            findViewById(R.id.set_password_text_info).setVisibility(View.GONE);

        passwordEdit = (EditText) findViewById(R.id.set_password_edit_password);
        saveButton = (ProgressButton) findViewById(R.id.set_password_button_save);
        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                final String password = passwordEdit.getText().toString();

                // 验证数据
                if (!ValidationUtils.isValidLengthDefault(password)) {
                    // Text that fails the length check shows the registration password error, and
                    // no request is sent.
                    Toaster.show(getString(R.string.register_password_error));
                    return;
                }

                // 设置密码
                UserApi.modifyPassword(password, new JsonRequestCallback<String>() {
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
                        Toaster.showLong(getString(R.string.set_password_success_label));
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

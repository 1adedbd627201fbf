/*
 * Screen where the user types feedback and sends it to the server. The submit button checks the
 * text, posts it through FeedbackApi and shows a loading state while the request runs. The screen
 * closes only after a successful send.
 */
package cn.cyvetia.ph;

import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.mivolia.widgets.ProgressButton;
import cn.cyvetia.api.FeedbackApi;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.util.Toaster;

import com.mivolia.base.util.ValidationUtils;

import java.util.List;
import java.util.Map;

public class FeedbackActivity extends BaseActivity {
    private Context mContext = null;

    private EditText feedbackText = null;
    private ProgressButton submitButton = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.feedback_activity);
        initContext();
        initViews();
    }

    private void initContext() {
        mContext = this;
    }

    private void initViews() {
        initToolbar(R.id.feedback_toolbar);
        feedbackText = (EditText) findViewById(R.id.feedback_text);
        submitButton = (ProgressButton) findViewById(R.id.feedback_button_submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String content = feedbackText.getText().toString();
                // When ValidationUtils.isWithinMaxLength rejects the text against the limit of
                // 1024, the hint is shown as a toast and no request is made.
                if (!ValidationUtils.isWithinMaxLength(content, 1024)) {
                    Toaster.show(getString(R.string.feedback_content_hint));
                    return;
                }

                // The response body is ignored: parseResponse returns null, and onSuccess relies
                // only on the request having succeeded.
                FeedbackApi.postFeedback(content, new JsonRequestCallback<String>() {
                    @Override
                    public String parseResponse(final boolean success,
                                                final int statusCode,
                                                final Map<String, List<String>> headers, final String text) {
                        return null;
                    }

                    @Override
                    public void onStart() {
                        // The loading state lasts for the request. onComplete restores the normal
                        // state after both success and error, so the button works again for a
                        // retry.
                        submitButton.showLoadingState();
                    }

                    @Override
                    public void onSuccess(final int statusCode,
                                          final Map<String, List<String>> headers,
                                          final String result) {
                        Toaster.showSuccess(getString(R.string.feedback_success_label));
                        // Only a successful send closes the screen. On error the typed text stays,
                        // so the user can send it again.
                        finish();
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
                        submitButton.showNormalState();
                    }
                });
            }
        });
    }
}

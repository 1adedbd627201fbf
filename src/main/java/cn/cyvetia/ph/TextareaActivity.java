/*
 * The app's text editor, started for a result. Extras: "text" is the text to start from, "length"
 * the most characters allowed, "error" the string shown when the text is empty or longer, "title"
 * a string resource or the title itself, "hint" a string resource. Command 1 hands the text back;
 * command 2 first saves it as the field named by "field" of the current user ("create_type" 2) or
 * of the group "group_id" ("create_type" 3), and hands it back once the server has taken it. The
 * result carries the text under "text".
 */
package cn.cyvetia.ph;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import cn.cyvetia.api.GroupApi;
import cn.cyvetia.api.UserApi;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.util.Toaster;

import com.mivolia.base.util.ValidationUtils;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TextareaActivity extends BaseActivity {

    private EditText input = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.textarea_activity);
        final Intent intent = getIntent();
        Object title = intent.getExtras().get("title");
        initToolbarWithTitle(R.id.textarea_activity_toolbar,
                title instanceof Integer ? getString((Integer) title) : (String) title);
        input = (EditText) findViewById(R.id.textarea_activity_input);
        int hint = intent.getIntExtra("hint", 0);
        if (hint != 0) {
            input.setHint(hint);
        }
        input.setText(intent.getStringExtra("text"));
        findViewById(R.id.textarea_activity_confirm).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String text = input.getText().toString();
                if (!ValidationUtils.isWithinMaxLength(text, intent.getIntExtra("length", Integer.MAX_VALUE))) {
                    Toaster.showError(getString(intent.getIntExtra("error", R.string.text_error_label)));
                } else if (intent.getIntExtra("command", 1) == 2) {
                    save(intent, text);
                } else {
                    finishWithText(text);
                }
            }
        });
    }

    private void save(Intent intent, final String text) {
        Map<String, String> params = new HashMap<String, String>();
        params.put(intent.getStringExtra("field"), text);
        JsonRequestCallback<String> callback = new JsonRequestCallback<String>() {
            @Override
            public String parseResponse(boolean fromCache, int code, Map<String, List<String>> headers, String body) {
                return null;
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int code, Map<String, List<String>> headers, String result) {
                finishWithText(text);
            }

            @Override
            public void onComplete(boolean isOk, int code, Map<String, List<String>> headers, String body) {
            }

            @Override
            public void onError(int code, Map<String, List<String>> headers, String message) {
                onResult(code, headers, message);
            }
        };
        if (intent.getIntExtra("create_type", 2) == 3) {
            GroupApi.updateGroup(intent.getStringExtra("group_id"), params, callback);
        } else {
            UserApi.updateUser(params, callback);
        }
    }

    private void finishWithText(String text) {
        Intent data = new Intent();
        data.putExtra("text", text);
        setResult(RESULT_OK, data);
        finish();
    }
}

/*
 * Collects the fields for a new propagate assistant, uploads an optional image, validates the
 * input and submits it. The URL, description and content fields are edited in a separate text
 * screen that returns a result. The image is chosen through a media picker and uploaded in two
 * steps: a token request, then a storage upload whose reply URL replaces the local path in
 * imageUrl. imageUrl is the only field this class saves across recreation, and the confirm handler
 * refuses to submit while it still names an existing local file. The coin balance is fetched at
 * startup and shown as the coin field's hint, and pressing back with any checked text field filled
 * asks for confirmation first.
 */
package cn.cyvetia.ph.propagateassistants;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cn.mivolia.mediapicker.MediaItem;
import cn.mivolia.mediapicker.MediaOptions;
import cn.mivolia.mediapicker.activities.MediaPickerActivity;
import cn.mivolia.widgets.ProgressButton;
import cn.cyvetia.api.PropagateApi;
import cn.cyvetia.api.UploadApi;
import cn.cyvetia.api.UserApi;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.ImageShowActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.ph.TextareaActivity;
import cn.cyvetia.ph.users.ExchangeActivity;
import cn.cyvetia.util.AppUtils;
import cn.cyvetia.util.Toaster;

import com.mivolia.base.util.ValidationUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PropagateAssistantIssueActivity extends BaseActivity {

    private Context mContext = null;
    private DisplayImageOptions imageOptions = null;
    private EditText nameInput = null;
    private EditText coinInput = null;
    private Button exchangeButton = null;
    private EditText limitInput = null;
    private EditText intervalInput = null;
    private EditText urlInput = null;
    private ProgressBar uploadProgress = null;
    private ImageView imagePreview = null;
    private Button imageButton = null;
    private EditText descInput = null;
    private EditText contentInput = null;
    private ProgressButton confirmButton = null;
    /**
     * Holds nothing, or the local path of the picked image while its upload is pending or after it
     * failed, or the remote URL returned by a successful upload. Whatever it holds is what
     * createPropagate receives.
     */
    private String imageUrl = null;
    /**
     * The uploader polls this through its cancellation signal. Once onDestroy sets it, an upload
     * still in flight is told to stop.
     */
    private volatile boolean cancelled = false;
    /**
     * The four request codes are final with constant initialisers, which makes them compile-time
     * constants and lets onActivityResult use them as case labels.
     */
    private final int requestImage = 100;
    private final int requestUrl = 200;
    private final int requestDesc = 300;
    private final int requestContent = 400;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Intent intent;
            switch (v.getId()) {
                case R.id.propagate_assistant_issue_activity_text_image_view:
                    // The preview opens the full-size viewer only once a path or URL exists;
                    // otherwise the tap does nothing.
                    if (!TextUtils.isEmpty(imageUrl)) {
                        intent = new Intent(mContext, ImageShowActivity.class);
                        intent.putExtra("image_path", imageUrl);
                        startActivity(intent);
                    }
                    break;
                case R.id.propagate_assistant_issue_activity_exchange:
                    intent = new Intent(mContext, ExchangeActivity.class);
                    startActivity(intent);
                    break;
                case R.id.propagate_assistant_issue_activity_text_image_button:
                    MediaOptions.Builder builder = new MediaOptions.Builder();
                    int width = mContext.getResources().getInteger(R.integer.item_image_width);
                    int height = mContext.getResources().getInteger(R.integer.item_image_height);
                    // The picker allows several selections, with no camera and no videos, but
                    // onActivityResult keeps only the first item.
                    MediaOptions options = builder.setMultiple(true).setShowCamera(false).showVideo(false).build();
                    MediaPickerActivity.open(PropagateAssistantIssueActivity.this, requestImage, options);
                    break;
                case R.id.propagate_assistant_issue_activity_url:
                    intent = new Intent(mContext, TextareaActivity.class);
                    // The URL field is edited in TextareaActivity instead of in place. It is
                    // capped at 255 characters, prefilled with the current text, and the reply
                    // comes back under requestUrl.
                    intent.putExtra("command", 1);
                    intent.putExtra("length", 255);
                    intent.putExtra("error", R.string.url_error_label);
                    intent.putExtra("title", R.string.propagate_assistant_url_label);
                    intent.putExtra("hint", R.string.propagate_assistant_url_hint);
                    intent.putExtra("text", urlInput.getText().toString());
                    startActivityForResult(intent, requestUrl);
                    break;
                case R.id.propagate_assistant_issue_activity_desc:
                    intent = new Intent(mContext, TextareaActivity.class);
                    intent.putExtra("command", 1);
                    // The description uses the same pattern with a cap of 40, the same limit the
                    // confirm handler checks again.
                    intent.putExtra("length", 40);
                    intent.putExtra("error", R.string.desc1_error_label);
                    intent.putExtra("title", R.string.propagate_assistant_desc_label);
                    intent.putExtra("hint", R.string.propagate_assistant_desc_hint);
                    intent.putExtra("text", descInput.getText().toString());
                    startActivityForResult(intent, requestDesc);
                    break;
                case R.id.propagate_assistant_issue_activity_content:
                    intent = new Intent(mContext, TextareaActivity.class);
                    intent.putExtra("command", 1);
                    // Content is capped at 600, which again matches the check done on confirm.
                    intent.putExtra("length", 600);
                    intent.putExtra("error", R.string.text_error_label);
                    intent.putExtra("title", R.string.propagate_assistant_content_label);
                    intent.putExtra("hint", R.string.propagate_assistant_content_hint);
                    intent.putExtra("text", contentInput.getText().toString());
                    startActivityForResult(intent, requestContent);
                    break;
                case R.id.propagate_assistant_issue_activity_button_confirm:
                    String assistantName = nameInput.getText().toString();
                    String assistantDesc = descInput.getText().toString();
                    String assistantContent = contentInput.getText().toString();
                    // When isFastClick reports a rapid repeat tap, nothing is validated or sent.
                    if (!AppUtils.isFastClick()) {
                        // The checks run in screen order and stop at the first failure, showing
                        // that field's error message.
                        if (!ValidationUtils.isWithinMaxLength(assistantName, 32)) {
                            Toaster.showError(getString(R.string.name_error_label));
                            return;
                        }
                        // Empty or unparsable text, including a value too large for an int such as
                        // 99999999999, falls back to 0 and passes. Only a parsed negative number
                        // such as -5 is rejected. Limit and interval follow the same rule.
                        int coin = 0;
                        try {
                            coin = Integer.parseInt(coinInput.getText().toString());
                        } catch (Exception e) {
                        }
                        if (coin < 0) {
                            Toaster.showError(getString(R.string.number_error_label));
                            return;
                        }
                        int limit = 0;
                        try {
                            limit = Integer.parseInt(limitInput.getText().toString());
                        } catch (Exception e) {
                        }
                        if (limit < 0) {
                            Toaster.showError(getString(R.string.number_error_label));
                            return;
                        }
                        int interval = 0;
                        try {
                            interval = Integer.parseInt(intervalInput.getText().toString());
                        } catch (Exception e) {
                        }
                        if (interval < 0) {
                            Toaster.showError(getString(R.string.number_error_label));
                            return;
                        }
                        String url = urlInput.getText().toString();
                        // An empty URL is sent as null, while a non-empty one must pass the URL
                        // check.
                        if (!TextUtils.isEmpty(url)) {
                            if (!ValidationUtils.isValidUrl(url)) {
                                Toaster.showError(getString(R.string.url_error_label));
                                return;
                            }
                        } else {
                            url = null;
                        }
                        if (!ValidationUtils.isWithinMaxLength(assistantDesc, 40)) {
                            Toaster.showError(getString(R.string.desc1_error_label));
                            return;
                        }
                        if (!ValidationUtils.isWithinMaxLength(assistantContent, 600)) {
                            Toaster.showError(getString(R.string.text_error_label));
                            return;
                        }
                        // If imageUrl still names an existing local file, no upload has replaced
                        // it with a remote URL yet, so submission is blocked with the upload
                        // warning.
                        if (imageUrl != null && new File(imageUrl).exists()) {
                            Toaster.showWarning(getString(R.string.upload_image_error_label));
                            return;
                        }
                        // A null imageUrl means no image. The numbers passed are the parsed ints,
                        // which are 0 for blank fields.
                        PropagateApi.createPropagate(assistantName,
                                coin, limit, interval,
                                url, imageUrl,
                                assistantDesc, assistantContent, new JsonRequestCallback<String>() {
                                    @Override
                                    public String parseResponse(boolean cache, int statusCode, Map<String, List<String>> headers, String rawJsonData) {
                                        return null;
                                    }

                                    @Override
                                    public void onStart() {
                                        // The button shows its loading state for the length of the
                                        // request, and onComplete puts it back to normal.
                                        confirmButton.showLoadingState();
                                    }

                                    @Override
                                    public void onComplete(boolean cache, int statusCode, Map<String, List<String>> headers, String rawJsonData) {
                                        confirmButton.showNormalState();
                                    }

                                    @Override
                                    public void onSuccess(int statusCode, Map<String, List<String>> headers, String rawJsonData) {
                                        Toaster.showSuccess(getString(R.string.issue_success_label));
                                        // On success the screen closes right after the toast.
                                        finish();
                                    }

                                    @Override
                                    public void onError(int statusCode, Map<String, List<String>> headers, String responseString) {
                                        Toaster.showError(mContext, statusCode, responseString, true);
                                    }
                                });
                    }
                    break;
            }
        }
    };

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Of this class's own fields, only imageUrl is written to the saved state.
        outState.putString("image_url", imageUrl);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.propagate_assistant_issue_activity);
        // restoreState runs before initViews because initViews displays the restored image using
        // the imageOptions built there.
        restoreState(savedInstanceState);
        initViews();
    }

    //恢复状态
    private void restoreState(Bundle savedInstanceState) {
        this.mContext = this;
        if (savedInstanceState != null) {
            imageUrl = savedInstanceState.getString("image_url");
        }
        // Loading, empty and failed states all show the same square placeholder. RGB_565 uses two
        // bytes per pixel with no alpha, half the memory of ARGB_8888.
        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.default_square)
                .showImageForEmptyUri(R.mipmap.default_square)
                .showImageOnFail(R.mipmap.default_square)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
    }

    //初始化视图
    private void initViews() {
        initToolbar(R.id.propagate_assistant_issue_activity_toolbar);
        nameInput = (EditText) findViewById(R.id.propagate_assistant_issue_activity_name);
        coinInput = (EditText) findViewById(R.id.propagate_assistant_issue_activity_coin);
        exchangeButton = (Button) findViewById(R.id.propagate_assistant_issue_activity_exchange);
        exchangeButton.setOnClickListener(clickListener);
        limitInput = (EditText) findViewById(R.id.propagate_assistant_issue_activity_limit);
        intervalInput = (EditText) findViewById(R.id.propagate_assistant_issue_activity_interval);
        urlInput = (EditText) findViewById(R.id.propagate_assistant_issue_activity_url);
        urlInput.setOnClickListener(clickListener);
        AppUtils.disableLongClickSelection(urlInput);
        uploadProgress = (ProgressBar) findViewById(R.id.propagate_assistant_issue_activity_text_image_process);
        imagePreview = (ImageView) findViewById(R.id.propagate_assistant_issue_activity_text_image_view);
        imagePreview.setOnClickListener(clickListener);
        // After recreation, the saved local path or remote URL is shown in the preview again.
        if (imageUrl != null) {
            ImageLoader.getInstance().displayImage(imageUrl, imagePreview, imageOptions);
        }
        imageButton = (Button) findViewById(R.id.propagate_assistant_issue_activity_text_image_button);
        imageButton.setOnClickListener(clickListener);
        descInput = (EditText) findViewById(R.id.propagate_assistant_issue_activity_desc);
        descInput.setOnClickListener(clickListener);
        AppUtils.disableLongClickSelection(descInput);
        contentInput = (EditText) findViewById(R.id.propagate_assistant_issue_activity_content);
        contentInput.setOnClickListener(clickListener);
        AppUtils.disableLongClickSelection(contentInput);
        confirmButton = (ProgressButton) findViewById(R.id.propagate_assistant_issue_activity_button_confirm);
        confirmButton.setOnClickListener(clickListener);
        // loadCoin runs last, after coinInput has been found, because its reply writes into that
        // field's hint.
        loadCoin();
    }

    private void loadCoin() {
        // Asks the user service for only the id and coin fields of the signed-in user.
        UserApi.getUserInfo(true, UserApi.getInstance().getUser().getId(), "id,coin", new JsonRequestCallback<String>() {
            @Override
            public String parseResponse(boolean cache, int statusCode, Map<String, List<String>> headers, String jsonString) {
                return jsonString;
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(boolean cache, int statusCode, Map<String, List<String>> headers, String rawJsonData) {
            }

            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, String rawJsonData) throws JSONException {
                // The reply is read as a JSON object. A missing or non-integer coin throws
                // JSONException, which this method declares rather than handles.
                JSONObject object = new JSONObject(rawJsonData);
                // The balance goes into the hint, so the field shows it without filling in a
                // value.
                coinInput.setHint(String.format(mContext.getString(R.string.rest_bi_label), object.getInt("coin")));
            }

            @Override
            public void onError(int statusCode, Map<String, List<String>> headers, String responseString) {
                Toaster.showError(mContext, statusCode, responseString, true);
            }
        });
    }

    //处理子页返回结果的方法
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Child screens that end without RESULT_OK are ignored and leave every field untouched.
        if (resultCode == RESULT_OK) {
            String text;
            switch (requestCode) {
                case requestImage:
                    List<MediaItem> items = MediaPickerActivity.getSelectedMedia(data);
                    if (items != null && items.size() != 0) {
                        // Only the first selected item is used, even though multi-select is
                        // enabled.
                        MediaItem item = items.get(0);
                        // imageUrl takes the local path before the upload starts, and this is what
                        // blocks submission until the upload replaces it.
                        imageUrl = item.getPath(mContext);
                        if (!TextUtils.isEmpty(imageUrl)) {
                            // First step: the server issues an upload token for this file name,
                            // and the raw reply string is kept as the token.
                            UploadApi.uploadImageToken("user", "propagate_assistant", new File(imageUrl).getName(), "item", new JsonRequestCallback<String>() {
                                @Override
                                public String parseResponse(boolean cache, int statusCode, Map<String, List<String>> headers, String jsonString) {
                                    return jsonString;
                                }

                                @Override
                                public void onStart() {
                                    uploadProgress.setVisibility(View.VISIBLE);
                                    // The pick button stays disabled while the token request and
                                    // the upload run.
                                    imageButton.setEnabled(false);
                                }

                                @Override
                                public void onComplete(boolean cache, int statusCode, Map<String, List<String>> headers, String rawJsonData) {
                                }

                                @Override
                                public void onSuccess(int statusCode, Map<String, List<String>> headers, String rawJsonData) {
                                    // Second step: the file at imageUrl is uploaded with a null
                                    // key and the token from the first step. The storage reply's
                                    // url field then replaces the local path.
                                    UploadApi.getUploadManager().put(imageUrl, null, rawJsonData, new UpCompletionHandler() {
                                        @Override
                                        public void complete(String key, ResponseInfo info, JSONObject response) {
                                            try {
                                                imageButton.setEnabled(true);
                                                if (info.isOK()) {
                                                    uploadProgress.setVisibility(View.GONE);
                                                    imageUrl = response.getString("url");
                                                    ImageLoader.getInstance().displayImage(imageUrl, imagePreview, imageOptions);
                                                } else {
                                                    // When the upload fails, imageUrl keeps the local
                                                    // path, so confirm keeps refusing until a later pick
                                                    // uploads successfully.
                                                    uploadProgress.setVisibility(View.GONE);
                                                    Toaster.showWarning(getString(R.string.upload_image_error_label));
                                                }
                                            } catch (Exception e) {
                                            }
                                            imageButton.setEnabled(true);
                                        }
                                    }, new UploadOptions(null, null, false, new UpProgressHandler() {
                                        @Override
                                        public void progress(String key, double percent) {
                                            // The uploader reports a fraction from 0 to 1, which
                                            // is scaled to the bar's 0–100 range: 0.375 becomes 37
                                            // after truncation.
                                            uploadProgress.setProgress((int) (100 * percent));
                                        }
                                    }, new UpCancellationSignal() {
                                        @Override
                                        public boolean isCancelled() {
                                            // The uploader polls this value, which turns true only
                                            // when onDestroy calls cancel.
                                            return cancelled;
                                        }
                                    }));
                                }

                                @Override
                                public void onError(int statusCode, Map<String, List<String>> headers, String responseString) {
                                    // A failed token request hides the bar and re-enables the
                                    // button, and imageUrl keeps the local path.
                                    uploadProgress.setVisibility(View.GONE);
                                    imageButton.setEnabled(true);
                                    Toaster.showError(mContext, statusCode, responseString, true);
                                }
                            });
                        }
                    } else {
                        // An OK result with no selected items only shows a hint, and imageUrl
                        // stays as it was.
                        Toaster.showWarning(getString(R.string.image_choose_hint));
                    }
                    break;
                case requestUrl:
                    // Each text screen returns its edited value in the "text" extra, which
                    // replaces the field's content.
                    text = data.getStringExtra("text");
                    urlInput.setText(text);
                    break;
                case requestDesc:
                    text = data.getStringExtra("text");
                    descInput.setText(text);
                    break;
                case requestContent:
                    text = data.getStringExtra("text");
                    contentInput.setText(text);
                    break;
            }
        }
    }

    //取消操作
    private void cancel() {
        cancelled = true;
    }

    @Override
    protected void onDestroy() {
        // cancel runs before the base teardown, so an upload still in progress sees the flag.
        cancel();
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // The six fields checked are name, coin, limit, interval, description and content. The URL
        // field and the image are not considered.
        boolean nameIsEmpty = nameInput.getText().toString().isEmpty();
        boolean coinIsEmpty = coinInput.getText().toString().isEmpty();
        boolean limitIsEmpty = limitInput.getText().toString().isEmpty();
        boolean intervalIsEmpty = intervalInput.getText().toString().isEmpty();
        boolean descIsEmpty = descInput.getText().toString().isEmpty();
        boolean contentIsEmpty = contentInput.getText().toString().isEmpty();
        // Back leaves directly only when every checked field is empty; otherwise the
        // discard-confirmation helper is shown.
        if (nameIsEmpty && coinIsEmpty && limitIsEmpty && intervalIsEmpty
                && descIsEmpty && contentIsEmpty) {
            super.onBackPressed();
        } else {
            AppUtils.confirmDiscardInput(this);
        }
    }
}

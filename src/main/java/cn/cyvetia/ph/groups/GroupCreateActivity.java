/*
 * Form for creating a group: a logo uploaded first, a nickname, two text fields edited in a
 * separate text screen, and an address chosen in a picker. Tapping fields launches other
 * activities whose replies come back through onActivityResult, routed by request code. The logo
 * goes through an upload token and an upload, and the resulting URL is kept in logoUrl. logoUrl
 * and address are held in fields rather than read from views and are saved across recreation in
 * onSaveInstanceState. The confirm button checks the inputs in order and, if all pass, sends them
 * to createGroup, finishing on success.
 */
package cn.cyvetia.ph.groups;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;

import cn.mivolia.mediapicker.MediaItem;
import cn.mivolia.mediapicker.MediaOptions;
import cn.mivolia.mediapicker.activities.MediaPickerActivity;
import cn.mivolia.widgets.ProgressButton;
import cn.cyvetia.api.GroupApi;
import cn.cyvetia.api.UploadApi;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.AddressActivity;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.ph.TextareaActivity;
import cn.cyvetia.util.AppUtils;
import cn.cyvetia.util.Toaster;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mivolia.base.util.NetworkUtil;
import com.mivolia.base.util.StringUtils;
import com.mivolia.base.util.ValidationUtils;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadOptions;

import java.io.File;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GroupCreateActivity extends BaseActivity {

    /**
     * Set to this activity in initData; the anonymous callbacks use it as their Context.
     */
    private Context mContext = null;

    /**
     * Display settings for every logo shown on this form, built once in initData.
     */
    private DisplayImageOptions options = null;

    private ImageView logoView = null;
    private ProgressBar logoProgress = null;
    private EditText nicknameInput = null;
    private EditText show1Input = null;
    private EditText desc1Input = null;
    private EditText addressInput = null;

    private ProgressButton confirmButton = null;

    /**
     * URL returned by a finished logo upload; while empty, submission is refused.
     */
    private String logoUrl = null;
    /**
     * Raw address string from AddressActivity. The field shows only a label made from it by
     * splitLocationLabel, so this value, not the field text, is what gets submitted.
     */
    private String address = null;

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the two values kept outside views, so recreation such as a rotation keeps an
        // uploaded logo and a chosen address.
        outState.putString("logo_url", logoUrl);
        outState.putString("address", address);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_create_activity);
        // initData runs before initViews because initViews redisplays the restored logo and
        // address.
        initData(savedInstanceState);
        initViews();
    }

    private void initData(Bundle savedInstanceState) {
        mContext = this;
        // Null on a fresh start; only on recreation are the saved values restored.
        if (savedInstanceState != null) {
            logoUrl = savedInstanceState.getString("logo_url");
            address = savedInstanceState.getString("address");
        }

        // Uses the default group logo for loading, empty and failed loads, drawn fully rounded
        // with RGB_565 at 2 bytes per pixel.
        options = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.default_group_logo)
                .showImageForEmptyUri(R.mipmap.default_group_logo)
                .showImageOnFail(R.mipmap.default_group_logo)
                .cacheInMemory(true)
                .cacheOnDisk(true).displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(1000)).bitmapConfig(Bitmap.Config.RGB_565)
                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(1000))
                .build();
    }

    private void initViews() {
        initToolbar(R.id.group_create_activity_toolbar);

        logoView = (ImageView) findViewById(R.id.group_create_activity_logo);
        // After recreation the restored logo URL is shown again.
        if (!TextUtils.isEmpty(logoUrl)) {
            ImageLoader.getInstance().displayImage(logoUrl, logoView, options);
        }
        logoView.setOnClickListener(clickListener);
        logoProgress = (ProgressBar) findViewById(R.id.group_create_activity_logo_progress);

        nicknameInput = (EditText) findViewById(R.id.group_create_activity_nickname);
        show1Input = (EditText) findViewById(R.id.group_create_activity_show1);
        // show1 and desc1 open TextareaActivity when tapped, and the edited text is written back
        // in onActivityResult.
        show1Input.setOnClickListener(clickListener);

        desc1Input = (EditText) findViewById(R.id.group_create_activity_desc1);
        desc1Input.setOnClickListener(clickListener);
        addressInput = (EditText) findViewById(R.id.group_create_activity_address);

        // The address can only be set through AddressActivity, so long-click selection is turned
        // off.
        AppUtils.disableLongClickSelection(addressInput);

        if (!TextUtils.isEmpty(address)) {
            // Shows the label for a restored address; the raw value stays in address.
            addressInput.setText(AppUtils.splitLocationLabel(address));
        }

        addressInput.setOnClickListener(clickListener);

        confirmButton = (ProgressButton) findViewById(R.id.group_create_activity_button_confirm);
        confirmButton.setOnClickListener(clickListener);

    }

    /**
     * Distinct request codes, with 102 for the logo, let onActivityResult tell the replies apart.
     */
    private final int addressRequestCode = 100;
    private final int desc1RequestCode = 200;
    private final int show1RequestCode = 300;

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.group_create_activity_logo:
                    if (NetworkUtil.isNetworkAvailable(mContext)) {
                        MediaOptions.Builder builder = new MediaOptions.Builder();
                        int logoWidth = mContext.getResources().getInteger(R.integer.logo_width);
                        int logoHeight = mContext.getResources().getInteger(R.integer.logo_height);

                        // Same ratio math as the group center screen: a 300 by 200 logo gives
                        // 3000/200 = 15, so the crop is 15:10.
                        MediaOptions mediaPickerChooser = builder.selectPhoto().setCropped(true)
                                .setMultiple(false).setAspectX(logoWidth * 10 / logoHeight)
                                .setAspectY(10).setShowCamera(true)
                                .build();
                        MediaPickerActivity.open(GroupCreateActivity.this, logoRequestCode, mediaPickerChooser);
                    } else {
                        Toaster.showError(getString(R.string.no_network));
                    }
                    break;

                case R.id.group_create_activity_show1:
                    Intent show1Intent = new Intent(mContext, TextareaActivity.class);

                    // The extras configure the editor: command 1, length 512, resource ids for the
                    // error, title and hint, and the current text, so editing resumes from what is
                    // already there.
                    show1Intent.putExtra("command", 1);
                    show1Intent.putExtra("length", 512);
                    show1Intent.putExtra("error", R.string.show1_error_label);
                    show1Intent.putExtra("title", R.string.user_info_edit_show1_label);
                    show1Intent.putExtra("hint", R.string.group_show1_hint);
                    show1Intent.putExtra("text", show1Input.getText().toString());

                    startActivityForResult(show1Intent, show1RequestCode);
                    break;

                case R.id.group_create_activity_address:
                    Intent addressIntent = new Intent(mContext, AddressActivity.class);
                    addressIntent.putExtra("need_address", false);
                    startActivityForResult(addressIntent, addressRequestCode);

                    break;

                case R.id.group_create_activity_desc1:
                    Intent desc1Intent = new Intent(mContext, TextareaActivity.class);

                    desc1Intent.putExtra("command", 1);
                    desc1Intent.putExtra("length", 512);
                    desc1Intent.putExtra("error", R.string.desc1_error_label);
                    desc1Intent.putExtra("title", R.string.user_info_edit_desc1_label);
                    desc1Intent.putExtra("hint", R.string.group_desc1_hint);
                    // The current desc1 text is handed over so the editor starts from it.
                    desc1Intent.putExtra("text", desc1Input.getText().toString());

                    startActivityForResult(desc1Intent, desc1RequestCode);
                    break;

                case R.id.group_create_activity_button_confirm:
                    // Checks run in this order, and the first failure shows its warning and breaks
                    // out, so the user sees one problem at a time. The logo upload has to finish
                    // before anything else is checked.
                    if (StringUtils.isEmpty(logoUrl)) {
                        Toaster.showWarning(getString(R.string.upload_logo_label));
                        break;
                    }

                    String nickname = nicknameInput.getText().toString();
                    String show1 = show1Input.getText().toString();
                    String desc1 = desc1Input.getText().toString();

                    // The nickname must pass ValidationUtils' default username rule.
                    if (!ValidationUtils.isValidUsernameDefault(nickname)) {
                        Toaster.showWarning(getString(R.string.register_nickname_error));
                        break;
                    }

                    // show1 and desc1 are optional; only a non-empty value must pass the 255
                    // max-length check.
                    if (!StringUtils.isEmpty(show1) && !ValidationUtils.isWithinMaxLength(show1, 255)) {
                        Toaster.showWarning(getString(R.string.show1_error_label));
                        break;
                    }

                    if (!StringUtils.isEmpty(desc1) && !ValidationUtils.isWithinMaxLength(desc1, 255)) {
                        Toaster.showWarning(getString(R.string.desc1_error_label));
                        break;
                    }

                    // An address that was never picked is sent as an empty string.
                    if (StringUtils.isEmpty(address)) {
                        address = "";
                    }

                    GroupApi.createGroup(nickname, show1, desc1, address, logoUrl, new JsonRequestCallback<String>() {
                        @Override
                        public void onStart() {
                            // The button shows its loading state while the request runs;
                            // onComplete restores it.
                            confirmButton.showLoadingState();
                        }

                        @Override
                        public String parseResponse(boolean fromCache, int statusCode, Map<String, List<String>> headers, String body) {
                            return null;
                        }

                        @Override
                        public void onSuccess(int statusCode, Map<String, List<String>> headers, String body) {
                            Toaster.showSuccess(getString(R.string.group_create_success_label));
                            // The form closes only after the server has accepted the new group; on
                            // error it stays open with its inputs intact.
                            finish();
                        }

                        @Override
                        public void onComplete(boolean fromCache, int statusCode, Map<String, List<String>> headers, String body) {
                            confirmButton.showNormalState();
                        }

                        @Override
                        public void onError(int statusCode, Map<String, List<String>> headers, String body) {
                            Toaster.showError(mContext, statusCode, body, true);
                        }
                    });
                    break;
            }
        }
    };

    private final int logoRequestCode = 102;
    private String logoPath = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Non-OK replies, such as backing out of a picker, leave the form unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case addressRequestCode:
                    // The raw value is kept for submission while the field shows its label.
                    address = data.getStringExtra("address");
                    addressInput.setText(AppUtils.splitLocationLabel(address));
                    break;

                case logoRequestCode:
                    List<MediaItem> images = MediaPickerActivity.getSelectedMedia(data);
                    if (images != null && images.size() != 0) {
                        logoPath = images.get(0).getPath(mContext);
                        if (!TextUtils.isEmpty(logoPath)) {
                            // Step one of the upload: ask for a token for this file name;
                            // parseResponse returns the body unchanged as the token.
                            UploadApi.uploadImageToken("group", "group", new File(logoPath).getName(),
                                    "logo", new JsonRequestCallback<String>() {
                                        @Override
                                        public void onStart() {
                                            // The progress bar appears when the token request
                                            // starts; it is hidden on token error or when the
                                            // upload completes.
                                            logoProgress.setVisibility(View.VISIBLE);
                                        }

                                        @Override
                                        public String parseResponse(boolean fromCache, int statusCode, Map<String, List<String>> headers, String body) {
                                            return body;
                                        }

                                        @Override
                                        public void onComplete(boolean fromCache, int statusCode, Map<String, List<String>> headers, String body) {
                                        }

                                        @Override
                                        public void onSuccess(int statusCode, Map<String, List<String>> headers, String body) {
                                            // Step two: upload the local file with the token just
                                            // received as body.
                                            UploadApi.getUploadManager().put(logoPath,
                                                    null, body, new UpCompletionHandler() {
                                                        @Override
                                                        public void complete(String key, ResponseInfo info, JSONObject response) {
                                                            // Any exception while handling the reply, such as a
                                                            // response without "url", is caught and dropped
                                                            // after the progress bar is hidden.
                                                            try {
                                                                logoProgress.setVisibility(View.GONE);
                                                                if (info.isOK()) {
                                                                    // Only a successful upload sets logoUrl, and nothing
                                                                    // else is saved at this point: the URL reaches the
                                                                    // server later through createGroup.
                                                                    logoUrl = response.getString("url");
                                                                    ImageLoader.getInstance().displayImage(logoUrl, logoView, options);
                                                                    Toaster.showSuccess(getString(R.string.upload_logo_success_label));
                                                                } else {
                                                                    Toaster.showError(getString(R.string.upload_logo_error_label));
                                                                }
                                                            } catch (Exception e) {

                                                            }
                                                        }
                                                    }, new UploadOptions(null, null, false, new UpProgressHandler() {
                                                        @Override
                                                        public void progress(String s, double v) {
                                                            // v is the fraction uploaded, scaled by 100; 0.75
                                                            // becomes 75.
                                                            logoProgress.setProgress((int) (v * 100));
                                                        }
                                                    }, new UpCancellationSignal() {
                                                        @Override
                                                        public boolean isCancelled() {
                                                            // Polled by the upload manager; once onStop has set
                                                            // cancelled, the upload stops.
                                                            return cancelled;
                                                        }
                                                    }));
                                        }

                                        @Override
                                        public void onError(int statusCode, Map<String, List<String>> headers, String body) {
                                            // The token request failed, so no upload is attempted
                                            // and logoUrl keeps its previous value.
                                            Toaster.showError(mContext, statusCode, body, true);
                                            logoProgress.setVisibility(View.GONE);
                                        }
                                    });
                        }
                    } else {
                        Toaster.showError(getString(R.string.image_choose_hint));
                    }
                    break;

                case desc1RequestCode:
                    // Replaces the field with the edited text returned by TextareaActivity.
                    String desc1 = data.getStringExtra("text");
                    desc1Input.setText(desc1);
                    break;

                case show1RequestCode:
                    String show1 = data.getStringExtra("text");
                    show1Input.setText(show1);
                    break;
            }
        }
    }

    /**
     * volatile so the write made in onStop is seen by whichever thread calls isCancelled.
     */
    private volatile boolean cancelled = false;

    private void cancel() {
        cancelled = true;
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Cleared on every start so uploads begun after returning aren't treated as cancelled; an
        // upload cancelled earlier stays cancelled.
        cancelled = false;
    }

    @Override
    protected void onStop() {
        // Leaving the screen cancels any logo upload still running.
        cancel();
        super.onStop();
    }
}

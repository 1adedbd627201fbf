/*
 * Shows one group's profile (logo, nickname, show1 text, member and follower counts) and lets the
 * user replace the logo. A pull-to-refresh layout drives loadGroupInfo, which fetches selected
 * fields, parses them with Gson and fills the views, revealing the content only after a successful
 * load. Tapping the logo opens a cropping image picker. Its result in onActivityResult requests an
 * upload token, sends the file to the upload manager, then saves the returned URL on the group.
 * The volatile cancelled flag, set in onStop and cleared in onStart, is what the upload's
 * cancellation signal polls.
 */
package cn.cyvetia.ph.groups;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.mivolia.mediapicker.MediaItem;
import cn.mivolia.mediapicker.MediaOptions;
import cn.mivolia.mediapicker.activities.MediaPickerActivity;
import cn.cyvetia.api.GroupApi;
import cn.cyvetia.api.UploadApi;
import cn.cyvetia.api.UserApi;
import cn.cyvetia.entities.ImGroupEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.util.AppUtils;
import cn.cyvetia.util.PtrHelper;
import cn.cyvetia.util.Toaster;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mivolia.base.util.NetworkUtil;
import com.google.gson.Gson;
import com.qiniu.android.http.ResponseInfo;
import com.qiniu.android.storage.UpCancellationSignal;
import com.qiniu.android.storage.UpCompletionHandler;
import com.qiniu.android.storage.UpProgressHandler;
import com.qiniu.android.storage.UploadOptions;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.io.File;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public class GroupCenterActivity extends BaseActivity {

    /**
     * Set to this activity in initData and used by the anonymous callbacks below wherever they
     * need a Context.
     */
    private Context mContext = null;

    /**
     * Built once in initData and reused both for the profile load and for the upload result, so
     * both show the same placeholder, caching and rounding.
     */
    private DisplayImageOptions options = null;
    private PtrClassicFrameLayout refreshLayout = null;
    private ScrollView contentScroll = null;

    private ProgressBar logoProgress = null;
    private ImageView logoView = null;

    private TextView nicknameView = null;
    private TextView show1View = null;

    private TextView friendCountView = null;
    private TextView fanCountView = null;

    /**
     * Group identifier taken from the "group_id" extra; every request made here and every screen
     * opened from here is keyed by it.
     */
    private String groupId = null;
    /**
     * Decides whether pull-to-refresh lets cached data answer the request: true makes
     * loadGroupInfo receive force=false.
     */
    private boolean useCache = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_center_activity);
        // initData runs before initViews so groupId and options exist by the time the delayed
        // refresh scheduled in initViews loads the group.
        initData();
        initViews();
    }

    private void initData() {
        mContext = this;
        groupId = getIntent().getStringExtra("group_id");
        // Without the "group_id" extra there is nothing to load, so the screen is finished;
        // options then stays null.
        if (groupId == null) {
            finish();
        } else {
            // The default logo covers loading, empty URL and failure. A 1000-pixel corner radius
            // makes the corners meet on logos much smaller than that, giving a round image.
            // RGB_565 stores 2 bytes per pixel instead of 4 and drops alpha.
            options = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.default_logo)
                    .showImageForEmptyUri(R.mipmap.default_logo)
                    .showImageOnFail(R.mipmap.default_logo)
                    .cacheInMemory(true)
                    .cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565)
                    .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(1000))
                    .build();
        }
    }

    private void initViews() {
        initToolbar(R.id.group_center_activity_toolbar);

        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.group_center_activity_container);
        PtrHelper.setupHeader(mContext, refreshLayout);
        refreshLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // With useCache true the request is not forced and a cached reply may be used;
                // false forces a fresh fetch.
                if (!useCache) {
                    loadGroupInfo(true);
                } else {
                    loadGroupInfo(false);
                }
            }
        });
        contentScroll = (ScrollView) findViewById(R.id.group_center_activity_scroll_content);
        // Hidden until the first successful load makes it visible, so the empty views are never
        // shown.
        contentScroll.setVisibility(View.GONE);

        logoProgress = (ProgressBar) findViewById(R.id.group_center_activity_logo_progress);
        logoView = (ImageView) findViewById(R.id.group_center_activity_logo);
        // The logo, the two count containers and the four rows all share one listener that
        // dispatches on view id.
        logoView.setOnClickListener(clickListener);

        nicknameView = (TextView) findViewById(R.id.group_center_activity_nickname);
        show1View = (TextView) findViewById(R.id.group_center_activity_show1);

        friendCountView = (TextView) findViewById(R.id.group_center_activity_friend_counts);
        fanCountView = (TextView) findViewById(R.id.group_center_activity_fan_counts);

        findViewById(R.id.group_center_activity_friend_counts_container).setOnClickListener(clickListener);
        findViewById(R.id.group_center_activity_fan_counts_container).setOnClickListener(clickListener);

        findViewById(R.id.group_center_activity_linear_info).setOnClickListener(clickListener);
        findViewById(R.id.group_center_activity_linear_friend).setOnClickListener(clickListener);
        findViewById(R.id.group_center_activity_linear_image_set).setOnClickListener(clickListener);
        findViewById(R.id.group_center_activity_linear_subject).setOnClickListener(clickListener);

        // autoRefresh is posted 100 ms later rather than called here, so it runs after onCreate
        // has returned; it fires onRefreshBegin and thus the first load.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh();
            }
        }, 100);
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.group_center_activity_logo:
                    // The picker opens only with a network because the chosen image is uploaded at
                    // once; offline the user gets a toast instead.
                    if (NetworkUtil.isNetworkAvailable(mContext)) {
                        MediaOptions.Builder builder = new MediaOptions.Builder();
                        int logoWidth = mContext.getResources().getInteger(R.integer.logo_width);
                        int logoHeight = mContext.getResources().getInteger(R.integer.logo_height);

                        // The aspect is expressed against 10 to keep one decimal of the ratio in
                        // integer math. A 300 by 200 logo gives 3000/200 = 15, so 15:10; a 100 by
                        // 30 logo gives 1000/30 = 33 after truncation, so 33:10. Cropping is on,
                        // only one photo may be chosen, and the camera is offered.
                        MediaOptions mediaPickerChooser = builder.selectPhoto().setCropped(true)
                                .setMultiple(false).setAspectX(logoWidth * 10 / logoHeight)
                                .setAspectY(10).setShowCamera(true)
                                .build();
                        // The picker replies through onActivityResult under logoRequestCode.
                        MediaPickerActivity.open(GroupCenterActivity.this, logoRequestCode, mediaPickerChooser);
                    } else {
                        Toaster.showError(getString(R.string.no_network));
                    }
                    break;

                case R.id.group_center_activity_friend_counts_container:
                    // Opens the same member screen as the linear_friend row.
                    Intent friendsIntent = new Intent(mContext, GroupMemberActivity.class);
                    friendsIntent.putExtra("group_id", groupId);
                    startActivity(friendsIntent);
                    break;

                case R.id.group_center_activity_fan_counts_container:
                    AppUtils.openFans(mContext, groupId, 3);
                    break;

                case R.id.group_center_activity_linear_info:
                    Intent groupInfoIntent = new Intent(mContext, GroupInfoActivity.class);
                    groupInfoIntent.putExtra("group_id", groupId);
                    // Passes the signed-in user's id along with the group id.
                    groupInfoIntent.putExtra("user_id", UserApi.getInstance().getUser().getId());
                    startActivity(groupInfoIntent);
                    break;

                case R.id.group_center_activity_linear_friend:
                    Intent groupFriendIntent = new Intent(mContext, GroupMemberActivity.class);
                    groupFriendIntent.putExtra("group_id", groupId);
                    startActivity(groupFriendIntent);
                    break;

                case R.id.group_center_activity_linear_image_set:
                    AppUtils.openMyTrend(mContext, 3, groupId);
                    break;

                case R.id.group_center_activity_linear_subject:
                    AppUtils.openMySubject(mContext, 3, groupId);
                    break;
            }
        }
    };

    /**
     * Matched in onActivityResult to route the picker's reply.
     */
    private final int logoRequestCode = 102;
    /**
     * Kept as a field because the token callback, run later, reads it to know which file to
     * upload.
     */
    private String logoPath = null;

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Cancelled picks return without RESULT_OK and are ignored.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case logoRequestCode:
                    List<MediaItem> images = MediaPickerActivity.getSelectedMedia(data);
                    // A missing or empty selection shows the choose-image hint instead.
                    if (images != null && images.size() != 0) {
                        logoPath = images.get(0).getPath(mContext);
                        if (!TextUtils.isEmpty(logoPath)) {
                            // Step one of the upload: ask for a token for this file name under
                            // "group"/"group" with "logo". The token arrives as the raw body,
                            // which parseResponse passes through unchanged.
                            UploadApi.uploadImageToken("group", "group", new File(logoPath).getName(),
                                    "logo", new JsonRequestCallback<String>() {
                                        @Override
                                        public void onStart() {
                                            // The progress bar appears when the token request
                                            // starts. It is hidden again on token error or when
                                            // the upload completes.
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
                                                            // Any exception thrown while handling the reply,
                                                            // such as a response without "url", is caught and
                                                            // dropped; the progress bar has already been hidden
                                                            // by then.
                                                            try {
                                                                logoProgress.setVisibility(View.GONE);
                                                                // On a successful upload the returned URL is shown
                                                                // at once and then saved on the group through
                                                                // updateGroup, whose outcome LogoUploadCallback
                                                                // reports. A failed upload only shows an error
                                                                // toast.
                                                                if (info.isOK()) {
                                                                    String url = response.getString("url");
                                                                    ImageLoader.getInstance().displayImage(url, logoView, options);
                                                                    Map<String, String> params = new HashMap<String, String>();
                                                                    params.put("logo_url", url);
                                                                    GroupApi.updateGroup(groupId, params, new LogoUploadCallback(mContext));
                                                                } else {
                                                                    Toaster.showError(getString(R.string.upload_logo_error_label));
                                                                }
                                                            } catch (Exception e) {

                                                            }
                                                        }
                                                    }, new UploadOptions(null, null, false, new UpProgressHandler() {
                                                        @Override
                                                        public void progress(String s, double v) {
                                                            // v is the fraction uploaded, scaled by 100; 0.425
                                                            // becomes 42 after the int cast truncates.
                                                            logoProgress.setProgress((int) (v * 100));
                                                        }
                                                    }, new UpCancellationSignal() {
                                                        @Override
                                                        public boolean isCancelled() {
                                                            // Polled by the upload manager; once onStop has set
                                                            // cancelled, the upload in progress is cancelled.
                                                            return cancelled;
                                                        }
                                                    }));
                                        }

                                        @Override
                                        public void onError(int statusCode, Map<String, List<String>> headers, String body) {
                                            // The token request failed, so no upload is attempted;
                                            // the error is shown and the progress bar hidden.
                                            Toaster.showError(mContext, statusCode, body, true);
                                            logoProgress.setVisibility(View.GONE);
                                        }
                                    });
                        }
                    } else {
                        Toaster.showError(getString(R.string.image_choose_hint));
                    }
                    break;
            }
        }
    }

    /**
     * Static nested class, so it holds no reference to the activity beyond the Context passed in.
     * It reports the result of saving the new logo URL on the group.
     */
    public static class LogoUploadCallback implements JsonRequestCallback<String> {

        private Context mContext = null;

        public LogoUploadCallback(Context context) {
            mContext = context;
        }

        @Override
        public void onStart() {
        }

        @Override
        public String parseResponse(boolean fromCache, int statusCode, Map<String, List<String>> headers, String body) {
            // The reply body isn't needed, so nothing is parsed.
            return null;
        }

        @Override
        public void onComplete(boolean fromCache, int statusCode, Map<String, List<String>> headers, String body) {
        }

        @Override
        public void onSuccess(int statusCode, Map<String, List<String>> headers, String body) {
            Toaster.showSuccess(mContext.getString(R.string.upload_logo_success_label));
        }

        @Override
        public void onError(int statusCode, Map<String, List<String>> headers, String body) {
            Toaster.showError(mContext, statusCode, body, true);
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
        // Cleared on every start so uploads begun after returning to the screen aren't treated as
        // cancelled; an upload already cancelled by onStop stays cancelled.
        cancelled = false;
    }

    @Override
    protected void onStop() {
        // Leaving the screen cancels any logo upload still running.
        cancel();
        super.onStop();
    }

    private void loadGroupInfo(boolean force) {
        // The field list limits the reply to the five values onSuccess reads; force true skips any
        // cached reply.
        GroupApi.getGroupInfo(force, groupId, "nickname,logo_url,show1,friends,followeds", new JsonRequestCallback<ImGroupEntity>() {
            @Override
            public void onStart() {
            }

            @Override
            public ImGroupEntity parseResponse(boolean fromCache, int statusCode, Map<String, List<String>> headers, String body) {
                // Gson maps the JSON body onto ImGroupEntity, which onSuccess then receives.
                return new Gson().fromJson(body, ImGroupEntity.class);
            }

            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, ImGroupEntity group) {
                ImageLoader.getInstance().displayImage(group.getLogo_url(), logoView, options);
                nicknameView.setText(group.getNickname());
                // An empty show1 is replaced by a default label so that line is never blank.
                if (!TextUtils.isEmpty(group.getShow1())) {
                    show1View.setText(group.getShow1());
                } else {
                    show1View.setText(getString(R.string.default_group_show_label));
                }

                // Appending "" turns each count into text for setText.
                friendCountView.setText(group.getFriends() + "");
                fanCountView.setText(group.getFolloweds() + "");

                // Reveals the content hidden in initViews.
                contentScroll.setVisibility(View.VISIBLE);
            }

            @Override
            public void onComplete(boolean fromCache, int statusCode, Map<String, List<String>> headers, String body) {
                // Ends the refresh header's spinner once the request finishes.
                refreshLayout.refreshComplete();
            }

            @Override
            public void onError(int statusCode, Map<String, List<String>> headers, String body) {
                Toaster.showError(mContext, statusCode, body, true);
            }
        });
    }

}

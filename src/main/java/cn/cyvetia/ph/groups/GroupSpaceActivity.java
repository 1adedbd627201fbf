/*
 * Shows one group's space page. The header holds the logo, name, tagline, friend and fan counts
 * and the attention and friend buttons, and below it a two-tab pager gets its fragments from
 * SpacePagerAdapter. onCreate reads the group id, user id and type from the intent and builds the
 * views. 50 ms later it sends the group_space request, whose JSON fills the header and sets the
 * labels of both buttons. The activity also serves as TypedItem and ReadyListener: it exposes its
 * id and type and turns the refresh spinner on or off when told. The pending header request is
 * cancelled in onStop using the id kept in loadRequestId.
 */
package cn.cyvetia.ph.groups;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.design.widget.AppBarLayout;
import android.support.design.widget.CollapsingToolbarLayout;
import android.support.design.widget.TabLayout;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import cn.cyvetia.adapter.SpacePagerAdapter;
import cn.cyvetia.api.DataRepository;
import cn.cyvetia.api.FriendApi;
import cn.cyvetia.api.FriendRequestApi;
import cn.cyvetia.api.UserApi;
import cn.cyvetia.callback.Refreshable;
import cn.cyvetia.callback.TypedItem;
import cn.cyvetia.config.ApiUrls;
import cn.cyvetia.entities.ApiInfoEntity;
import cn.cyvetia.entities.ImGroupEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.net.ReadyListener;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.util.AppUtils;
import cn.cyvetia.util.HttpClient;
import cn.cyvetia.util.Toaster;

import com.alertdialogpro.AlertDialogPro;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mivolia.base.util.ValidationUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * View fields are filled in initViews and used by the listeners and by the request callbacks, so
 * those callbacks rely on initViews having run first.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class GroupSpaceActivity extends BaseActivity implements TypedItem, ReadyListener{
    private Context mContext = null;

    private DisplayImageOptions imageOptions = null;
    private LayoutInflater inflater = null;

    private SwipeRefreshLayout swipeRefreshLayout = null;
    private AppBarLayout appBarLayout = null;
    private CollapsingToolbarLayout collapsingToolbar = null;
    private Toolbar toolbar = null;
    private TabLayout tabLayout = null;
    private ViewPager viewPager = null;
    private SpacePagerAdapter pagerAdapter = null;
    private ImageView logoView = null;
    private TextView nicknameView = null;
    private TextView show1View = null;
    private Button attentionButton = null;
    private Button addFriendButton = null;
    private Button groupInfoButton = null;
    private TextView friendsCountView = null;
    private TextView fansCountView = null;

    private String[] tabTitles = null;

    /**
     * Comes from the intent extra "id". It is returned by getId and is used to build every request
     * and every page opened from here.
     */
    private String groupId = null;
    /**
     * Comes from the extra "user_id". It is passed to GroupInfoActivity and to the attention and
     * friend-request calls, and is checked against the current user before a friend request.
     */
    private String userId = null;
    /**
     * Defaults to 3 when the extra is absent. A value of 1 or below hides the add-friend button.
     */
    private int groupType = 3;
    /**
     * Stays 0 until the delayed load runs, and is also 0 when the API info is missing. onStop
     * cancels whatever id it holds.
     */
    private long loadRequestId = 0L;
    /**
     * Last offset reported by the app bar. 0 means fully expanded, and it is negative while
     * collapsing.
     */
    private int appBarOffset = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_space_activity);
        // initData must come first, because initViews reads tabTitles and groupType and the click
        // handler later uses inflater.
        initData();
        initViews();
    }

    private void initData() {
        mContext = this;

        Intent intent = getIntent();
        groupId = intent.getStringExtra("id");
        userId = intent.getStringExtra("user_id");
        // Type 3 is used when the caller sent no "type".
        groupType = intent.getIntExtra("type", 3);

        // The titles are handed to the adapter in this order, so index 0 labels the first tab.
        tabTitles = new String[]{getString(R.string.image_set_label), getString(R.string.subject_label)};
        // The same default logo serves as the placeholder, the empty-url image and the error
        // image. The decode uses RGB_565, and 1000 is passed to RoundedBitmapDisplayer as it stands.
        imageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.default_group_logo)
                .showImageForEmptyUri(R.mipmap.default_group_logo)
                .showImageOnFail(R.mipmap.default_group_logo)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(1000))
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();
        inflater = LayoutInflater.from(mContext);
    }

    private void initViews() {
        toolbar = initToolbar(R.id.group_space_activity_toolbar);
        // The up arrow only finishes this activity; it does not navigate to a parent screen.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        swipeRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.group_space_activity_swipe_layout);
        // A pull refreshes only the fragment at the current pager position, which must implement
        // Refreshable or the cast throws. This activity turns the spinner off only in onFailed.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                ((Refreshable) pagerAdapter.getFragment(viewPager.getCurrentItem())).refresh();
            }
        });
        // The same colour is given four times, so the spinner never changes colour.
        swipeRefreshLayout.setColorSchemeResources(R.color.blue, R.color.blue, R.color.blue, R.color.blue);

        appBarLayout = (AppBarLayout) findViewById(R.id.group_space_activity_appbarlayout);
        // Pull-to-refresh is only allowed while the app bar is fully expanded
        appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
            @Override
            public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
                appBarOffset = verticalOffset;
                // For example, after the header is scrolled up by 120 px the offset is -120 and
                // refresh is turned off; back at 0 it is turned on again.
                if (verticalOffset >= 0) {
                    swipeRefreshLayout.setEnabled(true);
                } else {
                    swipeRefreshLayout.setEnabled(false);
                }
            }
        });

        collapsingToolbar = (CollapsingToolbarLayout) findViewById(R.id.group_space_activity_collapsing_toolbar);
        tabLayout = (TabLayout) findViewById(R.id.group_space_activity_tabs);
        viewPager = (ViewPager) findViewById(R.id.group_space_activity_pager);

        // Keep pull-to-refresh from catching horizontal page swipes
        viewPager.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Refresh is disabled for the whole move and enabled again on up or cancel, if
                // the header is fully expanded.
                // Returning false leaves the event to the pager, so paging still works.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_UP:
                    case MotionEvent.ACTION_CANCEL:
                        swipeRefreshLayout.setEnabled(appBarOffset >= 0);
                        break;

                    case MotionEvent.ACTION_MOVE:
                        swipeRefreshLayout.setEnabled(false);
                        break;
                }
                return false;
            }
        });

        // Tabs take their labels from the adapter set just before setupWithViewPager.
        pagerAdapter = new SpacePagerAdapter(getSupportFragmentManager(), this, tabTitles);
        viewPager.setAdapter(pagerAdapter);
        tabLayout.setupWithViewPager(viewPager);

        logoView = (ImageView) findViewById(R.id.group_space_activity_logo);
        // A tap on the logo and a tap on the group-info button share one case in clickListener and
        // open the same page.
        logoView.setOnClickListener(clickListener);

        nicknameView = (TextView) findViewById(R.id.group_space_activity_nickname);
        show1View = (TextView) findViewById(R.id.group_space_activity_show1);

        attentionButton = (Button) findViewById(R.id.group_space_activity_attention);
        attentionButton.setOnClickListener(clickListener);
        addFriendButton = (Button) findViewById(R.id.group_space_activity_add_friend);
        addFriendButton.setOnClickListener(clickListener);
        groupInfoButton = (Button) findViewById(R.id.group_space_activity_group_info);
        groupInfoButton.setOnClickListener(clickListener);

        // The containers, not the count texts, take the taps.
        findViewById(R.id.group_space_activity_friends_container).setOnClickListener(clickListener);
        friendsCountView = (TextView) findViewById(R.id.group_space_activity_friends_counts);

        findViewById(R.id.group_space_activity_fan_container).setOnClickListener(clickListener);
        fansCountView = (TextView) findViewById(R.id.group_space_activity_fan_counts);

        // For example, type 1 hides the button, while type 2 or the default 3 keeps it shown.
        if (groupType <= 1) {
            addFriendButton.setVisibility(View.GONE);
        }

        // The first load is posted 50 ms later on the main thread with refresh set, so the
        // data-refresh header goes out. loadRequestId stays 0 until the runnable fires.
        new Handler().postDelayed( new Runnable() {
            public void run() {
                loadRequestId = loadGroupSpace(true);
            }
        }, 50);

    }

    /**
     * Returns the intent's group id, or null when the extra was missing.
     */
    @Override
    public String getId() {
        return groupId;
    }

    @Override
    public int getType() {
        return groupType;
    }

    /**
     * Together with onFailed, lets the pager's fragments drive the spinner shown by the shared
     * SwipeRefreshLayout.
     */
    @Override
    public void onReady() {
        swipeRefreshLayout.setRefreshing(true);
    }

    @Override
    public void onFailed() {
        swipeRefreshLayout.setRefreshing(false);
    }

    /**
     * One listener serves the logo, the three buttons and the two count containers, and it
     * dispatches by view id.
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.group_space_activity_logo:
                case R.id.group_space_activity_group_info:
                    // intent is declared in this case and reassigned in the next, since all cases
                    // of a switch share one scope.
                    Intent intent = new Intent(mContext, GroupInfoActivity.class);
                    intent.putExtra("group_id", groupId);
                    intent.putExtra("user_id", userId);
                    startActivity(intent);
                    break;

                case R.id.group_space_activity_friends_container:
                    intent = new Intent(mContext, GroupMemberActivity.class);
                    intent.putExtra("group_id", groupId);
                    startActivity(intent);
                    break;

                case R.id.group_space_activity_fan_container:
                    // The literal 3 is passed to openFans as it stands, with the group id.
                    AppUtils.openFans(mContext, groupId, 3);
                    break;

                case R.id.group_space_activity_attention:
                    AppUtils.toggleGroupAttention(mContext, userId, groupId, attentionButton, null);
                    break;

                case R.id.group_space_activity_add_friend:
                    // Without the login cookie the user is sent to log in and nothing else
                    // happens.
                    if (!UserApi.getInstance().hasFunFitnessCookie()) {
                        AppUtils.redirectToLogin(mContext);
                        return;
                    }
                    // Adding the group through its own user id is refused with a toast.
                    if (UserApi.getInstance().isCurrentUser(userId)) {
                        Toaster.show(getString(R.string.group_friend_add_self_error_label));
                        return;
                    }

                    // The button's current label chooses the action. The add label opens the
                    // request dialog; any other label, such as the added label set when the load
                    // reports friend == 1, opens the delete dialog. The comparison ignores case.
                    if (((String) addFriendButton.getText()).equalsIgnoreCase(getString(R.string.group_friend_add_label))) {
                        AlertDialogPro.Builder builder = new AlertDialogPro.Builder(mContext);
                        // The inflated layout's root must be an EditText, because it is cast
                        // directly and used as the whole dialog view.
                        final EditText input = (EditText) inflater.inflate(R.layout.say_something_text_dialog,null);
                        builder.setView(input);
                        builder.setTitle(R.string.say_something_label);
                        builder.setPositiveButton(R.string.confirm_label, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                String text = input.getText().toString();
                                // Text that fails the length check against 32 only shows a toast,
                                // and no request is sent.
                                if (!ValidationUtils.isWithinMaxLength(text, 32)) {
                                    Toaster.show(getString(R.string.text_error_label));
                                } else {
                                    // The button is disabled from onStart to onComplete, so
                                    // further taps can't start a second request while one is
                                    // pending.
                                    FriendRequestApi.applyForFriendInGroup(2, userId, groupId, text, new JsonRequestCallback<String>() {
                                        @Override
                                        public void onStart() {
                                            addFriendButton.setEnabled(false);
                                        }

                                        @Override
                                        public void onComplete(boolean succeed, int statusCode, Map<String, List<String>> header, String content) {
                                            addFriendButton.setEnabled(true);
                                        }

                                        // No body is parsed. The value returned here is null, and
                                        // the success handler below does not read its last
                                        // argument.
                                        @Override
                                        public String parseResponse(boolean succeed, int statusCode, Map<String, List<String>> header, String content) {
                                            return null;
                                        }

                                        @Override
                                        public void onSuccess(int statusCode, Map<String, List<String>> header, String w) {
                                            // On success only a toast is shown. The button keeps
                                            // the add label until the next load reports the friend
                                            // state.
                                            Toaster.show(getString(R.string.group_friend_request_label));
                                        }

                                        @Override
                                        public void onError(int statusCode, Map<String, List<String>> header, String content) {
                                            Toaster.showError(mContext, statusCode, content, true);
                                        }
                                    });
                                }
                            }
                        });
                        builder.setNegativeButton(R.string.cancel_label, null);
                        builder.show();
                    } else {
                        AlertDialogPro.Builder builder = new AlertDialogPro.Builder(mContext);
                        builder.setMessage(R.string.group_friend_delete_prompt_label);
                        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The delete call is given the group id, not userId.
                                FriendApi.deleteFriend(groupId, new JsonRequestCallback<String>() {
                                    @Override
                                    public void onStart() {
                                        addFriendButton.setEnabled(false);
                                    }

                                    @Override
                                    public void onComplete(boolean succeed, int statusCode, Map<String, List<String>> headers, String content) {
                                        addFriendButton.setEnabled(true);
                                    }

                                    @Override
                                    public String parseResponse(boolean succeed, int statusCode, Map<String, List<String>> headers, String content) {
                                        return null;
                                    }

                                    @Override
                                    public void onSuccess(int statusCode, Map<String, List<String>> header, String rsp) {
                                        // With the label back to the add text, the next tap opens
                                        // the request dialog again.
                                        addFriendButton.setText(R.string.group_friend_add_label);
                                        // The group's conversation goes too; its key is the user id,
                                        // "_2_" and the group id, for example "7_2_15" for group 15.
                                        DataRepository.getInstance().deleteMessage(UserApi.getInstance().getUser().getId() + "_2_" + groupId);
                                    }

                                    @Override
                                    public void onError(int statusCode, Map<String, List<String>> header, String content) {
                                        Toaster.showError(mContext, statusCode, content, true);
                                    }
                                });

                            }
                        });
                        builder.setNegativeButton("取消", null);
                        builder.show();
                    }
                    break;
            }
        }
    };

    /**
     * Looks up the "group_space" API entry and, if it is missing, returns 0 without sending
     * anything. Otherwise it formats the URL with groupId, adds the cache headers and returns the
     * request id from HttpClient, which onStop uses to cancel. refresh only decides whether
     * data-refresh is sent.
     */
    private long loadGroupSpace(boolean refresh) {
        final ApiInfoEntity apiInfo = ApiUrls.findApiInfo("group_space");
        if (apiInfo == null) {
            return 0;
        }
        // The entry's path is used as a format pattern. For example, a path such as
        // "group/%s/space" with group 15 becomes the common base URL followed by "group/15/space".
        String url = String.format(ApiUrls.commonBaseUrl() + apiInfo.getP(), groupId);

        Map<String, String> headers = new HashMap<>();
        // Header values go out as strings, so the expiry from getE and the flag 1 are turned into
        // text.
        headers.put("data-expires", String.valueOf(apiInfo.getE()));
        headers.put("data-remove-tag", String.valueOf(1));
        if (refresh) {
            headers.put("data-refresh", String.valueOf(1));
        }

        // Both buttons stay disabled from the start of the request to its completion, whether it
        // succeeds or fails. The add-friend button is enabled again even when it is hidden.
        return HttpClient.getInstance().getWithQuery(url, null, headers, new JsonRequestCallback<JSONObject>() {
            @Override
            public void onStart() {
                attentionButton.setEnabled(false);
                addFriendButton.setEnabled(false);
            }

            @Override
            public void onComplete(boolean succeed, int statusCode, Map<String, List<String>> headers, String content) {
                attentionButton.setEnabled(true);
                addFriendButton.setEnabled(true);
            }

            @Override
            public JSONObject parseResponse(boolean succeed, int statusCode, Map<String, List<String>> headers, String content) throws JSONException {
                // The whole body must be a JSON object; a JSONException from here propagates to
                // the callback machinery.
                return new JSONObject(content);
            }

            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> header, JSONObject data) throws JSONException {
                Gson gson = new Gson();
                // getString returns a nested object as its JSON text, so Gson can parse "group"
                // whether the server sends it as an object or as a string.
                ImGroupEntity group = gson.fromJson(data.getString("group"), new TypeToken<ImGroupEntity>(){}.getType());

                ImageLoader.getInstance().displayImage(group.getLogo_url(), logoView, imageOptions);
                setToolbarTitle(group.getNickname());
                nicknameView.setText(group.getNickname());
                collapsingToolbar.setTitle(group.getNickname());
                // A null or empty tagline falls back to the default group label.
                if (!TextUtils.isEmpty(group.getShow1())) {
                    show1View.setText(group.getShow1());
                } else {
                    show1View.setText(getString(R.string.default_group_show_label));
                }
                // The friends counter shows getFriends, and the fans counter shows getFolloweds.
                friendsCountView.setText(String.valueOf(group.getFriends()));
                fansCountView.setText(String.valueOf(group.getFolloweds()));

                // Only 1 marks the group as followed; any other number gives the follow label, and
                // a missing key throws JSONException.
                int attentionStatus = data.getInt("attention");
                if (attentionStatus == 1) {
                    attentionButton.setText(R.string.attented_label);
                } else {
                    attentionButton.setText(R.string.attention_label);
                }

                // friend == 1 sets the added label, which makes the next tap on this button open
                // the delete dialog.
                int friendStatus = data.getInt("friend");
                if (friendStatus == 1) {
                    addFriendButton.setText(R.string.group_friend_added_label);
                } else {
                    addFriendButton.setText(R.string.group_friend_add_label);
                }
            }

            @Override
            public void onError(int statusCode, Map<String, List<String>> header, String content) {
                Toaster.showError(mContext, statusCode, content, true);
            }
        });
    }

    @Override
    protected void onStop() {
        // Only the header load is cancelled here. Friend requests started from the dialogs are not
        // tied to this id.
        HttpClient.getInstance().cancelByTag(loadRequestId);
        super.onStop();
    }
}

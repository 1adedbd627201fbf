/*
 * Shows a user's profile page. The launching intent supplies the user id and a space type. Setup
 * builds the toolbar, collapsing header and two-tab pager, then schedules one GET request whose
 * JSON fills the header views and sets the follow and friend button labels. The activity passes
 * itself to SpacePagerAdapter and returns the id and type through getId and getType. One shared
 * listener handles clicks; the friend button's text decides between sending a request and deleting
 * a friend. Pull-to-refresh goes to the current page's fragment, and onStop cancels the pending
 * profile request by its tag.
 */
package cn.cyvetia.ph.users;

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
import cn.cyvetia.api.FriendApi;
import cn.cyvetia.api.FriendRequestApi;
import cn.cyvetia.api.UserApi;
import cn.cyvetia.callback.Refreshable;
import cn.cyvetia.callback.TypedItem;
import cn.cyvetia.config.ApiUrls;
import cn.cyvetia.entities.ApiInfoEntity;
import cn.cyvetia.entities.UserEntity;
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

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户的个人页面
 */

@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class UserSpaceActivity extends BaseActivity implements TypedItem, ReadyListener {
	private Context mContext = null;
	private DisplayImageOptions imageOptions = null;
	private LayoutInflater layoutInflater = null;
	
	private SwipeRefreshLayout swipeRefreshLayout = null;
	private AppBarLayout appBarLayout = null;
	private CollapsingToolbarLayout collapsingToolbarLayout = null;
	private Toolbar toolbar = null;
	private TabLayout tabLayout = null;
	private ViewPager viewPager = null;
	private SpacePagerAdapter pagerAdapter = null;
	
	private ImageView logoImageView = null;
	private ImageView verifiedIcon = null;
	private TextView userTypeView = null;
	private TextView nicknameView = null;
	private ImageView sexIcon = null;
	private TextView show1View = null;
	private Button attentionButton = null;
	private Button addFriendButton = null;
	private Button userInfoButton = null;
	private TextView attentionCountView = null;
	private TextView fanCountView = null;
	private TextView levelView = null;
	
	/**
	 * Built in initData from two string resources and handed to SpacePagerAdapter in initViews, so
	 * initData has to run first.
	 */
	private String[] tabTitles = null;
	private String userId = null;
	/**
	 * Comes from the "type" intent extra and defaults to 2 when that extra is absent. Values of 1
	 * or less hide the add-friend button, and getType returns it.
	 */
	private int spaceType = 2;
	/**
	 * Tag of the profile request. It is assigned only when the delayed load runs, and stays 0
	 * before that or when no "user_space" API info is found; onStop cancels by it.
	 */
	private long requestId = 0l;//请求id
	/**
	 * Last vertical offset reported by the app bar: 0 when fully expanded, negative as it
	 * collapses. The pager's touch listener reads it to decide whether refresh may be turned back
	 * on.
	 */
	private int appBarOffset = 0;
	
	/**
	 * Single listener for every clickable header view, dispatched on view id. The avatar and the
	 * info button share one branch that opens UserInfoActivity with the same "id" extra this page
	 * was started with.
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {
		public void onClick(View view) {
			switch(view.getId()) {
			case R.id.user_space_activity_logo://头像
			case R.id.user_space_activity_user_info://用户资料
				Intent intent = new Intent(mContext, UserInfoActivity.class);
				intent.putExtra("id", userId);
				startActivity(intent);
				break;
			case R.id.user_space_activity_attention_container://关注
				AppUtils.openAttention(mContext, userId);
				break;
			case R.id.user_space_activity_fan_container://粉丝
				AppUtils.openFans(mContext, userId, 2);
				break;
			case R.id.user_space_activity_attention://关注按钮
				AppUtils.toggleUserAttention(mContext, userId, attentionButton, null);
				break;
			// Requires a logged-in user who is not viewing their own page. The button text is the
			// only friendship state kept here: it is compared with the add label ignoring case, so
			// whatever loadUserInfo or a successful delete last set decides between the request
			// dialog and the delete prompt.
			case R.id.user_space_activity_add_friend://添加好友
				if(!UserApi.getInstance().isLoggedIn()) {
					AppUtils.redirectToLogin(mContext);
					return;
				}
				
				if(UserApi.getInstance().isCurrentUser(userId)) {
					Toaster.show(getString(R.string.friend_add_self_error_label));
				} else {
					boolean isAdd = ((String) addFriendButton.getText())
							.equalsIgnoreCase(getString(R.string.friend_add_label));
					if(isAdd) {
						final AlertDialogPro.Builder textDialogBuilder = new AlertDialogPro.Builder(mContext);
						final EditText inputView = (EditText) layoutInflater.inflate(
								R.layout.say_something_text_dialog, null);
						textDialogBuilder.setView(inputView);
						textDialogBuilder.setTitle(R.string.say_something_label);
						textDialogBuilder.setPositiveButton(R.string.confirm_label, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								String content = inputView.getText().toString();
								// The note is checked with isWithinMaxLength against 32 before
								// anything is sent; on failure only an error toast appears.
								if(!ValidationUtils.isWithinMaxLength(content, 32)) {
									Toaster.show(getString(R.string.text_error_label));
								} else {
									FriendRequestApi.applyForFriend(1, userId, 
											content, new JsonRequestCallback<String>() {
										@Override
										public void onStart() {
											// The button stays disabled for the duration of the
											// call and is re-enabled in onComplete whatever the
											// outcome.
											addFriendButton.setEnabled(false);
										}
										
										@Override
										public String parseResponse(boolean cached, int statusCode, 
												Map<String, List<String>> headers, String responseBody) {
											// The body is not used, so parsing yields null and
											// onSuccess ignores its response argument.
											return null;
										}
										
										@Override
										public void onSuccess(int statusCode, 
												Map<String, List<String>> headers, String response) {
											// A sent request leaves the button label unchanged, so
											// another tap opens the request dialog again until the
											// profile is reloaded.
											Toaster.show(getString(R.string.friend_request_label));
										}
										
										@Override
										public void onError(int statusCode, 
												Map headers, String errorString) {
											Toaster.showError(mContext, statusCode, errorString, true);
										}
										
										@Override
										public void onComplete(boolean success, int statusCode,
												Map headers, String responseObject) {
											addFriendButton.setEnabled(true);
										}
									});
								}
							}
						});
						textDialogBuilder.setNegativeButton(R.string.cancel_label, null);
						textDialogBuilder.create().show();
					} else {
						AlertDialogPro.Builder alertDialog = new AlertDialogPro.Builder(mContext);
						alertDialog.setMessage(R.string.friend_delete_prompt_label);
						alertDialog.setPositiveButton("确定", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int which) {
								FriendApi.deleteFriend(userId, new JsonRequestCallback<String>() {
									@Override
									public void onStart() {
										addFriendButton.setEnabled(false);
									}
									
									@Override
									public String parseResponse(boolean cached, int statusCode, 
											Map<String, List<String>> headers, String responseBody) {
										return null;
									}
									
									@Override
									public void onSuccess(int statusCode, 
											Map<String, List<String>> headers, String response) {
										// Switching the label back to the add text makes the next
										// tap open the request dialog instead of this prompt.
										addFriendButton.setText(R.string.friend_add_label);
									}
									
									@Override
									public void onError(int statusCode, 
											Map headers, String errorString) {
										Toaster.showError(mContext, statusCode, errorString, true);
									}
									
									@Override
									public void onComplete(boolean success, int statusCode,
											Map headers, String responseObject) {
										addFriendButton.setEnabled(true);
									}
								});
							}
						});
						alertDialog.setNegativeButton("取消", null);
						alertDialog.create().show();
					}
				}
				break;
			}
		}
	};
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.user_space_activity);
		// Order matters: initViews needs tabTitles, layoutInflater, imageOptions and spaceType,
		// which initData sets.
		initData();
		initViews();
	}
	
	private void initData() {
		mContext = this;
		Intent intent = getIntent();
		userId = intent.getStringExtra("id");
		spaceType = intent.getIntExtra("type", 2);
		tabTitles = new String[] {
			getString(R.string.image_set_label), 
			getString(R.string.subject_label)
		};
		// Avatar options. The default logo is shown while loading, for an empty URI and on
		// failure. Images are cached in memory and on disk, drawn with rounded corners of radius
		// 1000, and decoded as RGB_565, which uses two bytes per pixel and has no alpha.
		imageOptions = new DisplayImageOptions.Builder()
			.showImageOnLoading(R.mipmap.default_logo)
			.showImageForEmptyUri(R.mipmap.default_logo)
			.showImageOnFail(R.mipmap.default_logo)
			.cacheInMemory(true).cacheOnDisk(true)
			.displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(1000))
			.bitmapConfig(Bitmap.Config.RGB_565)
			.build();
		layoutInflater = LayoutInflater.from(mContext);
	}
	
	@SuppressWarnings("deprecation")
	private void initViews() {
		toolbar = initToolbar(R.id.user_space_activity_toolbar);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		toolbar.setNavigationOnClickListener(new View.OnClickListener() {
			public void onClick(View view) {
				finish();
			}
		});
		
		swipeRefreshLayout = (SwipeRefreshLayout) findViewById(
				R.id.user_space_activity_swipe_layout);
		// A pull refreshes only the fragment on the current page. That fragment must implement
		// Refreshable or the cast fails, and the profile header is not reloaded here.
		swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
			public void onRefresh() {
				Refreshable refreshable = (Refreshable) pagerAdapter
						.getFragment(viewPager.getCurrentItem());
				refreshable.refresh();
			}
		});
		swipeRefreshLayout.setColorSchemeResources(R.color.blue, 
				R.color.blue, R.color.blue, R.color.blue);
		
		appBarLayout = (AppBarLayout) findViewById(R.id.user_space_activity_appbarlayout);
		// Refresh is allowed only at offset 0, when the header is fully expanded. Any collapse
		// gives a negative offset and disables it.
		appBarLayout.addOnOffsetChangedListener(new AppBarLayout.OnOffsetChangedListener() {
			public void onOffsetChanged(AppBarLayout appBarLayout, int verticalOffset) {
				appBarOffset = verticalOffset;
				if (verticalOffset >= 0) {
					swipeRefreshLayout.setEnabled(true);
				} else {
					swipeRefreshLayout.setEnabled(false);
				}
			}
		});
		
		collapsingToolbarLayout = (CollapsingToolbarLayout) findViewById(
				R.id.user_space_activity_collapsing_toolbar);
		tabLayout = (TabLayout) findViewById(R.id.user_space_activity_tabs);
		viewPager = (ViewPager) findViewById(R.id.user_space_activity_pager);
		viewPager.setOnTouchListener(new View.OnTouchListener() {
			public boolean onTouch(View view, MotionEvent motionEvent) {
				// Refresh is turned off while a horizontal page swipe is moving and back on when
				// the touch ends or is cancelled, if the header is fully expanded. Otherwise a
				// diagonal drag could trigger both at once.
				switch(motionEvent.getAction()) {
				case MotionEvent.ACTION_CANCEL:
				case MotionEvent.ACTION_UP:
					swipeRefreshLayout.setEnabled(appBarOffset >= 0);
					break;
				case MotionEvent.ACTION_MOVE:
					swipeRefreshLayout.setEnabled(false);
					break;
				}
				// Returning false leaves the event to the pager, so paging keeps working.
				return false;
			}
		});
		// The activity passes itself to the adapter along with the tab titles.
		pagerAdapter = new SpacePagerAdapter(getSupportFragmentManager(), this, tabTitles);
		viewPager.setAdapter(pagerAdapter);
		tabLayout.setupWithViewPager(viewPager);
		
		logoImageView = (ImageView) findViewById(R.id.user_space_activity_logo);
		logoImageView.setOnClickListener(clickListener);
		verifiedIcon = (ImageView) findViewById(R.id.user_space_activity_v);
		userTypeView = (TextView) findViewById(R.id.user_space_activity_user_type);
		nicknameView = (TextView) findViewById(R.id.user_space_activity_nickname);
		sexIcon = (ImageView) findViewById(R.id.user_space_activity_sex);
		show1View = (TextView) findViewById(R.id.user_space_activity_show1);
		attentionButton = (Button) findViewById(R.id.user_space_activity_attention);
		attentionButton.setOnClickListener(clickListener);
		addFriendButton = (Button) findViewById(R.id.user_space_activity_add_friend);
		addFriendButton.setOnClickListener(clickListener);
		userInfoButton = (Button) findViewById(R.id.user_space_activity_user_info);
		userInfoButton.setOnClickListener(clickListener);
		findViewById(R.id.user_space_activity_attention_container)
			.setOnClickListener(clickListener);
		attentionCountView = (TextView) findViewById(R.id.user_space_activity_attention_counts);
		findViewById(R.id.user_space_activity_fan_container)
			.setOnClickListener(clickListener);
		fanCountView = (TextView) findViewById(R.id.user_space_activity_fan_counts);
		levelView = (TextView) findViewById(R.id.user_space_activity_level);
		
		// Space types of 1 or lower hide the friend button; the default of 2 keeps it shown.
		if(spaceType <= 1) {
			addFriendButton.setVisibility(View.GONE);
		}
		
		// The first load is posted 50 ms later on a handler created here on the main thread, so it
		// runs after onCreate returns. Passing true adds the data-refresh header.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				requestId = loadUserInfo(true);
			}
		}, 50l);
	}

	@Override
	public String getId() {
		return userId;
	}

	@Override
	public int getType() {
		return spaceType;
	}

	/**
	 * onReady shows the refresh spinner and onFailed hides it. These are the only places in this
	 * class that change the spinner's refreshing state.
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
	 * Returns the request tag from HttpClient. When no "user_space" API info exists it returns 0
	 * and sends nothing, so the buttons keep their initial enabled state.
	 */
	private long loadUserInfo(boolean canRefresh) {
		ApiInfoEntity entity = ApiUrls.findApiInfo("user_space");
		if(entity == null) return 0l;
		
		// The API path is appended to the common base URL and used as a format pattern, with
		// userId as its only argument.
		String url = String.format(ApiUrls.commonBaseUrl() + entity.getP(), userId);
		Map<String, String> headers = new HashMap<>();
		// The expiry comes from the API info and the remove-tag flag is always sent. The refresh
		// flag is sent only when canRefresh is true.
		headers.put("data-expires", String.valueOf(entity.getE()));
        headers.put("data-remove-tag", "1");
        if(canRefresh) headers.put("data-refresh", "1");
        return HttpClient.getInstance().getWithQuery(url, null, headers, new JsonRequestCallback<JSONObject>() {
			@Override
			public void onStart() {
				// Both action buttons stay disabled until onComplete, so neither can be tapped
				// before the loaded labels are set.
				attentionButton.setEnabled(false);
				addFriendButton.setEnabled(false);
			}
			
			@Override
			public JSONObject parseResponse(boolean cached, int statusCode, 
					Map<String, List<String>> headers, String responseBody) throws JSONException {
				return new JSONObject(responseBody);
			}
			
			@Override
			public void onSuccess(int statusCode, 
					Map<String, List<String>> headers, JSONObject response) throws JSONException {
				Gson gson = new Gson();
				Type type = new TypeToken<UserEntity>() {}.getType();
				// The "user" field is read as a string and parsed into a UserEntity with Gson.
				UserEntity entity = gson.fromJson(
					response.getString("user"), type);
				ImageLoader.getInstance()
					.displayImage(
						entity.getLogo_url(), logoImageView, imageOptions);
				//身份
				if(entity.getV() != 0) {
					verifiedIcon.setVisibility(View.VISIBLE);
				} else {
					verifiedIcon.setVisibility(View.GONE);
				}
				
				// User type labels are shifted by one so that type 0 maps to an empty string. With
				// three resource entries the table has four slots: type 2 shows the second entry,
				// while 0, -1 or 4 fall to slot 0 and hide the view.
				String[] rawUserTypes = getResources()
					.getStringArray(R.array.user_info_user_type_action);
				String[] userTypes = new String[rawUserTypes.length+1];
				
				userTypes[0] = "";
				for(int i=0; i<userTypes.length; i++) {
					if(i != 0) {
						userTypes[i] = rawUserTypes[i-1];
					}
				}
				
				int userType = entity.getUser_type();
				if(userType >= userTypes.length || userType < 0) {
					userType = 0;
				}
				
				String userTypeString = userTypes[userType];
				if(!TextUtils.isEmpty(userTypeString)) {
					userTypeView.setText(userTypeString);
					userTypeView.setVisibility(View.VISIBLE);
				} else {
					userTypeView.setVisibility(View.GONE);
				}
				
				setToolbarTitle(entity.getNickname());
				nicknameView.setText(entity.getNickname());
				collapsingToolbarLayout.setTitle(entity.getNickname());
				//性别
				sexIcon.setVisibility(View.VISIBLE);
				// Sex 1 and 2 pick the male and female icons; any other value hides the icon.
				switch(entity.getSex()) {
				case 1:
					sexIcon.setImageResource(R.mipmap.male_icon);
					break;
				case 2:
					sexIcon.setImageResource(R.mipmap.female_icon);
					break;
				default:
					sexIcon.setVisibility(View.GONE);
					break;
				}
				// An empty show1 text is replaced by the default label.
				if(!TextUtils.isEmpty(entity.getShow1())) {
					show1View.setText(entity.getShow1());
				} else {
					show1View.setText(getString(R.string.default_user_show_label));
				}
				attentionCountView.setText(String.valueOf(entity.getFollows()));
				fanCountView.setText(String.valueOf(entity.getFolloweds()));
				levelView.setText(entity.getLevel()+"");
				// The "attention" and "friend" integer fields choose the labels. A value of 1
				// picks the followed or added text and anything else picks the follow or add text;
				// the click listener later tests the friend label.
				if(response.getInt("attention") == 1) {
					attentionButton.setText(R.string.attented_label);
				} else {
					attentionButton.setText(R.string.attention_label);
				}
				if(response.getInt("friend") == 1) {
					addFriendButton.setText(R.string.friend_added_label);
				} else {
					addFriendButton.setText(R.string.friend_add_label);
				}
			}
			
			@Override
			public void onError(int statusCode, 
					Map headers, String errorString) {
				// Any load error shows a toast and then closes the page.
				Toaster.showError(mContext, statusCode, errorString, true);
				finish();
			}
			
			@Override
			public void onComplete(boolean success, int statusCode,
					Map headers, String responseObject) {
				// Runs whatever the outcome and undoes the disabling from onStart.
				attentionButton.setEnabled(true);
				addFriendButton.setEnabled(true);
			}
		});
	}
	
	@Override
	protected void onStop() {
		// Cancels the profile request by its tag when the activity stops. requestId is still 0 if
		// the delayed load had not yet run.
		HttpClient.getInstance().cancelByTag(requestId);
		super.onStop();
	}
}

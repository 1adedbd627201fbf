/*
 * Shows one subject, identified by the "id" intent extra, as a header view above its comments,
 * with a separate comment input fragment. onCreate inflates the header and commits
 * CommentFixedFragment for the list and CommentActionFragment for input, both given the same
 * target_id and target_type arguments. The subject is not requested in onCreate; loading starts
 * when the onReady callback arrives. On success the header is filled, the input container is shown
 * and the comment list is refreshed. The progress bar shown when loading starts is hidden when the
 * comment list reports a finished refresh or load-more.
 */
package cn.cyvetia.ph.subjects;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.mivolia.widgets.ExpandableTextView;
import cn.cyvetia.entities.UserEntity;
import cn.cyvetia.entities.UsubjectEntity;
import cn.cyvetia.api.SubjectApi;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.util.AppUtils;
import cn.cyvetia.util.PtrHelper;
import cn.cyvetia.util.Toaster;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.ph.comments.CommentActionFragment;
import cn.cyvetia.ph.comments.CommentFixedFragment;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SubjectItemActivity extends BaseActivity implements CommentActionFragment.ActionListener,
		CommentFixedFragment.FixedListener {

	private Context mContext = null;
	private Activity mActivity = null;
	/**
	 * Built once in initData and used only for loading the author logo.
	 */
	private DisplayImageOptions mImageOptions = null;

	private View mHeaderView = null;
	private ImageView mAuthorLogo = null;
	private ImageView mAuthorV = null;
	private TextView mAuthorNickname = null;
	private TextView mAuthorShow1 = null;
	private TextView mName = null;
	private ExpandableTextView mContent = null;

	private FragmentManager mFragmentManager = null;
	private FragmentTransaction mTransaction = null;
	private CommentFixedFragment mCommentFixedFragment = null;
	private CommentActionFragment mCommentActionFragment = null;
	private ProgressBar mLoadingProgress = null;

	private UsubjectEntity mSubject = null;
	private UserEntity mAuthor = null;

	/**
	 * Subject id from the intent, used both to fetch the subject and as the comment target id.
	 */
	private String id = null;
	/**
	 * Always "7", passed as target_type to both fragments and to openComment.
	 */
	private String mTargetType = null;

	// *******************************************************************************
	// Override
	// *******************************************************************************

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_item_with_comment_activity);

		initData();
		initViews();
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// Touches outside the comment input view reset that input. getView is null before the
		// fragment creates its view, so the check is skipped then, and the event is still
		// dispatched normally afterwards.
		View input = mCommentActionFragment.getView();
		if (input != null && !PtrHelper.isTouchInside(input, ev)) {
			mCommentActionFragment.resetInput();
		}
		return super.dispatchTouchEvent(ev);
	}

	// *******************************************************************************
	// Init methods
	// *******************************************************************************

	private void initData() {
		/* 页面变量 */
		mActivity = this;
		mContext = this;
		// 传递参数
		id = getIntent().getStringExtra("id");
		mTargetType = String.valueOf(7);
		mFragmentManager = getSupportFragmentManager();
		// 图片加载选项
		mImageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.default_logo).showImageForEmptyUri(R.mipmap.default_logo).showImageOnFail(R.mipmap.default_logo).cacheInMemory(true).cacheOnDisk(true)
				.displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(1000)).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	private void initViews() {
		// 顶栏
		initToolbarWithTitle(R.id.common_item_with_comment_activity_toolbar, getString(R.string.subject_item_label));

		// 作者
		mHeaderView = LayoutInflater.from(mContext).inflate(R.layout.subject_item_activity_listview_header_view, null);
		mAuthorLogo = (ImageView) mHeaderView.findViewById(R.id.subject_item_activity_listview_header_author_logo);
		mAuthorLogo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// mSubject stays null until loadSubject succeeds, so earlier taps do nothing.
				// create_type 2 opens the user space of act_id, 3 the group space of act_id and
				// belong_id, and any other value is ignored.
				if (mSubject != null) {
					if (mSubject.getCreate_type() == 2) {
						AppUtils.openUserSpace(mActivity, mSubject.getAct_id());
					} else if (mSubject.getCreate_type() == 3) {
						AppUtils.openGroupSpace(mActivity, mSubject.getAct_id(), mSubject.getBelong_id());
					}
				}
			}
		});
		mAuthorV = (ImageView) mHeaderView.findViewById(R.id.subject_item_activity_listview_header_author_v);
		mAuthorNickname = (TextView) mHeaderView.findViewById(R.id.subject_item_activity_listview_header_author_nickname);
		mAuthorShow1 = (TextView) mHeaderView.findViewById(R.id.subject_item_activity_listview_header_author_show1);
		// 专题
		mName = (TextView) mHeaderView.findViewById(R.id.subject_item_activity_listview_header_name);
		// 介绍
		mContent = (ExpandableTextView) mHeaderView.findViewById(R.id.subject_item_activity_listview_header_content);
		// 评论
		Bundle bundle = new Bundle();
		// The same bundle is set on both fragments, so list and input always target the same
		// subject and type.
		bundle.putString("target_id", id);
		bundle.putString("target_type", mTargetType);
		mCommentFixedFragment = new CommentFixedFragment();
		mCommentFixedFragment.setArguments(bundle);
		mCommentFixedFragment.setHeaderView(mHeaderView);
		// Each fragment goes into its own container in a separate transaction, and mTransaction is
		// reused for both.
		mTransaction = mFragmentManager.beginTransaction();
		mTransaction.replace(R.id.common_item_with_comment_activity_comment_container, mCommentFixedFragment);
		mTransaction.commit();
		// 评论操作
		mCommentActionFragment = new CommentActionFragment();
		mCommentActionFragment.setArguments(bundle);
		mTransaction = mFragmentManager.beginTransaction();
		mTransaction.replace(R.id.common_item_with_comment_activity_comment_action_container, mCommentActionFragment);
		mTransaction.commit();
		// Loading progress
		mLoadingProgress = (ProgressBar) findViewById(R.id.common_item_with_comment_activity_progressbar_loading);
	}

	// *******************************************************************************
	// Load Subject
	// *******************************************************************************

	private void loadSubject(boolean isRefresh) {
		// The third argument lists exactly the subject fields this screen reads; the isRefresh
		// flag is passed through as the first argument.
		SubjectApi.getSubjectItem(isRefresh, id, "id,create_type,act_id,belong_id,name,time1,content", new JsonRequestCallback<JSONObject>() {
			@Override
			public JSONObject parseResponse(boolean isCache, int statusCode, Map<String, List<String>> headers, String jsonString) throws JSONException {
				// Kept as a raw JSONObject so that the subject and author parts can be parsed into
				// separate entity types.
				return new JSONObject(jsonString);
			}

			@Override
			public void onStart() {
				mLoadingProgress.setVisibility(View.VISIBLE);
			}

			@Override
			public void onComplete(boolean isCache, int statusCode, Map<String, List<String>> headers, String responseString) {

			}

			@Override
			public void onSuccess(int statusCode, Map<String, List<String>> headers, JSONObject object) throws JSONException {
				/* 获取数据 */
				Gson gson = new Gson();
				// 专题
				mSubject = gson.fromJson(object.getString("subject"), new TypeToken<UsubjectEntity>() {
				}.getType());
				// 用户
				mAuthor = gson.fromJson(object.getString("author"), new TypeToken<UserEntity>() {
				}.getType());

				/* 赋值UI */
				// 作者
				ImageLoader.getInstance().displayImage(mAuthor.getLogo_url(), mAuthorLogo, mImageOptions);
				// Only v == 1 shows the badge; every other value hides it, which also clears it
				// after a refresh.
				if (mAuthor.getV() == 1) {
					mAuthorV.setVisibility(View.VISIBLE);
				} else {
					mAuthorV.setVisibility(View.GONE);
				}
				mAuthorNickname.setText(mAuthor.getNickname());
				mAuthorShow1.setText(mAuthor.getShow1());
				// 专题
				mName.setText(mSubject.getName());
				// 介绍
				mContent.setText(mSubject.getContent());
				// 更新评论
				findViewById(R.id.common_item_with_comment_activity_comment_action_container).setVisibility(View.VISIBLE);
				mCommentFixedFragment.refresh();
			}

			@Override
			public void onError(int statusCode, Map<String, List<String>> headers, String localMessage) {
				// Every load failure closes the screen after the toast, including a failed manual
				// refresh from the menu.
				Toaster.showError(mContext, statusCode, localMessage, true);
				finish();
			}
		});
	}

	// *******************************************************************************
	// Listeners
	// *******************************************************************************

	@Override
	public void onReady() {
		// Initial load, with false as the refresh flag; the menu refresh passes true.
		loadSubject(false);
	}

	@Override
	public void onRefreshStart() {
		// A finished refresh and a finished load-more both end the initial loading state.
		mLoadingProgress.setVisibility(View.GONE);
	}

	@Override
	public void onLoadFinished() {
		mLoadingProgress.setVisibility(View.GONE);
	}

	@Override
	public void onCommentStart() {
		// do nothing
	}

	@Override
	public void onCommentPosted() {
		// The list fragment asks for a reload through this activity and not directly.
		mCommentFixedFragment.refresh();
	}

	@Override
	public void onReply(String content, String replyTo, String replyToName) {
		// Forwards a reply request to the input fragment, reordering the arguments to name,
		// content, reply target.
		mCommentActionFragment.replyTo(replyToName, content, replyTo);
	}

	// *******************************************************************************
	// Menu methods
	// *******************************************************************************

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.common_item_activity, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consume;
		switch (item.getItemId()) {
			case R.id.menu_common_item_activity_refresh:
				loadSubject(true);
				consume = true;
				break;
			case R.id.menu_common_item_activity_comment:
				// Ignored until the subject has loaded, because openComment needs its name and
				// time1.
				if(mSubject==null) {
					consume = true;
					break;
				}
				AppUtils.openComment(mContext, mSubject.getName(), mSubject.getTime1(), mTargetType, id, false);
				consume = true;
				break;
			case R.id.menu_common_item_activity_favorite:
				// The favorite action passes the subject id and the int 7, the same number used
				// for mTargetType.
				AppUtils.toggleFavorite(mContext, id, 7);
				consume = true;
				break;
			default:
				consume = super.onOptionsItemSelected(item);
				break;
		}

		return consume;
	}

}

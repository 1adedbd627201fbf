/*
 * Plays one video chapter of a course in a PLVideoView, with a portrait layout sized to a 16:9 box
 * and a landscape full-screen layout, and lets the user step to the previous or next chapter of
 * the chapter tree passed in the Intent. Player callbacks drive the overlays: the buffer view, the
 * small or big paused panel and the replay view. A progress runnable reposts itself every second
 * on mHandler while playing, and pause, error and completion remove it. Landscape state is read
 * back from getRequestedOrientation, so each handler that switches layout also requests the
 * matching orientation. Moving to another chapter starts a new activity for it and finishes this
 * one.
 */
package cn.cyvetia.ph.courses;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.cyvetia.api.CourseApi;
import cn.cyvetia.entities.CourseChapterTreeItemEntity;
import cn.cyvetia.entities.UcourseChapterEntity;
import cn.cyvetia.entities.UvideoUrlEntity;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.util.AppUtils;
import cn.cyvetia.util.Toaster;

import com.mivolia.base.util.DensityUtil;
import com.mivolia.base.util.NetworkUtil;
import com.google.gson.Gson;
import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.widget.PLVideoView;

/**
 * The activity is its own listener for all five player events; initViews registers it on the video
 * view.
 */
public class CourseItemVideoActivity extends BaseActivity implements 
		PLMediaPlayer.OnBufferingUpdateListener, PLMediaPlayer.OnCompletionListener, PLMediaPlayer.OnErrorListener,
		PLMediaPlayer.OnInfoListener, PLMediaPlayer.OnPreparedListener {
	
	/* Context 与 Activity */
	
	private Context mContext = null;
	/**
	 * Set to this together with mContext in initFromIntent; used for orientation requests and
	 * reads.
	 */
	private Activity mActivity = null;
	
	/* Page 元素 */
	
	private View videoContainer = null;
	/**
	 * Its height is videoHeight in portrait and MATCH_PARENT in full screen.
	 */
	private View videoBody = null;
	
	private PLVideoView videoView = null;
	/**
	 * Covers the video until onInfo hides it; nothing here shows it again.
	 */
	private View videoLayer = null;
	private ProgressBar progressBar = null;
	private ImageButton fullscreenButton = null;
	private ImageButton leftArrowButton = null;
	
	/**
	 * Registered as the player's buffering indicator; bufferText shows the percentage from
	 * onBufferingUpdate.
	 */
	private View bufferView = null;
	private TextView bufferText = null;
	
	/**
	 * Paused panel for portrait; bigPlayView is the paused panel for landscape.
	 */
	private View smallPlayView = null;
	private ImageButton smallPlayFullscreenButton = null;
	private ImageButton smallPlayButton = null;
	
	private View bigPlayView = null;
	private ImageButton bigPlayLeftArrowButton = null;
	private ImageButton bigPlayPreviousButton = null;
	private ImageButton bigPlayButton = null;
	private ImageButton bigPlayNextButton = null;
	
	/**
	 * Shown only by onCompletion and hidden by the replay button.
	 */
	private View replayView = null;
	private ImageButton replayButton = null;
	
	private View footerView = null;
	private ImageButton footerPreviousButton = null;
	private TextView footerNameText = null;
	private ImageButton footerNextButton = null;
	
	/**
	 * Hidden in full screen and shown again when returning to portrait.
	 */
	private View closeFrameView = null;
	
	/* Intent 参数 */
	
	private int groupPosition = 0;
	/**
	 * groupPosition indexes chapterTree.list and childPosition indexes that group's list; a group
	 * with an empty list is played as a chapter itself, with childPosition 0.
	 */
	private int childPosition = 0;
	/**
	 * The chapter shown now; its content is the JSON that parseVideoUrl reads, and its ids are
	 * reported in onResume.
	 */
	private UcourseChapterEntity chapterModel = null;
	private CourseChapterTreeItemEntity chapterTree = null;
	
	/* 其他 */

	private Boolean firstTime = true;
	/**
	 * Position captured by pausePlayback and saved with the instance state; onPrepared seeks to it
	 * only when firstTime is already false, then resets it to 0.
	 */
	private long playPosition = 0L;
	
	private int padding = 0;
	/**
	 * Computed once from the display width at creation, e.g. width 1080 px and padding 30 px give
	 * (1080 - 60) * 9 / 16 = 573 after integer division.
	 */
	private int videoHeight = 0;
	
	/**
	 * Delay in milliseconds between progress bar updates.
	 */
	private final int progressIntervalMillis = 1000;
	
	/* 生命周期 */
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// initFromIntent must run before initViews, which reads chapterModel, chapterTree and
		// videoHeight.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.course_item_video_activity);
		// Activity 基本配置
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		// 初始化
		initFromIntent(savedInstanceState);
		initViews();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reports the course and chapter every time the activity resumes, with no callback.
		CourseApi.reportLearningCourse(chapterModel.getCourse_id(), chapterModel.getId(), null);
	}

	@Override
	public void onPause() {
		// Pausing first stores playPosition, shows the paused panel and stops the progress task
		// before the activity pauses.
		pausePlayback();
		super.onPause();
	}

	@Override
	protected void onDestroy() {
		// Stops the player so it does not outlive the activity.
		videoView.stopPlayback();
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// 保存相关数据
		outState.putBoolean("first_time", firstTime);
		// Both values let a recreated activity resume at the paused position instead of
		// restarting.
		outState.putLong("position", playPosition);
		super.onSaveInstanceState(outState);
	}
	
	/* 初始化 */
	
	private void initFromIntent(Bundle savedInstanceState) {
		mContext = this;
		mActivity = this;
		
		Intent intent = getIntent();
		// Positions default to 0, the first chapter, when the extras are missing.
		groupPosition = intent.getIntExtra("groupPosition", 0);
		childPosition = intent.getIntExtra("childPosition", 0);
		chapterModel = (UcourseChapterEntity) intent.getSerializableExtra("model");
		chapterTree = (CourseChapterTreeItemEntity) intent.getSerializableExtra("tree");
		
		if (savedInstanceState != null) {
			// A saved state without the key counts as not first time, so onPrepared will seek to
			// the restored position.
			firstTime = savedInstanceState.getBoolean("first_time", false);
			playPosition = savedInstanceState.getLong("position");
		}
		
		// 计算边距与 16:9 的视频高度
		padding = DensityUtil.dip2px(mContext, 10.0f);
		// Screen width minus the left and right padding, scaled to 16:9.
		videoHeight = (getWindowManager().getDefaultDisplay().getWidth() - padding * 2) * 9 / 16;
	}
	
	private void initViews() {
		// 视频容器
		videoContainer = findViewById(R.id.course_filter_activity_center);
		videoBody = findViewById(R.id.course_filter_activity_center_body);
		// Needs videoBody found and videoHeight computed.
		updateBodyHeight();
		
		// 初始化视频播放
		videoView = (PLVideoView) findViewById(R.id.course_filter_activity_center_video);
		// No built-in controller; the activity's own panels control playback.
		videoView.setMediaController(null);
		videoView.setOnPreparedListener(this);
		videoView.setOnInfoListener(this);
		videoView.setOnBufferingUpdateListener(this);
		videoView.setOnErrorListener(this);
		videoView.setOnCompletionListener(this);
		videoView.setOnTouchListener(touchListener);
		// The URL comes from the chapter's JSON; when neither URL is found the player is given a
		// Uri parsed from an empty string.
		videoView.setVideoURI(Uri.parse(parseVideoUrl(chapterModel.getContent())));
		videoLayer = findViewById(R.id.course_filter_activity_center_video_layer);
		
		// 配置视频控制面板
		progressBar = (ProgressBar) findViewById(R.id.course_filter_activity_center_progress);
		
		fullscreenButton = (ImageButton) findViewById(R.id.course_filter_activity_center_fullscreen);
		fullscreenButton.setOnClickListener(clickListener);
		
		leftArrowButton = (ImageButton) findViewById(R.id.course_filter_activity_center_left_arrow);
		leftArrowButton.setOnClickListener(clickListener);
		
		bufferView = findViewById(R.id.course_filter_activity_center_buffer);
		bufferText = (TextView) findViewById(R.id.course_filter_activity_center_buffer_value);
		
		smallPlayView = findViewById(R.id.course_filter_activity_center_small_play);
		
		smallPlayFullscreenButton = (ImageButton) findViewById(R.id.course_filter_activity_center_small_play_fullscreen);
		smallPlayFullscreenButton.setOnClickListener(clickListener);
		
		smallPlayButton = (ImageButton) findViewById(R.id.course_filter_activity_center_small_play_play);
		smallPlayButton.setOnClickListener(clickListener);
		
		bigPlayView = findViewById(R.id.course_filter_activity_center_big_play);
		
		bigPlayLeftArrowButton = (ImageButton) findViewById(R.id.course_filter_activity_center_big_play_left_arrow);
		bigPlayLeftArrowButton.setOnClickListener(clickListener);
		
		bigPlayPreviousButton = (ImageButton) findViewById(R.id.course_filter_activity_center_big_play_previous);
		bigPlayPreviousButton.setOnClickListener(clickListener);
		
		bigPlayButton = (ImageButton) findViewById(R.id.course_filter_activity_center_big_play_play);
		bigPlayButton.setOnClickListener(clickListener);
		
		bigPlayNextButton = (ImageButton) findViewById(R.id.course_filter_activity_center_big_play_next);
		bigPlayNextButton.setOnClickListener(clickListener);
		
		replayView = findViewById(R.id.course_filter_activity_center_replay);
		
		replayButton = (ImageButton) findViewById(R.id.course_filter_activity_center_replay_button);
		replayButton.setOnClickListener(clickListener);
		
		footerView = findViewById(R.id.course_filter_activity_center_footer);
		
		footerPreviousButton = (ImageButton) findViewById(R.id.course_filter_activity_center_footer_previous);
		footerPreviousButton.setOnClickListener(clickListener);
		
		footerNameText = (TextView) findViewById(R.id.course_filter_activity_center_footer_name);
		
		footerNextButton = (ImageButton) findViewById(R.id.course_filter_activity_center_footer_next);
		footerNextButton.setOnClickListener(clickListener);
		
		closeFrameView = findViewById(R.id.course_filter_activity_close_frame);
		
		// The close button has no field; the shared click listener finishes the activity for its
		// id.
		findViewById(R.id.course_filter_activity_close).setOnClickListener(clickListener);
		
		// 配置视频控制面板状态
		footerNameText.setText(chapterModel.getName());
		// 隐藏返回箭头、小面板和大面板
		leftArrowButton.setVisibility(View.GONE);
		smallPlayView.setVisibility(View.GONE);
		bigPlayView.setVisibility(View.GONE);
		// 显示缓冲面板
		videoView.setBufferingIndicator(bufferView);
		bufferView.setVisibility(View.VISIBLE);
		// 上一节按钮的可见性
		if (groupPosition == 0 && childPosition == 0) {
			footerPreviousButton.setVisibility(View.GONE);
			bigPlayPreviousButton.setVisibility(View.GONE);
		} else {
			footerPreviousButton.setVisibility(View.VISIBLE);
			bigPlayPreviousButton.setVisibility(View.VISIBLE);
		}
		// 最后一组的最后一节（或该组没有子节）时隐藏下一节按钮
		int childSize = chapterTree.list.get(groupPosition).list.size();
		if (groupPosition == chapterTree.list.size() - 1 && (childSize == 0 || childPosition == childSize - 1)) {
			footerNextButton.setVisibility(View.GONE);
			bigPlayNextButton.setVisibility(View.GONE);
		} else {
			footerNextButton.setVisibility(View.VISIBLE);
			bigPlayNextButton.setVisibility(View.VISIBLE);
		}
	}
	
	/**
	 * Prefers the hd URL, then the standard one; any exception while parsing or reading the entity
	 * leaves the result as an empty string.
	 */
	public String parseVideoUrl(String content) {
		Gson gson = new Gson();
		String url = "";
		try {
			UvideoUrlEntity entity = gson.fromJson(content, UvideoUrlEntity.class);
			if (!TextUtils.isEmpty(entity.getHd())) {
				url = entity.getHd();
			} else if (!TextUtils.isEmpty(entity.getStandard())) {
				url = entity.getStandard();
			}
		} catch (Exception e) { }
		return url;
	}
	
	/* 全屏模式 */
	
	private void restorePortraitLayout() {
		// 返回视频控制面板的竖屏状态
		fullscreenButton.setVisibility(View.VISIBLE);
		// Used when leaving full screen while playing: the playing controls return and no paused
		// panel is shown.
		leftArrowButton.setVisibility(View.GONE);
		closeFrameView.setVisibility(View.VISIBLE);
		footerView.setVisibility(View.VISIBLE);
		// 返回布局的 Portrait 状态
		exitFullscreenLayout();
		// Requesting portrait after the layout change makes later orientation checks pick the
		// small panel.
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	/**
	 * Used when leaving full screen while paused: the big paused panel is swapped for the small
	 * one.
	 */
	private void restorePortraitSmallPlay() {
		// 返回小型播放面板
		smallPlayView.setVisibility(View.VISIBLE);
		bigPlayView.setVisibility(View.GONE);
		closeFrameView.setVisibility(View.VISIBLE);
		footerView.setVisibility(View.VISIBLE);
		// 返回布局的 Portrait 状态
		exitFullscreenLayout();
		mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
	}
	
	/* 视频播放控制监听器 */
	
	private View.OnClickListener clickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			// Every button in the layout shares this listener, dispatched by view id.
			switch (view.getId()) {
			// Entering full screen while playing: only the back arrow stays among the controls.
			case R.id.course_filter_activity_center_fullscreen:
				// 更改视频控制面板
				fullscreenButton.setVisibility(View.GONE);
				leftArrowButton.setVisibility(View.VISIBLE);
				closeFrameView.setVisibility(View.GONE);
				footerView.setVisibility(View.GONE);
				// 布局的 Fullscreen 配置
				enterFullscreenLayout();
				mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			case R.id.course_filter_activity_center_left_arrow:
				// 返回上一个面板状态
				restorePortraitLayout();
				break;
			// Resumes from the small paused panel; pausePlayback removed the progress task, so it
			// is posted again before starting.
			case R.id.course_filter_activity_center_small_play_play:
				// 控制面板暂停隐藏，显示播放图标
				smallPlayView.setVisibility(View.GONE);
				fullscreenButton.setVisibility(View.VISIBLE);
				leftArrowButton.setVisibility(View.GONE);
				// 更新进度条并开始播放
				mHandler.postDelayed(progressRunnable, progressIntervalMillis);
				videoView.start();
				break;
			// Full screen while paused: playback stays paused and the big panel replaces the small
			// one.
			case R.id.course_filter_activity_center_small_play_fullscreen:
				// 由小型播放面板切换到大型播放面板
				smallPlayView.setVisibility(View.GONE);
				bigPlayView.setVisibility(View.VISIBLE);
				closeFrameView.setVisibility(View.GONE);
				footerView.setVisibility(View.GONE);
				// 布局的 Fullscreen 配置
				enterFullscreenLayout();
				mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
				break;
			// Resumes from the big paused panel, keeping the landscape controls.
			case R.id.course_filter_activity_center_big_play_play:
				// 控制面板暂停隐藏，显示播放图标
				bigPlayView.setVisibility(View.GONE);
				fullscreenButton.setVisibility(View.GONE);
				leftArrowButton.setVisibility(View.VISIBLE);
				// 更新进度条并开始播放
				mHandler.postDelayed(progressRunnable, progressIntervalMillis);
				videoView.start();
				break;
			case R.id.course_filter_activity_center_big_play_previous:
			case R.id.course_filter_activity_center_footer_previous:
				// E.g. group 2, child 0 moves to the last child of group 1 (child 4 if it has 5),
				// or to child 0 if group 1 has no children; at group 0, child 0 the indices stay
				// and the same chapter is reopened.
				if (childPosition > 0) {
					childPosition--;
				} else {
					if (groupPosition > 0) {
						groupPosition--;
						int childSize = chapterTree.list.get(groupPosition).list.size();
						if (childSize == 0) {
							childPosition = 0;
						} else {
							childPosition = childSize - 1;
						}
					}
				}
				playCurrentChapter();
				break;
			case R.id.course_filter_activity_center_big_play_next:
			case R.id.course_filter_activity_center_footer_next:
				// 1. 更新索引
				// 2. 播放当前课程
				int childSize = chapterTree.list.get(groupPosition).list.size();
				// The first clause covers a group with no children (childPosition 0 equals size
				// 0), where size - 1 is -1; either way the next group's child 0 follows, unless
				// this is the last group, when the indices stay.
				if ((childPosition == childSize && childSize == 0) || childPosition == childSize - 1) {
					if (groupPosition != chapterTree.list.size() - 1) {
						groupPosition++;
						childPosition = 0;
					}
				} else {
					childPosition++;
				}
				playCurrentChapter();
				break;
			case R.id.course_filter_activity_center_big_play_left_arrow:
				// 返回上一个面板状态
				restorePortraitSmallPlay();
				break;
			case R.id.course_filter_activity_center_replay_button:
				// 显示控制面板，隐藏播放结束提示
				if (mActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
					leftArrowButton.setVisibility(View.VISIBLE);
				} else {
					fullscreenButton.setVisibility(View.VISIBLE);
				}
				replayView.setVisibility(View.GONE);
				progressBar.setProgress(0);
				// 重新播放视频
				videoView.seekTo(0L);
				mHandler.postDelayed(progressRunnable, progressIntervalMillis);
				videoView.start();
				break;
			case R.id.course_filter_activity_close:
				finish();
				break;
			default:
				break;
			}
		}
		
	};
	
	/**
	 * Any touch-down on the video pauses it and shows the paused panel; returning false leaves the
	 * event unconsumed.
	 */
	public View.OnTouchListener touchListener = new View.OnTouchListener() {
		
		@Override
		public boolean onTouch(View v, MotionEvent event) {
			// 屏幕被触摸时暂停视频
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				pausePlayback();
			}
			return false;
		}
		
	};
	
	@Override
	public void onBackPressed() {
		// In landscape, back leaves full screen, going to the small panel when paused; only in
		// portrait does it close the activity.
		if (mActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			if (bigPlayView.getVisibility() == View.VISIBLE) {
				restorePortraitSmallPlay();
			} else {
				restorePortraitLayout();
			}
		} else {
			finish();
		}
	}
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		// 重新计算视频显示大小
		videoView.setDisplayAspectRatio(3);
	}
	
	/**
	 * Copies the current parameters into new RelativeLayout and LinearLayout parameters, so the
	 * container's parent must be a RelativeLayout and the body's a LinearLayout.
	 */
	private void enterFullscreenLayout() {
		// 更新父容器布局参数
		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(videoContainer.getLayoutParams());
		containerParams.width = LayoutParams.MATCH_PARENT;
		containerParams.height = LayoutParams.MATCH_PARENT;
		containerParams.topMargin = 0;
		containerParams.bottomMargin = 0;
		containerParams.leftMargin = 0;
		containerParams.rightMargin = 0;
		videoContainer.setLayoutParams(containerParams);
		// 更新子容器布局参数
		LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(videoBody.getLayoutParams());
		bodyParams.width = LayoutParams.MATCH_PARENT;
		bodyParams.height = LayoutParams.MATCH_PARENT;
		videoBody.setLayoutParams(bodyParams);
	}
	
	private void exitFullscreenLayout() {
		// 更新父容器布局参数
		RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(videoContainer.getLayoutParams());
		// Re-centres the container and restores the padding margins removed by
		// enterFullscreenLayout.
		containerParams.addRule(RelativeLayout.CENTER_IN_PARENT);
		containerParams.width = LayoutParams.MATCH_PARENT;
		containerParams.height = LayoutParams.WRAP_CONTENT;
		containerParams.topMargin = padding;
		containerParams.bottomMargin = padding;
		containerParams.leftMargin = padding;
		containerParams.rightMargin = padding;
		videoContainer.setLayoutParams(containerParams);
		// 更新子容器布局参数
		updateBodyHeight();
	}
	
	/**
	 * Fixes the body at videoHeight so portrait keeps the 16:9 box.
	 */
	private void updateBodyHeight() {
		LinearLayout.LayoutParams bodyParams = new LinearLayout.LayoutParams(videoBody.getLayoutParams());
		bodyParams.width = LayoutParams.MATCH_PARENT;
		bodyParams.height = videoHeight;
		videoBody.setLayoutParams(bodyParams);
	}
	
	/* 播放器事件 */
	
	private void playCurrentChapter() {
		// 获取当前播放课程
		UcourseChapterEntity model = null;
		// A group without children is itself the chapter, so its own model is used.
		if (chapterTree.list.get(groupPosition).list.size() == 0) {
			model = chapterTree.list.get(groupPosition).model;
		} else {
			model = chapterTree.list.get(groupPosition).list.get(childPosition).model;
		}
		
		// 根据课程类型分发事件
		if (model.getChapter_type() == CourseApi.CHAPTER_TYPE_HTML) {
			// 课程类型 HTML
			Intent intent = new Intent(mContext, CourseItemHtmlActivity.class);
			intent.putExtra("groupPosition", groupPosition);
			intent.putExtra("childPosition", childPosition);
			intent.putExtra("model", model);
			intent.putExtra("tree", chapterTree);
			startActivity(intent);
			finish();
		} else if (model.getChapter_type() == CourseApi.CHAPTER_TYPE_VIDEO) {
			// 课程类型 Video
			if (NetworkUtil.isWifiConnected(mContext)) {
				Intent intent = new Intent(mContext, CourseItemVideoActivity.class);
				intent.putExtra("groupPosition", groupPosition);
				intent.putExtra("childPosition", childPosition);
				intent.putExtra("model", model);
				intent.putExtra("tree", chapterTree);
				startActivity(intent);
				finish();
			} else {
				// Final copies keep the target chapter for the dialog listener after the fields
				// are reset below.
				final UcourseChapterEntity finalModel = model;
				final int finalGroupPosition = groupPosition;
				final int finalChildPosition = childPosition;
				// The current chapter keeps its own indices until the dialog is confirmed.
				groupPosition = getIntent().getIntExtra("groupPosition", 0);
				childPosition = getIntent().getIntExtra("childPosition", 0);
				// Only the dialog's confirm callback opens the target video chapter and finishes
				// this activity.
				AppUtils.showNoWifiDialog((Activity) mContext, new DialogInterface.OnClickListener() {
					
					@Override
					public void onClick(DialogInterface dialog, int which) {
						Intent intent = new Intent(mContext, CourseItemVideoActivity.class);
						intent.putExtra("groupPosition", finalGroupPosition);
						intent.putExtra("childPosition", finalChildPosition);
						intent.putExtra("model", finalModel);
						intent.putExtra("tree", chapterTree);
						startActivity(intent);
						finish();
					}
				}, true);
			}
		}
	}
	
	private void pausePlayback() {
		// The panel matches the requested orientation: big in landscape, small in portrait.
		if (mActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			// 全屏模式，显示大面板
			bigPlayView.setVisibility(View.VISIBLE);
		} else {
			// 非全屏模式，显示小面板
			smallPlayView.setVisibility(View.VISIBLE);
		}
		// 暂停播放并清除进度任务
		videoView.pause();
		// Read after pausing so the saved position is where playback stopped.
		playPosition = videoView.getCurrentPosition();
		mHandler.removeCallbacks(progressRunnable);
	}
	
	/**
	 * Progress uses the player's current position against the maximum set from the duration in
	 * onPrepared; each start of playback posts it.
	 */
	private Runnable progressRunnable = new Runnable() {

		@Override
		public void run() {
			// 更新进度条
			progressBar.setProgress((int) videoView.getCurrentPosition());
			// 延时以再次执行
			mHandler.postDelayed(progressRunnable, progressIntervalMillis);
		}
		
	};

	/**
	 * Stops progress updates and shows a loading error toast.
	 */
	@Override
	public boolean onError(PLMediaPlayer plMediaPlayer, int i) {
		// 清除进度任务，并显示错误消息
		mHandler.removeCallbacks(progressRunnable);
		Toaster.show(getString(R.string.video_loading_error));
		return false;
	}

	/**
	 * Progress stops, the play controls for the current orientation hide, and the replay icon size
	 * follows the orientation.
	 */
	@Override
	public void onCompletion(PLMediaPlayer plMediaPlayer) {
		// 清除进度任务
		mHandler.removeCallbacks(progressRunnable);
		// 隐藏控制面板，提示重新播放
		if (mActivity.getRequestedOrientation() == ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE) {
			// 全屏模式
			leftArrowButton.setVisibility(View.GONE);
			bigPlayView.setVisibility(View.GONE);
			replayButton.setImageResource(R.mipmap.icon_replay_192px);
		} else {
			// 非全屏模式
			smallPlayView.setVisibility(View.GONE);
			fullscreenButton.setVisibility(View.GONE);
			replayButton.setImageResource(R.mipmap.icon_replay_48dp);
		}
		replayView.setVisibility(View.VISIBLE);
	}

	/**
	 * E.g. on first launch playback starts at the beginning; after recreation with a saved
	 * position, it seeks there and clears playPosition.
	 */
	@Override
	public void onPrepared(PLMediaPlayer plMediaPlayer) {
		// 重新计算视频显示大小
		videoView.setDisplayAspectRatio(3);
		// 更新播放进度
		progressBar.setMax((int)videoView.getDuration());
		// Removing before posting keeps a single progress task when the player prepares again.
		mHandler.removeCallbacks(progressRunnable);
		mHandler.postDelayed(progressRunnable, progressIntervalMillis);
		// 更新数据并开始播放
		if (firstTime.booleanValue()) {
			firstTime = false;
		} else {
			if (playPosition > 0) {
				videoView.seekTo(playPosition);
				playPosition = 0;
			}
		}
		videoView.start();
	}
	
	@Override
	public void onBufferingUpdate(PLMediaPlayer plMediaPlayer, int bufferRate) {
		// E.g. a rate of 45 shows "45%".
		bufferText.setText(bufferRate + "%");
	}
	
	@Override
	public boolean onInfo(PLMediaPlayer plMediaPlayer, int infoCode, int extraCode) {
		// Both handled codes, per the comments below, hide the cover layer; every code returns
		// true.
		switch (infoCode) {
		case 702:
			// 缓冲结束
			videoLayer.setVisibility(View.GONE);
			break;
		case 3:
			// 视频开始渲染
			videoLayer.setVisibility(View.GONE);
			break;
		default:
			break;
		}
		return true;
	}
	
}

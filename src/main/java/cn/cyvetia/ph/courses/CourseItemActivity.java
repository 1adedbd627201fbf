/*
 * Shows one course's detail screen. It either restores the course from saved state or loads it
 * through CourseApi, and then turns the flat chapter list into a sorted two-level tree. It binds
 * the header and the chapter tree into an ExpandableListView. Chapter clicks open the HTML or
 * video screen, and video asks first when Wi-Fi is off. The learn button and options menu change
 * the course's learning flag. Everything reads the shared courseEntity, so clicks are ignored
 * until it is set. Both bindCourse and onCreateOptionsMenu sync leaveMenuItem, because either may
 * run first.
 */
package cn.cyvetia.ph.courses;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.mivolia.widgets.ProgressButton;
import cn.cyvetia.api.CourseApi;
import cn.cyvetia.course.adapter.CourseChapterAdapter;
import cn.cyvetia.entities.CourseChapterTreeItemEntity;
import cn.cyvetia.entities.CourseItemEntity;
import cn.cyvetia.entities.UcourseChapterEntity;
import cn.cyvetia.entities.UcourseEntity;
import cn.cyvetia.entities.UserEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.util.AppUtils;
import cn.cyvetia.util.Toaster;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.mivolia.base.util.NetworkUtil;
import com.google.gson.Gson;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

/**
 * 课程详情
 */
public class CourseItemActivity extends BaseActivity implements
		CourseChapterAdapter.ChapterActionListener {
	/**
	 * Holds this activity; it is cast back to Activity wherever AppUtils needs one for dialogs or
	 * navigation.
	 */
	private Context mContext = null;
	private LayoutInflater inflater = null;
	private Toolbar toolbar = null;
	/* 课程数据 */
	private CourseItemEntity courseEntity = null;
	/**
	 * Built in initData. It shows the default course image while loading, for an empty URL and on
	 * failure, and caches only on disk.
	 */
	private DisplayImageOptions courseImageOptions = null;
	/* Header */
	private View headerView = null;
	private ImageView detailImage = null;
	private TextView typeText = null;
	/**
	 * Like courseImageOptions, but also caches in memory and draws the logo through
	 * RoundedBitmapDisplayer with a corner radius of 1000.
	 */
	private DisplayImageOptions userLogoOptions = null;
	private ImageView authorLogo = null;
	private ImageView authorVerifiedIcon = null;
	private TextView nicknameText = null;
	private TextView authorDescText = null;
	/**
	 * Created only in bindCourse, so the list listeners can reach it only after a course is bound.
	 */
	private CourseChapterAdapter chapterAdapter = null;
	private ExpandableListView chapterList = null;
	private ProgressBar loadingBar = null;
	private ProgressButton learnButton = null;
	/**
	 * Stays null until onCreateOptionsMenu runs, which is why bindCourse checks it before touching
	 * it.
	 */
	private MenuItem leaveMenuItem = null;
	/**
	 * Course id from the launching intent's "id" extra; used for loading, favoriting and comments.
	 */
	private String id = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.course_item_activity);
		// initData must run before initViews, because initViews chooses between loading and
		// binding by whether initData restored courseEntity.
		initData(savedInstanceState);
		initViews();
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		// Saves only course, user and tree, the parts bindCourse and the click handlers read. The
		// flat chapters list is not kept, because the tree already holds it.
		if (courseEntity != null) {
			outState.putSerializable("course", courseEntity.course);
			outState.putSerializable("user", courseEntity.user);
			outState.putSerializable("tree", courseEntity.tree);
		}
		super.onSaveInstanceState(outState);
	}

	/**
	 * 初始化
	 * 
	 * @param savedInstanceState
	 *            缓存
	 */
	private void initData(Bundle savedInstanceState) {
		mContext = this;
		inflater = LayoutInflater.from(mContext);
		// Read even when restoring, since the favorite and comment menu actions use it.
		id = getIntent().getStringExtra("id");
		// With saved state the entity is rebuilt from its three saved parts, so initViews binds it
		// again without a network request.
		if (savedInstanceState != null) {
			courseEntity = new CourseItemEntity();
			courseEntity.course = (UcourseEntity) savedInstanceState
					.getSerializable("course");
			courseEntity.user = (UserEntity) savedInstanceState
					.getSerializable("user");
			courseEntity.tree = (CourseChapterTreeItemEntity) savedInstanceState
					.getSerializable("tree");
		}

		// RGB_565 stores 2 bytes per pixel instead of ARGB_8888's 4, halving bitmap memory at the
		// cost of alpha.
		courseImageOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.default_course_item)
				.showImageForEmptyUri(R.mipmap.default_course_item)
				.showImageOnFail(R.mipmap.default_course_item).cacheOnDisk(true).bitmapConfig(Bitmap.Config.RGB_565).build();

		userLogoOptions = new DisplayImageOptions.Builder().showImageOnLoading(R.mipmap.default_logo)
				.showImageForEmptyUri(R.mipmap.default_logo).showImageOnFail(R.mipmap.default_logo)
				.cacheInMemory(true).cacheOnDisk(true)
				.displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(1000)).bitmapConfig(Bitmap.Config.RGB_565).build();
	}

	/**
	 * 初始化视图
	 */
	private void initViews() {
		toolbar = initToolbar(R.id.course_item_toolbar);

		// Inflated without a parent because it is handed to the list as a header view, not
		// attached directly.
		headerView = inflater.inflate(R.layout.course_item_header_view, null);
		detailImage = (ImageView) headerView
				.findViewById(R.id.course_item_header_detail_url);
		typeText = (TextView) headerView
				.findViewById(R.id.course_item_header_type);
		headerView.findViewById(R.id.course_item_header_desc)
				.setOnClickListener(clickListener);
		authorLogo = (ImageView) headerView
				.findViewById(R.id.course_item_header_author_logo);
		authorLogo.setOnClickListener(clickListener);
		authorVerifiedIcon = (ImageView) headerView
				.findViewById(R.id.course_item_header_author_v);
		nicknameText = (TextView) headerView
				.findViewById(R.id.course_item_header_author_nickname);
		authorDescText = (TextView) headerView
				.findViewById(R.id.course_item_header_author_desc);
		chapterList = (ExpandableListView) findViewById(R.id.course_item_body_chapters);
		// The header is added here, before bindCourse sets the adapter, since ListView on older
		// platform versions rejects headers added after setAdapter.
		chapterList.addHeaderView(headerView);
		chapterList
				.setEmptyView(findViewById(R.id.course_item_body_chapters_empty));
		// Null indicators remove the default expand/collapse arrows; the adapter's rows draw their
		// own look.
		chapterList.setGroupIndicator(null);
		chapterList.setChildIndicator(null);
		// Opens the clicked group chapter. Returning false lets the list still expand or collapse
		// the group as usual.
		chapterList.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
			@Override
			public boolean onGroupClick(ExpandableListView parent, View v,
					final int groupPosition, long id) {
				if (courseEntity != null && courseEntity.course != null) {
					final UcourseChapterEntity chapter = (UcourseChapterEntity) chapterAdapter
							.getGroup(groupPosition);
					// CHAPTER_TYPE_HTML chapters open the HTML screen and CHAPTER_TYPE_VIDEO chapters
					// open the video screen. Any other type opens nothing.
					if (chapter.getChapter_type() == CourseApi.CHAPTER_TYPE_HTML) {
						Intent intent = new Intent(mContext,
								CourseItemHtmlActivity.class);
						intent.putExtra("groupPosition", groupPosition);
						intent.putExtra("model", chapter);
						intent.putExtra("tree",
								courseEntity.tree);
						startActivity(intent);
					} else if (chapter.getChapter_type() == CourseApi.CHAPTER_TYPE_VIDEO) {
						// On Wi-Fi the video screen opens at once. Otherwise the no-Wi-Fi dialog's
						// click listener starts the same intent, using the final groupPosition and
						// chapter it captured.
						if (NetworkUtil.isWifiConnected(mContext)) {
							Intent intent = new Intent(mContext,
									CourseItemVideoActivity.class);
							intent.putExtra("groupPosition", groupPosition);
							intent.putExtra("model", chapter);
							intent.putExtra("tree",
									courseEntity.tree);
							startActivity(intent);
						} else {
							AppUtils.showNoWifiDialog((Activity) mContext,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent intent = new Intent(
													mContext,
													CourseItemVideoActivity.class);
											intent.putExtra("groupPosition",
													groupPosition);
											intent.putExtra("model", chapter);
											intent.putExtra("tree",
													courseEntity.tree);
											startActivity(intent);
										}
									}, false);
						}
					}
				}
				return false;
			}
		});
		// Same routing as group clicks, but the chapter comes from the adapter's child, and
		// childPosition is also passed to the target screen.
		chapterList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					final int groupPosition, final int childPosition, long id) {
				if (courseEntity != null && courseEntity.course != null) {
					final UcourseChapterEntity chapter = (UcourseChapterEntity) chapterAdapter
							.getChild(groupPosition, childPosition);
					if (chapter.getChapter_type() == CourseApi.CHAPTER_TYPE_HTML) {
						Intent intent = new Intent(mContext,
								CourseItemHtmlActivity.class);
						intent.putExtra("groupPosition", groupPosition);
						intent.putExtra("childPosition", childPosition);
						intent.putExtra("model", chapter);
						intent.putExtra("tree",
								courseEntity.tree);
						startActivity(intent);
					} else if (chapter.getChapter_type() == CourseApi.CHAPTER_TYPE_VIDEO) {
						if (NetworkUtil.isWifiConnected(mContext)) {
							Intent intent = new Intent(mContext,
									CourseItemVideoActivity.class);
							intent.putExtra("groupPosition", groupPosition);
							intent.putExtra("childPosition", childPosition);
							intent.putExtra("model", chapter);
							intent.putExtra("tree",
									courseEntity.tree);
							startActivity(intent);
						} else {
							AppUtils.showNoWifiDialog((Activity) mContext,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(
												DialogInterface dialog,
												int which) {
											Intent intent = new Intent(
													mContext,
													CourseItemVideoActivity.class);
											intent.putExtra("groupPosition",
													groupPosition);
											intent.putExtra("childPosition",
													childPosition);
											intent.putExtra("model", chapter);
											intent.putExtra("tree",
													courseEntity.tree);
											startActivity(intent);
										}
									}, false);
						}
					}
				}
				return false;
			}
		});
		loadingBar = (ProgressBar) findViewById(R.id.course_item_progressbar_loading);
		learnButton = (ProgressButton) findViewById(R.id.course_item_learn);
		learnButton.setOnClickListener(clickListener);

		// No restored entity means a fresh load; a restored one is bound straight away.
		if (courseEntity == null) {
			loadCourse(false);
		} else {
			bindCourse();
		}
	}

	/**
	 * 加载课程数据
	 * 
	 * @param isLoadCache
	 *            是否加载缓存
	 */
	private void loadCourse(boolean isLoadCache) {
		// The first argument is the inverse of isLoadCache; the only call here passes false, so it
		// receives true.
		CourseApi.getCourseItem(!isLoadCache, id,
				new JsonRequestCallback<CourseItemEntity>() {

					@Override
					public void onStart() {
						loadingBar.setVisibility(View.VISIBLE);
					}

					@Override
					public CourseItemEntity parseResponse(
							boolean isCacheData, int statusCode,
							Map<String, List<String>> headers, String rawData) {
						// Assigns the field directly, so courseEntity and its tree are complete
						// before onSuccess calls bindCourse.
						courseEntity = new Gson().fromJson(rawData,
								CourseItemEntity.class);
						// Always replaces any tree from the JSON with one rebuilt from the flat
						// chapters list.
						courseEntity.tree = new CourseChapterTreeItemEntity();
						for (UcourseChapterEntity chapter : courseEntity.chapters) {
							// A chapter is a root when its type is CHAPTER_TYPE_DIRECTORY, or its p_id
							// is empty or "0".
							if (chapter.getChapter_type() == CourseApi.CHAPTER_TYPE_DIRECTORY
									|| TextUtils.isEmpty(chapter.getP_id())
									|| chapter.getP_id().equalsIgnoreCase("0")) {
								// If a placeholder with this id was created earlier for a child
								// that arrived before its parent, its model is swapped for the
								// real chapter instead of adding a duplicate root.
								CourseChapterTreeItemEntity node = CourseChapterTreeItemEntity
										.getChapterById(
												courseEntity.tree.list,
												chapter.getId());
								if (node == null) {
									courseEntity.tree.add(chapter);
								} else {
									node.model = chapter;
								}
							} else {
								// A child whose parent is not yet in the tree gets a placeholder
								// parent holding only the id. For example, [c1 with p_id "5", root
								// "5"] first makes placeholder "5" and attaches c1 to it, then
								// root "5" fills in that placeholder's model.
								CourseChapterTreeItemEntity parentNode = CourseChapterTreeItemEntity
										.getChapterById(
												courseEntity.tree.list,
												chapter.getP_id());
								if (parentNode == null) {
									UcourseChapterEntity parentModel = new UcourseChapterEntity();
									parentModel.setId(chapter.getP_id());
									courseEntity.tree.add(parentModel);
								}
								courseEntity.tree.addChild(chapter.getP_id(),
										chapter);
							}
						}
						// Children inside each root are sorted first, then the roots themselves,
						// both with chapterComparator.
						for (CourseChapterTreeItemEntity node : courseEntity.tree.list) {
							Collections.sort(node.list, chapterComparator);
						}
						Collections.sort(courseEntity.tree.list,
								chapterComparator);
						return courseEntity;
					}

					@Override
					public void onComplete(boolean isCacheData,
							int statusCode, Map<String, List<String>> headers,
							String rawData) {
						loadingBar.setVisibility(View.GONE);
					}

					@Override
					public void onSuccess(int statusCode,
							Map<String, List<String>> headers,
							CourseItemEntity data) {
						bindCourse();
					}

					@Override
					public void onError(int statusCode,
							Map<String, List<String>> headers, String errorMsg) {
						// With no course there is nothing to show, so the error is reported and
						// the screen closes.
						Toaster.showError(mContext, statusCode, errorMsg, true);
						finish();
					}
				});
	}

	/**
	 * 绑定课程数据
	 */
	private void bindCourse() {
		// Requires course and user to be non-null, since both are dereferenced without checks.
		toolbar.setTitle(courseEntity.course.getName());
		// Shows the type name and rank label joined by a hyphen.
		typeText.setText(courseEntity.course.getType_id_name() + "-"
				+ courseEntity.course.getRank_label());
		ImageLoader.getInstance().displayImage(
				courseEntity.course.getDetail_url(), detailImage,
				courseImageOptions);
		ImageLoader.getInstance().displayImage(
				courseEntity.user.getLogo_url(), authorLogo,
				userLogoOptions);
		// A v value of exactly 1 shows the verified badge; every other value hides it.
		if (courseEntity.user.getV() == 1) {
			authorVerifiedIcon.setVisibility(View.VISIBLE);
		} else {
			authorVerifiedIcon.setVisibility(View.GONE);
		}
		nicknameText.setText(courseEntity.user.getNickname());
		authorDescText.setText(courseEntity.user.getDesc1());

		// Each bind builds a new adapter over the current tree, and this activity receives its
		// onMoreClick callbacks.
		chapterAdapter = new CourseChapterAdapter(mContext,
				courseEntity.tree);
		chapterAdapter.setActionListener(this);
		chapterList.setAdapter(chapterAdapter);

		// A learning value above 0 means already learning: the learn button hides and the leave
		// item shows. Zero or below does the reverse. A null menu item is left alone, and
		// onCreateOptionsMenu applies the same rule when it runs.
		if (courseEntity.course.getLearning() > 0) {
			learnButton.setVisibility(View.GONE);
			if (leaveMenuItem != null) {
				leaveMenuItem.setVisible(true);
			}
		} else {
			learnButton.setVisibility(View.VISIBLE);
			if (leaveMenuItem != null) {
				leaveMenuItem.setVisible(false);
			}
		}
	}

	/**
	 * 比较两个章节
	 */
	private Comparator<CourseChapterTreeItemEntity> chapterComparator = new Comparator<CourseChapterTreeItemEntity>() {

		@Override
		public int compare(CourseChapterTreeItemEntity lhs,
				CourseChapterTreeItemEntity rhs) {
			// Orders by order1 ascending, breaking ties by id as a string. Example: order1 2
			// before 5 gives -1. With equal order1, id "10" sorts before "9" because the string
			// comparison goes character by character. Placeholder parents have only an id set, so
			// their order1 is whatever a new UcourseChapterEntity holds.
			UcourseChapterEntity lhsModel = lhs.model;
			UcourseChapterEntity rhsModel = rhs.model;
			return lhsModel.getOrder1() == rhsModel.getOrder1() ? lhsModel
					.getId().compareTo(rhsModel.getId()) : lhsModel.getOrder1() < rhsModel
					.getOrder1() ? -1 : 1;
		}

	};

	/**
	 * 视图事件
	 */
	private View.OnClickListener clickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			// Clicks do nothing until a course has been loaded or restored.
			if (courseEntity == null || courseEntity.course == null) {
				return;
			}
			switch (v.getId()) {
			case R.id.course_item_header_author_logo:
				// create_type 2 opens the user space for act_id, and 3 opens the group space for
				// act_id with belong_id. Any other value does nothing.
				if (courseEntity.course.getCreate_type() == 2) {
					AppUtils.openUserSpace((Activity) mContext,
							courseEntity.course.getAct_id());
				} else if (courseEntity.course.getCreate_type() == 3) {
					AppUtils.openGroupSpace(
							(Activity) mContext,
							courseEntity.course
									.getAct_id(),
							courseEntity.course
									.getBelong_id());
				}
				break;
			case R.id.course_item_header_desc:
				Intent intent = new Intent(mContext,
						CourseItemDescActivity.class);
				intent.putExtra("course_id", courseEntity.course.getId());
				startActivity(intent);
				break;
			case R.id.course_item_learn:
				// The button shows its loading state from onStart until onComplete.
				CourseApi.learnCourse(courseEntity.course.getId(),
						new JsonRequestCallback<String>() {

							@Override
							public void onStart() {
								learnButton.showLoadingState();
							}

							@Override
							public String parseResponse(
									boolean isCacheData, int statusCode,
									Map<String, List<String>> headers,
									String rawData) {
								// The response body is ignored; only reaching onSuccess matters.
								return null;
							}

							@Override
							public void onComplete(boolean isCacheData,
									int statusCode,
									Map<String, List<String>> headers,
									String rawData) {
								learnButton.showNormalState();
							}

							@Override
							public void onSuccess(int statusCode,
									Map<String, List<String>> headers,
									String data) {
								// Sets learning locally so that a later bindCourse or menu
								// creation agrees with the hidden button.
								courseEntity.course.setLearning(1);
								learnButton.setVisibility(View.GONE);
								leaveMenuItem.setVisible(true);
							}

							@Override
							public void onError(int statusCode,
									Map<String, List<String>> headers,
									String errorMsg) {
								Toaster.showError(mContext, statusCode, errorMsg, true);
							}
						});
				break;
			}
		}
	};

	@Override
	public void onMoreClick(View v, String id) {
		if (courseEntity != null && courseEntity.course != null) {
			Intent intent = new Intent(mContext, CourseItemDescActivity.class);
			intent.putExtra("course_id", courseEntity.course.getId());
			intent.putExtra("chapter_id", id);
			startActivity(intent);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.course_item_activity, menu);
		// The item is hidden first and shown only when a course is loaded and its learning value
		// is above 0.
		leaveMenuItem = menu.findItem(R.id.menu_course_item_activity_leave);
		leaveMenuItem.setVisible(false);
		if (courseEntity != null && courseEntity.course != null) {
			if (courseEntity.course.getLearning() > 0) {
				leaveMenuItem.setVisible(true);
			} else {
				leaveMenuItem.setVisible(false);
			}
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (courseEntity != null && courseEntity.course != null) {
			switch (item.getItemId()) {
			case R.id.menu_course_item_activity_leave:
				// The item hides when the request starts and reappears on error. On success
				// learning becomes 0 and the learn button returns, while the item stays hidden.
				CourseApi.learnCourse(courseEntity.course.getId(),
						new JsonRequestCallback<String>() {

							@Override
							public void onStart() {
								leaveMenuItem.setVisible(false);
							}

							@Override
							public String parseResponse(
									boolean isCacheData, int statusCode,
									Map<String, List<String>> headers,
									String rawData) {
								return null;
							}

							@Override
							public void onComplete(boolean isCacheData,
									int statusCode,
									Map<String, List<String>> headers,
									String rawData) {
							}

							@Override
							public void onSuccess(int statusCode,
									Map<String, List<String>> headers,
									String data) {
								courseEntity.course.setLearning(0);
								learnButton.setVisibility(View.VISIBLE);
							}

							@Override
							public void onError(int statusCode,
									Map<String, List<String>> headers,
									String errorMsg) {
								Toaster.showError(mContext, statusCode, errorMsg, true);
								leaveMenuItem.setVisible(true);
							}
						});
				return true;
			case R.id.menu_course_item_activity_favorite:
				// Passes the intent's course id with type code 3, the same code sent as a string
				// to openComment below.
				AppUtils.toggleFavorite(mContext, id,
						3);
				return true;
			case R.id.menu_course_item_activity_comment:
				AppUtils.openComment(mContext,
						courseEntity.course.getName(),
						courseEntity.course.getTime1(),
						String.valueOf(3), id,
						false);
				return true;
			default:
				return super.onOptionsItemSelected(item);
			}
		}
		// Before a course is loaded, every menu item is consumed with no action.
		return true;
	}

}

/*
 * Lists courses in pages, filtered by a course type and a rank. The type can come from a tag
 * chosen in the popup panel or, together with the rank, from the filter screen's result for
 * request code 100; either change triggers a pull refresh. Pull-to-refresh and load-more both go
 * through loadCourses, which fills the shared courses list and moves the page counter the same way
 * the comment list does. firstLoad makes the first refresh pass reset as false and every refresh
 * after a successful load pass true. The type and the panel's selected columns are saved across
 * recreation.
 */
package cn.cyvetia.ph.courses;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import cn.mivolia.widgets.GetMoreListView;
import cn.mivolia.widgets.panel.OnCloseListener;
import cn.mivolia.widgets.panel.OnTagSelectListener;
import cn.mivolia.widgets.panel.Tag;
import cn.mivolia.widgets.panel.PopupPanel;
import cn.cyvetia.course.adapter.CourseListAdapter;
import cn.cyvetia.api.CourseApi;
import cn.cyvetia.entities.UcourseEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.util.AppUtils;
import cn.cyvetia.util.PtrHelper;
import cn.cyvetia.util.Toaster;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class CourseActivity extends BaseActivity {

	private Context mContext = null;

	private PtrClassicFrameLayout ptrLayout = null;
	private GetMoreListView listView = null;
	private PopupPanel filterPopup = null;
	private List<UcourseEntity> courses = null;
	private CourseListAdapter adapter = null;
	/**
	 * Captured from the popup panel when it closes and written to the saved state.
	 */
	private int[] selectedColumns = null;
	/** 类型 */
	private String mType = null;
	/**
	 * Starts null and is set only from the filter screen's result.
	 */
	private String rank = null;
	private int page = 1;
	private int pageSize = 10;

	/**
	 * Cleared only in onSuccess, so if the first load fails, the next refresh still passes reset
	 * as false.
	 */
	private boolean firstLoad = true;

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// These keys must match the ones read back in initState.
		outState.putString("type", mType);
		outState.putIntArray("selected_columns", selectedColumns);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.course_activity);
		initState(savedInstanceState);
		initViews();
	}

	/**
	 * 初始化Activity状态
	 */
	private void initState(Bundle savedInstanceState) {
		mContext = this;
		if (null != savedInstanceState) {
			mType = savedInstanceState.getString("type");
			selectedColumns = savedInstanceState.getIntArray("selected_columns");
		} else {
			mType = null;
			selectedColumns = null;
		}
		courses = new ArrayList<UcourseEntity>();
		adapter = new CourseListAdapter(mContext, courses);
	}

	/**
	 * 初始化视图
	 */
	private void initViews() {
		initToolbar(R.id.course_activity_toolbar);
		filterPopup = new PopupPanel(mContext);
		filterPopup.setOnTagSelectListener(new OnTagSelectListener() {
			@Override
			public void onTagSelected(View view, int groupPosition, int itemPosition) {
				// A null selected item clears the type filter, and the reselect uses index -1 so
				// no item stays marked. Clearing first leaves at most one marked item across all
				// groups. The rank is not touched here.
				Tag selectedItem = filterPopup.getSelectedItem(groupPosition);
				mType = null != selectedItem ? selectedItem.getKey() : null;
				filterPopup.clearSelection();
				filterPopup.selectItem(groupPosition, null != selectedItem ? itemPosition : -1);
				filterPopup.dismiss();
				ptrLayout.autoRefresh();
			}
		});
		filterPopup.setOnCloseListener(new OnCloseListener() {
			@Override
			public void onClose() {
				selectedColumns = filterPopup.getSelection();
			}
		});
		ptrLayout = (PtrClassicFrameLayout) findViewById(R.id.course_activity_list_container);
		PtrHelper.setupHeader(mContext, ptrLayout);
		ptrLayout.setPtrHandler(new PtrDefaultHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// The first refresh calls searchCourses with reset false and later refreshes with
				// reset true.
				if (!firstLoad) {
					loadCourses(true, true);
				} else {
					loadCourses(true, false);
				}
			}
		});
		listView = (GetMoreListView) findViewById(R.id.course_activity_list);
		listView.setOnGetMoreListener(new GetMoreListView.OnGetMoreListener() {
			@Override
			public void onLoadMore() {
				loadCourses(false, false);
			}
		});
		listView.setEmptyView(findViewById(R.id.course_activity_empty));
		listView.setOnItemClickListener(itemClickListener);
		listView.setAdapter(adapter);

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				ptrLayout.autoRefresh();
			}
		}, 50L);
	}

	private void loadCourses(final boolean refresh, final boolean reset) {
		// The second argument is always null here, and the page is 1 on refresh or the stored page
		// otherwise.
		CourseApi.searchCourses(reset, null, mType, rank, refresh ? 1 : page, pageSize, new JsonRequestCallback<List<UcourseEntity>>() {
			@Override
			public void onStart() {
			}

			@Override
			public void onComplete(boolean success, int statusCode, Map<String, List<String>> headers, String content) {
				if (refresh) {
					ptrLayout.refreshComplete();
				} else {
					listView.getMoreComplete();
				}
			}

			@Override
			public void onSuccess(int statusCode, Map<String, List<String>> headers, List<UcourseEntity> response) {
				// Example: a refresh that returns 10 rows replaces the list, keeps auto-load on
				// and leaves page at 2; an empty load-more only turns auto-load off.
				if (response.size() != 0) {
					if (refresh) {
						courses.clear();
						page = 1;
					}
					courses.addAll(response);
					adapter.notifyDataSetChanged();
					if (response.size() == pageSize) {
						listView.enableAutoLoad();
					} else {
						listView.disableAutoLoad();
					}
					page++;
				} else {
					if (refresh) {
						courses.clear();
						page = 1;
						adapter.notifyDataSetChanged();
					} else {
						listView.disableAutoLoad();
					}
				}
				firstLoad = false;
			}

			@Override
			public void onError(int statusCode, Map<String, List<String>> headers, String content) {
				Toaster.showError(mContext, statusCode, content, true);
			}

			@Override
			public List<UcourseEntity> parseResponse(boolean success, int statusCode, Map<String, List<String>> headers, String content) {
				// The body is parsed as a JSON array of courses and handed to onSuccess.
				return new Gson().fromJson(content, new TypeToken<List<UcourseEntity>>() {
				}.getType());
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.course_activity, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consume = true;
		switch (item.getItemId()) {
			case R.id.menu_course_activity_search:
				AppUtils.openCourseSearch(mContext);
				break;
			// Request code 100 is the one onActivityResult matches to read the returned filter.
			case R.id.menu_course_activity_filter:
				AppUtils.openCourseFilter(activity2, 100);
				break;
			default:
				consume = super.onOptionsItemSelected(item);
				break;
		}
		return consume;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only an OK result with code 100 is handled. It replaces both the type and the rank from
		// the intent extras and refreshes from page 1.
		if (Activity.RESULT_OK == resultCode) {
			switch (requestCode) {
				case 100:
					mType = data.getStringExtra("type_id");
					rank = data.getStringExtra("rank");
					ptrLayout.autoRefresh();
					break;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// The click position is used directly as the index into courses.
			UcourseEntity entity = courses.get(position);
			AppUtils.openCourseItem(mContext, entity.getId());
		}
	};

}

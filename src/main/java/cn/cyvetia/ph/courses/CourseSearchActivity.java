/*
 * Searches courses by keyword and lists the results in a pull-to-refresh list that loads further
 * pages as the user scrolls. A refresh, pulled, started by the search button or started 100 ms
 * after creation, reads the search box and asks for page 1; load-more asks for pageIndex with the
 * keyword of the last refresh. Each response is parsed with Gson into the results list shared with
 * CourseListAdapter, and tapping a row opens CourseItemActivity with that course id.
 */
package cn.cyvetia.ph.courses;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import cn.mivolia.widgets.GetMoreListView;
import cn.mivolia.widgets.ProgressButton;
import cn.cyvetia.api.CourseApi;
import cn.cyvetia.course.adapter.CourseListAdapter;
import cn.cyvetia.entities.UcourseEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.util.PtrHelper;
import cn.cyvetia.util.Toaster;

import com.mivolia.base.util.ValidationUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 课程：搜索
 */

public class CourseSearchActivity extends BaseActivity {
	
	/* property */
	
	private Context mContext = null;
	
	private EditText searchText = null;
	private ProgressButton searchButton = null;
	
	private PtrClassicFrameLayout refreshLayout = null;
	private GetMoreListView listView = null;
	private CourseListAdapter adapter = null;
	private List<UcourseEntity> results = null;
	
	/**
	 * One-based page number. It is reset to 1 on every successful refresh and advanced only after a
	 * non-empty page.
	 */
	private int pageIndex = 1;
	/**
	 * A full page of this size turns load-more on; a shorter one turns it off.
	 */
	private int pageSize = 10;
	/**
	 * The search text read when the last refresh started; every page load uses it.
	 */
	private String searchKeyword = "";
	
	/**
	 * The first refresh passes noCache false and later refreshes pass true; it becomes false only
	 * after a successful response, so a failed first load keeps it true.
	 */
	private boolean initialLoad = true;
	
	/* 生命周期 */
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.course_search_activity);
		// 初始化
		initData();
		// initData must run first because initViews attaches the adapter it creates.
		initViews();
	}
	
	/* 初始化 */
	
	private void initData() {
		mContext = this;
		
		results = new ArrayList<UcourseEntity>();
		adapter = new CourseListAdapter(mContext, results);
	}
	
	private void initViews() {
		// 工具栏
		initToolbar(R.id.course_search_activity_toolbar);
		// 搜索框
		searchText = (EditText) findViewById(R.id.course_search_activity_text);
		searchButton = (ProgressButton) findViewById(R.id.course_search_activity_search);
		searchButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Text longer than 32 characters shows an error; otherwise autoRefresh fires
				// onRefreshBegin, which reads the box.
				if (!ValidationUtils.isWithinMaxLength(searchText.getText().toString(), 32)) {
					Toaster.show(getString(R.string.text_error_label));
				} else {
					refreshLayout.autoRefresh();
				}
			}
		});
		// 搜索结果列表容器
		refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.course_search_activity_list_container);
		PtrHelper.setupHeader(mContext, refreshLayout);
		refreshLayout.setPtrHandler(new PtrDefaultHandler() {
			
			@Override
			public void onRefreshBegin(PtrFrameLayout ptrFrame) {
				if (!initialLoad) {
					loadSearchResults(true, true);
				} else {
					loadSearchResults(true, false);
				}
			}
			
		});
		// 搜索结果列表
		listView = (GetMoreListView) findViewById(R.id.course_search_activity_list);
		// Load-more asks for pageIndex and keeps the cache.
		listView.setOnGetMoreListener(new GetMoreListView.OnGetMoreListener() {
			
			@Override
			public void onLoadMore() {
				loadSearchResults(false, false);
			}
			
		});
		// The empty view shows while results is empty.
		listView.setEmptyView(findViewById(R.id.course_search_activity_empty));
		listView.setOnItemClickListener(itemClickListener);
		listView.setAdapter(adapter);
		// 加载远程数据
		new Handler().postDelayed(new Runnable() {
			
			@Override
			public void run() {
				// Starts the first refresh with initialLoad still true, so it may use cached data.
				refreshLayout.autoRefresh();
			}
			
		}, 100);
	}
	
	/* 数据操作 */
	
	private void loadSearchResults(final boolean refresh, boolean noCache) {
		// A refresh reads the box; load-more reuses the text of the last refresh even if the box
		// changed since.
		if (refresh) {
			searchKeyword = searchText.getText().toString();
		}
		// E.g. a first refresh with 10 results leaves pageIndex 2, so the next load-more requests
		// page 2.
		CourseApi.searchCourses(noCache, searchKeyword, null, null, refresh ? 1 : pageIndex, pageSize, new JsonRequestCallback() {
			
			@Override
			public void onStart() {}

			@Override
			public Object parseResponse(boolean isSuccess, int statusCode, Map headers, String content) {
				return parseList(isSuccess, statusCode, headers, content);
			}
			
			public List<UcourseEntity> parseList(boolean isSuccess, int statusCode, Map<String, List<String>> headers, String content) {
				return new Gson().fromJson(content, new TypeToken<List<UcourseEntity>>() {}.getType());
			}
			
			@Override
			public void onComplete(boolean isSuccess, int statusCode, Map headers, String content) {
				// Ends whichever indicator started this request.
				if (refresh) {
					refreshLayout.refreshComplete();
				} else {
					listView.getMoreComplete();
				}
			}
			
			@Override
			public void onSuccess(int statusCode, Map headers, Object responseObject) {
				handleResults(statusCode, headers, (List<UcourseEntity>) responseObject);
			}
			
			public void handleResults(int statusCode, Map<String, List<String>> headers, List<UcourseEntity> list) {
				// An empty refresh clears the list; an empty load-more stops auto-loading and
				// leaves pageIndex unchanged.
				if (list.size() == 0) {
					if (refresh) {
						results.clear();
						pageIndex = 1;
						adapter.notifyDataSetChanged();
					} else {
						listView.disableAutoLoad();
					}
				} else {
					if (refresh) {
						results.clear();
						pageIndex = 1;
					}
					results.addAll(list);
					adapter.notifyDataSetChanged();
					// E.g. 10 results keep load-more on; 7 mean no further page.
					if (list.size() == pageSize) {
						listView.enableAutoLoad();
					} else {
						listView.disableAutoLoad();
					}
					pageIndex++;
				}
				// 结束相关操作
				initialLoad = false;
			}
			
			@Override
			public void onError(int statusCode, Map headers, String responseString) {
				// An error leaves the list, pageIndex and initialLoad as they were.
				Toaster.showError(mContext, statusCode, responseString, true);
			}
			
		});
	}
	
	/* 操作监听器 */
	
	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
		
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Opens the course at the tapped position of the results list.
			UcourseEntity model = (UcourseEntity) results.get(position);
			Intent intent = new Intent(mContext, CourseItemActivity.class);
			intent.putExtra("id", model.getId());
			startActivity(intent);
		}
		
	};
	
}

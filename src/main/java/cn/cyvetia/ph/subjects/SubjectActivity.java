/*
 * Shows a paged, pull-to-refresh list of subjects filtered by a sort key and a type id, each
 * chosen in its own dropdown tab. Picking an entry in either tab stores it in mSort or mType and
 * calls autoRefresh. The refresh handler calls loadSubjects for page 1, while reaching
 * the list end calls loadSubjects again without resetting the page. mSubjectList is the same list
 * instance the adapter was built over, so results are written into it and then announced with
 * notifyDataSetChanged. Type options are fetched only when the second tab is opened, and sort and
 * type survive recreation through the saved instance state.
 */
package cn.cyvetia.ph.subjects;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import cn.mivolia.widgets.GetMoreListView;
import cn.mivolia.widgets.expandtabview.ExpandTabView;
import cn.mivolia.widgets.expandtabview.ExpandItemView;
import cn.cyvetia.subject.adapter.SubjectAdapter;
import cn.cyvetia.entities.UsubjectEntity;
import cn.cyvetia.entities.UsubjectTypeEntity;
import cn.cyvetia.api.UserApi;
import cn.cyvetia.api.SubjectApi;
import cn.cyvetia.api.SubjectTypeApi;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.util.AppUtils;
import cn.cyvetia.util.PtrHelper;
import cn.cyvetia.util.Toaster;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.R;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class SubjectActivity extends BaseActivity {

	private Context mContext = null;

	private ExpandTabView mExpandTabView = null;
	private ExpandItemView mSortSelector = null;
	private ExpandItemView mTypeSelector = null;
	private PtrClassicFrameLayout mPtrFrame = null;
	private GetMoreListView mListView = null;

	private List<UsubjectEntity> mSubjectList = null;
	private SubjectAdapter mAdapter = null;

	/**
	 * Sort keys sent to the server and used as the first selector's item values; they pair by
	 * position with the R.array.sort_label labels, and index 0 is the default.
	 */
	private final String[] mSorts = { "newest", "hot1", "hot7", "hot30" };
	private String mSort = null;
	/**
	 * Null until a type is chosen or restored; once types are loaded, an empty value is replaced
	 * by the "0" entry.
	 */
	private String mType = null;

	/**
	 * Next page to request, starting at 1; it is reset on every successful refresh and advanced
	 * only after a non-empty page arrives.
	 */
	private int mPage = 1;
	private int mPageSize = 10;
	/**
	 * True until the first response is handled, and checked when a refresh begins.
	 */
	private boolean mFirstLoad = true;

	/* 列表项点击事件 */
	private AdapterView.OnItemClickListener mOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Position indexes mSubjectList directly because the adapter was built over that list;
			// the subject id goes out as the "id" extra that SubjectItemActivity reads.
			UsubjectEntity entity = mSubjectList.get(position);
			Intent intent = new Intent(mContext, SubjectItemActivity.class);
			intent.putExtra("id", entity.getId());
			startActivity(intent);
		}
	};

	// *******************************************************************************
	// Override
	// *******************************************************************************

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the filters are saved; list contents and page number are fetched again after
		// recreation.
		outState.putString("sort", mSort);
		outState.putString("type", mType);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.common_tab_list_activity);
		initData(savedInstanceState);
		initViews();
	}

	// *******************************************************************************
	// Init
	// *******************************************************************************

	private void initData(Bundle savedInstanceState) {
		/* 页面数据 */
		mContext = this;
		// Restored values take priority; a fresh start uses mSorts[0] ("newest") and no type.
		if (savedInstanceState != null) {
			mSort = savedInstanceState.getString("sort");
			mType = savedInstanceState.getString("type");
		} else {
			mSort = mSorts[0];
			mType = null;
		}
		// This must run before initViews, because the adapter keeps this list instance and later
		// clear and addAll calls on it are what the list view shows.
		mSubjectList = new ArrayList<UsubjectEntity>();
		mAdapter = new SubjectAdapter(mContext, mSubjectList);
	}

	private void initViews() {
		/* 顶栏 */
		initToolbar(R.id.common_tab_list_activity_toolbar);

		/* 条件选择 */
		mExpandTabView = (ExpandTabView) findViewById(R.id.common_tab_list_activity_expandtabview);
		mExpandTabView.setOnButtonClickListener(new ExpandTabView.OnButtonClickListener() {
			@Override
			public void onButtonClick(int position) {
				// Tab 1 is the type selector (the second view added below); the sort tab has fixed
				// items and needs no request, so types are requested each time this tab is opened.
				if(position==1) {
					loadTypes();
				}
			}
		});
		mSortSelector = new ExpandItemView(this);
		mSortSelector.setData(Arrays.asList(mSorts), Arrays.asList(getResources().getStringArray(R.array.sort_label)));
		// Selection is by item key, so a restored mSort shows its matching label.
		mSortSelector.setSelectedItem(mSort);
		mSortSelector.setOnSelectListener(new ExpandItemView.OnSelectListener() {
			@Override
			public void onSelect(String item, String label) {
				mExpandTabView.collapse();
				mSort = item;
				mExpandTabView.setTitle(0, label);
				// autoRefresh goes through onRefreshBegin, so the new sort is requested from page
				// 1 and replaces the list.
				mPtrFrame.autoRefresh();
			}
		});
		mTypeSelector = new ExpandItemView(this);
		// No items exist yet at this point; loadTypes sets them later and selects mType again.
		mTypeSelector.setSelectedItem(mType);
		mTypeSelector.setOnSelectListener(new ExpandItemView.OnSelectListener() {
			@Override
			public void onSelect(String item, String label) {
				mExpandTabView.collapse();
				mType = item;
				mExpandTabView.setTitle(1, label);
				mPtrFrame.autoRefresh();
			}
		});
		/* 加入选择 */
		ArrayList<String> labelList = new ArrayList<>();
		labelList.add(mSortSelector.getSelectedLabel());
		// Before types are loaded the selector can report no label, so the no-limit string fills
		// the tab title instead.
		labelList.add(mTypeSelector.getSelectedLabel() != null ? mTypeSelector.getSelectedLabel() : getString(R.string.no_limit_type_label));
		ArrayList<View> viewList = new ArrayList<>();
		viewList.add(mSortSelector);
		viewList.add(mTypeSelector);
		// Labels and views pair by index, 0 for sort and 1 for type, matching the setTitle
		// indexes used in the listeners.
		mExpandTabView.setViews(labelList, viewList);

		/* 列表 */
		mPtrFrame = (PtrClassicFrameLayout) findViewById(R.id.common_tab_list_activity_container);
		PtrHelper.setupHeader(mContext, mPtrFrame);
		mPtrFrame.setPtrHandler(new PtrDefaultHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// A refresh always asks for page 1; handleJson then clears the old rows and resets
				// the page.
				if (!mFirstLoad) {
					loadSubjects(true, false);
				} else {
					loadSubjects(true, false);
				}
			}
		});
		mListView = (GetMoreListView) findViewById(R.id.common_tab_list_activity_list);
		mListView.setOnGetMoreListener(new GetMoreListView.OnGetMoreListener() {
			@Override
			public void onLoadMore() {
				// Load-more keeps mPage, which handleJson already advanced past the last page it
				// added.
				loadSubjects(false, false);
			}
		});
		mListView.setEmptyView(findViewById(R.id.common_tab_list_activity_empty));
		mListView.setOnItemClickListener(mOnItemClickListener);
		mListView.setAdapter(mAdapter);

		// The first load goes through autoRefresh, posted 50 ms later on this thread, so it takes
		// the same onRefreshBegin path as a manual pull while mFirstLoad is still true.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				mPtrFrame.autoRefresh();
			}
		}, 50);
	}

	// *******************************************************************************
	// Loader types
	// *******************************************************************************

	private void loadTypes() {
		SubjectTypeApi.getSubjectTypes(false, new JsonRequestCallback<List<UsubjectTypeEntity>>() {
			@Override
			public void onStart() {
				// A progress indicator is shown inside the type selector from request start until
				// onComplete hides it.
				mTypeSelector.setProgressVisible(true);
			}

			@Override
			public List<UsubjectTypeEntity> parseResponse(boolean isCache, int statusCode, Map<String, List<String>> headers, String jsonString) {
				Gson gson = new Gson();
				return gson.fromJson(jsonString, new TypeToken<List<UsubjectTypeEntity>>() {
				}.getType());
			}

			@Override
			public void onComplete(boolean isCache, int statusCode, Map<String, List<String>> headers, String responseString) {
				mTypeSelector.setProgressVisible(false);
			}

			@Override
			public void onSuccess(int statusCode, Map<String, List<String>> headers, List<UsubjectTypeEntity> entityList) {
				// Index 0 is always the no-limit entry with id "0"; for example, a server list [A,
				// B] becomes ids ["0", A.id, B.id] with matching names.
				entityList.add(0, new UsubjectTypeEntity("0", getString(R.string.no_limit_type_label)));
				ArrayList<String> typeList = new ArrayList<>();
				ArrayList<String> typeLabelList = new ArrayList<>();
				for (int i = 0, size = entityList.size(); i < size; i++) {
					typeList.add(entityList.get(i).getId());
					typeLabelList.add(entityList.get(i).getName());
				}
				// Covers both null and "": with no type chosen, the "0" no-limit entry becomes
				// selected.
				if(TextUtils.isEmpty(mType))
					mType = typeList.get(0);
				// Items are set first so that setSelectedItem can find mType among them; the tab
				// title then follows the selected label.
				mTypeSelector.setData(typeList, typeLabelList);
				mTypeSelector.setSelectedItem(mType);
				mExpandTabView.setTitle(1, mTypeSelector.getSelectedLabel());
			}

			@Override
			public void onError(int statusCode, Map<String, List<String>> headers, String localMessage) {
				Toaster.showError(mContext, statusCode, localMessage, true);
			}
		});
	}

	// *******************************************************************************
	// Loader
	// *******************************************************************************

	private void loadSubjects(final boolean isRefresh, boolean useCache) {
		// Sends the current filters and paging; mType can still be null if the type tab was never
		// opened.
		SubjectApi.getSubjects(!useCache, mSort, mType, isRefresh ? 1 : mPage, mPageSize, new JsonRequestCallback<List<UsubjectEntity>>() {
			@Override
			public List<UsubjectEntity> parseResponse(boolean isCache, int statusCode, Map<String, List<String>> headers, String jsonString) {
				Gson gson = new Gson();
				return gson.fromJson(jsonString, new TypeToken<List<UsubjectEntity>>() {
				}.getType());
			}

			@Override
			public void onStart() {

			}

			@Override
			public void onComplete(boolean isCache, int statusCode, Map<String, List<String>> headers, String responseString) {
				// Stops the indicator that started this request: the pull header for a refresh,
				// the list footer for a load-more.
				if (isRefresh) {
					mPtrFrame.refreshComplete();
				} else {
					mListView.getMoreComplete();
				}
			}

			@Override
			public void onSuccess(int statusCode, Map<String, List<String>> headers, List<UsubjectEntity> entityList) {
				// A non-empty page replaces the rows on refresh and is appended on load-more.
				if (entityList.size() != 0) {
					if (isRefresh) {
						mSubjectList.clear();
						mPage = 1;
					}
					mSubjectList.addAll(entityList);
					mAdapter.notifyDataSetChanged();

					// A full page (10 rows) may have more behind it, so auto-load stays on, while
					// a short page such as 7 rows turns it off. If the last page is exactly full,
					// the next request returns empty and the final else branch turns auto-load
					// off.
					if (entityList.size() == mPageSize) {
						mListView.enableAutoLoad();
					} else {
						mListView.disableAutoLoad();
					}

					mPage++;
				} else if (isRefresh) {
					mSubjectList.clear();
					mPage = 1;
					mAdapter.notifyDataSetChanged();
				} else {
					mListView.disableAutoLoad();
				}
				// Set after any handled response.
				mFirstLoad = false;
			}

			@Override
			public void onError(int statusCode, Map<String, List<String>> headers, String localMessage) {
				Toaster.showError(mContext, statusCode, localMessage, true);
			}
		});
	}

	// *******************************************************************************
	// Menu
	// *******************************************************************************

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.common_add, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean consume;
		switch (item.getItemId()) {
			case R.id.menu_common_add_create:
				// The add item hands off to AppUtils.openIssueSubject with the logged-in user's id
				// from UserApi.
				AppUtils.openIssueSubject(this, 2, UserApi.getInstance().getUser().getId());
				consume = true;
				break;
			default:
				consume = super.onOptionsItemSelected(item);
				break;
		}
		return consume;
	}
}

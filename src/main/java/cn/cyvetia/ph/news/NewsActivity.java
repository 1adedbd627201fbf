/*
 * Shows a paged news list that can be filtered by a sort key and a news type chosen from two tabs
 * of an ExpandTabView. sort and mType survive recreation through the saved-instance bundle, and
 * loadNews sends both to NewsApi.listNews. The type tab has no entries until its tab button is
 * pressed, which calls loadTypes to fill it from NewsTypeApi. Choosing a sort or a type stores the
 * key, retitles that tab and calls refreshLayout.autoRefresh().
 */
package cn.cyvetia.ph.news;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;

import cn.mivolia.widgets.GetMoreListView;
import cn.mivolia.widgets.expandtabview.ExpandItemView;
import cn.mivolia.widgets.expandtabview.ExpandTabView;
import cn.cyvetia.adapter.news.NewsListAdapter;
import cn.cyvetia.api.NewsApi;
import cn.cyvetia.api.NewsTypeApi;
import cn.cyvetia.entities.UnewsEntity;
import cn.cyvetia.entities.UnewsTypeEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.util.AppUtils;
import cn.cyvetia.util.PtrHelper;
import cn.cyvetia.util.Toaster;

import com.google.gson.Gson;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class NewsActivity extends BaseActivity {

    private Context mContext = null;

    private ExpandTabView expandTabView = null;
    private ExpandItemView sortTab = null;
    private ExpandItemView typeTab = null;

    private PtrClassicFrameLayout refreshLayout;
    private GetMoreListView listView = null;
    private List<UnewsEntity> entities = null;
    private NewsListAdapter adapter = null;

    /**
     * Request keys for the sort tab. They are paired by position with the R.array.sort_label
     * strings, and the first one is the default sort.
     */
    private final String[] sortValues =
            new String[]{"newest", "hot1", "hot7", "hot30"};

    /**
     * Currently chosen sort key. It is saved under "sort" and restored in initData.
     */
    private String sort = null;
    /**
     * Currently chosen type id. It is null until restored from the bundle or until the type list
     * loads, and it is sent to NewsApi.listNews whatever its value.
     */
    private String mType = null;

    private int page = 1;
    /**
     * Pages here hold 10 items, so auto-load stays on only when exactly 10 arrive.
     */
    private int pageSize = 10;
    /**
     * Set false after the first response handled by loadNews. Until then a refresh passes
     * forceRefresh=false, and afterwards it passes true.
     */
    private boolean firstLoad = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_tab_list_activity);

        initData(savedInstanceState);
        initViews();
    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Only the two filter keys are saved. The list contents and page are not saved and are
        // fetched again after recreation.
        savedInstanceState.putString("sort", sort);
        savedInstanceState.putString("type", mType);
    }

    private void initData(Bundle savedInstanceState) {
        mContext = this;
        // A non-null bundle means the activity is being recreated, so the saved filters are used
        // instead of the defaults.
        if (savedInstanceState != null) {
            sort = savedInstanceState.getString("sort");
            mType = savedInstanceState.getString("type");
        } else {
            sort = sortValues[0];
            mType = null;
        }

        entities = new ArrayList<>();
        adapter = new NewsListAdapter(mContext, entities);
    }

    private void initViews() {
        initToolbar(R.id.common_tab_list_activity_toolbar);

        expandTabView = (ExpandTabView) findViewById(R.id.common_tab_list_activity_expandtabview);
        expandTabView.setOnButtonClickListener(new ExpandTabView.OnButtonClickListener() {
            @Override
            public void onButtonClick(int index) {
                // Only index 1, the type tab, reacts to a button click. Each click runs loadTypes
                // again, with forceRefresh false.
                switch (index) {
                    case 1: {
                        loadTypes();
                    }
                    break;
                }
            }
        });

        sortTab = new ExpandItemView(this);
        // Keys and labels come from two separate arrays and must have the same length and order,
        // since setSelectedItem looks up items by key.
        sortTab.setData(Arrays.asList(sortValues), Arrays.asList(getResources().getStringArray(R.array.sort_label)));
        sortTab.setSelectedItem(sort);
        sortTab.setOnSelectListener(new ExpandItemView.OnSelectListener() {
            @Override
            public void onSelect(final String sortKey, String label) {
                expandTabView.collapse();
                sort = sortKey;
                expandTabView.setTitle(0, label);
                // After a new sort is stored, refreshLayout.autoRefresh() is called, and the refresh
                // handler below loads page 1.
                refreshLayout.autoRefresh();
            }
        });

        typeTab = new ExpandItemView(this);
        // The type tab has no data yet at this point, so this selection only takes effect after
        // loadTypes supplies keys.
        typeTab.setSelectedItem(mType);
        typeTab.setOnSelectListener(new ExpandItemView.OnSelectListener() {
            @Override
            public void onSelect(final String typeKey, String label) {
                expandTabView.collapse();
                mType = typeKey;
                expandTabView.setTitle(1, label);
                refreshLayout.autoRefresh();
            }
        });

        ArrayList<String> tabTitles = new ArrayList<>();
        tabTitles.add(sortTab.getSelectedLabel());
        // getSelectedLabel can be null while the type tab is still empty, so the tab title falls
        // back to the "no limit" label.
        tabTitles.add(typeTab.getSelectedLabel() != null ? typeTab.getSelectedLabel() : getString
                        (R.string.no_limit_type_label));
        ArrayList<View> tabValues = new ArrayList<>();
        tabValues.add(sortTab);
        tabValues.add(typeTab);
        // Titles and views are matched by index: 0 is the sort tab and 1 is the type tab. This
        // matches the indexes used in setTitle and onButtonClick.
        expandTabView.setViews(tabTitles, tabValues);

        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.common_tab_list_activity_container);
        PtrHelper.setupHeader(mContext, refreshLayout);
        refreshLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout ptrFrame) {
                // Every refresh, including those triggered by a filter change, restarts at page 1
                // so the new results replace the old list; page is reset only once it succeeds.
                if (!firstLoad)
                    loadNews(true, true);
                else
                    loadNews(true, false);
            }
        });

        listView = (GetMoreListView) findViewById(R.id.common_tab_list_activity_list);
        listView.setOnGetMoreListener(new GetMoreListView.OnGetMoreListener() {
            @Override
            public void onLoadMore() {
                loadNews(false, false);
            }
        });
        listView.setEmptyView(findViewById(R.id.common_tab_list_activity_empty));
        // itemClickListener is a field initializer. Field initializers run when the object is
        // constructed, before onCreate, so the listener is already set when this line runs.
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);

        // Posted 50 ms later so that it runs after onCreate returns and the first load starts once
        // the views are attached.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh();
            }
        }, 50);
    }

    /**
     * Fetches the news types and rebuilds the type tab from them. The tab's progress indicator is
     * shown in onStart and hidden in onComplete.
     */
    private void loadTypes() {
        NewsTypeApi.listNewsTypes(false, new JsonRequestCallback<List<UnewsTypeEntity>>() {
            @Override
            public void onStart() {
                typeTab.setProgressVisible(true);
            }

            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers,
                                  List<UnewsTypeEntity> data) {
                handleList(statusCode, headers, data);
            }

            @Override
            public void onComplete(boolean fromCache, int statusCode,
                                   Map<String, List<String>> headers, String jsonString) {
                typeTab.setProgressVisible(false);
            }

            @Override
            public void onError(int statusCode, Map<String, List<String>> headers, String detail) {
                Toaster.showError(mContext, statusCode, detail, true);

            }

            @Override
            public List<UnewsTypeEntity> parseResponse(boolean fromCache, int statusCode, Map<String, List<String>> headers,
                                                   String jsonString) {
                return new Gson().fromJson(jsonString,
                        new com.google.gson.reflect.TypeToken<List<UnewsTypeEntity>>() {
                        }.getType());
            }

            public void handleList(int statusCode, Map<String, List<String>> headers,
                                   List<UnewsTypeEntity> data) {
                // A synthetic entry with id "0" and the "no limit" label is inserted at position
                // 0, so the tab always offers an unfiltered choice before the server's types.
                data.add(0, new UnewsTypeEntity("0", getString(R.string.no_limit_type_label)));

                List<String> keys = new ArrayList<String>();
                List<String> values = new ArrayList<String>();
                // keys and values are filled in the same order, so the id at index i belongs to
                // the label at index i.
                for (int i = 0, n = data.size(); i < n; i++) {
                    keys.add(data.get(i).getId());
                    values.add(data.get(i).getName());
                }

                // TextUtils.isEmpty treats both null and "" as empty. In either case mType becomes
                // "0", the synthetic first entry, so the tab and later requests show the
                // unfiltered choice.
                if (TextUtils.isEmpty(mType))
                    mType = keys.get(0);
                typeTab.setData(keys, values);
                typeTab.setSelectedItem(mType);
                // The title is set after setSelectedItem so that it shows the label of the item
                // just selected.
                expandTabView.setTitle(1, typeTab.getSelectedLabel());
            }
        });
    }

    /**
     * Same paging contract as the help lists, but with the sort and mType filters. An empty
     * response is also handled differently, as described in handleList.
     */
    private void loadNews(final boolean refresh, boolean forceRefresh) {
        NewsApi.listNews(!forceRefresh, sort, mType, refresh ? 1 : page, pageSize,
                new JsonRequestCallback<List<UnewsEntity>>() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onSuccess(int statusCode, Map<String, List<String>> headers,
                                          List<UnewsEntity> data) {
                        handleList(statusCode, headers, data);
                    }

                    @Override
                    public void onComplete(boolean fromCache, int statusCode,
                                           Map<String, List<String>> headers, String jsonString) {
                        if (refresh)
                            refreshLayout.refreshComplete();
                        else
                            listView.getMoreComplete();
                    }

                    @Override
                    public void onError(int statusCode, Map<String, List<String>> headers, String detail) {
                        Toaster.showError(mContext, statusCode, detail, true);
                    }

                    @Override
                    public List<UnewsEntity> parseResponse(boolean fromCache, int statusCode,
                                                       Map<String, List<String>> headers, String jsonString) {
                        return new Gson().fromJson(jsonString,
                                new com.google.gson.reflect.TypeToken<List<UnewsEntity>>() {
                                }.getType());
                    }

                    public void handleList(int statusCode, Map<String, List<String>> headers,
                                           List<UnewsEntity> data) {
                        // A non-empty page merges like the help lists: a refresh clears the list
                        // first, a full page of 10 keeps auto-load on, and page advances by one.
                        if (data.size() != 0) {
                            if (refresh) {
                                entities.clear();
                                page = 1;
                            }
                            entities.addAll(data);
                            adapter.notifyDataSetChanged();
                            if (data.size() == pageSize) {
                                listView.enableAutoLoad();
                            } else {
                                listView.disableAutoLoad();
                            }
                            page += 1;
                        } else {
                            // An empty refresh still empties the list so stale results from an
                            // earlier filter disappear. An empty load-more only turns auto-load
                            // off. page is not advanced in either case.
                            if (refresh) {
                                entities.clear();
                                page = 1;
                                adapter.notifyDataSetChanged();
                            } else {
                                listView.disableAutoLoad();
                            }
                        }
                        // Set on every response that reaches handleList, including empty ones.
                        firstLoad = false;
                    }
                });
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            // The tapped entity's id, news type, name and time1 are handed to
            // AppUtils.openNewsItem, which decides what opens.
            UnewsEntity entity = entities.get(position);
            AppUtils.openNewsItem(mContext, entity.getId(), entity.getNews_type(), entity
                    .getName(), entity.getTime1());
        }
    };

}

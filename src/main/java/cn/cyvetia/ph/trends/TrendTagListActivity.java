/*
 * Shows the image sets for one tag, given by the "id" extra, three per page with pull-to-refresh
 * and load-more. On setup it reports a click on the tag through TagApi, registers with EventBus
 * until onDestroy, and triggers a refresh 100 ms later. Both refresh and load-more go through
 * loadData. loadData requests page 1 or the stored next page and merges the response into the list
 * that ImageSetAdapter displays. The toolbar title is the "name" extra.
 */
package cn.cyvetia.ph.trends;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import cn.mivolia.widgets.GetMoreListView;
import cn.cyvetia.trend.ImageSetAdapter;
import cn.cyvetia.api.ImageSetApi;
import cn.cyvetia.api.TagApi;
import cn.cyvetia.entities.ImageSetEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.util.AppUtils;
import cn.cyvetia.util.EventBus;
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

public class TrendTagListActivity extends BaseActivity {
    private Context mContext = null;

    private PtrClassicFrameLayout refreshLayout = null;
    private GetMoreListView listView = null;
    private ImageSetAdapter adapter = null;
    private List<ImageSetEntity> imageSets = null;

    /**
     * Read from the "id" extra; used for the click report and for every listTrends request.
     */
    private String tagId = null;
    private int page = 1;
    /**
     * A response of exactly three items counts as a full page and keeps auto-load on.
     */
    private int pageSize = 3;

    /**
     * Cleared after the first successful response; read only in onRefreshBegin.
     */
    private boolean firstLoad = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_list_activity);
        initData(savedInstanceState);
        initView();
    }

    private void initData(Bundle savedInstanceState) {
        mContext = this;

        tagId = getIntent().getStringExtra("id");

        imageSets = new ArrayList<>();
        adapter = new ImageSetAdapter(mContext, imageSets);
        // The action handler receives the adapter it serves.
        adapter.setListener(new ImageSetApi.ImageSetActionHandler(mContext, adapter));
        AppUtils.trimCacheByMemory();
        // Paired with the unregister in onDestroy.
        EventBus.getInstance().register(this);
    }

    private void initView() {
        initToolbarWithTitle(R.id.common_list_activity_toolbar, getIntent().getStringExtra("name"));
        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.common_list_activity_list_container);
        PtrHelper.setupHeader(mContext, refreshLayout);
        refreshLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Both branches request page 1 from the network, with fromCache false.
                if (!firstLoad) {
                    loadData(true, false);
                } else {
                    loadData(true, false);
                }
            }
        });
        listView = (GetMoreListView) findViewById(R.id.common_list_activity_list);
        listView.setOnGetMoreListener(new GetMoreListView.OnGetMoreListener() {
            @Override
            public void onLoadMore() {
                // refresh false makes loadData request the stored page instead of page 1.
                loadData(false, false);
            }
        });
        listView.setEmptyView(findViewById(R.id.common_list_activity_empty));
        listView.setAdapter(adapter);

        TagApi.clickTag(tagId, null);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh();
            }
        }, 100);
    }

    @Override
    protected void onDestroy() {
        EventBus.getInstance().unregister(this);
        super.onDestroy();
    }

    /**
     * fromCache is passed straight to ImageSetApi; every call in this class passes false.
     */
    private void loadData(final boolean refresh, final boolean fromCache) {
        ImageSetApi.listTrends(fromCache, tagId, refresh ? 1 : page, pageSize,
                new JsonRequestCallback<List<ImageSetEntity>>() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public void onComplete(boolean success, int statusCode,
                                           Map<String, List<String>> headers,
                                           String responseString) {
                        // Ends the pull header for a refresh, or the list footer for load-more.
                        if (refresh) {
                            refreshLayout.refreshComplete();
                        } else {
                            listView.getMoreComplete();
                        }
                    }

                    @Override
                    public List<ImageSetEntity> parseResponse(boolean success,
                                                              int statusCode,
                                                              Map<String, List<String>> headers,
                                                              String rawJsonData) {
                        return parseList(success, statusCode, headers, rawJsonData);
                    }

                    public List<ImageSetEntity> parseList(boolean success,
                                                          int statusCode,
                                                          Map<String, List<String>> headers,
                                                          String rawJsonData) {
                        return new Gson().fromJson(rawJsonData,
                                new TypeToken<List<ImageSetEntity>>() {
                                }.getType());
                    }

                    @Override
                    public void onSuccess(int statusCode,
                                          Map<String, List<String>> headers,
                                          List<ImageSetEntity> results) {
                        // Same paging as the tag search, with three per page. For example, a
                        // refresh returning 3 leaves page 2 with auto-load on; a next page of 2
                        // leaves page 3 with it off.
                        if (results.size() != 0) {
                            if (refresh) {
                                imageSets.clear();
                                page = 1;
                            }
                            imageSets.addAll(results);
                            adapter.notifyDataSetChanged();
                            if (results.size() == pageSize) {
                                listView.enableAutoLoad();
                            } else {
                                listView.disableAutoLoad();
                            }
                            page++;
                        } else {
                            // An empty refresh clears the list so the empty view shows; an empty
                            // load-more only stops auto-load and leaves page unchanged.
                            if (refresh) {
                                imageSets.clear();
                                page = 1;
                                adapter.notifyDataSetChanged();
                            } else {
                                listView.disableAutoLoad();
                            }
                        }
                        firstLoad = false;
                    }

                    @Override
                    public void onError(int statusCode,
                                        Map<String, List<String>> headers,
                                        String rawJsonData) {
                        // On error only a toast is shown; the list, page and firstLoad are
                        // unchanged.
                        Toaster.showError(mContext, statusCode, rawJsonData, true);
                    }
                }
        );
    }

}

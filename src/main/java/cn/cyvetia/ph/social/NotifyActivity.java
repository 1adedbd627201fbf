/*
 * Shows the user's notifications in a pull-to-refresh list that loads further pages as it scrolls.
 * About 50 ms after the views are built it starts an automatic refresh, which asks for page 1. A
 * tapped row hands its action type and action value to AppUtils.handleJsonAction. The firstLoad
 * flag, cleared by the first successful reply, decides the first argument passed to NotifyApi on
 * later refreshes.
 */
package cn.cyvetia.ph.social;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import cn.mivolia.widgets.GetMoreListView;
import cn.cyvetia.adapter2.NotifyAdapter;
import cn.cyvetia.api.NotifyApi;
import cn.cyvetia.entities.NotifyEntity;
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

public class NotifyActivity extends BaseActivity {

    private Context mContext = null;

    private PtrClassicFrameLayout refreshLayout = null;

    private GetMoreListView listView = null;
    private NotifyAdapter adapter = null;
    /**
     * Same list instance the adapter reads, so every change here is followed by
     * notifyDataSetChanged.
     */
    private List<NotifyEntity> entities = null;

    /**
     * Next page for load-more; set to 1 by a successful refresh and raised by one after each
     * non-empty reply.
     */
    private int page = 1;
    private int pageSize = 10;

    /**
     * Cleared only in onSuccess, so after a failed first load the next refresh still passes false.
     */
    private boolean firstLoad = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_no_line_list_activity);
        initData();
        initViews();
    }

    /**
     * Must run before initViews, which attaches this adapter to the list.
     */
    private void initData() {
        mContext = this;

        entities = new ArrayList<>();
        adapter = new NotifyAdapter(mContext, entities);
    }

    private void initViews() {
        initToolbar(R.id.common_no_line_list_activity_toolbar);

        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.common_no_line_list_activity_list_container);

        PtrHelper.setupHeader(mContext, refreshLayout);

        refreshLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A refresh always asks for page 1; page is reset only once it succeeds.
                // The first refresh passes false and later refreshes pass true. Load-more always
                // passes false.
                if(!firstLoad) {
                    loadNotifies(true, true);
                } else {
                    loadNotifies(true, false);
                }
            }
        });

        listView = (GetMoreListView) findViewById(R.id.common_no_line_list_activity_list);
        listView.setOnGetMoreListener(new GetMoreListView.OnGetMoreListener() {
            @Override
            public void onLoadMore() {
                loadNotifies(false, false);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The position indexes straight into entities, the adapter's backing list.
                NotifyEntity entity = entities.get(position);
                AppUtils.handleJsonAction(mContext, entity.getAction_type(), entity.getAction1());
            }
        });
        listView.setEmptyView(findViewById(R.id.common_no_line_list_activity_empty));
        listView.setAdapter(adapter);

        // Starts the first load without a pull; autoRefresh goes through onRefreshBegin.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh();
            }
        }, 50);
    }

    // alreadyLoaded is true once a first load has succeeded
    private void loadNotifies(final boolean refresh, boolean alreadyLoaded) {
        // A refresh requests page 1 and a load-more requests the current page, always pageSize
        // rows.
        NotifyApi.getNotifys(alreadyLoaded, refresh ? 1 : page, pageSize, new JsonRequestCallback<List<NotifyEntity>>() {
            @Override
            public void onStart() {}

            @Override
            public List<NotifyEntity> parseResponse(
                    boolean fromCache,
                    int statusCode,
                    Map<String, List<String>> responseHeaders,
                    String responseString) {
                // The body is parsed as a JSON array of notifications.
                return new Gson()
                        .fromJson(responseString, new TypeToken<List<NotifyEntity>>(){}.getType());
            }

            @Override
            public void onSuccess(
                    int statusCode,
                    Map<String, List<String>> responseHeaders,
                    List<NotifyEntity> values) {
                // Non-empty reply: a refresh first clears the rows and resets page, then the rows
                // are appended. Example with pageSize 10: 10 rows enable auto-load and page goes
                // from 1 to 2; a later load-more of 3 rows disables it and page becomes 3.
                if(values.size() != 0) {
                    if(refresh) {
                        entities.clear();
                        page = 1;
                    }
                    entities.addAll(values);
                    adapter.notifyDataSetChanged();
                    if(values.size() == pageSize) {
                        listView.enableAutoLoad();
                    } else {
                        listView.disableAutoLoad();
                    }
                    page++;
                } else {
                    // An empty refresh clears the rows so the empty view shows; an empty load-more
                    // only stops further auto-loading.
                    if(refresh) {
                        entities.clear();
                        page = 1;
                        adapter.notifyDataSetChanged();
                    } else {
                        listView.disableAutoLoad();
                    }
                }
                // Cleared after any successful reply, empty or not.
                firstLoad = false;
            }

            @Override
            public void onError(int statusCode,
                                   Map<String, List<String>> responseHeaders, String msg) {
                // On error the rows and page stay as they were, and firstLoad is left unchanged.
                Toaster.showError(mContext, statusCode, msg, true);
            }

            @Override
            public void onComplete(
                    boolean fromCache,
                    int statusCode,
                    Map<String, List<String>> responseHeaders,
                    String responseString) {
                // Ends the pull header for a refresh or the list footer for a load-more.
                if(refresh) {
                    refreshLayout.refreshComplete();
                } else {
                    listView.getMoreComplete();
                }
            }

        });
    }

}

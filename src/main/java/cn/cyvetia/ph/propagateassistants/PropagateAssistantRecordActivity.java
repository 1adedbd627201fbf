/*
 * Lists the PropagateRecordEntity records for the intent's "id" in pages of 20, with
 * pull-to-refresh and load-more. A delayed autoRefresh starts the first load through the
 * pull-to-refresh handler, and later pages are requested when the list asks for more. loadRecords
 * shares page, records and firstLoad across both paths: a reset replaces the list, and a load-more
 * appends to it. The adapter reports row taps back to this activity, which opens the record's user
 * space.
 */
package cn.cyvetia.ph.propagateassistants;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;

import cn.mivolia.widgets.GetMoreListView;
import cn.cyvetia.adapter.propagate.PropagateMemberRecordAdapter;
import cn.cyvetia.api.PropagateApi;
import cn.cyvetia.entities.PropagateRecordEntity;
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

public class PropagateAssistantRecordActivity extends BaseActivity
        implements PropagateMemberRecordAdapter.ItemClickListener {
    private Context mContext = null;

    private PtrClassicFrameLayout refreshLayout = null;
    private GetMoreListView listView = null;
    private PropagateMemberRecordAdapter adapter = null;
    /**
     * Shared with the adapter, so it is cleared and filled in place and the adapter is notified
     * afterwards.
     */
    private List<PropagateRecordEntity> records = null;

    private String id = null;
    /**
     * Pages are 1-based. Refresh requests page 1, a successful reset response sets page to 2, and
     * every successful load-more response moves it forward by one.
     */
    private int page = 1, pageSize = 20;
    /**
     * Cleared after the first successful load, which adds the forced request to later refreshes.
     */
    private boolean firstLoad = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_list_activity);
        initData();
        initViews();
    }

    private void initData() {
        mContext = this;

        Intent intent = getIntent();
        id = intent.getStringExtra("id");

        records = new ArrayList<>();
        adapter = new PropagateMemberRecordAdapter(mContext, records);
        // Registers this activity to receive row taps through onItemClick.
        adapter.setItemClickListener(this);
    }

    private void initViews() {
        initToolbar(R.id.common_list_activity_toolbar);

        refreshLayout = (PtrClassicFrameLayout) findViewById(
                R.id.common_list_activity_list_container);
        PtrHelper.setupHeader(mContext, refreshLayout);
        refreshLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Both requests below are sent with page 1. A forced network request is added only
                // after the first success.
                if (!firstLoad) {
                    loadRecords(true, true);
                }
                loadRecords(true, false);
            }
        });

        listView = (GetMoreListView) findViewById(R.id.common_list_activity_list);
        listView.setOnGetMoreListener(new GetMoreListView.OnGetMoreListener() {
            @Override
            public void onLoadMore() {
                loadRecords(false, false);
            }
        });
        listView.setEmptyView(findViewById(R.id.common_list_activity_empty));
        listView.setAdapter(adapter);

        // The first load goes through autoRefresh 50 ms after setup, which runs the refresh
        // handler rather than calling loadRecords directly.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh();
            }
        }, 50);
    }

    /**
     * A reset always requests page 1. A load-more requests the stored page, which only a
     * successful response advances.
     */
    private void loadRecords(final boolean reset, boolean forceNetwork) {
        PropagateApi.getPropagateRecords(forceNetwork, id,
                reset ? 1 : page, pageSize, new JsonRequestCallback<List<PropagateRecordEntity>>() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public List<PropagateRecordEntity> parseResponse(boolean cached,
                                                                     int statusCode, Map<String, List<String>> headers,
                                                                     String responseBody) {
                        Gson gson = new Gson();
                        return gson.fromJson(responseBody,
                                new TypeToken<List<PropagateRecordEntity>>() {
                                }.getType());
                    }

                    @Override
                    public void onSuccess(int statusCode, Map<String, List<String>> headers,
                                          List<PropagateRecordEntity> entities) {
                        // A reset empties the list before adding, so a refresh replaces every row.
                        // A load-more appends to what is there.
                        if (reset)
                            records.clear();
                        records.addAll(entities);

                        adapter.notifyDataSetChanged();
                        // A full page of 20 keeps auto-load on, and a shorter one, e.g. 7 items,
                        // turns it off. If the last page holds exactly 20, one more load-more runs
                        // and its empty result turns auto-load off.
                        if (entities.size() == pageSize)
                            listView.enableAutoLoad();
                        else
                            listView.disableAutoLoad();
                        // An error leaves page unchanged, so after loading page 2 fails, the next
                        // load-more asks for page 2 again.
                        page = reset ? 2 : page + 1;

                        firstLoad = false;
                    }

                    @Override
                    public void onError(int statusCode, Map<String, List<String>> headers,
                                          String throwable) {
                        Toaster.showError(mContext, statusCode, throwable, true);
                    }

                    @Override
                    public void onComplete(boolean cached, int statusCode, Map<String, List<String>> headers,
                                         String responseBody) {
                        // A reset ends the pull-to-refresh header, and a load-more ends the list's
                        // load-more footer.
                        if (reset)
                            refreshLayout.refreshComplete();
                        else
                            listView.getMoreComplete();
                    }
                });
    }

    @Override
    public void onItemClick(View view, PropagateRecordEntity entity) {
        // The record's user_id, not the list id, selects the user space that opens.
        AppUtils.openUserSpace(this, entity.getUser_id());
    }
}

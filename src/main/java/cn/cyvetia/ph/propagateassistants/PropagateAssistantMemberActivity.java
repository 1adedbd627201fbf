/*
 * Lists the MemberEntity records for the intent's "id" in pages of 20, with pull-to-refresh and
 * load-more. A delayed autoRefresh starts the first load through the pull-to-refresh handler, and
 * later pages are requested when the list asks for more. loadMembers shares page, members and
 * firstLoad across both paths: a reset replaces the list and restarts paging, and a load-more
 * appends to it. Tapping a row opens that member's user space.
 */
package cn.cyvetia.ph.propagateassistants;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import cn.mivolia.widgets.GetMoreListView;
import cn.cyvetia.adapter.MemberListAdapter;
import cn.cyvetia.api.PropagateApi;
import cn.cyvetia.entities.MemberEntity;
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

public class PropagateAssistantMemberActivity extends BaseActivity {
    private Context mContext = null;

    private PtrClassicFrameLayout refreshLayout = null;
    private GetMoreListView listView = null;
    private MemberListAdapter adapter = null;
    /**
     * Shared with the adapter, so it is changed in place and the adapter is notified afterwards.
     */
    private List<MemberEntity> members = null;

    private String id = null;
    /**
     * Pages are 1-based. A successful pull-to-refresh resets page to 1, and each successful load
     * moves it forward by one.
     */
    private int page = 1, pageSize = 20;
    /**
     * Cleared after the first successful load. Until then, a pull-to-refresh sends only the
     * request that is not forced.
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

        members = new ArrayList<>();
        adapter = new MemberListAdapter(mContext, members);
    }

    private void initViews() {
        initToolbar(R.id.common_list_activity_toolbar);

        refreshLayout = (PtrClassicFrameLayout) findViewById(
                R.id.common_list_activity_list_container);
        PtrHelper.setupHeader(mContext, refreshLayout);
        refreshLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // After the first success, a refresh sends a forced network request and then one
                // that may be served from cache. Both are reset requests for page 1.
                if (!firstLoad) {
                    loadMembers(true, true);
                }
                loadMembers(true, false);
            }
        });

        listView = (GetMoreListView) findViewById(R.id.common_list_activity_list);
        listView.setOnGetMoreListener(new GetMoreListView.OnGetMoreListener() {
            @Override
            public void onLoadMore() {
                loadMembers(false, false);
            }
        });
        listView.setEmptyView(findViewById(R.id.common_list_activity_empty));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The click position is used directly as the index into members.
                MemberEntity entity = members.get(position);
                AppUtils.openUserSpace(PropagateAssistantMemberActivity.this, entity.getId());
            }
        });

        listView.setAdapter(adapter);

        // The first load goes through autoRefresh 50 ms after setup, which runs the handler above
        // rather than calling loadMembers directly.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh();
            }
        }, 50);
    }

    /**
     * A reset asks for page 1 whatever the stored page is. Otherwise the stored page is requested.
     */
    private void loadMembers(final boolean reset, boolean forceNetwork) {
        PropagateApi.getPropagateMembers(forceNetwork, id,
                reset ? 1 : page, pageSize, new JsonRequestCallback<List<MemberEntity>>() {
                    @Override
                    public void onStart() {
                    }

                    @Override
                    public List<MemberEntity> parseResponse(boolean cached,
                                                            int statusCode, Map<String, List<String>> headers,
                                                            String responseBody) {
                        Gson gson = new Gson();
                        return gson.fromJson(responseBody,
                                new TypeToken<List<MemberEntity>>() {
                                }.getType());
                    }

                    @Override
                    public void onSuccess(int statusCode, Map<String, List<String>> headers,
                                          List<MemberEntity> entities) {
                        if (reset) {
                            members.clear();
                            // With page set back to 1 and the increment below, the next load-more
                            // asks for page 2.
                            page = 1;
                        }
                        members.addAll(entities);

                        adapter.notifyDataSetChanged();
                        // A full page of 20 keeps auto-load on, and a shorter one, e.g. 13 items,
                        // turns it off. If the last page holds exactly 20, one more load-more runs
                        // and its empty result turns auto-load off.
                        if (entities.size() == pageSize)
                            listView.enableAutoLoad();
                        else
                            listView.disableAutoLoad();
                        // Only a success moves page forward, so after an error the next load-more
                        // asks for the same page again.
                        page++;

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
                        // Each path ends its own indicator: the pull header for a reset, the
                        // load-more footer otherwise.
                        if (reset)
                            refreshLayout.refreshComplete();
                        else
                            listView.getMoreComplete();
                    }
                });
    }
}

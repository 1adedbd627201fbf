/*
 * Lists fans for the target named by the "create_type" and "id" intent extras, fetched 20 per page
 * through UserApi.getFans. Pull-to-refresh reloads page 1 and replaces the list, and the list
 * view's load-more callback appends the next page; both go through loadData. After the views are
 * set up, autoRefresh is posted on the refresh layout with a 100 ms delay. Tapping a fan always opens that
 * member's user space.
 */
package cn.cyvetia.ph.social;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import cn.mivolia.widgets.GetMoreListView;
import cn.cyvetia.adapter.MemberListAdapter;
import cn.cyvetia.api.UserApi;
import cn.cyvetia.entities.MemberEntity;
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
import java.util.List;
import java.util.Map;

public class FansActivity extends BaseActivity {

    private Context mContext = null;

    private PtrClassicFrameLayout refreshLayout = null;
    private GetMoreListView listView = null;
    private MemberListAdapter adapter = null;
    /**
     * Shared with the adapter and changed in place, then followed by notifyDataSetChanged, so the
     * reference must stay the same.
     */
    private List<MemberEntity> members = null;

    /**
     * Becomes 0 when the intent has no "create_type" extra. It is passed unchanged to
     * UserApi.getFans together with id.
     */
    private int createType = 0;
    private String id = null;

    private int page = 1;
    private int pageSize = 20;

    /**
     * Stays true until the first successful response, and is checked when a refresh begins.
     */
    private boolean firstLoad = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_list_activity);

        // initData creates the list and adapter that initView binds, so it must run first.
        initData();
        initView();
    }

    private void initData() {
        mContext = this;
        Intent intent = getIntent();
        createType = intent.getIntExtra("create_type", 0);
        id = intent.getStringExtra("id");
        members = new ArrayList<>();
        adapter = new MemberListAdapter(mContext, members);
    }

    private void initView() {
        initToolbar(R.id.common_list_activity_toolbar);

        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.common_list_activity_list_container);
        PtrHelper.setupHeader(mContext, refreshLayout);
        refreshLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A refresh always asks for page 1, and page is reset only once it succeeds. Every
                // refresh goes out with the cache off.
                if (!firstLoad) {
                    loadData(true, false);
                } else{
                    loadData(true, false);
                }
            }
        });
        listView = (GetMoreListView) findViewById(R.id.common_list_activity_list);
        listView.setOnGetMoreListener(new GetMoreListView.OnGetMoreListener() {
            @Override
            public void onLoadMore() {
                loadData(false, false);
            }
        });
        listView.setEmptyView(findViewById(R.id.common_list_activity_empty));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                MemberEntity member = members.get(position);
                // Every row opens a user space, whatever the member's create type is.
                AppUtils.openUserSpace(FansActivity.this, member.getId());
            }
        });
        listView.setAdapter(adapter);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh();
            }
        }, 100);
    }

    /**
     * refresh chooses between replacing and appending, and which widget onFinish releases.
     * UserApi.getFans takes !useCache as its refresh flag.
     */
    private void loadData(final boolean refresh, boolean useCache) {
        UserApi.getFans(!useCache, createType, id, refresh ? 1 : page, pageSize, new JsonRequestCallback<List<MemberEntity>>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int code, Map<String, List<String>> headers, List<MemberEntity> data) {
                // Any response, even an empty one, takes this path. On refresh an empty result
                // clears the list, auto-load switches off because 0 is not 20, and page still
                // advances.
                if (refresh) {
                    members.clear();
                    page = 1;
                }
                members.addAll(data);
                adapter.notifyDataSetChanged();
                // Example: 20 items keep auto-load on and move page from 1 to 2. 5 items switch
                // auto-load off.
                if (data.size() == pageSize) {
                    listView.enableAutoLoad();
                } else {
                    listView.disableAutoLoad();
                }
                page++;
                firstLoad = false;
            }

            @Override
            public List<MemberEntity> parseResponse(boolean isCache, int code, Map<String, List<String>> headers, String data) {
                // The TypeToken keeps the generic element type for Gson, so each array entry
                // becomes a MemberEntity.
                return new Gson().fromJson(data, new com.google.gson.reflect.TypeToken<List<MemberEntity>>() {}.getType());
            }

            @Override
            public void onError(int errorCode, Map headers, String returnData) {
                Toaster.showError(mContext, errorCode, returnData, true);
            }

            @Override
            public void onComplete(boolean isCache, int code, Map headers, String data) {
                // Releases the widget that started this load: refreshComplete for a refresh, getMoreComplete
                // for load-more.
                if (refresh) {
                    refreshLayout.refreshComplete();
                } else {
                    listView.getMoreComplete();
                }
            }
        });
    }

}

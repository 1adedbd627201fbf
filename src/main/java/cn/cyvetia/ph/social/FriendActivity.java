/*
 * Lists friends, 20 per page, through FriendApi.getUserFriends, which is called without any user
 * id. Pull-to-refresh restarts at page 1 and the list view's load-more appends pages; loadData's
 * callback updates the shared friends list, the page counter and auto-load. The activity registers
 * itself as the adapter's FriendActionListener, so row actions come back as onFriendClick, which
 * opens ChatActivity, and onAvatarClick, which opens the friend's user space. An options menu item
 * starts FriendAddActivity.
 */
package cn.cyvetia.ph.social;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import cn.mivolia.widgets.GetMoreListView;
import cn.cyvetia.adapter2.ImUserFriendAdapter;
import cn.cyvetia.api.FriendApi;
import cn.cyvetia.entities.ImUserFriendEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.util.AppUtils;
import cn.cyvetia.util.PtrHelper;
import cn.cyvetia.util.Toaster;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class FriendActivity extends BaseActivity implements ImUserFriendAdapter.FriendActionListener {

    private Context mContext = null;

    private PtrClassicFrameLayout refreshLayout = null;
    private GetMoreListView listView = null;
    private ImUserFriendAdapter adapter = null;
    /**
     * Shared with the adapter and changed only in place, so the adapter always sees the current
     * rows.
     */
    private List<ImUserFriendEntity> friends = null;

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

        initData();
        initView();
    }

    private void initData() {
        mContext = this;
        friends = new ArrayList<>();
        adapter = new ImUserFriendAdapter(mContext, friends);
        // Registers this activity so that the adapter's row callbacks reach onFriendClick and
        // onAvatarClick.
        adapter.setActionListener(this);
    }

    private void initView() {
        initToolbar(R.id.common_list_activity_toolbar);

        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.common_list_activity_list_container);
        PtrHelper.setupHeader(mContext, refreshLayout);
        refreshLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // Every refresh asks for page 1 and replaces the list; page is reset only once it
                // succeeds. Every refresh passes useCache false.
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
                // Load-more appends the current page and never asks for cached data.
                loadData(false, false);
            }
        });
        listView.setEmptyView(findViewById(R.id.common_list_activity_empty));
        listView.setAdapter(adapter);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh();
            }
        }, 50);
    }

    /**
     * refresh chooses whether onSuccess replaces or appends, and which widget onFinish releases.
     * !useCache (its refresh flag), page and pageSize are the only request inputs.
     */
    private void loadData(final boolean refresh, boolean useCache) {
        FriendApi.getUserFriends(!useCache, refresh ? 1 : page, pageSize, new JsonRequestCallback<List<ImUserFriendEntity>>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int code, Map<String, List<String>> headers, List<ImUserFriendEntity> data) {
                // An empty response leaves page unchanged. On refresh it empties the list. On
                // load-more it switches auto-load off.
                if (data.size() != 0) {
                    if (refresh) {
                        friends.clear();
                        page = 1;
                    }
                    friends.addAll(data);
                    adapter.notifyDataSetChanged();
                    // Example: 20 friends keep auto-load on and move page from 1 to 2. 12 friends
                    // switch it off, so no further page is requested automatically.
                    if (data.size() == pageSize) {
                        listView.enableAutoLoad();
                    } else {
                        listView.disableAutoLoad();
                    }
                    page++;
                } else {
                    if (refresh) {
                        friends.clear();
                        page = 1;
                        adapter.notifyDataSetChanged();
                    } else {
                        listView.disableAutoLoad();
                    }
                }
                // Set even after an empty response.
                firstLoad = false;
            }

            @Override
            public List<ImUserFriendEntity> parseResponse(boolean isCache, int code, Map<String, List<String>> headers, String data) {
                // The TypeToken preserves the generic List<ImUserFriendEntity> type that Gson
                // needs to build typed entries.
                return new com.google.gson.Gson().fromJson(data, new com.google.gson.reflect.TypeToken<List<ImUserFriendEntity>>() {}.getType());
            }

            @Override
            public void onError(int errorCode, Map headers, String returnData) {
                Toaster.showError(mContext, errorCode, returnData, true);
            }

            @Override
            public void onComplete(boolean isCache, int code, Map headers, String data) {
                // Releases the widget that started this load: refreshComplete on the refresh layout for a
                // refresh, getMoreComplete for load-more.
                if (refresh) {
                    refreshLayout.refreshComplete();
                } else {
                    listView.getMoreComplete();
                }
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.friend_activity, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ok;
        switch (item.getItemId()) {
            // Opens FriendAddActivity and reports the item as handled.
            case R.id.menu_friend_find:
                Intent intent = new Intent(mContext, FriendAddActivity.class);
                startActivity(intent);
                ok = true;
                break;

            default:
                // Any other item falls back to the superclass handling, and its result is returned
                // as is.
                ok = super.onOptionsItemSelected(item);
                break;
        }
        return ok;
    }

    @Override
    public void onFriendClick(ImUserFriendEntity friend, View view) {
        // Opens ChatActivity with im_type 1 and the friend's id as receive_id. The title is read
        // from the nested friend entity, so getFriend() must be non-null here.
        Intent intent = new Intent(mContext, ChatActivity.class);
        intent.putExtra("im_type", 1);
        intent.putExtra("receive_id", friend.getFriend_id());
        intent.putExtra("title", friend.getFriend().getNickname());
        startActivity(intent);
    }

    @Override
    public void onAvatarClick(ImUserFriendEntity friend, View view) {
        // An avatar tap opens the friend's user space, while a row tap goes to chat instead.
        AppUtils.openUserSpace(this, friend.getFriend_id());
    }

}

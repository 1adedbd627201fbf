/*
 * Shows the friend and group join requests sent to the current user in a paged list with
 * pull-to-refresh and load-more, and carries out the approval a row asks for. loadApplies fetches
 * pages from FriendRequestApi and passes them to onAppliesLoaded, which keeps applies, pageIndex
 * and the auto-load state in step, as on the search screen. The adapter calls back onApplyAction
 * with the row's entity and the tapped view. That method sends either a friend or a group approval
 * and updates the view to match the result.
 */
package cn.cyvetia.ph.social;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;

import cn.mivolia.widgets.GetMoreListView;
import cn.cyvetia.adapter2.ImApplyFriendAdapter;
import cn.cyvetia.api.FriendApi;
import cn.cyvetia.api.FriendRequestApi;
import cn.cyvetia.api.GroupFriendApi;
import cn.cyvetia.entities.ImApplyFriendEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.util.PtrHelper;
import cn.cyvetia.util.Toaster;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 添加好友申请信息页面
 *
 */
public class FriendApplyActivity extends BaseActivity implements ImApplyFriendAdapter.ApplyActionListener {

    private Context mContext = null;

    private PtrClassicFrameLayout refreshLayout = null;
    private GetMoreListView listView = null;

    /**
     * The adapter reads applies directly and reports row actions to this activity through the
     * listener set in initData.
     */
    private ImApplyFriendAdapter applyAdapter = null;
    private List<ImApplyFriendEntity> applies = null;

    /**
     * Same 1-based paging rule as the search screen: reset to 1 once a pull refresh succeeds,
     * advanced only after a non-empty page.
     */
    private int pageIndex = 1;
    /**
     * Rows per page; a full page keeps auto load on, and a shorter one turns it off.
     */
    private int pageSize = 10;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_list_activity);

        initData(savedInstanceState);
        initView();
    }

    /**
     * 初始化数据
     */
    private void initData(Bundle savedInstanceState) {
        mContext = this;
        applies = new ArrayList<>();
        applyAdapter = new ImApplyFriendAdapter(mContext, applies);
        // Without this listener, taps on a row's action button would not reach onApplyAction.
        applyAdapter.setActionListener(this);
    }

    /**
     * 初始化界面
     */
    private void initView() {
        this.initToolbar(R.id.common_list_activity_toolbar);

        this.refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.common_list_activity_list_container);
        PtrHelper.setupHeader(mContext, refreshLayout);
        refreshLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // The refresh fetches the first page rather than the next unread one; the index is
                // reset only once the refresh succeeds.
                loadApplies(true);
            }
        });

        this.listView = (GetMoreListView) findViewById(R.id.common_list_activity_list);
        this.listView.setOnGetMoreListener(new GetMoreListView.OnGetMoreListener() {
            @Override
            public void onLoadMore() {
                loadApplies(false);
            }
        });
        this.listView.setEmptyView(findViewById(R.id.common_list_activity_empty));
        this.listView.setAdapter(applyAdapter);
        // Starts the first load 100 ms after setup by triggering a refresh.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh();
            }
        }, 100);
    }

    /**
     * 更新申请列表
     *
     * @param isRefresh 是否为重新加载操作
     */
    private void onAppliesLoaded(List<ImApplyFriendEntity> list, boolean isRefresh) {
        // Example with pageSize 10: a refresh returning 10 rows shows 10 and sets pageIndex to 2;
        // a load-more returning 3 rows makes 13, turns auto load off and sets pageIndex to 3; an
        // empty load-more only turns auto load off.
        if (list.size() == 0) {
            if (isRefresh) {
                applies.clear();
                pageIndex = 1;
                applyAdapter.notifyDataSetChanged();
            } else {
                listView.disableAutoLoad();
            }
        } else {
            if (isRefresh) {
                applies.clear();
                pageIndex = 1;
            }
            applies.addAll(list);
            applyAdapter.notifyDataSetChanged();
            if (list.size() == pageSize) {
                listView.enableAutoLoad();
            } else {
                listView.disableAutoLoad();
            }
            pageIndex++;
        }
    }

    /**
     * 加载申请列表
     */
    private void loadApplies(final boolean isRefresh) {
        // No filter is sent, only the page number and size: page 1 for a refresh, pageIndex for a
        // load-more.
        FriendRequestApi.getFriendApplies(isRefresh ? 1 : pageIndex, pageSize, new JsonRequestCallback<List<ImApplyFriendEntity>>() {

            @Override
            public void onStart() {

            }

            @Override
            public List<ImApplyFriendEntity> parseResponse(boolean success, int statusCode, Map<String, List<String>> headers, String responseBody) {
                Gson gson = new Gson();
                Type type = new TypeToken<List<ImApplyFriendEntity>>() {
                }.getType();
                return gson.fromJson(responseBody, type);
            }

            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, List<ImApplyFriendEntity> list) {
                onAppliesLoaded(list, isRefresh);
            }

            @Override
            public void onComplete(boolean success, int statusCode, Map headers, String responseBody) {
                // Finishes whichever indicator matches how the load started, whether or not the
                // request succeeded.
                if (isRefresh) {
                    refreshLayout.refreshComplete();
                } else {
                    listView.getMoreComplete();
                }
            }

            @Override
            public void onError(int statusCode, Map headers, String responseBody) {
                // An error only shows a toast and leaves the list and paging state as they were.
                Toaster.showError(mContext, statusCode, responseBody, true);
            }
        });
    }

    /**
     * 处理申请操作
     */
    @Override
    public void onApplyAction(ImApplyFriendEntity entity, final View v) {
        // apply_type 1 approves a friend request; any other value is handled as a group join,
        // which also sends the entity's group_id.
        if (entity.getApply_type() == 1) {
            //添加好友
            FriendApi.addFriend(entity.getId(), entity.getApply_id(), new JsonRequestCallback<String>() {
                @Override
                public void onStart() {
                    // Disabling v while the request runs stops a second tap from sending the same
                    // approval again; onError enables it again.
                    v.setEnabled(false);
                }

                @Override
                public String parseResponse(boolean success, int statusCode, Map<String, List<String>> headers, String responseBody) {
                    // The response body is not needed, so parsing returns null.
                    return null;
                }

                @Override
                public void onComplete(boolean success, int statusCode, Map headers, String responseBody) {

                }

                @Override
                public void onSuccess(int statusCode, Map<String, List<String>> headers, String responseBody) {
                    ((Button) v).setText(R.string.already_agree_label);
                }

                @Override
                public void onError(int statusCode, Map headers, String responseBody) {
                    v.setEnabled(true);
                    Toaster.showError(mContext, statusCode, responseBody, true);
                }
            });
        } else {
            //添加群成员
            GroupFriendApi.addGroupFriend(entity.getId(), entity.getApply_id(), entity.getGroup_id(), new JsonRequestCallback<String>() {
                @Override
                public String parseResponse(boolean success, int statusCode, Map<String, List<String>> headers, String responseBody) {
                    return null;
                }

                @Override
                public void onStart() {
                    v.setEnabled(false);
                }

                @Override
                public void onComplete(boolean success, int statusCode, Map headers, String responseBody) {

                }

                @Override
                public void onError(int statusCode, Map headers, String responseBody) {
                    v.setEnabled(true);
                    Toaster.showError(mContext, statusCode, responseBody, true);
                }

                @Override
                public void onSuccess(int statusCode, Map<String, List<String>> headers, String responseBody) {
                    ((Button) v).setText(R.string.already_agree_label);
                }
            });
        }
    }
}

/*
 * Shows one paged member list for a user. It is loaded through UserApi.getAttentions with the
 * target type and user id taken from the fragment arguments. Pull-to-refresh reloads from page 1
 * and replaces the list, and the list view's load-more callback appends the next page. Both go
 * through loadData, whose callback updates the shared members list, the page counter and the
 * auto-load switch. Tapping an item opens a user space or a group space, based on the create type
 * stamped onto each loaded member.
 */
package cn.cyvetia.ph.social;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import cn.mivolia.widgets.GetMoreListView;
import cn.cyvetia.adapter.MemberListAdapter;
import cn.cyvetia.api.UserApi;
import cn.cyvetia.entities.MemberEntity;
import cn.cyvetia.net.JsonRequestCallback;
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

public class AttentionListFragment extends Fragment {

    private Context mContext = null;
    private Activity activity = null;

    private View mView = null;
    private PtrClassicFrameLayout refreshLayout = null;
    private GetMoreListView listView = null;
    private MemberListAdapter adapter = null;
    /**
     * Backing list shared with the adapter. It is changed in place and then followed by
     * notifyDataSetChanged, so it must not be swapped for another instance.
     */
    private List<MemberEntity> members = null;

    private int targetType = 0;
    private String userId = null;

    /**
     * Next page to request, counted from 1. A successful refresh resets it to 1, and it only
     * advances after a non-empty page arrives.
     */
    private int page = 1;
    private int pageSize = 10;

    /**
     * Stays true until the first successful response. While it is true, a refresh makes only the
     * non-cache request.
     */
    private boolean firstLoad = true;

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
        this.mContext = activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The arguments must be set before onCreate. AttentionActivity's adapter does this in
        // getItem, supplying target_type 2 or 3 and user_id.
        targetType = getArguments().getInt("target_type");
        userId = getArguments().getString("user_id");
        members = new ArrayList<>();
        adapter = new MemberListAdapter(mContext, members);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        mView = inflater.inflate(R.layout.attention_list_fragment, null);
        refreshLayout = (PtrClassicFrameLayout) mView.findViewById(R.id.attention_list_fragment_container);
        PtrHelper.setupHeader(mContext, refreshLayout);
        refreshLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                if (!firstLoad) {
                    loadData(true, true);
                }
                loadData(true, false);
            }
        });
        listView = (GetMoreListView) mView.findViewById(R.id.attention_list_fragment_attention);
        // Load-more always appends (refresh false) and never asks for cached data.
        listView.setOnGetMoreListener(new GetMoreListView.OnGetMoreListener() {
            @Override
            public void onLoadMore() {
                loadData(false, false);
            }
        });
        listView.setEmptyView(mView.findViewById(R.id.attention_list_fragment_empty));
        listView.setOnItemClickListener(itemClickListener);
        listView.setAdapter(adapter);
        return mView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh();
            }
        }, 50L);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            MemberEntity member = members.get(position);
            // Create type 2 opens a user space by member id. Any other type, which is 3 for the
            // second pager page, opens a group space with the member's id and user id.
            if (member.getCreate_type() == 2) {
                AppUtils.openUserSpace(activity, member.getId());
            } else {
                AppUtils.openGroupSpace(activity, member.getId(), member.getUser_id());
            }
        }
    };

    /**
     * refresh decides, in onSuccess, whether the list is replaced or appended, and decides which
     * widget onFinish notifies. !useCache (its refresh flag), page and pageSize go to UserApi.getAttentions.
     */
    private void loadData(final boolean refresh, boolean useCache) {
        final int requestPage = refresh ? 1 : page;
        UserApi.getAttentions(!useCache, targetType, userId, requestPage, pageSize, new JsonRequestCallback<List<MemberEntity>>() {
            @Override
            public void onStart() {

            }

            @Override
            public void onSuccess(int code, Map<String, List<String>> headers, List<MemberEntity> data) {
                // An empty response does not advance page. On refresh it empties the list. On
                // load-more it switches auto-load off.
                if (data.size() != 0) {
                    if (refresh) {
                        members.clear();
                    }

                    for (MemberEntity member : data) {
                        // Overwrites each member's create type with this fragment's target type,
                        // so that itemClickListener can route the tap.
                        member.setCreate_type(targetType);
                    }
                    members.addAll(data);
                    adapter.notifyDataSetChanged();
                    // A full page of 10 suggests there may be more, so auto-load stays on. For
                    // example, 7 items switches it off.
                    if (data.size() == pageSize) {
                        listView.enableAutoLoad();
                    } else {
                        listView.disableAutoLoad();
                    }
                    page = requestPage + 1;
                } else {
                    if (refresh) {
                        members.clear();
                        page = 1;
                        adapter.notifyDataSetChanged();
                    } else {
                        listView.disableAutoLoad();
                    }
                }
                firstLoad = false;
            }

            @Override
            public List<MemberEntity> parseResponse(boolean isCache, int code, Map<String, List<String>> headers, String data) {
                // Gson needs the TypeToken to keep the generic List<MemberEntity> type, which a
                // plain class literal would lose.
                return new Gson().fromJson(data, new com.google.gson.reflect.TypeToken<List<MemberEntity>>() {}.getType());
            }

            @Override
            public void onError(int errorCode, Map headers, String returnData) {
                Toaster.showError(mContext, errorCode, returnData, true);
            }

            @Override
            public void onComplete(boolean isCache, int code, Map headers, String data) {
                // Hands completion back to whichever widget started the load: refreshComplete on the refresh
                // layout for a refresh, getMoreComplete on the list for load-more.
                if (refresh) {
                    refreshLayout.refreshComplete();
                } else {
                    listView.getMoreComplete();
                }
            }
        });
    }

}

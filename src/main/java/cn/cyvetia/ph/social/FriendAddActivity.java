/*
 * Searches users by keyword and shows the results in a paged list with pull-to-refresh and
 * load-more. The search button stores a keyword and starts a refresh. Both refresh and load-more
 * call loadMembers, which requests a page from UserApi.searchUsers and passes the parsed rows to
 * onMembersLoaded. onMembersLoaded updates the members list behind the adapter, moves pageIndex on
 * and turns auto load on or off from the page size. A refresh is started automatically 100 ms
 * after setup, and tapping a row opens that user's space.
 */
package cn.cyvetia.ph.social;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;

import cn.mivolia.widgets.GetMoreListView;
import cn.mivolia.widgets.ProgressButton;
import cn.cyvetia.adapter.MemberListAdapter;
import cn.cyvetia.api.UserApi;
import cn.cyvetia.entities.MemberEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.util.AppUtils;
import cn.cyvetia.util.PtrHelper;
import cn.cyvetia.util.Toaster;

import com.mivolia.base.util.ValidationUtils;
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
 * 查找并添加朋友界面
 *
 */
public class FriendAddActivity extends BaseActivity {

    private Context mContext = null;

    private EditText searchText = null;
    private ProgressButton searchButton = null;
    private PtrClassicFrameLayout refreshLayout = null;
    private GetMoreListView listView = null;

    /**
     * The adapter draws straight from members, so every change to members must be followed by
     * notifyDataSetChanged, as onMembersLoaded does.
     */
    private MemberListAdapter memberAdapter = null;
    private List<MemberEntity> members = null;

    /**
     * pageIndex is 1-based and names the page to fetch next. A successful pull refresh resets it
     * to 1, and it advances only after a page with rows arrives.
     */
    private int pageIndex = 1;
    /**
     * The keyword last submitted with the search button; every page load uses it.
     */
    private String searchKeyword = "";
    /**
     * Rows requested per page; a page that returns exactly this many rows is taken to mean more
     * may follow, so auto load stays on.
     */
    private int pageSize = 10;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.friend_add_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        // Only the nearby-people item is handled here; every other item goes to the base class,
        // and its return value is passed on.
        switch (item.getItemId()) {
            case R.id.menu_friend_add_near_people:
                //打开附近的人界面
                Intent intent = new Intent(mContext, NearPeopleActivity.class);
                startActivity(intent);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
                break;
        }
        return result;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.friend_add_activity);
        initData();
        initView();
    }

    /**
     * 初始化数据
     */
    private void initData() {
        // Must run before initView, which gives memberAdapter to the list view; mContext is this
        // activity and is used later for intents and toasts.
        mContext = this;
        members = new ArrayList<>();
        memberAdapter = new MemberListAdapter(mContext, members);
    }

    /**
     * 初始化界面
     */
    private void initView() {
        this.initToolbar(R.id.friend_add_activity_toolbar);

        this.searchText = (EditText) findViewById(R.id.friend_add_activity_text);
        this.searchButton = (ProgressButton) findViewById(R.id.friend_add_activity_search);
        this.searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String keyword = searchText.getText().toString();
                // An empty keyword is accepted and sent as is; a non-empty one must pass the
                // default username check, or a toast is shown and the stored keyword and the list
                // stay unchanged.
                if (keyword.isEmpty() || ValidationUtils.isValidUsernameDefault(keyword)) {
                    searchKeyword = keyword;
                    // autoRefresh leads to onRefreshBegin, so a new search always asks for page 1
                    // and replaces the shown rows once it succeeds.
                    refreshLayout.autoRefresh();
                } else {
                    Toaster.show(getString(R.string.register_nickname_error));
                }
            }
        });

        this.refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.friend_add_activity_list_container);
        PtrHelper.setupHeader(mContext, refreshLayout);
        refreshLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A refresh always asks for the first page; pageIndex is reset only once it
                // succeeds, so a failed refresh keeps paging after the rows still shown.
                loadMembers(true);
            }
        });

        this.listView = (GetMoreListView) findViewById(R.id.friend_add_activity_list);
        this.listView.setOnGetMoreListener(new GetMoreListView.OnGetMoreListener() {
            @Override
            public void onLoadMore() {
                // Load-more asks for the page in pageIndex, using the stored keyword.
                loadMembers(false);
            }
        });
        this.listView.setEmptyView(findViewById(R.id.friend_add_activity_empty));
        this.listView.setOnItemClickListener(itemClickListener);
        this.listView.setAdapter(memberAdapter);

        // The first load is posted with a 100 ms delay after setup and searches with the initial
        // empty keyword.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh();
            }
        }, 100);
    }

    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            try {
                // position indexes members directly; any exception, such as an index out of range,
                // is caught and the tap does nothing.
                MemberEntity entity = members.get(position);
                AppUtils.openUserSpace(FriendAddActivity.this, entity.getId());
            } catch (Exception e) {

            }
        }
    };

    /**
     * 更新成员列表
     *
     * @param isRefresh 是否为重新加载操作
     */
    private void onMembersLoaded(List<MemberEntity> list, boolean isRefresh) {
        // Example with pageSize 10: a refresh returning 10 rows leaves 10 shown, turns auto load
        // on and sets pageIndex to 2; a load-more returning 4 rows makes 14, turns auto load off
        // and sets pageIndex to 3; an empty refresh clears the list and leaves pageIndex at 1.
        if (list.size() == 0) {
            if (isRefresh) {
                members.clear();
                pageIndex = 1;
                memberAdapter.notifyDataSetChanged();
            } else {
                listView.disableAutoLoad();
            }
        } else {
            if (isRefresh) {
                members.clear();
                pageIndex = 1;
            }
            members.addAll(list);
            memberAdapter.notifyDataSetChanged();
            if (list.size() == pageSize) {
                listView.enableAutoLoad();
            } else {
                listView.disableAutoLoad();
            }
            pageIndex++;
        }
    }

    /**
     * 加载成员列表
     */
    private void loadMembers(final boolean isRefresh) {
        // The keyword is the one submitted when the button was pressed, so load-more pages and
        // pull refreshes stay on the same query even if the field has been edited since.
        String keyword = searchKeyword;
        // A refresh asks for page 1 whatever pageIndex holds, while a load-more asks for
        // pageIndex; both use the same pageSize.
        UserApi.searchUsers(keyword, isRefresh ? 1 : pageIndex, pageSize, new JsonRequestCallback<List<MemberEntity>>() {

            @Override
            public void onStart() {
                // The button shows its loading state for both refresh and load-more, and
                // onComplete puts it back.
                searchButton.showLoadingState();
            }

            @Override
            public List<MemberEntity> parseResponse(boolean success, int statusCode, Map<String, List<String>> headers, String responseBody) {
                Gson gson = new Gson();
                // The anonymous TypeToken subclass keeps the generic List<MemberEntity> type that
                // erasure would drop, so Gson builds MemberEntity objects rather than plain maps.
                Type type = new TypeToken<List<MemberEntity>>() {
                }.getType();
                return gson.fromJson(responseBody, type);
            }

            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, List<MemberEntity> list) {
                onMembersLoaded(list, isRefresh);
            }

            // Closes the indicator matching how this load started: refreshComplete() for a refresh,
            // getMoreComplete() for load-more. The search button is reset either way.
            @Override
            public void onComplete(boolean success, int statusCode, Map headers, String responseBody) {
                if (isRefresh) {
                    refreshLayout.refreshComplete();
                } else {
                    listView.getMoreComplete();
                }
                searchButton.showNormalState();
            }

            @Override
            public void onError(int statusCode, Map headers, String responseBody) {
                // An error only shows a toast; the list, pageIndex and auto-load state stay as
                // they were.
                Toaster.showError(mContext, statusCode, responseBody, true);
            }
        });
    }

}

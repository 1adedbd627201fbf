/*
 * Searches groups by text through the paged GroupApi.searchGroups and lists the results, with
 * pull-to-refresh for a new search and load-more for later pages. The search button checks the
 * text and then triggers autoRefresh, which runs search(true); reaching the end of the list runs
 * search(false). The useCache flag means "this is a refresh". It picks page 1, re-reads the query,
 * decides between replacing and appending, and chooses which progress indicator to close. An
 * automatic refresh 100 ms after creation runs a first search with the box's current text. Tapping
 * a row or an avatar opens the group's space.
 */
package cn.cyvetia.ph.groups;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.EditText;

import cn.mivolia.widgets.GetMoreListView;
import cn.mivolia.widgets.ProgressButton;
import cn.cyvetia.imgroup.ImGroupListAdapter;
import cn.cyvetia.api.GroupApi;
import cn.cyvetia.entities.ImGroupEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.util.PtrHelper;
import cn.cyvetia.util.Toaster;

import com.mivolia.base.util.ValidationUtils;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class GroupAddActivity extends BaseActivity implements ImGroupListAdapter.OnGroupItemClickListener
{
    private Context mContext = null;

    private EditText searchInput = null;
    private ProgressButton searchButton = null;
    private PtrClassicFrameLayout refreshLayout = null;
    private GetMoreListView listView = null;
    private ImGroupListAdapter adapter = null;
    /**
     * The same list instance the adapter holds; it is filled and cleared in place.
     */
    private List<ImGroupEntity> results = null;

    /**
     * One-based page of the next load-more request; a successful refresh resets it to 1, and it
     * moves forward only after a non-empty page comes back.
     */
    private int page = 1;
    /**
     * Compared with each response's size to decide whether more pages may exist.
     */
    private int pageSize = 10;
    /**
     * Text of the last refresh; load-more requests reuse it.
     */
    private String query = "";

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.group_add_activity);

        initData();
        initViews();
    }

    private void initData()
    {
        this.mContext = this;
        this.results = new ArrayList<ImGroupEntity>();
        this.adapter = new ImGroupListAdapter(this.mContext, this.results);
        this.adapter.setListener(this);
    }

    private void initViews()
    {
        initToolbar(R.id.group_add_activity_toolbar);

        this.searchInput = (EditText) findViewById(R.id.group_add_activity_text);
        this.searchButton = (ProgressButton) findViewById(R.id.group_add_activity_search);
        this.searchButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                String str = searchInput.getText().toString();
                // Uses the same check as nicknames; invalid text only shows an error and sends no
                // request. Pulling the list down still calls search(true) without this check.
                if (!ValidationUtils.isValidUsernameDefault(str)) {
                    Toaster.show(getString(R.string.register_nickname_error));
                } else {
                    refreshLayout.autoRefresh();
                }
            }
        });

        this.refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.group_add_activity_list_container);
        PtrHelper.setupHeader(this.mContext, this.refreshLayout);
        this.refreshLayout.setPtrHandler(new PtrDefaultHandler()
        {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame)
            {
                // A refresh asks for page 1; search(true) then replaces the results instead of
                // appending, and resets page once it succeeds.
                search(true);
            }
        });

        this.listView = (GetMoreListView) findViewById(R.id.group_add_activity_list);
        this.listView.setOnGetMoreListener(new GetMoreListView.OnGetMoreListener()
        {
            @Override
            public void onLoadMore()
            {
                search(false);
            }
        });
        this.listView.setEmptyView(findViewById(R.id.group_add_activity_empty));
        this.listView.setAdapter(this.adapter);

        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                refreshLayout.autoRefresh();
            }
        }, 100L);
    }

    private void showResults(List<ImGroupEntity> ret, boolean useCache)
    {
        // Trace: a refresh returning 10 items clears the list, adds 10, turns auto-load on and
        // leaves page at 2. A load-more returning 4 appends them (14 in all), turns auto-load off
        // and sets page to 3. A later empty load-more only turns auto-load off.
        if (ret.size() != 0) {
            if (useCache) {
                this.results.clear();
                this.page = 1;
            }
            this.results.addAll(ret);
            this.adapter.notifyDataSetChanged();

            // A full page means further results may follow
            if (ret.size() == pageSize) {
                this.listView.enableAutoLoad();
            } else {
                this.listView.disableAutoLoad();
            }

            this.page += 1;
        } else {
            // An empty refresh drops the old results so the empty view shows; the auto-load state
            // is left as it was.
            if (useCache) {
                this.results.clear();
                this.page = 1;
                this.adapter.notifyDataSetChanged();
            } else {
                this.listView.disableAutoLoad();
            }
        }
    }

    private void search(final boolean useCache)
    {
        // A refresh reads the box; load-more reuses the text of the last refresh even if the box
        // changed since.
        if (useCache) {
            this.query = this.searchInput.getText().toString();
        }
        // A refresh always asks for page 1; load-more asks for the stored page.
        GroupApi.searchGroups(this.query, useCache ? 1 : this.page, this.pageSize,
                new JsonRequestCallback()
                {
                    @Override
                    public void onStart()
                    {
                        // The button shows its loading state for refreshes and load-mores alike.
                        searchButton.showLoadingState();
                    }

                    @Override
                    public void onComplete(boolean isJsonResponse, int statusCode, Map headers, String responseBody)
                    {
                        // Closes whichever indicator started this request: the refresh header or
                        // the load-more footer.
                        if (useCache) {
                            refreshLayout.refreshComplete();
                        } else {
                            listView.getMoreComplete();
                        }
                        searchButton.showNormalState();
                    }

                    @Override
                    public void onSuccess(int statusCode, Map headers, Object ret)
                    {
                        handleResults(statusCode, headers, (List<ImGroupEntity>) ret);
                    }

                    @Override
                    public void onError(int statusCode, Map headers, String responseString)
                    {
                        Toaster.showError(mContext, statusCode, responseString, true);
                    }

                    @Override
                    public Object parseResponse(boolean isJsonResponse, int statusCode, Map headers, String responseString)
                    {
                        return parseResults(isJsonResponse, statusCode, headers, responseString);
                    }

                    public List<ImGroupEntity> parseResults(boolean isJsonResponse, int statusCode, Map<String, List<String>> headers, String responseString)
                    {
                        // As in GroupActivity, the TypeToken lets Gson build ImGroupEntity
                        // elements.
                        return new com.google.gson.Gson().fromJson(responseString,
                                new com.google.gson.reflect.TypeToken<List<ImGroupEntity>>()
                                {
                                }.getType());
                    }

                    public void handleResults(int statusCode, Map<String, List<String>> headers, List<ImGroupEntity> ret)
                    {
                        showResults(ret, useCache);
                    }
                });
    }

    @Override
    public void onItemClick(ImGroupEntity group, View contactView)
    {
        // A row tap does the same as an avatar tap.
        onAvatarClick(group, contactView);
    }

    @Override
    public void onAvatarClick(ImGroupEntity group, View contactView)
    {
        // GroupSpaceActivity receives the group id, the owner's user id and a type of 3.
        Intent intent = new Intent(mContext, GroupSpaceActivity.class);
        intent.putExtra("id", group.getId());
        intent.putExtra("user_id", group.getUser_id());
        intent.putExtra("type", 3);
        startActivity(intent);
    }
}

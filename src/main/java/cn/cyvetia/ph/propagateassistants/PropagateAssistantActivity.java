/*
 * Shows a paged, pull-to-refresh list of propagate assistant entries and links to related screens.
 * onCreate builds the entity list and its adapter, wires the refresh header, the list's load-more
 * hook and row clicks, and then starts a refresh shortly after startup. Both refresh and load-more
 * go through loadData. Its callback replaces or appends rows in the shared list, moves the page
 * counter forward, and turns the list's auto-load on or off depending on whether a full page came
 * back. Tapping a row opens the detail screen with that entry's id, and the options menu opens the
 * issue, own and attended screens.
 */
package cn.cyvetia.ph.propagateassistants;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import cn.mivolia.widgets.GetMoreListView;
import cn.cyvetia.adapter.propagate.PropagateAssistantListAdapter;
import cn.cyvetia.api.PropagateApi;
import cn.cyvetia.entities.PropagateAssistantEntity;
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

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class PropagateAssistantActivity extends BaseActivity {

    private Context mContext = null;
    private PtrClassicFrameLayout refreshLayout = null;
    private GetMoreListView listView = null;
    private PropagateAssistantListAdapter adapter = null;
    private List<PropagateAssistantEntity> entities = null;
    /**
     * This is the 1-based number of the next page to request. A successful refresh resets it to 1,
     * and it only advances after a non-empty page arrives.
     */
    private int page = 1;
    /**
     * Rows requested per page. A reply with exactly this many rows is taken to mean that another
     * page may follow.
     */
    private int pageSize = 10;
    /**
     * This stays true until the first successful load, and is checked when a refresh begins.
     */
    private boolean firstLoad = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_no_line_list_activity);
        // initData must run first, because initViews passes mContext and the adapter, both created
        // there, to the header helper and the list.
        initData();
        initViews();
    }

    //初始化数据
    private void initData() {
        this.mContext = this;
        entities = new ArrayList<>();
        // The adapter gets the same list that loadData later clears and fills, so each change
        // needs only a notifyDataSetChanged call to reach the screen.
        adapter = new PropagateAssistantListAdapter(mContext, entities);
    }

    //初始化视图
    private void initViews() {
        initToolbar(R.id.common_no_line_list_activity_toolbar);
        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.common_no_line_list_activity_list_container);
        PtrHelper.setupHeader(mContext, refreshLayout);
        refreshLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // A refresh always asks for the first page, with cache=false; the page is reset
                // only once the refresh succeeds.
                if (!firstLoad) {
                    loadData(true, false);
                } else {
                    loadData(true, false);
                }
            }
        });
        listView = (GetMoreListView) findViewById(R.id.common_no_line_list_activity_list);
        listView.setOnGetMoreListener(new GetMoreListView.OnGetMoreListener() {
            @Override
            public void onLoadMore() {
                // Load-more asks for the page number held in page, which is already one past the
                // last non-empty page received.
                loadData(false, false);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The click position is used directly as an index into entities, the list that
                // backs the adapter.
                PropagateAssistantEntity assistant = entities.get(position);
                Intent intent = new Intent(mContext, PropagateAssistantItemActivity.class);
                intent.putExtra("id", assistant.getId());
                startActivity(intent);
            }
        });
        listView.setEmptyView(findViewById(R.id.common_no_line_list_activity_empty));
        listView.setAdapter(adapter);
        // Posting with a 50 ms delay makes the automatic refresh run on a later turn of the main
        // thread's message loop, after onCreate has returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh();
            }
        }, 50);
    }

    //加载数据
    private void loadData(final boolean refresh, boolean cache) {
        // The API gets the negation of cache as its first argument. A refresh always asks for page
        // 1 and load-more asks for the stored page, each with pageSize rows.
        PropagateApi.getPropagates(!cache, refresh ? 1 : page, pageSize, new JsonRequestCallback<List<PropagateAssistantEntity>>() {
            @Override
            public List<PropagateAssistantEntity> parseResponse(boolean cache, int statusCode, Map<String, List<String>> headers, String rawJsonData) {
                // The anonymous TypeToken subclass carries the full List<PropagateAssistantEntity>
                // type, so Gson builds entity objects rather than generic maps.
                return new Gson().fromJson(rawJsonData, new TypeToken<List<PropagateAssistantEntity>>() {
                }.getType());
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onComplete(boolean cache, int statusCode, Map<String, List<String>> headers, String rawJsonData) {
                // The indicator that started this request is stopped here: the pull header for a
                // refresh, or the list footer for a load-more.
                if (refresh) {
                    refreshLayout.refreshComplete();
                } else {
                    listView.getMoreComplete();
                }
            }

            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, List<PropagateAssistantEntity> propagateAssistants) {
                // Trace with pageSize 10: a refresh that returns 10 rows replaces the list,
                // enables auto-load and leaves page at 2. A following load-more that returns 4
                // rows appends them, disables auto-load and leaves page at 3.
                if (propagateAssistants.size() != 0) {
                    if (refresh) {
                        entities.clear();
                        // Resetting to 1 before the increment below leaves page at 2 after any
                        // non-empty refresh.
                        page = 1;
                    }
                    entities.addAll(propagateAssistants);
                    adapter.notifyDataSetChanged();
                    if (propagateAssistants.size() == pageSize) {
                        listView.enableAutoLoad();
                    } else {
                        listView.disableAutoLoad();
                    }
                    page++;
                } else {
                    // An empty refresh empties the screen. An empty load-more keeps the existing
                    // rows, only stops further automatic loading and leaves page unchanged.
                    if (refresh) {
                        entities.clear();
                        page = 1;
                        adapter.notifyDataSetChanged();
                    } else {
                        listView.disableAutoLoad();
                    }
                }
                // firstLoad is cleared after any successful reply, empty or not, and is left as it
                // is when the request fails.
                if (firstLoad) {
                    firstLoad = false;
                }
            }

            @Override
            public void onError(int statusCode, Map<String, List<String>> headers, String responseString) {
                // Errors only show a toast, and the rows, page and auto-load state stay as they
                // were.
                Toaster.showError(mContext, statusCode, responseString, true);
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.propagate_assistant_activity, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;
        // Each of the three menu items opens its own screen and consumes the event. Any other id
        // goes to the base class.
        switch (item.getItemId()) {
            case R.id.menu_propagate_assistant_issue:
                Intent intent = new Intent(mContext, PropagateAssistantIssueActivity.class);
                startActivity(intent);
                result = true;
                break;
            case R.id.menu_propagate_assistant_mine:
                intent = new Intent(mContext, MyPropagateAssistantActivity.class);
                startActivity(intent);
                result = true;
                break;
            case R.id.menu_propagate_assistant_attended:
                intent = new Intent(mContext, MyAttendPropagateAssistantActivity.class);
                startActivity(intent);
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}

/*
 * Lists help categories page by page and opens HelpActivity for a tapped category, passing the
 * category id as the "type_id" extra that HelpActivity reads. Pull-to-refresh resets page to 1 and
 * replaces the contents of the shared entities list. Load-more appends the next page, and a page
 * shorter than pageSize turns automatic loading off. Requests go to HelpApi.loadHelpTypes with no
 * type filter, only paging arguments.
 */
package cn.cyvetia.ph.helps;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import cn.mivolia.widgets.GetMoreListView;
import cn.cyvetia.adapter.help.HelpTypeListAdapter;
import cn.cyvetia.api.HelpApi;
import cn.cyvetia.entities.UhelpTypeEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.util.PtrHelper;
import cn.cyvetia.util.Toaster;

import com.google.gson.Gson;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HelpTypeActivity extends BaseActivity {

    private Context mContext = null;

    private PtrClassicFrameLayout refreshLayout = null;
    private GetMoreListView listView = null;

    private HelpTypeListAdapter adapter = null;
    /**
     * Backing list handed to the adapter in initData. Later code mutates it in place, so the
     * adapter keeps showing the current contents.
     */
    private List<UhelpTypeEntity> entities = null;

    /**
     * Page number sent with the next load-more request. A successful refresh resets it to 1, and
     * each successful response moves it forward by one.
     */
    private int page = 1;
    private int pageSize = 20;
    /**
     * Cleared after the first successful load. From then on every pull-to-refresh passes
     * forceRefresh=true to the API.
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
        entities = new ArrayList<UhelpTypeEntity>();
        adapter = new HelpTypeListAdapter(mContext, entities);

    }

    private void initViews() {
        initToolbar(R.id.common_list_activity_toolbar);

        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.common_list_activity_list_container);
        PtrHelper.setupHeader(mContext, refreshLayout);
        refreshLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout ptrFrame) {
                // A refresh asks for page 1 and handleList clears the list and resets page once it
                // succeeds.
                if (!firstLoad)
                    loadData(true, true);
                else
                    loadData(true, false);
            }
        });

        listView = (GetMoreListView) findViewById(R.id.common_list_activity_list);
        listView.setOnGetMoreListener(new GetMoreListView.OnGetMoreListener() {
            @Override
            public void onLoadMore() {
                // Load-more continues from the current page and passes forceRefresh=false.
                loadData(false, false);
            }
        });
        listView.setEmptyView(findViewById(R.id.common_list_activity_empty));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
                // Position indexes entities directly, so the tapped row and the list element must
                // stay in the same order.
                UhelpTypeEntity entity = entities.get(position);
                Intent intent = new Intent(mContext, HelpActivity.class);
                // HelpActivity reads this value back with getStringExtra("type_id") and filters
                // its request by it.
                intent.putExtra("type_id", entity.getId());
                startActivity(intent);
            }
        });

        listView.setAdapter(adapter);

        // A delay of 100 ms means this runs after onCreate has finished and the views are
        // attached.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh();
            }
        }, 100);
    }

    /**
     * The final refresh flag is captured by the callback and decides both how results are merged
     * and which loading indicator is ended in onComplete.
     */
    private void loadData(final boolean refresh, boolean forceRefresh) {
        HelpApi.loadHelpTypes(!forceRefresh, refresh ? 1 : page, pageSize, new JsonRequestCallback<List<UhelpTypeEntity>>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers,
                                  List<UhelpTypeEntity> data) {
                handleList(statusCode, headers, data);
            }

            @Override
            public void onComplete(boolean fromCache, int statusCode,
                                   Map<String, List<String>> headers, String jsonString) {
                // A refresh ends the refresh layout's state, and a load-more ends the list's
                // get-more state.
                if (refresh)
                    refreshLayout.refreshComplete();
                else
                    listView.getMoreComplete();
            }

            @Override
            public void onError(int statusCode, Map<String, List<String>> headers, String detail) {
                Toaster.showError(mContext, statusCode, detail, true);
            }

            @Override
            public List<UhelpTypeEntity> parseResponse(boolean fromCache, int statusCode, Map<String, List<String>> headers,
                                                   String jsonString) {
                return new Gson().fromJson(jsonString,
                        new com.google.gson.reflect.TypeToken<List<UhelpTypeEntity>>() {
                        }.getType());
            }

            public void handleList(int statusCode, Map<String, List<String>> headers,
                                   List<UhelpTypeEntity> data) {
                // Only a refresh empties the list first; load-more keeps the rows it already has.
                if (refresh == true) {
                    entities.clear();
                    page = 1;
                }
                entities.addAll(data);
                adapter.notifyDataSetChanged();
                // Automatic load-more stays on only after a full page of 20. A shorter page, such
                // as 7 items, is taken as the last one.
                if (data.size() == pageSize) {
                    listView.enableAutoLoad();
                } else {
                    listView.disableAutoLoad();
                }
                // Incrementing here and not when the request starts means a failed load-more
                // leaves page pointing at the page that failed.
                page += 1;
                firstLoad = false;
            }

        });
    }

}

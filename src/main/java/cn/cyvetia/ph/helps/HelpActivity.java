/*
 * Shows a paged list of help entries for the type id passed in the "type_id" extra, and opens a
 * tapped entry in WebActivity. The pull-to-refresh handler and the list's load-more listener both
 * go through loadData. loadData fetches page-sized chunks from HelpApi, and its callback appends
 * them to entities, the list the adapter shares, then advances page. A refresh restarts at page 1
 * and replaces the list's contents, while load-more appends to them.
 */
package cn.cyvetia.ph.helps;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;

import cn.mivolia.widgets.GetMoreListView;
import cn.cyvetia.adapter.help.HelpListAdapter;
import cn.cyvetia.api.HelpApi;
import cn.cyvetia.entities.UhelpEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.ph.WebActivity;
import cn.cyvetia.util.PtrHelper;
import cn.cyvetia.util.Toaster;

import com.google.gson.Gson;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class HelpActivity extends BaseActivity {

    private Context mContext = null;

    private PtrClassicFrameLayout refreshLayout = null;
    private GetMoreListView listView = null;

    private HelpListAdapter adapter = null;
    /**
     * This is the same list instance the adapter was built on. It is only cleared and refilled,
     * never replaced, so notifyDataSetChanged sees every change.
     */
    private List<UhelpEntity> entities = null;

    private String typeId = null;

    /**
     * Next page to request. It starts at 1, is reset to 1 by every successful refresh and is
     * incremented only after a successful response.
     */
    private int page = 1;
    private int pageSize = 20;
    /**
     * Stays true until the first successful load. The first refresh therefore passes
     * forceRefresh=false, and every later refresh passes true.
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
        // getStringExtra returns null when the extra is absent, and the value is then passed
        // unchanged to HelpApi.getHelps.
        typeId = getIntent().getStringExtra("type_id");
        entities = new ArrayList<>();
        adapter = new HelpListAdapter(mContext, entities);

    }

    private void initViews() {
        initToolbar(R.id.common_list_activity_toolbar);

        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.common_list_activity_list_container);
        PtrHelper.setupHeader(mContext, refreshLayout);
        refreshLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout ptrFrame) {
                // A refresh always asks for page 1, so its result replaces the list instead of
                // being appended; page is reset only once it succeeds.
                if(!firstLoad)
                    loadData(true, true);
                else
                    loadData(true, false);
            }
        });

        listView = (GetMoreListView) findViewById(R.id.common_list_activity_list);
        listView.setOnGetMoreListener(new GetMoreListView.OnGetMoreListener() {
            @Override
            public void onLoadMore() {
                // Load-more requests the current value of page and never forces a refresh.
                loadData(false, false);
            }
        });
        listView.setEmptyView(findViewById(R.id.common_list_activity_empty));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int position,
                                    long id) {
                // The click position is used directly as an index into entities, the list the
                // adapter displays.
                UhelpEntity entity = entities.get(position);
                Intent intent = new Intent(mContext, WebActivity.class);
                // WebActivity receives the entry's page address in the "url" extra, built from the
                // entity id by HelpApi.
                intent.putExtra("url", HelpApi.getHelpItemHtml(entity.getId()));
                startActivity(intent);
            }
        });
        listView.setAdapter(adapter);

        // The call is posted with a 100 ms delay rather than run inline, so it happens on a later
        // pass of the main looper, after onCreate has returned.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                refreshLayout.autoRefresh();
            }
        }, 100);
    }

    /**
     * refresh decides whether results replace or extend entities, and which widget is told that
     * the request ended. It is final because the anonymous callback reads it. forceRefresh is only
     * forwarded to HelpApi.getHelps.
     */
    private void loadData(final boolean refresh, boolean forceRefresh) {
        HelpApi.getHelps(forceRefresh, typeId, refresh ? 1 : page, pageSize, new JsonRequestCallback<List<UhelpEntity>>() {
            @Override
            public void onStart() {
            }

            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers,
                                  List<UhelpEntity> data) {
                handleList(statusCode, headers, data);
            }

            @Override
            public void onComplete(boolean fromCache, int statusCode,
                                   Map<String, List<String>> headers, String jsonString) {
                // Ends whichever indicator the caller started: the refresh layout for a refresh,
                // otherwise the list's load-more state.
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
            public List<UhelpEntity> parseResponse(boolean fromCache, int statusCode, Map<String, List<String>> headers,
                                               String jsonString) {
                return new Gson().fromJson(jsonString,
                        new com.google.gson.reflect.TypeToken<List<UhelpEntity>>() {
                        }.getType());
            }

            // handleList is reached only through onSuccess, so the paging state below changes only
            // when a page arrives.
            public void handleList(int statusCode, Map<String, List<String>> headers, List<UhelpEntity> data) {
                if (refresh == true) {
                    entities.clear();
                    page = 1;
                }
                entities.addAll(data);
                adapter.notifyDataSetChanged();
                // A full page suggests more may follow. For example, 20 items keeps auto-load on
                // so page 2 is requested next, while 13 items turns it off.
                if (data.size() == pageSize) {
                    listView.enableAutoLoad();
                } else {
                    listView.disableAutoLoad();
                }
                // Because page advances only here, a failed request leaves it unchanged and the
                // next attempt asks for the same page again.
                page += 1;
                firstLoad = false;
            }

        });
    }

}

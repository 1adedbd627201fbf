/*
 * Shows the records for one propagate assistant, whose id arrives as the "id" intent extra, as a
 * paged, pull-to-refresh list. PropagateApi.getMyPropagateRecords is called from loadData both for
 * pulls and for end-of-list loads, and the reply is parsed with Gson. Each page is appended to the
 * entities list that PropagateRecordAdapter reads, while page and firstLoadDone follow the same
 * pattern as the list screens.
 */
package cn.cyvetia.ph.propagateassistants;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;

import cn.mivolia.widgets.GetMoreListView;
import cn.cyvetia.adapter.propagate.PropagateRecordAdapter;
import cn.cyvetia.api.PropagateApi;
import cn.cyvetia.entities.PropagateRecordEntity;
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

public class MyPropagateAssistantRecordActivity extends BaseActivity {

  private Context mContext = null;

  private PtrClassicFrameLayout refreshLayout = null;
  private GetMoreListView listView = null;

  private PropagateRecordAdapter adapter = null;
  private List<PropagateRecordEntity> entities = null;

  /**
   * Read once from the intent in initData and sent with every records request.
   */
  private String id = null;

  /**
   * page is the next page to request, reset to 1 on a successful refresh; pages here hold 20 items
   * instead of the 10 used by the list screens.
   */
  private int page = 1, pageSize = 20;

  /**
   * True until the first result is handled; the first refresh passes false as forceNet, later
   * refreshes pass true.
   */
  private boolean firstLoadDone = true;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.common_list_activity);
    initData();
    initView();
  }

  private void initData() {
    this.mContext = this;
    this.id = getIntent().getStringExtra("id");
    this.entities = new ArrayList<>();

    this.adapter = new PropagateRecordAdapter(
        mContext, this.entities);
  }

  private void initView() {
    initToolbar(R.id.common_list_activity_toolbar);

    this.refreshLayout =
        (PtrClassicFrameLayout) findViewById(R.id.common_list_activity_list_container);
    PtrHelper.setupHeader(mContext, this.refreshLayout);
    this.refreshLayout.setPtrHandler(new PtrDefaultHandler() {
      @Override
      public void onRefreshBegin(PtrFrameLayout frame) {
        // Every pull reloads page 1; only the forceNet flag differs between the first load and
        // later ones.
        if (!firstLoadDone) {
          loadData(true, true);
        } else {
          loadData(true, false);
        }
      }
    });

    this.listView = (GetMoreListView) findViewById(R.id.common_list_activity_list);
    this.listView.setOnGetMoreListener(new GetMoreListView.OnGetMoreListener() {
      @Override public void onLoadMore() {
        loadData(false, false);
      }
    });

    this.listView.setEmptyView(findViewById(R.id.common_list_activity_empty));
    this.listView.setAdapter(this.adapter);

    // Delayed 50 ms on the main thread so the first load starts through autoRefresh and
    // onRefreshBegin, like a manual pull.
    new Handler().postDelayed(new Runnable() {
      @Override public void run() {
        refreshLayout.autoRefresh();
      }
    }, 50);
  }

  private void loadData(final boolean refresh, boolean forceNet) {
    // A refresh asks for page 1 regardless of page; any other load asks for the stored page, which
    // changes only after a successful result.
    PropagateApi.getMyPropagateRecords(forceNet, id, refresh ? 1 : page, pageSize,
        new JsonRequestCallback() {
          @Override public void onStart() {

          }

          @Override public void onSuccess(int statusCode, Map headerFields, Object data) {
            handleList(statusCode, headerFields, (List) data);
          }

          @Override
          public void onComplete(boolean isCache, int statusCode,
                                 Map headerFields, String content) {
            // Ends the refresh header for a refresh and the footer spinner for a load-more.
            if (refresh) {
              refreshLayout.refreshComplete();
            } else {
              listView.getMoreComplete();
            }
          }

          @Override public Object parseResponse(boolean isCache, int statusCode,
                                                Map headerFields, String content) {
            return parseItems(isCache, statusCode, headerFields, content);
          }

          public List<PropagateRecordEntity> parseItems(boolean isCache, int statusCode,
                                                        Map<String, List<String>> headerFields,
                                                        String content) {
            Type findEntityType = new TypeToken<List<PropagateRecordEntity>>() {
            }.getType();
            List<PropagateRecordEntity> result = new Gson().fromJson(content, findEntityType);
            return result;
          }

          @Override public void onError(int statusCode, Map headerFields,
                                        String content) {
            Toaster.showError(mContext, statusCode, content, true);
          }

          public void handleList(int statusCode, Map<String, List<String>> headerFields,
                                 List<PropagateRecordEntity> data) {
            // Unlike the list screens, there is no empty check here: a refresh always clears, and
            // any page shorter than 20, including an empty one, turns auto-load off while page
            // still advances. Example: a refresh returning 20 records sets page to 2 and enables
            // auto-load; a load-more returning 7 sets page to 3 and disables it.
            if (refresh) {
              entities.clear();
              page = 1;
            }
            entities.addAll(data);
            adapter.notifyDataSetChanged();
            // A full page means more items may follow
            if (data.size() == pageSize) {
              listView.enableAutoLoad();
            } else {
              listView.disableAutoLoad();
            }
            page++;
            firstLoadDone = false;
          }
        });
  }
}

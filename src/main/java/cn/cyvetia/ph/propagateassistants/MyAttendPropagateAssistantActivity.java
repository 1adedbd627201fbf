/*
 * Shows a paged, pull-to-refresh list of propagate assistants fetched through
 * PropagateApi.getMyAttendedPropagates, with rows that slide open to reveal an action panel. A
 * pull, including the automatic one posted at startup, and reaching the end of the list both go
 * through loadData. Its callback parses the JSON body with Gson and merges the page into the
 * shared entities list that the adapter renders. The fields page and firstLoadDone are read when a
 * request is built and changed only when a result arrives. Row taps and the adapter's action
 * callbacks open other screens, passing the entity id as the "id" extra.
 */
package cn.cyvetia.ph.propagateassistants;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;

import cn.mivolia.widgets.GetMoreListView;
import cn.cyvetia.adapter.propagate.AttendPropagateAssistantAdapter;
import cn.cyvetia.api.PropagateApi;
import cn.cyvetia.entities.PropagateAssistantEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.util.PtrHelper;
import cn.cyvetia.util.Toaster;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tjerkw.slideexpandable.library.AbstractSlideExpandableListAdapter;
import com.tjerkw.slideexpandable.library.SlideExpandableListAdapter;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Registered as the adapter's listener in initData, so the row buttons built by
 * AttendPropagateAssistantAdapter call back into onPropagateClick and onRecordClick here.
 */
public class MyAttendPropagateAssistantActivity extends BaseActivity implements AttendPropagateAssistantAdapter.AssistantActionListener {

  private Context mContext = null;

  private PtrClassicFrameLayout refreshLayout = null;
  private GetMoreListView listView = null;

  private AttendPropagateAssistantAdapter adapter = null;
  private SlideExpandableListAdapter slideAdapter = null;
  /**
   * The same list instance is handed to the adapter, so rows change only by mutating it in place
   * and then calling notifyDataSetChanged; assigning a new list here would leave the adapter
   * showing the old one.
   */
  private List<PropagateAssistantEntity> entities = null;

  /**
   * page is the next page to request, starting at 1; it resets to 1 on every successful
   * pull-to-refresh and advances only after a non-empty page arrives.
   */
  private int page = 1, pageSize = 10;

  /**
   * Starts true and becomes false once the first result has been handled; while it is true a
   * refresh passes false as forceNet, and every later refresh passes true.
   */
  private boolean firstLoadDone = true;

  @Override public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.common_no_line_list_activity);
    initData();
    initView();
  }

  private void initData() {
    this.mContext = this;
    this.entities = new ArrayList<>();

    this.adapter = new AttendPropagateAssistantAdapter(
        mContext, entities);
    this.adapter.setListener(this);

    // The list view is given this wrapper, while data changes are announced on the inner adapter;
    // the two resource ids name each row's toggle view and the panel it expands.
    this.slideAdapter =
        new SlideExpandableListAdapter(
            this.adapter,
            R.id.my_attend_propagate_assistant_list_item_handler,
            R.id.my_attend_propagate_assistant_list_item_handler_panel);
  }

  private void initView() {
    initToolbar(R.id.common_no_line_list_activity_toolbar);

    this.refreshLayout =
        (PtrClassicFrameLayout) findViewById(R.id.common_no_line_list_activity_list_container);
    PtrHelper.setupHeader(mContext, this.refreshLayout);
    this.refreshLayout.setPtrHandler(new PtrDefaultHandler() {
      @Override
      public void onRefreshBegin(PtrFrameLayout frame) {
        if (!firstLoadDone) {
          loadData(true, true);
        } else {
          loadData(true, false);
        }
      }
    });

    this.slideAdapter.setItemExpandCollapseListener(new AbstractSlideExpandableListAdapter.OnItemExpandCollapseListener() {
      @Override
      public void onExpand(View itemView, int position) {
        // The toggle button is looked up from the expanded view's parent, the row itself, and its
        // icon is swapped so it shows collapse while the panel is open.
        ImageButton btn = (ImageButton) slideAdapter.getExpandToggleButton((View) itemView.getParent());
        btn.setImageResource(R.mipmap.icon_collapse_small);
      }

      @Override
      public void onCollapse(View itemView, int position) {
        ImageButton btn = (ImageButton) slideAdapter.getExpandToggleButton((View) itemView.getParent());
        btn.setImageResource(R.mipmap.icon_expand_small);
      }
    });

    this.listView = (GetMoreListView) findViewById(R.id.common_no_line_list_activity_list);
    this.listView.setOnGetMoreListener(new GetMoreListView.OnGetMoreListener() {
      @Override public void onLoadMore() {
        // Asks for the stored next page without forcing the network; handleList enables or
        // disables auto-load after each page.
        loadData(false, false);
      }
    });
    this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // position indexes straight into entities, which holds the rows in the order the adapter
        // shows them.
        PropagateAssistantEntity entity = entities.get(position);
        Intent intent = new Intent(mContext, PropagateAssistantItemActivity.class);
        intent.putExtra("id", entity.getId());
        startActivity(intent);
      }
    });

    this.listView.setEmptyView(findViewById(R.id.common_no_line_list_activity_empty));
    this.listView.setAdapter(this.slideAdapter);

    // Posted to the main thread 50 ms later, so the first load starts through autoRefresh and
    // onRefreshBegin, the same path as a manual pull.
    new Handler().postDelayed(new Runnable() {
      @Override public void run() {
        refreshLayout.autoRefresh();
      }
    }, 50);
  }

  /**
   * A refresh always asks for page 1, whatever page holds; page changes only in handleList, so a
   * failed request leaves it as it was and the next load asks for the same page again.
   */
  private void loadData(final boolean refresh, boolean forceNet) {
    PropagateApi.getMyAttendedPropagates(forceNet, refresh ? 1 : page, pageSize,
        new JsonRequestCallback() {
          @Override public void onStart() {

          }

          @Override public void onSuccess(int statusCode, Map headerFields, Object data) {
            handleList(statusCode, headerFields, (List) data);
          }

          @Override
          public void onComplete(boolean isCache, int statusCode,
                                 Map headerFields, String content) {
            // Stops the indicator that matches the request: the pull header for a refresh, the
            // list footer for a load-more.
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

          public List<PropagateAssistantEntity> parseItems(boolean isCache,
                                                           int statusCode,
                                                           Map<String, List<String>> headerFields,
                                                           String content) {
            Type findEntityType = new TypeToken<List<PropagateAssistantEntity>>() {
            }.getType();
            List<PropagateAssistantEntity> result = new Gson().fromJson(content, findEntityType);
            return result;
          }

          @Override
          public void onError(int statusCode, Map headerFields, String content) {
            Toaster.showError(mContext, statusCode, content, true);
          }

          public void handleList(int statusCode, Map<String, List<String>> headerFields,
                                 List<PropagateAssistantEntity> data) {
            // Example with pageSize 10: a refresh returns 10 items, so entities is replaced,
            // auto-load is enabled and page goes from 1 to 2; the next load-more asks for page 2,
            // gets 4 items, appends them, disables auto-load and sets page to 3.
            if (data.size() != 0) {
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
            } else {
              // An empty refresh clears the rows and leaves auto-load as it was; an empty
              // load-more keeps the rows and stops further auto-loading.
              if (refresh) {
                entities.clear();
                page = 1;
                adapter.notifyDataSetChanged();
              } else {
                listView.disableAutoLoad();
              }
            }
            firstLoadDone = false;
          }
        });
  }

  @Override public void onPropagateClick(View view, PropagateAssistantEntity entity) {
    Intent intent = new Intent(mContext, PropagateAssistantItemActivity.class);
    intent.putExtra("id", entity.getId());
    startActivity(intent);
  }

  @Override public void onRecordClick(View view, PropagateAssistantEntity entity) {
    Intent intent = new Intent(mContext, MyPropagateAssistantRecordActivity.class);
    intent.putExtra("id", entity.getId());
    startActivity(intent);
  }
}

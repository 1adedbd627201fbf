/*
 * Shows the user's own propagate assistants as a paged, pull-to-refresh list from
 * PropagateApi.getMyPropagates, each row sliding open to an action panel. Pulls and end-of-list
 * loads both run through loadData, which parses the JSON reply with Gson and merges each page into
 * the entities list shared with the adapter. The adapter reports row actions back through
 * MemberActionListener: two of them open member and record screens by entity id. The third asks
 * for confirmation and then calls PropagateApi.closePropagate, showing progress on the tapped
 * button.
 */
package cn.cyvetia.ph.propagateassistants;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageButton;

import cn.mivolia.widgets.GetMoreListView;
import cn.mivolia.widgets.ProgressButton;
import cn.cyvetia.adapter.propagate.PropagateAssistantAdapter;
import cn.cyvetia.api.PropagateApi;
import cn.cyvetia.entities.PropagateAssistantEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.util.PtrHelper;
import cn.cyvetia.util.Toaster;

import com.alertdialogpro.AlertDialogPro;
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
 * Set as the adapter's listener in initData, so PropagateAssistantAdapter's row buttons land in
 * onUserClick, onRecordClick and onCloseClick.
 */
public class MyPropagateAssistantActivity extends BaseActivity implements
    PropagateAssistantAdapter.MemberActionListener {

  private Context mContext = null;

  private PtrClassicFrameLayout refreshLayout = null;
  private GetMoreListView listView = null;

  private PropagateAssistantAdapter adapter = null;
  private SlideExpandableListAdapter slideAdapter = null;
  /**
   * Shared with the adapter by reference; it must be mutated in place and followed by
   * notifyDataSetChanged on the inner adapter so the wrapped list view redraws.
   */
  private List<PropagateAssistantEntity> entities = null;

  /**
   * page is the next page to request, starting at 1; it resets on each successful pull-to-refresh
   * and advances only after a non-empty page, with 10 items per page.
   */
  private int page = 1, pageSize = 10;

  /**
   * True only until the first list result is handled; refreshes made while it is true pass false
   * as forceNet, later ones pass true.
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

    this.adapter = new PropagateAssistantAdapter(
        mContext, entities);
    this.adapter.setListener(this);

    // Wraps the plain adapter so each row can expand; the first id is the toggle view inside the
    // row, the second the panel it shows or hides.
    this.slideAdapter =
        new SlideExpandableListAdapter(
            this.adapter,
            R.id.my_propagate_assistant_list_item_handler,
            R.id.my_propagate_assistant_list_item_handler_panel);
  }

  private void initView() {
    initToolbar(R.id.common_no_line_list_activity_toolbar);

    this.refreshLayout =
        (PtrClassicFrameLayout) findViewById(R.id.common_no_line_list_activity_list_container);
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

    this.slideAdapter.setItemExpandCollapseListener(new AbstractSlideExpandableListAdapter.OnItemExpandCollapseListener() {
      @Override
      public void onExpand(View itemView, int position) {
        // getExpandToggleButton is given the expanded view's parent, the row, and the icon is
        // flipped to collapse while open and back to expand on close.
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
        // End-of-list load uses the current page and never forces the network.
        loadData(false, false);
      }
    });
    this.listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // Row positions map one to one onto entities, so the tapped entity is read by index and
        // its id is forwarded to the detail screen.
        PropagateAssistantEntity entity = entities.get(position);
        Intent intent = new Intent(mContext, PropagateAssistantItemActivity.class);
        intent.putExtra("id", entity.getId());
        startActivity(intent);
      }
    });

    this.listView.setEmptyView(findViewById(R.id.common_no_line_list_activity_empty));
    this.listView.setAdapter(this.slideAdapter);

    // Deferred 50 ms on the main thread so the first fetch is started by autoRefresh and passes
    // through onRefreshBegin, showing the pull header.
    new Handler().postDelayed(new Runnable() {
      @Override public void run() {
        refreshLayout.autoRefresh();
      }
    }, 50);
  }

  /**
   * The request page is 1 for a refresh and the stored page otherwise; the stored page is updated
   * only on success, so an error leaves paging unchanged.
   */
  private void loadData(final boolean refresh, boolean forceNet) {
    PropagateApi.getMyPropagates(forceNet, refresh ? 1 : page, pageSize,
        new JsonRequestCallback() {
          @Override public void onStart() {

          }

          @Override public void onSuccess(int statusCode, Map headerFields, Object data) {
            handleList(statusCode, headerFields, (List) data);
          }

          @Override
          public void onComplete(boolean isCache, int statusCode,
                                 Map headerFields, String content) {
            // Closes whichever indicator this request opened, the refresh header or the load-more
            // footer.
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
            // Example with pageSize 10: a load-more at page 3 that returns 10 items appends them,
            // keeps auto-load on and moves page to 4; a reply of 6 items would append them, turn
            // auto-load off and still move page to 4.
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
              // No items: a refresh empties the list and resets page, while a load-more only
              // switches auto-load off.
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

  @Override public void onUserClick(View view, PropagateAssistantEntity entity) {
    Intent intent = new Intent(mContext, PropagateAssistantMemberActivity.class);
    intent.putExtra("id", entity.getId());
    startActivity(intent);
  }

  @Override public void onRecordClick(View view, PropagateAssistantEntity entity) {
    Intent intent = new Intent(mContext, PropagateAssistantRecordActivity.class);
    intent.putExtra("id", entity.getId());
    startActivity(intent);
  }

  /**
   * The view that raised the click is cast to ProgressButton, so the adapter has to pass that
   * button as view.
   */
  @Override public void onCloseClick(final View view, final PropagateAssistantEntity entity) {
    final ProgressButton progressButton = (ProgressButton) view;

    AlertDialogPro.Builder builder = new AlertDialogPro.Builder(mContext);
    // The positive button sends the close request; the negative one passes a null listener, so it
    // just dismisses the dialog.
    builder.setMessage("要关闭该传播吗？");
    builder.setPositiveButton(R.string.close_label, new DialogInterface.OnClickListener() {
      @Override public void onClick(DialogInterface dialog, int which) {
        PropagateApi.closePropagate(entity.getId(),
            new JsonRequestCallback() {
              @Override public void onStart() {
                // The button shows loading from the start of the request until onComplete returns
                // it to normal.
                progressButton.showLoadingState();
              }

              @Override
              public void onComplete(boolean isCache, int statusCode,
                                     Map headerFields, String content) {
                progressButton.showNormalState();
              }

              @Override
              public void onSuccess(int statusCode, Map headerFields, Object data) {
                handleClose(statusCode, headerFields, (String) data);
              }

              @Override public Object parseResponse(boolean isCache, int statusCode,
                                                    Map headerFields,
                                                    String content) {
                // Returning null means onSuccess receives null as data, and handleClose ignores
                // it.
                return null;
              }

              @Override public void onError(int statusCode, Map headerFields,
                                            String content) {
                Toaster.showError(mContext, statusCode, content, true);
              }

              public void handleClose(int statusCode, Map<String, List<String>> headerFields,
                                      String data) {
                // Only a success message is shown; entities and the list are not changed after the
                // close.
                Toaster.show("关闭成功");
              }
            });
      }
    });
    builder.setNegativeButton(R.string.cancel_label, null);
    builder.create().show();
  }
}

/*
 * Lists the current user's comments in a pull-to-refresh list with load-more paging and a popup
 * filter by target type. loadComments is the only fetch path: a refresh requests page 1, load-more
 * requests the current page, and onSuccess replaces or extends the shared list before advancing
 * page. The selected type and popup selection survive recreation through onSaveInstanceState and
 * are restored in initData before initViews builds the popup; otherwise the type defaults to 3 and
 * the selection to {1}. Item taps open a screen chosen by the comment's target type, and each
 * row's comment button opens the comment screen for that target.
 */
package cn.cyvetia.ph.users;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import cn.mivolia.widgets.GetMoreListView;
import cn.mivolia.widgets.panel.Tag;
import cn.mivolia.widgets.panel.PopupPanel;
import cn.mivolia.widgets.panel.OnCloseListener;
import cn.mivolia.widgets.panel.OnTagSelectListener;
import cn.cyvetia.ui.adapter.CommentAdapter;
import cn.cyvetia.api.CommentApi;
import cn.cyvetia.entities.MyCommentEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.util.AppUtils;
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

public class MyCommentActivity extends BaseActivity implements CommentAdapter.CommentClickListener {

  private Context mContext = null;
  private PopupPanel filterPopup = null;
  private PtrClassicFrameLayout refreshLayout = null;
  private GetMoreListView listView = null;
  private CommentAdapter adapter = null;

  /**
   * Passed to the adapter in initData; loadComments changes this list in place and then calls
   * notifyDataSetChanged.
   */
  private List<MyCommentEntity> entities = null;

  /**
   * page is the next page a load-more will request.
   */
  private int page = 1, pageSize = 10;

  /**
   * Filter type codes, paired by index with the resource_type_label strings.
   */
  private int[] typeValues = new int[] {1, 3, 7, 8, 11};
  private int selectedType = 0;
  /**
   * The popup's selection, updated only when the popup closes and saved across recreation.
   */
  private int[] selectedColumns = null;

  @Override
  protected void onSaveInstanceState(Bundle outState) {
    super.onSaveInstanceState(outState);

    // 保存筛选信息
    // 保存选择的类型和项目
    outState.putInt("type", selectedType);
    outState.putIntArray("selected_columns", selectedColumns);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.common_list_activity);

    // initData must run first because initViews reads the adapter, selectedType and
    // selectedColumns.
    initData(savedInstanceState);
    initViews();
  }

  private void initData(Bundle savedInstanceState) {
    mContext = this;

    if (savedInstanceState != null) {
      // 载入筛选信息
      selectedType = savedInstanceState.getInt("type");
      selectedColumns = savedInstanceState.getIntArray("selected_columns");
    } else {
      // typeValues[1] is 3, the default filter type.
      selectedType = typeValues[1];
      selectedColumns = new int[]{1};
    }

    entities = new ArrayList<>();
    adapter = new CommentAdapter(mContext, entities);
    adapter.setOnCommentButtonClickListener(this);
  }

  private void initViews() {
    // 设置标题栏
    initToolbar(R.id.common_list_activity_toolbar);

    // 设置选择器
    filterPopup = new PopupPanel(mContext);
    filterPopup.setOnTagSelectListener(new OnTagSelectListener() {
      @Override
      public void onTagSelected(View v, int listId, int itemIndex) {
        Tag selected = filterPopup.getSelectedItem(listId);
        if (selected != null) {
          // Tag keys are built from String.valueOf(typeValues[i]), so parsing recovers the code,
          // e.g. key "7" gives 7; with no selection the type falls back to 3.
          selectedType = Integer.parseInt(selected.getKey());
        } else {
          selectedType = typeValues[1];
        }
        filterPopup.dismiss();
        // 重新加载评论列表
        refreshLayout.autoRefresh();
      }
    });
    // 保存选择结果
    filterPopup.setOnCloseListener(new OnCloseListener() {
      @Override
      public void onClose() {
        selectedColumns = filterPopup.getSelection();
      }
    });
    // 添加选项
    List<Tag> typeItems = new ArrayList<>();
    String[] typeArray = getResources().getStringArray(R.array.resource_type_label);
    // The label array is indexed with the same i, so it needs at least five entries or this throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0, len = typeValues.length; i < len; i ++) {
      typeItems.add(new Tag(String.valueOf(typeValues[i]), typeArray[i]));
    }
    filterPopup.setData(new String[] {getString(R.string.type_label)},
        new List[] {typeItems});
    // Restores the saved or default selection before the popup is first shown.
    filterPopup.setSelection(selectedColumns);

    refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.common_list_activity_list_container);
    PtrHelper.setupHeader(mContext, refreshLayout);
    refreshLayout.setPtrHandler(new PtrDefaultHandler() {
      @Override
      public void onRefreshBegin(PtrFrameLayout frame) {
        // A pull-to-refresh asks for page 1, and page is reset only once it succeeds; load-more
        // keeps the current page, which advances only after a non-empty response.
        loadComments(true);
      }
    });

    listView = (GetMoreListView) findViewById(R.id.common_list_activity_list);
    listView.setOnGetMoreListener(new GetMoreListView.OnGetMoreListener() {
      @Override
      public void onLoadMore() {
        loadComments(false);
      }
    });
    listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
          // Types 1, 3, 7 and 8 open their target by target_id and type 4 opens a course by
          // course_id; any other type, including 11 from the filter, does nothing.
          MyCommentEntity item = entities.get(position);
          switch (item.getTarget_type()) {
            case 1:
              AppUtils.openNewsItem(mContext, item.getTarget_id(), item.getNews_type(), item.getName(), item.getTime1());
              break;
            case 3:
              AppUtils.openCourseItem(mContext, item.getTarget_id());
              break;
            case 4:
              AppUtils.openCourseItem(mContext, item.getCourse_id());
              break;
            case 7:
              AppUtils.openSubjectItem(mContext, item.getTarget_id());
              break;
            case 8:
              AppUtils.openTrendItem(mContext, item.getTarget_id());
              break;
          }
      }
    });
    listView.setEmptyView(findViewById(R.id.common_list_activity_empty));
    listView.setAdapter(adapter);
    // The first refresh is posted 100 ms later instead of being called directly, so it runs after
    // onCreate returns.
    new Handler().postDelayed(new Runnable() {
      @Override
      public void run() {
        refreshLayout.autoRefresh();
      }
    }, 100);
  }

  private void loadComments(final boolean refresh) {
    CommentApi.getMyComments(selectedType, refresh ? 1 : page, pageSize, new JsonRequestCallback<List<MyCommentEntity>>() {
      @Override
      public List<MyCommentEntity> parseResponse(boolean success, int statusCode, Map<String, List<String>> headers, String content) {
        Gson gson = new Gson();
        // Gson turns the JSON array body into a list of entities.
        List<MyCommentEntity> entities = gson.fromJson(content, new TypeToken<List<MyCommentEntity>>(){}.getType());

        return entities;
      }

      @Override
      public void onSuccess(int statusCode, Map<String, List<String>> headers, List<MyCommentEntity> entities) {
        // E.g. a refresh returning 10 items leaves 10 entries, page 2 and auto-load on; a
        // following load-more of 4 gives 14 entries, page 3 and auto-load off.
        if (entities.size() != 0) {
          if (refresh) {
            MyCommentActivity.this.entities.clear();
            page = 1;
          }
          MyCommentActivity.this.entities.addAll(entities);
          adapter.notifyDataSetChanged();
          // A full page means more may exist, so auto-loading stays on.
          if (entities.size() == pageSize) {
            listView.enableAutoLoad();
          } else {
            listView.disableAutoLoad();
          }

          page ++;
        } else {
          // An empty refresh clears the list so the empty view shows; an empty load-more only
          // stops auto-loading and leaves page unchanged.
          if (refresh) {
            MyCommentActivity.this.entities.clear();
            page = 1;
            adapter.notifyDataSetChanged();
          } else {
            listView.disableAutoLoad();
          }
        }
      }

      @Override
      public void onError(int statusCode, Map<String, List<String>> headers, String content) {
        // Errors only show a toast; the list and page are left as they were.
        Toaster.showError(mContext, statusCode, content, true);
      }

      @Override
      public void onStart() {
      }

      @Override
      public void onComplete(boolean success, int statusCode, Map<String, List<String>> headers, String content) {
        // Stops whichever indicator started this request.
        if (refresh) {
          refreshLayout.refreshComplete();
        } else {
          listView.getMoreComplete();
        }
      }
    });
  }

  @Override
  public void onCommentButtonClick(View v, MyCommentEntity comment) {
    // The target type is passed as a string along with the comment's name, time and target id.
    AppUtils.openComment(mContext, comment.getName(), comment.getTime1(), String.valueOf(comment.getTarget_type()), comment.getTarget_id(), false);
  }

  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    getMenuInflater().inflate(R.menu.filter, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    boolean result = true;

    switch (item.getItemId()) {
      case R.id.menu_filter:
        // Choosing a tag in the popup reloads the list through onTagSelected.
        filterPopup.show();
        break;
      default:
        result = super.onOptionsItemSelected(item);
    }

    return result;
  }
}

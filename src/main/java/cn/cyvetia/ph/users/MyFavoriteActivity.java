/*
 * Shows the user's favorites of one type as a paged list, with pull-to-refresh, load-more, a type
 * filter and a delete button on each item. Every load goes through loadFavorites. The refresh
 * handler calls it for page 1 and replaces the list, and the list's load-more listener calls it
 * for the next page and appends. The filter popup and the delayed first load both start loading
 * through autoRefresh. The favorites list backs the adapter and is changed in place only by the
 * request callbacks, while page tracks the next page to fetch. The chosen type and the popup
 * selection are kept across recreation through the saved instance state.
 */
package cn.cyvetia.ph.users;

import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;

import cn.mivolia.widgets.GetMoreListView;
import cn.mivolia.widgets.ProgressButton;
import cn.mivolia.widgets.panel.OnCloseListener;
import cn.mivolia.widgets.panel.OnTagSelectListener;
import cn.mivolia.widgets.panel.PopupPanel;
import cn.mivolia.widgets.panel.Tag;
import cn.cyvetia.api.FavoriteApi;
import cn.cyvetia.entities.UfavoriteEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.ui.adapter.FavoriteListAdapter;
import cn.cyvetia.util.AppUtils;
import cn.cyvetia.util.PtrHelper;
import cn.cyvetia.util.Toaster;

import com.alertdialogpro.AlertDialogPro;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * 我的收藏页
 */
public class MyFavoriteActivity extends BaseActivity implements FavoriteListAdapter.OnFavoriteButtonClickListener {
    /**
     * Set to this in initData and used wherever a Context is needed, including inside the
     * anonymous listeners and callbacks.
     */
    private Context mContext = null;
    private PopupPanel filterPopup = null;
    private PtrClassicFrameLayout refreshLayout = null;
    private GetMoreListView listView = null;
    private FavoriteListAdapter favoriteAdapter = null;

    /**
     * The same list instance is handed to the adapter in initData. It must be changed in place
     * (clear, addAll) and followed by notifyDataSetChanged; assigning a new list would leave the
     * adapter showing the old one.
     */
    private List<UfavoriteEntity> favorites = null;
    /**
     * Page number of the next page to request, counted from 1. It is reset to 1 by a successful
     * refresh and advances only after a non-empty page arrives.
     */
    private int page = 1;
    /**
     * Also decides whether more pages exist: a reply of exactly pageSize items keeps auto load on,
     * and any shorter reply turns it off.
     */
    private int pageSize = 10;
    /**
     * Type numbers sent to the server, paired by index with the labels in
     * R.array.favorite_type_label; the first entry is the default type.
     */
    private int[] filterTypes = new int[]{1/*新闻*/, 3/*公开课*/, 7/*话题*/, 8/*圈子动态*/};
    /**
     * Type currently requested; it is sent as the first argument of every favorites request.
     */
    private int favoriteType = 0;
    /**
     * Popup selection state, read back when the popup closes and saved with the instance state so
     * the popup reopens on the same choice.
     */
    private int[] selectedColumns = null;

    /**
     * The keys written here are the ones initData reads back when the activity is recreated.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("type", favoriteType);
        outState.putIntArray("selected_columns", selectedColumns);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_list_activity);

        // Must run before initViews, which uses the adapter and selectedColumns created here.
        initData(savedInstanceState);
        initViews();
    }

    // 初始化数据
    private void initData(Bundle savedInstanceState) {
        mContext = this;

        if (savedInstanceState != null) {
            favoriteType  = savedInstanceState.getInt("type");
            selectedColumns = savedInstanceState.getIntArray("selected_columns");
        } else {
            // On a fresh start the type is the first filter type, and the popup's single column
            // selects position 0, which is the tag built from that same type.
            favoriteType = filterTypes[0];
            selectedColumns = new int[]{0};
        }

        favorites = new ArrayList<>();
        favoriteAdapter = new FavoriteListAdapter(mContext, favorites);
        favoriteAdapter.setOnFavoriteButtonClickListener(this);
    }

    // 初始化视图
    private void initViews() {
        initToolbar(R.id.common_list_activity_toolbar);
        filterPopup = new PopupPanel(mContext);
        filterPopup.setOnTagSelectListener(new OnTagSelectListener() {
            @Override
            public void onTagSelected(View view, int column, int position) {
                // Tag keys are built from filterTypes below, so parseInt turns the key back into a
                // type number; with no selected tag the default type is used.
                Tag tag = filterPopup.getSelectedItem(column);
                if (tag != null)
                    favoriteType = Integer.parseInt(tag.getKey());
                else
                    favoriteType = filterTypes[0];
                // 隐藏弹出窗口
                filterPopup.dismiss();
                // 开始加载数据
                refreshLayout.autoRefresh();
            }
        });
        filterPopup.setOnCloseListener(new OnCloseListener() {
            @Override
            public void onClose() {
                // Captures the popup's selection when it closes; this is the value
                // onSaveInstanceState stores.
                selectedColumns = filterPopup.getSelection();
            }
        });
        // 设置类型筛选列
        List[] columnData = new List[1];
        // A raw List array is used because Java cannot create an array of a generic type; it has
        // one element per popup column.
        columnData[0] = new ArrayList<>();
        String[] types = getResources().getStringArray(R.array.favorite_type_label);
        // The loop runs over filterTypes.length, so the label array must have at least that many
        // entries, or types[i] throws.
        for (int i = 0, len = filterTypes.length; i < len; i++) {
            columnData[0].add(new Tag(String.valueOf(filterTypes[i]), types[i]));
        }
        // 设置弹出窗口数据
        filterPopup.setData(new String[]{getString(R.string.type_label)}, columnData);
        // Reapplies the restored or default selection so the popup matches favoriteType.
        filterPopup.setSelection(selectedColumns);

        // 列表容器
        refreshLayout = (PtrClassicFrameLayout) findViewById(R.id.common_list_activity_list_container);
        PtrHelper.setupHeader(mContext, refreshLayout);
        // Both pull-to-refresh and every autoRefresh call arrive here.
        refreshLayout.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                // 从第一页开始加载
                // With refresh true, a successful reply replaces the list instead of appending to
                // it.
                loadFavorites(true);
            }
        });

        listView = (GetMoreListView) findViewById(R.id.common_list_activity_list);
        listView.setOnGetMoreListener(new GetMoreListView.OnGetMoreListener() {
            @Override
            public void onLoadMore() {
                // Requests the page held in page, which the last non-empty load advanced.
                loadFavorites(false);
            }
        });
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // The click position is used directly as an index into favorites, the adapter's
                // backing list.
                UfavoriteEntity favoriteEntity = favorites.get(i);

                // Chooses the screen to open by favorite type. Type 4 opens a course by its course
                // id instead of the target id, and any type not listed here does nothing.
                switch (favoriteEntity.getFavorite_type()) {
                    case 1:
                        // 文章
                        AppUtils.openNewsItem(mContext, favoriteEntity.getTarget_id(),
                                favoriteEntity.getNews_type(), favoriteEntity.getName(),
                                favoriteEntity.getTime1());
                        break;
                    case 3:
                        // 课程
                        AppUtils.openCourseItem(mContext, favoriteEntity.getTarget_id());
                        break;
                    case 7:
                        // 话题
                        AppUtils.openSubjectItem(mContext, favoriteEntity.getTarget_id());
                        break;
                    case 8:
                        // 圈子动态
                        AppUtils.openTrendItem(mContext, favoriteEntity.getTarget_id());
                        break;
                    case 4:
                        AppUtils.openCourseItem(mContext, favoriteEntity.getCourse_id());
                        break;

                }
            }
        });
        listView.setEmptyView(findViewById(R.id.common_list_activity_empty));
        listView.setAdapter(favoriteAdapter);

        // 等待100毫秒后加载数据
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The first load goes through autoRefresh 100 ms after setup, so it runs the same
                // onRefreshBegin path as a pull and loads page 1.
                refreshLayout.autoRefresh();
            }
        }, 100);
    }

    // 加载收藏
    private void loadFavorites(final boolean refresh) {
        // A refresh always asks for page 1, whatever page holds; a load-more asks for page.
        FavoriteApi.getFavorites(favoriteType, refresh ? 1 : page, pageSize, new JsonRequestCallback<List<UfavoriteEntity>>() {
            @Override
            public void onStart() {

            }

            @Override
            public List<UfavoriteEntity> parseResponse(boolean result, int status, Map<String, List<String>> headers, String body) {
                // The TypeToken carries the generic List type, so Gson builds UfavoriteEntity
                // elements instead of generic maps.
                return new Gson().fromJson(body, new TypeToken<List<UfavoriteEntity>>() {
                }.getType());
            }

            @Override
            public void onSuccess(int status, Map<String, List<String>> headers, List<UfavoriteEntity> results) {
                // 更新收藏列表
                if (results.size() != 0) {
                    if (refresh) {
                        favorites.clear();
                        page = 1;
                    }
                    favorites.addAll(results);
                    favoriteAdapter.notifyDataSetChanged();
                    if (results.size() == pageSize)
                        listView.enableAutoLoad();
                    else
                        listView.disableAutoLoad();
                    page++;
                } else {
                    // An empty refresh clears the list so the empty view shows, and puts page back
                    // to 1. An empty load-more leaves the list and page as they are and only stops
                    // auto loading.
                    if (refresh) {
                        favorites.clear();
                        page = 1;
                        favoriteAdapter.notifyDataSetChanged();
                    } else {
                        listView.disableAutoLoad();
                    }
                }
            }

            @Override
            public void onComplete(boolean result, int status, Map<String, List<String>> headers, String body) {
                // Ends whichever progress state started this request: the pull header for a
                // refresh, or the list's load-more state otherwise.
                if (refresh)
                    refreshLayout.refreshComplete();
                else
                    listView.getMoreComplete();
            }

            @Override
            public void onError(int status, Map<String, List<String>> headers, String body) {
                Toaster.showError(mContext, status, body, true);
            }
        });
    }

    @Override
    public void onFavoriteButtonClick(View view, final UfavoriteEntity favorite) {
        // The adapter passes the clicked button itself, which is cast here so it can show progress
        // while the delete request runs.
        final ProgressButton button = (ProgressButton) view;

        // 显示确认对话框
        AlertDialogPro.Builder builder = new AlertDialogPro.Builder(mContext);
        builder.setMessage("要删除该收藏吗？");
        builder.setPositiveButton(R.string.delete_label, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // 删除收藏
                FavoriteApi.deleteFavorite(favorite.getId(), new JsonRequestCallback<String>() {
                    @Override
                    public void onStart() {
                        button.showLoadingState();
                    }

                    @Override
                    public String parseResponse(boolean result, int status, Map<String, List<String>> headers, String body) {
                        return null;
                    }

                    @Override
                    public void onSuccess(int status, Map<String, List<String>> headers, String body) {
                        Toaster.showLong("删除成功");
                        // The item is not removed from favorites; it is flagged deleted and
                        // redrawn, so list positions do not shift.
                        favorite.setDeleted(1);
                        favoriteAdapter.notifyDataSetChanged();
                    }

                    @Override
                    public void onComplete(boolean result, int status, Map<String, List<String>> headers, String body) {
                        button.showNormalState();
                    }

                    @Override
                    public void onError(int status, Map<String, List<String>> headers, String body) {
                        Toaster.showError(mContext, status, body, true);
                    }
                });
            }
        });
        // A null listener on the cancel button just closes the dialog.
        builder.setNegativeButton(R.string.cancel_label, null);
        builder.create().show();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.filter, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result;

        switch (item.getItemId()) {
            case R.id.menu_filter:
                // The filter menu item opens the type popup; other items fall through to the base
                // class.
                filterPopup.show();
                result = true;
                break;
            default:
                result = super.onOptionsItemSelected(item);
        }
        return result;
    }
}

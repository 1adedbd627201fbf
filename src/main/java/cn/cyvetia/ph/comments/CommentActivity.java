/*
 * Shows the comments on one target, named by the target type and id from the launching intent. The
 * list sits in a pull-to-refresh frame: its header holds the target's name, time, comment count
 * and a hot-comment list, and its body holds the newest comments, loaded page by page.
 * Pull-to-refresh and the list's load-more footer both call loadComments, which requests page 1 or
 * pageIndex and merges the JSON result into two entity lists behind two adapters. The activity
 * handles clicks from both adapters and is the callback of the embedded CommentActionFragment. A
 * posted comment triggers a full refresh.
 */
package cn.cyvetia.ph.comments;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import cn.mivolia.widgets.GetMoreListView;
import cn.mivolia.widgets.SListView;
import cn.cyvetia.adapter.CommentListAdapter;
import cn.cyvetia.api.CommentApi;
import cn.cyvetia.entities.UcommentEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.util.AppUtils;
import cn.cyvetia.util.PtrHelper;
import cn.cyvetia.util.Toaster;

import com.alertdialogpro.AlertDialogPro;
import com.mivolia.base.util.DateUtils;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Comment list with hot comments and newest comments
 */
public class CommentActivity extends BaseActivity implements CommentListAdapter.CommentClickListener,
        CommentActionFragment.ActionListener {

    private Context mContext = null;

    /**
     * Its handler calls refresh(), and loadComments ends its indicator with refreshComplete() when
     * a refresh request completes.
     */
    private PtrClassicFrameLayout ptrFrame = null;
    /**
     * Inflated once and added to newestList as a list header, so the name, time, count and hot
     * list scroll together with the newest comments.
     */
    private View headerView = null;
    private TextView nameText = null;
    private TextView timeText = null;
    private TextView countText = null;

    /**
     * A list nested inside the header. hotEntities is cleared and refilled in place, so hotAdapter
     * always wraps the same list object.
     */
    private SListView hotList = null;
    private List<UcommentEntity> hotEntities = null;
    private CommentListAdapter hotAdapter = null;

    /**
     * Its load-more footer calls loadComments(false). Auto-load stays on only while the last page
     * returned was full.
     */
    private GetMoreListView newestList = null;
    private List<UcommentEntity> newestEntities = null;
    private CommentListAdapter newestAdapter = null;

    private FragmentManager fragmentManager = null;
    /**
     * Taken from the layout, not created here. initViews gives it the target and this activity as
     * callback, and dispatchTouchEvent asks it to reset its input.
     */
    private CommentActionFragment actionFragment = null;

    private ClipboardManager clipboard = null;

    private String mName = null;
    private String time = null;
    /**
     * Both values come from the intent as strings. For each loaded entity, targetType is parsed to
     * an int, with a fallback to 0.
     */
    private String targetType = null;
    private String targetId = null;

    /**
     * One-based page cursor. A successful refresh() resets it to 1, and it advances only after a
     * page with at least one newest comment, so an empty page is requested again with the same
     * index. For page 1 the response also carries the hot list and the total count.
     */
    private int pageIndex = 1;
    /**
     * Sent with every request and compared with each page's size. A page of exactly 10 newest
     * comments is taken to mean that more may follow.
     */
    private int pageSize = 10;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.comment_activity);
        // initData must run first, because initViews binds the adapters and the fragment manager
        // it creates. initHeader then fills views found in initViews.
        initData(savedInstanceState);
        initViews();
        initHeader();
    }

    private void initData(Bundle savedInstanceState) {
        mContext = this;
        Intent intent = getIntent();
        mName = intent.getStringExtra("name");
        time = intent.getStringExtra("time");
        targetType = intent.getStringExtra("target_type");
        targetId = intent.getStringExtra("target_id");
        hotEntities = new ArrayList<>();
        newestEntities = new ArrayList<>();
        // Each adapter wraps one of these lists directly, so every update goes through clear and
        // addAll on the same list, followed by notifyDataSetChanged.
        hotAdapter = new CommentListAdapter(mContext, hotEntities);
        hotAdapter.setClickListener(this);
        newestAdapter = new CommentListAdapter(mContext, newestEntities);
        newestAdapter.setClickListener(this);
        // Used only by the copy action in onContentClick.
        clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        fragmentManager = getSupportFragmentManager();
    }

    private void initViews() {
        initToolbarWithTitle(R.id.comment_toolbar, getString(R.string.comment_label));
        ptrFrame = (PtrClassicFrameLayout) findViewById(R.id.comment_list_container);
        PtrHelper.setupHeader(mContext, ptrFrame);
        ptrFrame.setPtrHandler(new PtrDefaultHandler() {
            @Override
            public void onRefreshBegin(PtrFrameLayout frame) {
                refresh();
            }
        });
        headerView = LayoutInflater.from(mContext).inflate(R.layout.comment_activity_listview_header_view, null);
        nameText = (TextView) headerView.findViewById(R.id.comment_activity_listview_header_view_text_name);
        timeText = (TextView) headerView.findViewById(R.id.comment_activity_listview_header_view_text_time);
        countText = (TextView) headerView.findViewById(R.id.comment_activity_listview_header_view_text_comment_count);
        hotList = (SListView) headerView.findViewById(R.id.comment_activity_listview_header_view_list_hot);
        hotList.setAdapter(hotAdapter);
        newestList = (GetMoreListView) findViewById(R.id.comment_list_newest);
        // The header is added before setAdapter, the order that older ListView versions require
        // for addHeaderView.
        newestList.addHeaderView(headerView);
        newestList.setOnGetMoreListener(new GetMoreListView.OnGetMoreListener() {
            @Override
            public void onLoadMore() {
                loadComments(false);
            }
        });
        newestList.setAdapter(newestAdapter);
        actionFragment = (CommentActionFragment) fragmentManager.findFragmentById(R.id.comment_action_fragment);
        actionFragment.setTarget(targetId, targetType);
        actionFragment.setCallback(this);
    }

    // Fill header view's data
    private void initHeader() {
        nameText.setText(mName);
        // The intent's time is treated as a UTC string and shown in local time.
        timeText.setText(DateUtils.convertUtcToLocalDefault(time));
        // Stays blank until the first page-1 response fills in the count.
        countText.setText("");
        // The first load starts through autoRefresh rather than a direct refresh(), so the pull
        // header is shown and onRefreshBegin runs refresh(). The Handler is created on the UI
        // thread and posts the call there after 100 ms.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                ptrFrame.autoRefresh();
            }
        }, 100);
    }

    /**
     * These ids come from the header layout, so they are looked up on the header view itself.
     */
    private void showHotSection() {
        headerView.findViewById(R.id.comment_activity_listview_header_view_text_hot).setVisibility(View.VISIBLE);
        headerView.findViewById(R.id.comment_activity_listview_header_view_hot_line).setVisibility(View.VISIBLE);
        hotList.setVisibility(View.VISIBLE);
    }

    /**
     * Called after a page with at least one newest comment. Nothing in this class hides the
     * sections again.
     */
    private void showNewestSection() {
        headerView.findViewById(R.id.comment_activity_listview_header_view_text_newest).setVisibility(View.VISIBLE);
        newestList.setVisibility(View.VISIBLE);
    }

    // Fetch comments from server
    private void loadComments(final boolean isRefresh) {
        // A refresh always asks for page 1, and load-more asks for pageIndex, which onSuccess
        // advances. Example: after a refresh that returned 10 items pageIndex is 2, so the next
        // load-more fetches page 2.
        CommentApi.getComments(targetType, targetId, isRefresh ? 1 : pageIndex, pageSize, new JsonRequestCallback<JSONObject>() {
            @Override
            public void onStart() {
            }

            @Override
            public JSONObject parseResponse(boolean success, int statusCode, Map<String, List<String>> headers,
                    String response) throws JSONException {
                return new JSONObject(response);
            }

            @Override
            public void onComplete(boolean success, int statusCode, Map headers, String tip) {
                // Ends the indicator that started the request: the pull header for a refresh, the
                // list footer for a load-more.
                if (isRefresh) {
                    ptrFrame.refreshComplete();
                } else {
                    newestList.getMoreComplete();
                }
            }

            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, JSONObject result) throws JSONException {
                Gson gson = new Gson();
                // A refresh always asks for page 1; otherwise pageIndex is checked before
                // pageIndex++ further down, so this is still the page-1 response.
                if (isRefresh || pageIndex == 1) { // Hot list is only handled in the first fetch
                    // The count is read as a string and the comment label is appended; a count of
                    // 12 shows as 12 followed by the label text.
                    countText.setText(result.getString("count") + getString(R.string.comment_label));
                    List<UcommentEntity> hotComments = gson.fromJson(result.getString("hot"),
                            new TypeToken<List<UcommentEntity>>() {}.getType());
                    if(hotComments.size() != 0) { // Only add items if it's not empty
                        // Set target_type and target_id to the commented object's values
                        for (UcommentEntity entity : hotComments) {
                            try {
                                // The target is taken from the activity, not from the response. A
                                // null or non-numeric targetType makes parseInt throw, and the
                                // type falls back to 0; for example "3" gives 3 and "abc" gives 0.
                                entity.setTarget_type(Integer.parseInt(targetType));
                            } catch (Exception e) {
                                entity.setTarget_type(0);
                            }
                            entity.setTarget_id(targetId);
                        }
                        // The hot list is replaced, not appended, because each page-1 response
                        // carries the whole hot set.
                        hotEntities.clear();
                        hotEntities.addAll(hotComments);
                        hotAdapter.notifyDataSetChanged();
                        showHotSection();
                    } else { // Clear the hot list on refresh when the server returns none
                        if (isRefresh) {
                            hotEntities.clear();
                            hotAdapter.notifyDataSetChanged();
                        }
                    }
                }
                // getString throws JSONException if the newest key is absent, and the exception
                // leaves onSuccess before any newest comment is merged.
                List<UcommentEntity> newestComments = gson.fromJson(result.getString("newest"),
                        new TypeToken<List<UcommentEntity>>() {}.getType());
                if(newestComments.size() != 0) {
                    for (UcommentEntity entity : newestComments) {
                        try {
                            entity.setTarget_type(Integer.parseInt(targetType));
                        } catch (Exception e) {
                            entity.setTarget_type(0);
                        }
                        entity.setTarget_id(targetId);
                    }
                    // On refresh the old pages are dropped and the cursor is reset before
                    // appending. The list then holds exactly page 1, and the increment below
                    // leaves pageIndex at 2.
                    if (isRefresh) {
                        newestEntities.clear();
                        pageIndex = 1;
                    }
                    newestEntities.addAll(newestComments);
                    newestAdapter.notifyDataSetChanged();
                    // Example with pageSize 10: a page of 10 enables auto-load, a page of 7
                    // disables it.
                    if(newestComments.size() == pageSize) { // Enable auto load when have more comments
                        newestList.enableAutoLoad();
                    } else {
                        newestList.disableAutoLoad();
                    }
                    pageIndex++;
                    showNewestSection(); // Show newest list after fetched once
                } else { // Refresh newest comments list
                    // On refresh, an empty result empties the newest list. On load-more it only
                    // stops auto-load.
                    if (isRefresh) {
                        newestEntities.clear();
                        pageIndex = 1;
                        newestAdapter.notifyDataSetChanged();
                    } else {
                        newestList.disableAutoLoad();
                    }
                }
                if (pageIndex == 1) { // pageIndex is already incremented above when comments were loaded
                    // This runs only when no newest comment has been loaded since the last reset,
                    // for example after a refresh that returned none.
                    nameText.requestFocus();
                }
            }

            @Override
            public void onError(int statusCode, Map headers, String responseString) {
                // Errors only show a toast. The lists and pageIndex stay as they were.
                Toaster.showError(mContext, statusCode, responseString, true);
            }
        });
    }

    // Fetch first page of comments
    private void refresh() {
        // Asking for page 1 makes the response reload the hot list and the count as well.
        loadComments(true);
    }

    // Click comment item's content view to show actions
    @Override
    public void onContentClick(View view, final UcommentEntity entity) {
        // The clicked row is captured so the copy action can read the text shown in its content
        // TextView.
        final View itemView = view;
        new AlertDialogPro.Builder(mContext)
                .setItems(R.array.comment_list_item_action, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is an index into the comment_list_item_action array, so that
                        // array's order must match these cases: reply, copy, report.
                        switch (which) {
                            case 0: // Reply the comment
                                // Passes the comment id and its author's id and label to the
                                // action fragment, which holds the reply state and posts the
                                // reply.
                                actionFragment.replyTo(entity.getId(),
                                        entity.getSrc_id(),
                                        entity.getSrc_id_label());
                                break;
                            case 1: // Copy the comment to clipboard
                                TextView contentView = (TextView) itemView.findViewById(R.id.comment_list_item_text_content);
                                clipboard.setText(contentView.getText());
                                Toaster.show(getString(R.string.copy_success));
                                break;
                            case 2: // Report the comment
                                // The user picks a report reason. Its id is sent as a string
                                // together with the comment id.
                                AppUtils.showReportDialog(mContext, new AppUtils.ReportListener() {
                                    @Override
                                    public void onReportSelected(int id) {
                                        CommentApi.reportComment(entity.getId(), String.valueOf(id), new JsonRequestCallback<String>() {
                                            @Override
                                            public void onStart() {
                                            }

                                            @Override
                                            public String parseResponse(boolean success, int statusCode,
                                                    Map<String, List<String>> headers, String response) {
                                                // The report response body is ignored, and onSuccess
                                                // only shows a toast.
                                                return null;
                                            }

                                            @Override
                                            public void onComplete(boolean success, int statusCode, Map headers, String tip) {

                                            }

                                            @Override
                                            public void onSuccess(int statusCode, Map<String, List<String>> headers, String result) {
                                                Toaster.show(getString(R.string.report_success));
                                            }

                                            @Override
                                            public void onError(int statusCode, Map headers, String responseString) {
                                                Toaster.showError(mContext, statusCode, responseString, true);
                                            }
                                        });
                                    }
                                });
                                break;
                        }
                    }
                }).show();
    }

    // Click comment item's logo view to show user profile
    @Override
    public void onLogoClick(View view, UcommentEntity entity) {
        // Opens the page of the user whose id is the comment's src_id.
        AppUtils.openUserSpace(this, entity.getSrc_id());
    }

    // Click comment item's thumb view to praise or un-praise the comment
    @Override
    public void onThumbClick(View view, final UcommentEntity entity) {
        // The thumb is disabled from the start of the request until it completes, so repeated taps
        // on it cannot send overlapping praise requests.
        final View thumb = view;
        CommentApi.praiseComment(entity.getId(), new JsonRequestCallback<String>() {
            @Override
            public void onStart() {
                thumb.setEnabled(false);
            }

            @Override
            public String parseResponse(boolean success, int statusCode, Map<String, List<String>> headers,
                    String response) {
                return null;
            }

            @Override
            public void onComplete(boolean success, int statusCode, Map headers, String tip) {
                thumb.setEnabled(true);
            }

            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, String result) {
                // The local count and flag are flipped to match the server toggle, with no reload.
                // Example: 5 praises with praised 0 become 6 with praised 1, and a second tap
                // returns to 5 and 0. Only a praise shows a toast.
                if (entity.getPraised() == 0) { // Praise the comment
                    entity.setPraises(entity.getPraises() + 1);
                    entity.setPraised((byte) 1);
                    Toaster.show("赞成功");
                } else { // Dis-praise the comment
                    entity.setPraises(entity.getPraises() - 1);
                    entity.setPraised((byte) 0);
                }

                // Only one adapter is notified, and the hot list is checked first. contains relies
                // on the entity's equals.
                if (hotEntities.contains(entity)) {
                    hotAdapter.notifyDataSetChanged();
                } else if (newestEntities.contains(entity)) {
                    newestAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(int statusCode, Map headers, String responseString) {
            }
        });
    }

    @Override
    public void onCommentStart() {

    }

    @Override
    public void onCommentPosted() {
        // After a post, the first page, the hot list and the count are reloaded, and the newest
        // list restarts from page 1.
        refresh();
    }

    // Notify the action fragment when a touch lands outside of it
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // getView is null before the fragment's view exists, so the check is skipped until then.
        View v = actionFragment.getView();
        if (v != null && !PtrHelper.isTouchInside(v, ev)) {
            actionFragment.resetInput();
        }
        // resetInput runs for every event outside the fragment, moves included. The event is still
        // dispatched normally, so list scrolling and clicks keep working.
        return super.dispatchTouchEvent(ev);
    }
}

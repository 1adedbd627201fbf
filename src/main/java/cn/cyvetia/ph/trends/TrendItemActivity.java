/*
 * Shows a single image set together with its comment thread. The item's id comes from the intent.
 * The item is rendered by a one-row adapter in a header ListView, which is handed to
 * CommentFixedFragment; CommentActionFragment holds the comment input. Both fragments get the same
 * target id and target type. The item request starts only when onReady is called. On success it
 * swaps in the item, shows the comment input and reloads the comments. Posting a comment reloads
 * the list, and a touch outside the input resets it. EventBus registration lasts from initData
 * until onDestroy.
 */
package cn.cyvetia.ph.trends;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.ProgressBar;

import cn.cyvetia.trend.ImageSetAdapter;
import cn.cyvetia.api.ImageSetApi;
import cn.cyvetia.entities.ImageSetEntity;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.ph.comments.CommentActionFragment;
import cn.cyvetia.ph.comments.CommentFixedFragment;
import cn.cyvetia.util.AppUtils;
import cn.cyvetia.util.EventBus;
import cn.cyvetia.util.PtrHelper;
import cn.cyvetia.util.Toaster;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class TrendItemActivity extends BaseActivity implements CommentActionFragment.ActionListener, CommentFixedFragment.FixedListener
{
    private Context mContext = null;

    private View headerView = null;
    private ListView headerListView = null;

    private List<ImageSetEntity> entities = null;
    private ImageSetAdapter adapter = null;

    private FragmentManager fragmentManager = null;
    private FragmentTransaction transaction = null;

    private CommentFixedFragment fixedCommentFragment = null;
    private CommentActionFragment actionCommentFragment = null;

    private ProgressBar progressBar = null;

    private String itemId = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_item_with_comment_activity);
        // initData must come first: initViews reads mContext, itemId, adapter and fragmentManager,
        // which initData sets.
        initData();
        initViews();
    }

    private void initData()
    {
        mContext = this;
        itemId = getIntent().getStringExtra("id");

        entities = new ArrayList<>();
        adapter = new ImageSetAdapter(mContext, entities);
        adapter.setListener(new ImageSetApi.ImageSetActionHandler(mContext, adapter));

        fragmentManager = getSupportFragmentManager();

        AppUtils.trimCacheByMemory();
        // Paired with the unregister call in onDestroy.
        EventBus.getInstance().register(this);
    }

    private void initViews()
    {
        initToolbarWithTitle(R.id.common_item_with_comment_activity_toolbar, getString(R.string.trend_item_label));

        // The header is inflated without a parent because CommentFixedFragment places it itself.
        headerView = LayoutInflater.from(mContext).inflate(R.layout.trend_item_activity_listview_header_view, null);
        headerListView = (ListView) headerView.findViewById(R.id.trend_item_activity_listview_header_view_list);
        headerListView.setAdapter(adapter);

        // Both fragments get this same bundle, so they point at the same target id and the target
        // type string "8".
        Bundle bundle = new Bundle();
        bundle.putString("target_id", itemId);
        bundle.putString("target_type", String.valueOf(8));

        fixedCommentFragment = new CommentFixedFragment();
        fixedCommentFragment.setArguments(bundle);
        // The header is set before the commit, so the comment fragment has it when it attaches.
        fixedCommentFragment.setHeaderView(headerView);
        transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.common_item_with_comment_activity_comment_container, fixedCommentFragment);
        // commit is asynchronous, so neither fragment has a view right after these calls;
        // dispatchTouchEvent checks for that.
        transaction.commit();

        actionCommentFragment = new CommentActionFragment();
        actionCommentFragment.setArguments(bundle);
        transaction = fragmentManager.beginTransaction();
        transaction.replace(R.id.common_item_with_comment_activity_comment_action_container, actionCommentFragment);
        transaction.commit();

        progressBar = (ProgressBar) findViewById(R.id.common_item_with_comment_activity_progressbar_loading);
    }

    @Override
    protected void onDestroy()
    {
        EventBus.getInstance().unregister(this);
        super.onDestroy();
    }

    private void loadItem() {

        ImageSetApi.getTrendItem(itemId, new JsonRequestCallback<ImageSetEntity>() {

            @Override
            public ImageSetEntity parseResponse(boolean fromCache, int statusCode, Map<String, List<String>> headers, String responseStr) {

                return new Gson().fromJson(responseStr, ImageSetEntity.class);
            }

            @Override
            public void onStart() {
                progressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public void onComplete(boolean fromCache, int statusCode, Map<String, List<String>> headers, String responseStr) {
            }

            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers, ImageSetEntity data) {
                // The list always holds exactly one item after a success, so a repeat load
                // replaces the row rather than adding a second one.
                entities.clear();
                entities.add(data);
                adapter.notifyDataSetChanged();
                // The comment input stays hidden until the item itself has loaded.
                findViewById(R.id.common_item_with_comment_activity_comment_action_container).setVisibility(View.VISIBLE);
                // Comments load only after the item, so the header row is filled before the
                // thread.
                fixedCommentFragment.refresh();
            }

            @Override
            public void onError(int errorCode, Map<String, List<String>> headers, String responseStr) {
                // A failed item request hides the progress bar here, because no comment load
                // follows it.
                progressBar.setVisibility(View.GONE);
                Toaster.showError(mContext, errorCode, responseStr, true);
            }


        });
    }

    @Override
    public void onReady() {

        loadItem();
    }

    @Override
    public void onRefreshStart() {

        // After a successful load, the progress bar shown by loadItem is hidden here and in
        // onLoadFinished; a failed item request hides it in onError.
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoadFinished() {

        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onReply(String targetType, String targetId, String replyText) {

        // The arguments are passed in a different order than they arrive: replyText first, then
        // targetType and targetId.
        actionCommentFragment.replyTo(replyText, targetType, targetId);
    }

    @Override
    public void onCommentStart() {

    }

    @Override
    public void onCommentPosted() {

        // Reloads the thread so a newly posted comment appears.
        fixedCommentFragment.refresh();
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // This is null until the asynchronous commit in initViews attaches the fragment.
        View view = actionCommentFragment.getView();

        // a touch outside the comment input closes it
        if (null != view) {

            if (!PtrHelper.isTouchInside(view, ev)) {

                actionCommentFragment.resetInput();
            }
        }

        // The event is always passed on, so a touch that closes the input still reaches the view
        // under it.
        return super.dispatchTouchEvent(ev);
    }
}

/*
 * Shows one propagate-assistant item: its author, reward, limits and link, with a comment list
 * below it. After a share, it also sends a propagation record. onCreate builds a header view and
 * hands it, with the intent's id and a fixed target type, to a fixed comment-list fragment and a
 * comment action-bar fragment. The detail request is first sent from the onReady callback. Its
 * success fills the header, stores the entity that the click handlers read, reveals the action bar
 * and refreshes the comments. An IdHolder event picks a platform label by its id and triggers a
 * record request for the same item id.
 */
package cn.cyvetia.ph.propagateassistants;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.mivolia.widgets.ExpandableTextView;
import cn.mivolia.widgets.ProgressButton;
import cn.cyvetia.api.AppSettings;
import cn.cyvetia.api.PropagateApi;
import cn.cyvetia.entities.PropagateAssistantEntity;
import cn.cyvetia.model.IdHolder;
import cn.cyvetia.net.JsonRequestCallback;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.ImageShowActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.ph.comments.CommentActionFragment;
import cn.cyvetia.ph.comments.CommentFixedFragment;
import cn.cyvetia.util.AppUtils;
import cn.cyvetia.util.PtrHelper;
import cn.cyvetia.util.Toaster;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * The listener callbacks below decide when the detail first loads, when the loading bar is hidden
 * and when the comment list is refreshed after a post.
 */
public class PropagateAssistantItemActivity extends BaseActivity
        implements CommentActionFragment.ActionListener, CommentFixedFragment.FixedListener {
    private Context mContext = null;
    private Activity activity = null;

    private DisplayImageOptions avatarOptions = null;
    private DisplayImageOptions imageOptions = null;

    private View headerView = null;
    private ImageView authorLogoView = null;
    private ImageView authorVerifiedView = null;
    private TextView authorNicknameView = null;
    private TextView authorShow1View = null;
    private ProgressButton propagateButton = null;
    private TextView nameView = null;
    private ImageView imageView = null;
    private ExpandableTextView contentView = null;
    private TextView coinView = null;
    private TextView limit1View = null;
    private TextView interval1View = null;
    private TextView urlView = null;

    private FragmentManager fragmentManager = null;
    private FragmentTransaction fragmentTransaction = null;

    private CommentFixedFragment commentFixedFragment = null;
    private CommentActionFragment commentActionFragment = null;

    private ProgressBar loadingProgressBar = null;

    /**
     * Null until the first successful detail response, and replaced by each later success. The
     * header click handlers and the link span check it before use.
     */
    private PropagateAssistantEntity propagateEntity = null;

    /**
     * id comes from the launching intent's "id" extra and is used by both fragments and by every
     * detail and record request. targetType is always the string "11".
     */
    private String id = null, targetType = null;

    /**
     * Indexed by the id carried in each IdHolder event, so that id must lie between 0 and the
     * array length minus one.
     */
    private String[] platformTypeLabels = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.common_item_with_comment_activity);
        // initData must run first, because initViews reads mContext, fragmentManager, id and
        // targetType, which are set there.
        initData();
        initViews();
    }

    private void initData() {
        activity = this;
        mContext = this;

        Intent intent = getIntent();
        id = intent.getStringExtra("id");
        targetType = String.valueOf(11);

        fragmentManager = getSupportFragmentManager();

        // Both option sets show a placeholder while loading, for an empty URI and on failure. Both
        // cache in memory and on disk and decode as RGB_565, which takes two bytes per pixel and
        // has no alpha channel. Only the avatar set rounds corners, with a 1000-pixel radius.
        avatarOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.default_logo)
                .showImageForEmptyUri(R.mipmap.default_logo)
                .showImageOnFail(R.mipmap.default_logo)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .displayer(new com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer(1000))
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        imageOptions = new DisplayImageOptions.Builder()
                .showImageOnLoading(R.mipmap.default_square)
                .showImageForEmptyUri(R.mipmap.default_square)
                .showImageOnFail(R.mipmap.default_square)
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .bitmapConfig(Bitmap.Config.RGB_565)
                .build();

        platformTypeLabels = mContext.getResources()
                .getStringArray(R.array.platform_type_label);
    }

    private void initViews() {
        initToolbarWithTitle(R.id.common_item_with_comment_activity_toolbar,
                getString(R.string.propagate_item_label));

        // Inflated without a parent because it is not placed in this layout. It is handed to the
        // comment-list fragment through setHeaderView instead.
        headerView = LayoutInflater.from(mContext)
                .inflate(R.layout.propagate_assistant_item_activity_listview_header_view, null);
        authorLogoView = (ImageView) headerView.findViewById(
                R.id.propagate_assistant_item_activity_listview_header_author_logo);
        authorLogoView.setOnClickListener(headerClickListener);
        authorVerifiedView = (ImageView) headerView.findViewById(
                R.id.propagate_assistant_item_activity_listview_header_author_v);
        authorNicknameView = (TextView) headerView.findViewById(
                R.id.propagate_assistant_item_activity_listview_header_author_nickname);
        authorShow1View = (TextView) headerView.findViewById(
                R.id.propagate_assistant_item_activity_listview_header_author_show1);
        propagateButton = (ProgressButton) headerView.findViewById(
                R.id.propagate_assistant_item_activity_listview_header_propagate);
        propagateButton.setOnClickListener(headerClickListener);
        nameView = (TextView) headerView.findViewById(
                R.id.propagate_assistant_item_activity_listview_header_name);
        imageView = (ImageView) headerView.findViewById(
                R.id.propagate_assistant_item_activity_listview_header_image);
        imageView.setOnClickListener(headerClickListener);
        contentView = (ExpandableTextView) headerView.findViewById(
                R.id.propagate_assistant_item_activity_listview_header_content);
        coinView = (TextView) headerView.findViewById(
                R.id.propagate_assistant_item_activity_listview_header_coin);
        limit1View = (TextView) headerView.findViewById(
                R.id.propagate_assistant_item_activity_listview_header_limit1);
        interval1View = (TextView) headerView.findViewById(
                R.id.propagate_assistant_item_activity_listview_header_interval1);
        urlView = (TextView) headerView.findViewById(
                R.id.propagate_assistant_item_activity_listview_header_url);
        // Without this movement method, the ClickableSpan put on this view after a load would not
        // receive taps.
        urlView.setMovementMethod(LinkMovementMethod.getInstance());

        // 初始化固定式评论列表片段
        Bundle arguments = new Bundle();
        // The same arguments bundle is given to both fragments, so both see the same target_id and
        // target_type.
        arguments.putString("target_id", id);
        arguments.putString("target_type", targetType);
        commentFixedFragment = new CommentFixedFragment();
        commentFixedFragment.setArguments(arguments);
        // The header is set on the fragment before the transaction that adds it is committed.
        commentFixedFragment.setHeaderView(headerView);
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.common_item_with_comment_activity_comment_container,
                commentFixedFragment);
        // commit schedules the change rather than running it at once, so the fragments' views
        // exist only later. dispatchTouchEvent allows for this by checking for a null view.
        fragmentTransaction.commit();

        // 初始化评论操作条片段
        commentActionFragment = new CommentActionFragment();
        commentActionFragment.setArguments(arguments);
        fragmentTransaction = fragmentManager.beginTransaction();
        fragmentTransaction.replace(R.id.common_item_with_comment_activity_comment_action_container,
                commentActionFragment);
        fragmentTransaction.commit();

        loadingProgressBar = (ProgressBar) findViewById(
                R.id.common_item_with_comment_activity_progressbar_loading);
    }

    private View.OnClickListener headerClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Taps that arrive before any detail load has succeeded do nothing, because there is
            // no entity to read yet.
            if (propagateEntity != null) {
                Intent intent = null;

                switch (v.getId()) {
                    // 作者信息
                    case R.id.propagate_assistant_item_activity_listview_header_author_logo:
                        // Create type 2 opens a user space for act_id, and type 3 opens a group
                        // space with act_id and belong_id. Any other type does nothing.
                        if (propagateEntity.getCreate_type() == 2) {
                            AppUtils.openUserSpace(activity, propagateEntity.getAct_id());
                        } else if (propagateEntity.getCreate_type() == 3) {
                            AppUtils.openGroupSpace(activity,
                                    propagateEntity.getAct_id(), propagateEntity.getBelong_id());
                        }
                        break;

                    // 传播
                    case R.id.propagate_assistant_item_activity_listview_header_propagate:
                        // While the prompt setting is on, a dialog comes first, and both of its
                        // buttons go on to the share dialog. The negative button also turns the
                        // setting off, so later taps go straight to sharing.
                        if (AppSettings.isPropagatePromptEnabled()) {
                            com.alertdialogpro.AlertDialogPro.Builder builder = new com.alertdialogpro.AlertDialogPro.Builder(mContext);
                            builder.setTitle(R.string.prompt_label);
                            builder.setMessage(R.string.propagate_assistant_prompt_label);
                            builder.setPositiveButton(R.string.known_label, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    PropagateApi.showShareDialog(mContext, propagateEntity);
                                }
                            });
                            builder.setNegativeButton(R.string.no_show_label, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    AppSettings.setPropagatePromptEnabled(false);
                                    PropagateApi.showShareDialog(mContext, propagateEntity);
                                }
                            });
                            builder.create().show();
                        } else {
                            PropagateApi.showShareDialog(mContext, propagateEntity);
                        }
                        break;

                    // 图片点击
                    case R.id.propagate_assistant_item_activity_listview_header_image:
                        // 查看大图
                        intent = new Intent(mContext, ImageShowActivity.class);
                        // The full-size view is opened with the same URL that the header image
                        // loads.
                        intent.putExtra("image_path", propagateEntity.getImage_url());
                        startActivity(intent);
                        break;

                    default:
                        break;
                }
            }
        }
    };

    /**
     * forceNetwork is false for the first load and true for the menu refresh. The progress bar
     * shown here is hidden by onRefreshStart and onLoadFinished, or by this callback's onError,
     * not by its onComplete.
     */
    private void loadPropagateDetail(boolean forceNetwork) {
        PropagateApi.getPropagateItem(forceNetwork, id, new JsonRequestCallback<PropagateAssistantEntity>() {
            @Override
            public void onStart() {
                loadingProgressBar.setVisibility(View.VISIBLE);
            }

            @Override
            public PropagateAssistantEntity parseResponse(boolean cached,
                                                          int statusCode, Map<String, List<String>> headers,
                                                          String responseBody) {
                // The whole body is parsed as one entity, with a new Gson instance made for each
                // response.
                Gson gson = new Gson();
                return gson.fromJson(responseBody,
                        new TypeToken<PropagateAssistantEntity>() {
                        }.getType());
            }

            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers,
                                  PropagateAssistantEntity entity) {
                // Stored before the views are filled, because the click handlers and the link span
                // read this field and not the callback parameter.
                propagateEntity = entity;
                ImageLoader.getInstance().displayImage(propagateEntity.getAuthor_logo_url(),
                        authorLogoView, avatarOptions);
                // Only author_v equal to 1 shows the badge. Any other value hides it, which also
                // clears a badge left from an earlier load.
                if (propagateEntity.getAuthor_v() == 1) {
                    authorVerifiedView.setVisibility(View.VISIBLE);
                } else {
                    authorVerifiedView.setVisibility(View.GONE);
                }
                authorNicknameView.setText(propagateEntity.getAuthor_nickname());
                authorShow1View.setText(propagateEntity.getAuthor_show1());

                // 传播按钮
                if (propagateEntity.getClosed() == 1) {
                    // 已关闭
                    propagateButton.setVisibility(View.GONE);
                } else {
                    // A closed item hides the button. An open one shows it, disabled with the
                    // paused label when paused is 1 and enabled with the propagate label
                    // otherwise. A reload can therefore move the button between all three states.
                    propagateButton.setVisibility(View.VISIBLE);
                    if (propagateEntity.getPaused() == 1) {
                        // 已暂停
                        propagateButton.setText(R.string.paused_label);
                        propagateButton.setEnabled(false);
                    } else {
                        // 可传播
                        propagateButton.setText(R.string.propagate_label);
                        propagateButton.setEnabled(true);
                    }
                }

                nameView.setText(propagateEntity.getName());
                ImageLoader.getInstance().displayImage(propagateEntity.getImage_url(),
                        imageView, imageOptions);
                contentView.setText(propagateEntity.getContent());
                // The coin value and the unit label are joined with no separator, e.g. 50 is
                // followed directly by the unit text.
                coinView.setText(propagateEntity.getCoin()
                        + mContext.getString(R.string.unit_bi_label));

                // A limit1 of 0 picks the no-limit label. Any other value fills the has-limit
                // pattern using the default locale, e.g. 3 is put into its placeholder.
                String limit1 = propagateEntity.getLimit1() != 0 ?
                        String.format(Locale.getDefault(),
                                mContext.getString(R.string.propagate_assistant_has_limit_label),
                                propagateEntity.getLimit1())
                        : mContext.getString(R.string.propagate_assistant_no_limit_label);
                limit1View.setText(limit1);

                // interval1 is multiplied by 60 before AppUtils.formatDuration, so 30 is passed as
                // 1800. A value of 0 picks the no-interval label instead.
                String interval1 = propagateEntity.getInterval1() != 0 ?
                        String.format(Locale.getDefault(),
                                mContext.getString(R.string.propagate_assistant_has_interval_label),
                                AppUtils.formatDuration(propagateEntity.getInterval1() * 60))
                        : mContext.getString(R.string.propagate_assistant_no_interval_label);
                interval1View.setText(interval1);

                // The span runs from 0 to the URL's full length, so a tap anywhere on the text
                // opens it. getUrl must be non-null here, because both the SpannableString and the
                // span end read it. The click reads the field at tap time, so it follows the
                // latest loaded entity.
                SpannableString ss = new SpannableString(propagateEntity.getUrl());
                ss.setSpan(new ClickableSpan() {
                    @Override
                    public void onClick(View widget) {
                        if (propagateEntity != null)
                            AppUtils.openWeb(mContext, propagateEntity.getUrl());
                    }
                }, 0, propagateEntity.getUrl().length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                // The comment action container is made visible only on this success path, so it
                // stays hidden until a detail load succeeds. The comment list is then refreshed.
                urlView.setText(ss);

                // 显示评论操作条
                findViewById(R.id.common_item_with_comment_activity_comment_action_container)
                        .setVisibility(View.VISIBLE);

                // 刷新评论列表
                commentFixedFragment.refresh();
            }

            @Override
            public void onError(int statusCode, Map<String, List<String>> headers,
                                  String throwable) {
                // On failure the loading bar is hidden here, because no comment refresh follows to
                // hide it.
                loadingProgressBar.setVisibility(View.GONE);
                Toaster.showError(mContext, statusCode, throwable, true);
            }

            @Override
            public void onComplete(boolean cached, int statusCode, Map<String, List<String>> headers,
                                 String responseBody) {
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.refresh, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean ret = true;

        switch (item.getItemId()) {
            case R.id.menu_refresh:
                // The menu refresh forces a network request, while the first load from onReady
                // does not.
                loadPropagateDetail(true);
                break;
            default:
                // Any other item is left to the superclass, and its result is returned.
                ret = super.onOptionsItemSelected(item);
                break;
        }

        return ret;
    }

    @Override
    public void onReady() {
        // The detail is first requested only when this callback fires, not in onCreate.
        loadPropagateDetail(false);
    }

    @Override
    public void onRefreshStart() {
        // Both this and onLoadFinished hide the bar that the detail request's onStart showed.
        loadingProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoadFinished() {
        loadingProgressBar.setVisibility(View.GONE);
    }

    @Override
    public void onReply(String targetId, String targetType, String content) {
        // replyTo takes the content first and then the target id and type, so the order differs
        // from this callback's parameters.
        commentActionFragment.replyTo(content, targetId, targetType);
    }

    @Override
    public void onCommentStart() {
    }

    @Override
    public void onCommentPosted() {
        // After a post, the whole comment list is reloaded rather than patched.
        commentFixedFragment.refresh();
    }

    // region 事件监听

    /**
     * 分享到平台后提交传播记录
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onEvent(IdHolder idHolder) {
        // idHolder.getId() selects the platform label, e.g. id 0 takes the array's first entry.
        // The formatted label is then sent with this item's id.
        String actionLabel = String.format(Locale.getDefault(),
                getString(R.string.propagate_assistant_record_action_label),
                platformTypeLabels[idHolder.getId()]);
        PropagateApi.createPropagateRecord(id, actionLabel, new JsonRequestCallback<String>() {
            @Override
            public void onStart() {
                // The button shows its loading state from the start of the request until
                // onComplete returns it to normal.
                propagateButton.showLoadingState();
            }

            @Override
            public String parseResponse(boolean cached,
                                        int statusCode, Map<String, List<String>> headers,
                                        String responseBody) {
                Gson gson = new Gson();
                // The body is parsed as a JSON string. onSuccess does not use the value and only
                // shows the success toast.
                return gson.fromJson(responseBody, String.class);
            }

            @Override
            public void onSuccess(int statusCode, Map<String, List<String>> headers,
                                  String res) {
                Toaster.show(mContext.getString(R.string.propagate_assistant_success_label));
            }

            @Override
            public void onError(int statusCode, Map<String, List<String>> headers,
                                  String throwable) {
                Toaster.showError(mContext, statusCode, throwable, true);
            }

            @Override
            public void onComplete(boolean cached, int statusCode, Map<String, List<String>> headers,
                                 String responseBody) {
                propagateButton.showNormalState();
            }
        });
    }

    // endregion

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // 隐藏评论操作条
        View actionView = commentActionFragment.getView();
        // The view is null until the action fragment has created it, so early touches skip this
        // check. After that, any touch outside the action bar resets its input.
        if (actionView != null &&
                !PtrHelper.isTouchInside(actionView, ev)) {
            commentActionFragment.resetInput();
        }

        // The event always goes on to normal dispatch, so the touched view still receives it.
        return super.dispatchTouchEvent(ev);
    }
}

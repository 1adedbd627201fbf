/*
 * Shows one HTML course chapter in a WebView and lets the user step to the previous or next
 * chapter of a two-level chapter tree. The launching Intent supplies the chapter, the whole tree
 * and the group and child positions of that chapter. The Previous and Next buttons change those
 * positions, and openCurrentChapter then starts a new activity for the chapter found there and
 * finishes this one. Each move therefore replaces the screen instead of reloading the WebView.
 * HTML chapters reopen this activity, and video chapters open the video activity, after a
 * confirmation dialog when Wi-Fi is off.
 */
package cn.cyvetia.ph.courses;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageButton;
import android.widget.ProgressBar;
import android.widget.TextView;

import cn.cyvetia.api.CourseApi;
import cn.cyvetia.config.StoragePaths;
import cn.cyvetia.hybrid.BaseWebViewClient;
import cn.cyvetia.hybrid.JsBridgeConstants;
import cn.cyvetia.hybrid.WebViewJsBridge;
import cn.cyvetia.entities.CourseChapterTreeItemEntity;
import cn.cyvetia.entities.UcourseChapterEntity;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.R;
import cn.cyvetia.ph.WebActivity;
import cn.cyvetia.util.AppUtils;

import com.mivolia.base.util.AppVersion;
import com.mivolia.base.util.NetworkUtil;

public class CourseItemHtmlActivity extends BaseActivity {
    private Context mContext = null;

    private WebView webView = null;
    private WebSettings webSettings = null;

    private ProgressBar loadingProgressBar = null;
    private ImageButton fullscreenButton = null;
    private ImageButton previousButton = null;
    private TextView footerNameView = null;
    private ImageButton nextButton = null;

    /**
     * Group index into chapterTree.list and child index into that group's own list; a group with
     * no children is addressed with childPosition 0 and stands for its own model.
     */
    private int groupPosition = 0;
    private int childPosition = 0;
    private UcourseChapterEntity chapterEntity = null;
    private CourseChapterTreeItemEntity chapterTree = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.course_item_html_activity);
        initData();
        initView();
    }

    private void initData() {
        mContext = this;
        // Positions default to 0, but "model" and "tree" must both be present, because initView
        // dereferences chapterEntity and chapterTree without a null check.
        Intent intent = getIntent();
        groupPosition = intent.getIntExtra("groupPosition", 0);
        childPosition = intent.getIntExtra("childPosition", 0);

        // Cookies are cleared here, before initView syncs cookies for the chapter URL, so this
        // order must be kept.
        chapterEntity = (UcourseChapterEntity) intent.getSerializableExtra("model");
        chapterTree = (CourseChapterTreeItemEntity) intent.getSerializableExtra("tree");

        // 清除所有的cookies
        AppUtils.clearCookies(StoragePaths.getContext());
    }

    private void initView() {
        findViewById(R.id.course_item_html_activity_close).setOnClickListener(clickListener);

        webView = (WebView) findViewById(R.id.course_item_html_activity_center_webview);
        webView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
        webSettings = webView.getSettings();
        // 设置User Agent
        webSettings.setUserAgentString(webSettings.getUserAgentString() + " cyvetia/" + AppVersion.getVersionName(mContext));
        // 设置支持javascript脚本
        webSettings.setJavaScriptEnabled(true);
        // 支持在WebView中开启javascript创建的新窗口
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        // 不阻止线上图片资源
        webSettings.setBlockNetworkImage(false);
        // 断网情况下使用离线缓存模式
        if (NetworkUtil.isNetworkAvailable(mContext)) {
            // Network availability is checked only once, when the view is built; the cache mode is
            // not changed if connectivity changes later.
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        } else {
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        }
        // 开启DOM storage API功能
        webSettings.setDomStorageEnabled(true);
        // 开启database storage API功能
        webSettings.setDatabaseEnabled(true);
        // 根据用户设置初始化网页字体大小
        AppUtils.applyTextZoom(webSettings, AppUtils.getBodyFontSize(mContext));
        // 支持file类型的文件访问
        webSettings.setAllowFileAccess(true);
        // 设置默认的编码格式
        webSettings.setDefaultTextEncodingName("UTF-8");

        // 设置js接口供js调用
        webView.addJavascriptInterface(new WebViewJsBridge(webView), JsBridgeConstants.androidBridgeName);
        // 自定义WebViewClient
        webView.setWebViewClient(new BaseWebViewClient() {

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                loadingProgressBar.setVisibility(View.GONE); // 隐藏进度条
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                loadingProgressBar.setVisibility(View.VISIBLE); // 显示进度条
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                loadingProgressBar.setVisibility(View.GONE); // 隐藏进度条
                super.onReceivedError(view, errorCode, description, failingUrl);
            }
        });

        // 加载网页
        String url = CourseApi.getCourseChapterHtml(chapterEntity.getCourse_id(), chapterEntity.getId());
        // Cookies are synced for the bare chapter URL, before the client-info query parameter is
        // appended to it.
        AppUtils.syncCookies(mContext, url);
        try {
            // If appending throws, the exception is dropped and the page loads from the URL
            // without the client-info parameter.
            url = AppUtils.appendQueryParam(url, AppUtils.getClientInfoHeaderString());
        } catch (Exception e) {
        }
        webView.loadUrl(url);

        // 加载进度条
        loadingProgressBar = (ProgressBar) findViewById(R.id.course_item_html_activity_center_progressbar_loading);
        fullscreenButton = (ImageButton) findViewById(R.id.course_item_html_activity_center_fullscreen);
        fullscreenButton.setOnClickListener(clickListener);
        previousButton = (ImageButton) findViewById(R.id.course_item_html_activity_center_footer_previous);
        previousButton.setOnClickListener(clickListener);
        footerNameView = (TextView) findViewById(R.id.course_item_html_activity_center_footer_name);
        nextButton = (ImageButton) findViewById(R.id.course_item_html_activity_center_footer_next);
        nextButton.setOnClickListener(clickListener);
        footerNameView.setText(chapterEntity.getName());
        // Previous is hidden only at the very first position, group 0 and child 0.
        if (groupPosition == 0 && childPosition == 0) {
            previousButton.setVisibility(View.GONE);
        } else {
            previousButton.setVisibility(View.VISIBLE);
        }
        // Next is hidden only at the end of the tree. For example, with 4 groups whose last group
        // has 2 children, group 3 and child 1 hide it. An empty last group hides it at child 0.
        int childItemCount = chapterTree.list.get(groupPosition).list.size();
        if (groupPosition == chapterTree.list.size() - 1 && (childItemCount == 0 || childPosition == childItemCount - 1)) {
            nextButton.setVisibility(View.GONE);
        } else {
            nextButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * 点击事件监听器
     */
    private View.OnClickListener clickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.course_item_html_activity_close:
                    finish();
                    break;
                case R.id.course_item_html_activity_center_fullscreen:
                    Intent intent = new Intent(mContext, WebActivity.class);
                    // Opens the same chapter URL in WebActivity, without the client-info parameter
                    // and without finishing this screen, so closing it returns here.
                    intent.putExtra("url", CourseApi.getCourseChapterHtml(chapterEntity.getCourse_id(), chapterEntity.getId()));
                    startActivity(intent);
                    break;
                case R.id.course_item_html_activity_center_footer_previous:
                    // Steps back inside the group. At the start of a group it moves to the
                    // previous group's last child. For example, if group 1 begins and group 0 has
                    // 3 children, the result is group 0, child 2. An empty group gives child 0. At
                    // group 0, child 0 nothing changes.
                    if (childPosition > 0) {
                        childPosition--;
                    } else if (groupPosition > 0) {
                        groupPosition--;
                        int childItemCount = chapterTree.list.get(groupPosition).list.size();
                        if (childItemCount == 0) {
                            childPosition = 0;
                        } else {
                            childPosition = childItemCount - 1;
                        }
                    }
                    openCurrentChapter();
                    break;
                case R.id.course_item_html_activity_center_footer_next:
                    int childItemCount = chapterTree.list.get(groupPosition).list.size();
                    // A position counts as the last in its group when the group is empty and
                    // childPosition is 0, or when childPosition is the final index. For example,
                    // with 3 children, child 2 moves to the next group at child 0, and child 1
                    // moves to child 2. In the last group the positions stay put and the same
                    // chapter reopens.
                    if ((childPosition == childItemCount && childItemCount == 0) ||
                        (childPosition == childItemCount - 1)) {
                        if (groupPosition != chapterTree.list.size() - 1) {
                            groupPosition++;
                            childPosition = 0;
                        }
                    } else {
                        childPosition++;
                    }
                    openCurrentChapter();
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * 打开当前groupPosition以及childPosition位置的章节
     */
    private void openCurrentChapter() {
        final UcourseChapterEntity chapterModel;
        // An empty group is itself the chapter, so its own model is used. Otherwise the child at
        // childPosition supplies the model.
        if (chapterTree.list.get(groupPosition).list.size() == 0) {
            chapterModel = chapterTree.list.get(groupPosition).model;
        } else {
            chapterModel = chapterTree.list.get(groupPosition).list.get(childPosition).model;
        }

        // Chapter types other than HTML and video start nothing, and this screen stays open.
        if (chapterModel.getChapter_type() == CourseApi.CHAPTER_TYPE_HTML) { // 普通网页章节
            // Opening a new instance with the updated positions and finishing this one rebuilds
            // the WebView and the button visibility from the fresh extras.
            Intent intent = new Intent(mContext, CourseItemHtmlActivity.class);
            intent.putExtra("groupPosition", groupPosition);
            intent.putExtra("childPosition", childPosition);
            intent.putExtra("model", chapterModel);
            intent.putExtra("tree", chapterTree);
            startActivity(intent);
            finish();
        } else if (chapterModel.getChapter_type() == CourseApi.CHAPTER_TYPE_VIDEO) { // 视频文件章节
            if (NetworkUtil.isWifiConnected(mContext)) {
                Intent intent = new Intent(mContext, CourseItemVideoActivity.class);
                intent.putExtra("groupPosition", groupPosition);
                intent.putExtra("childPosition", childPosition);
                intent.putExtra("model", chapterModel);
                intent.putExtra("tree", chapterTree);
                startActivity(intent);
                finish();
            } else {
                // Without Wi-Fi the video chapter opens only after the user confirms in the
                // dialog. The new positions are captured when the dialog is built, and the current
                // chapter keeps its own positions until the dialog is confirmed.
                final int finalGroupPosition = groupPosition;
                final int finalChildPosition = childPosition;
                // The fields are restored from this activity's own Intent. For example, moving
                // from group 1, child 0 to a video at group 0, child 2 keeps the finals at 0 and 2
                // while the fields go back to 1 and 0. Cancelling the dialog then leaves Previous
                // and Next working from the chapter on screen.
                groupPosition = getIntent().getIntExtra("groupPosition", 0);
                childPosition = getIntent().getIntExtra("childPosition", 0);
                AppUtils.showNoWifiDialog((Activity) mContext, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The listener uses the captured finals, since the fields have already
                        // been reset to this chapter's positions.
                        Intent intent = new Intent(mContext, CourseItemVideoActivity.class);
                        intent.putExtra("groupPosition", finalGroupPosition);
                        intent.putExtra("childPosition", finalChildPosition);
                        intent.putExtra("model", chapterModel);
                        intent.putExtra("tree", chapterTree);
                        startActivity(intent);
                        finish();
                    }
                }, true);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first after onCreate and each return from
        // WebActivity. Each run syncs cookies for the chapter URL again and reports this chapter
        // as being learned.
        String url = CourseApi.getCourseChapterHtml(chapterEntity.getCourse_id(), chapterEntity.getId());
        AppUtils.syncCookies(mContext, url);
        CourseApi.reportLearningCourse(chapterEntity.getCourse_id(), chapterEntity.getId(), null);
    }
}

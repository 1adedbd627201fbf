/*
 * Shows one news article as a web page inside a WebView, with a comment bar fragment and menu
 * actions for text size, comments and favorites. The id, name and time1 extras name the article.
 * The id builds the page address through NewsApi and serves as the target for the comment fragment
 * and the menu actions. Text zoom starts at the saved body font size and can be changed live from
 * the menu.
 */
package cn.cyvetia.ph.news;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import cn.cyvetia.api.NewsApi;
import cn.cyvetia.ph.R;
import cn.cyvetia.ph.BaseActivity;
import cn.cyvetia.ph.comments.CommentActionFragment;
import cn.cyvetia.util.AppUtils;

import com.mivolia.base.util.NetworkUtil;

public class NewsHtmlActivity extends BaseActivity
        implements CommentActionFragment.ActionListener {
    private Context mContext = null;

    private WebView webView = null;
    private WebSettings webSettings = null;
    private FragmentManager fragmentManager = null;
    private CommentActionFragment commentFragment = null;
    private ProgressBar progressBar = null;

    private String id = null;
    private String name = null;
    private String time1 = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.news_html_activity);

        initData();
        if (fragmentManager == null)
            return;
        initViews();
    }

    private void initData() {
        mContext = this;
        Intent intent = getIntent();
        id = intent.getStringExtra("id");
        name = intent.getStringExtra("name");
        time1 = intent.getStringExtra("time1");
        // All three extras are required. If any is missing the activity is finished, and
        // fragmentManager is set only when all are present.
        if (id != null && name != null && time1 != null)
            fragmentManager = getSupportFragmentManager();
        else
            finish();
    }

    private void initViews() {
        initToolbar(R.id.news_html_toolbar);

        webView = (WebView) findViewById(R.id.news_html_webview_content);
        webView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

        commentFragment = (CommentActionFragment) fragmentManager.findFragmentById(R.id.news_html_comment_action_fragment);
        // The fragment is given the article id and the string "1", the same value the comment and
        // favorite actions below pass as their type argument.
        commentFragment.setTarget(id, String.valueOf(1));
        commentFragment.setCallback(this);

        progressBar = (ProgressBar) findViewById(R.id.news_html_progressbar_loading);

        webSettings = webView.getSettings();
        webSettings.setJavaScriptEnabled(true);
        webSettings.setJavaScriptCanOpenWindowsAutomatically(true);
        webSettings.setBlockNetworkImage(false);
        // With a network the WebView follows its normal cache rules. Offline,
        // LOAD_CACHE_ELSE_NETWORK uses cached copies even when they have expired, so previously
        // seen pages can still open.
        if (NetworkUtil.isNetworkAvailable(mContext))
            webSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
        else
            webSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
        AppUtils.applyTextZoom(webSettings, AppUtils.getBodyFontSize(mContext));
        webSettings.setAllowFileAccess(false);
        webSettings.setDefaultTextEncodingName("UTF-8");
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Every link is loaded in this same WebView, and returning true tells the WebView
                // that the navigation was handled here, so no other app is asked to open it.
                view.loadUrl(url);
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                // The progress bar is shown in onPageStarted and hidden here, so it spans each
                // page load, including link navigations.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                progressBar.setVisibility(View.VISIBLE);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
            }
        });

        String url = NewsApi.getNewsHtml(id);
        // Cookies are synced for the URL before loadUrl, which also sends the headers from
        // AppUtils.getClientInfoHeaders.
        AppUtils.syncCookies(mContext, url);
        webView.loadUrl(url, AppUtils.getClientInfoHeaders());
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.news_html_activity, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Starts as true for the three items handled here. Any other item falls through to the
        // superclass, whose result is returned instead.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.menu_news_html_fontsize:
                AppUtils.showBodyFontSizeDialog(mContext, new AppUtils.FontSizeListener() {
                    @Override
                    public void onFontSizeChanged(int value) {
                        // A new size chosen in the dialog is applied to the already loaded page
                        // through the same WebSettings object.
                        AppUtils.applyTextZoom(webSettings, value);
                    }
                });
                break;
            case R.id.menu_news_html_comment:
                // The menu opens the comment screen with false as the last argument, while
                // onCommentPosted passes true.
                AppUtils.openComment(mContext, name, time1, String.valueOf(
                        1), id, false);
                break;
            case R.id.menu_news_html_favorite:
                AppUtils.toggleFavorite(mContext, id, 1);
                break;
            default:
                handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void onCommentStart() {

    }

    @Override
    public void onCommentPosted() {
        // After the fragment reports a posted comment, the comment screen opens with the last
        // argument set to true.
        AppUtils.openComment(mContext, name, time1, String.valueOf(
                1), id, true);
    }

}

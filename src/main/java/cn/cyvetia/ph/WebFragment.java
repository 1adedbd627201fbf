/*
 * Shows one web page in a WebView inside a fragment, using a URL and a tag passed through
 * newInstance arguments. onCreate reads the arguments, onCreateView inflates the layout, and
 * initViews configures the WebView, attaches the page and chrome clients and starts the load. The
 * page clients drive the progress bar and send each page title, paired with the fragment's tag, to
 * EventBus. updateJsBridge adds or removes the JavaScript interface as pages change. A LabelHolder
 * whose tag matches reloads the page, and a SizeHolder changes the text zoom.
 */
package cn.cyvetia.ph;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ProgressBar;

import cn.cyvetia.model.LabelHolder;
import cn.cyvetia.model.SizeHolder;
import cn.cyvetia.model.TagHolder;
import cn.cyvetia.model.TitledTagHolder;
import cn.cyvetia.util.AppUtils;
import cn.cyvetia.hybrid.BaseWebViewClient;
import cn.cyvetia.hybrid.JsBridgeConstants;
import cn.cyvetia.hybrid.WebViewJsBridge;

import com.mivolia.base.util.AppVersion;
import com.mivolia.base.util.NetworkUtil;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class WebFragment extends Fragment {

  private Context mContext = null;
  private View mView = null;

  private ProgressBar mProgressBar = null;
  private WebView mWebView = null;
  private WebSettings mWebSettings = null;
  private WebViewJsBridge mJsBridge = null;

  private String mUrl = null;
  private String mTag = null;

  /**
   * The url and tag go into the arguments bundle so they are kept with the fragment; readArguments
   * reads them back under the same keys.
   */
  public static WebFragment newInstance(String url, String tag) {
    WebFragment fragment = new WebFragment();
    Bundle args = new Bundle();
    args.putString("url", url);
    args.putString("tag", tag);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    // Kept for the network, version, font size and cookie calls made later in initViews and
    // onResume.
    this.mContext = activity;
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    readArguments(savedInstanceState);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    mView = inflater.inflate(R.layout.web_fragment, container, false);
    initViews();
    return mView;
  }

  private void readArguments(Bundle savedInstanceState) {
    // savedInstanceState is not used; the values always come from getArguments, which has no null
    // check, so the fragment must be created through newInstance.
    Bundle args = getArguments();
    mUrl = args.getString("url");
    mTag = args.getString("tag");
  }

  private void initViews() {
    mProgressBar = (ProgressBar) mView.findViewById(R.id.web_fragment_progress_loading);
    mWebView = (WebView) mView.findViewById(R.id.web_fragment_webview);
    mWebView.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);

    mWebSettings = mWebView.getSettings();
    // Appends a marker and the app's version name to the WebView's default user agent string.
    mWebSettings.setUserAgentString(mWebSettings.getUserAgentString() + " cyvetia/" + AppVersion.getVersionName(mContext));
    mWebSettings.setJavaScriptEnabled(true);
    mWebSettings.setJavaScriptCanOpenWindowsAutomatically(true);
    mWebSettings.setBlockNetworkImage(false);
    // When online, the normal cache rules apply; when offline, cached copies are used even if they
    // are stale, and the network is tried only when nothing is cached.
    if (NetworkUtil.isNetworkAvailable(mContext)) {
      mWebSettings.setCacheMode(WebSettings.LOAD_DEFAULT);
    } else {
      mWebSettings.setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
    }
    mWebSettings.setDomStorageEnabled(true); // DOM storage API for localStorage and sessionStorage
    mWebSettings.setDatabaseEnabled(true); // database storage API for databases
    // Starts from the stored body font size; SizeHolder events change the zoom later.
    AppUtils.applyTextZoom(mWebSettings, AppUtils.getBodyFontSize(mContext));
    mWebSettings.setAllowFileAccess(true);
    mWebSettings.setDefaultTextEncodingName("UTF-8");
    mJsBridge = new WebViewJsBridge(mWebView);
    // Sets the bridge for the first URL before any page starts loading.
    updateJsBridge(mWebView, mUrl);
    mWebView.setWebViewClient(new BaseWebViewClient() {
      @Override
      public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
        mProgressBar.setVisibility(View.GONE);
      }

      @Override
      public void onPageStarted(WebView view, String url, Bitmap favicon) {
        // The bridge is updated before the base client runs, so the interface matches the page
        // that is starting; for example, following a link to a URL that fails the check removes
        // it.
        updateJsBridge(view, url);
        super.onPageStarted(view, url, favicon);
        mProgressBar.setVisibility(View.VISIBLE);
      }

      @Override
      public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        mProgressBar.setVisibility(View.GONE);
        super.onReceivedError(view, errorCode, description, failingUrl);
      }
    });
    mWebView.setWebChromeClient(new WebChromeClient() {
      @Override
      public void onProgressChanged(WebView view, int newProgress) {
        mProgressBar.setProgress(newProgress);
      }

      @Override
      public void onReceivedTitle(WebView view, String title) {
        // The tag lets receivers tell which fragment's page produced the title.
        EventBus.getDefault().post(new TitledTagHolder(mTag, title));
        super.onReceivedTitle(view, title);
      }
    });
    // Cookies are synced and client info is appended as a query parameter only for URLs that pass
    // the same check the bridge uses; if appending throws, the URL loads unchanged.
    if (AppUtils.isAppHostUrl(mUrl)) {
      AppUtils.syncCookies(mContext, mUrl);
      try {
        mUrl = AppUtils.appendQueryParam(mUrl, AppUtils.getClientInfoHeaderString());
      } catch (Exception ignored) {
      }
    }
    mWebView.loadUrl(mUrl);
  }

  private void updateJsBridge(WebView view, String url) {
    // A null URL counts as not matching, so the interface is removed.
    if (url != null && AppUtils.isAppHostUrl(url)) {
      view.addJavascriptInterface(mJsBridge, JsBridgeConstants.androidBridgeName);
    } else {
      view.removeJavascriptInterface(JsBridgeConstants.androidBridgeName);
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(LabelHolder holder) {
    // The comparison ignores case; holder.getTag() must not be null, while a null mTag simply
    // never matches.
    if (holder.getTag().equalsIgnoreCase(mTag)) {
      mWebView.reload();
    }
  }

  @Subscribe(threadMode = ThreadMode.MAIN)
  public void onEvent(SizeHolder holder) {
    // Applies to every WebFragment that receives the event, whatever its tag.
    AppUtils.applyTextZoom(mWebSettings, holder.getSize());
  }

  @Override
  public void onResume() {
    super.onResume();
    // Cookies are synced for mUrl on every resume, not only on the first load; mUrl may by now
    // carry the appended client info.
    AppUtils.syncCookies(mContext, mUrl);
    EventBus.getDefault().register(this);
  }

  @Override
  public void onPause() {
    EventBus.getDefault().unregister(this);
    // Every pause sends a TagHolder with this fragment's tag.
    EventBus.getDefault().post(new TagHolder(mTag));
    super.onPause();
  }
}

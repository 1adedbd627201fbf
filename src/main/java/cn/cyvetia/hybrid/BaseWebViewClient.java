package cn.cyvetia.hybrid;

import android.webkit.WebViewClient;

/**
 * The base of the app's web view clients: pages load in the web view itself (WebViewClient's
 * default); each screen adds its progress handling.
 */
public class BaseWebViewClient extends WebViewClient {
}

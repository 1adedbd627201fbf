package cn.cyvetia.hybrid;

import android.webkit.WebView;

/**
 * The object app pages reach as JsBridgeConstants.androidBridgeName. The pages' calls into it are
 * not known (they work without it), so it offers none.
 */
public class WebViewJsBridge {
    private final WebView webView;

    public WebViewJsBridge(WebView webView) {
        this.webView = webView;
    }
}

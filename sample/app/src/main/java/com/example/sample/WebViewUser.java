/*
 * Deletes every stored cookie, then loads the given address in the WebView it is given.
 */
package com.example.sample;

import android.webkit.CookieManager;
import android.webkit.WebView;

public class WebViewUser {
    public void show(WebView webView, String address) {
        CookieManager.getInstance().removeAllCookie();
        webView.loadUrl(address);
    }
}

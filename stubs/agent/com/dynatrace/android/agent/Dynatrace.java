// Stand-in for the agent library's entry point: records what the instrumented app hands it.
package com.dynatrace.android.agent;

import android.location.Location;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.List;

public final class Dynatrace {
    public static final List<Object> handed = new ArrayList<>();

    public static void restoreCookies() {
        handed.add("restoreCookies");
    }

    public static void instrumentWebView(WebView webView) {
        handed.add(webView);
    }

    public static void setGpsLocation(Location location) {
        handed.add(location);
    }
}

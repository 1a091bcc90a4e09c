// Stand-in for the agent library's callbacks that the instrumented app calls: each records what it
// is handed and does the call it stands in for.
package com.dynatrace.android.callback;

import android.app.Activity;
import android.app.Application;
import android.view.MenuItem;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public final class Callback {
    public static final List<Object> handed = new ArrayList<>();

    private static void record(String event, Object... arguments) {
        handed.add(event);
        handed.addAll(Arrays.asList(arguments));
    }

    public static void onCreate(Activity activity) { record("onCreate", activity); }
    public static void onPostCreate(Activity activity) { record("onPostCreate", activity); }
    public static void onStart(Activity activity) { record("onStart", activity); }
    public static void onRestart(Activity activity) { record("onRestart", activity); }
    public static void onResume(Activity activity) { record("onResume", activity); }
    public static void onPostResume(Activity activity) { record("onPostResume", activity); }
    public static void onPause(Activity activity) { record("onPause", activity); }
    public static void onStop(Activity activity) { record("onStop", activity); }
    public static void onDestroy(Activity activity) { record("onDestroy", activity); }
    public static void onCreate(Application application) { record("onCreate", application); }

    public static void onClick_ENTER(View view) { record("onClick_ENTER", view); }
    public static void onClick_EXIT() { record("onClick_EXIT"); }
    public static void onItemClick_ENTER(View view, int position) { record("onItemClick_ENTER", view, position); }
    public static void onItemClick_EXIT() { record("onItemClick_EXIT"); }
    public static void onItemSelected_ENTER(View view, int position) { record("onItemSelected_ENTER", view, position); }
    public static void onItemSelected_EXIT() { record("onItemSelected_EXIT"); }
    public static void onMenuItemClick_ENTER(MenuItem item) { record("onMenuItemClick_ENTER", item); }
    public static void onMenuItemClick_EXIT() { record("onMenuItemClick_EXIT"); }
    public static void onOptionsItemSelected_ENTER(MenuItem item) { record("onOptionsItemSelected_ENTER", item); }
    public static void onOptionsItemSelected_EXIT() { record("onOptionsItemSelected_EXIT"); }
    public static void onPageSelected_ENTER(int position) { record("onPageSelected_ENTER", position); }
    public static void onPageSelected_EXIT() { record("onPageSelected_EXIT"); }
    public static void onRefresh_ENTER() { record("onRefresh_ENTER"); }
    public static void onRefresh_EXIT() { record("onRefresh_EXIT"); }

    public static void newInstance(HttpURLConnection connection) { record("newInstance", connection); }
    public static void openConnection(URLConnection connection) { record("openConnection", connection); }

    public static int getResponseCode(HttpURLConnection connection) throws IOException {
        record("getResponseCode", connection);
        return connection.getResponseCode();
    }

    public static InputStream getInputStream(HttpURLConnection connection) throws IOException {
        return getInputStream((URLConnection) connection);
    }

    public static OutputStream getOutputStream(HttpURLConnection connection) throws IOException {
        return getOutputStream((URLConnection) connection);
    }

    public static InputStream getInputStream(URLConnection connection) throws IOException {
        record("getInputStream", connection);
        return connection.getInputStream();
    }

    public static OutputStream getOutputStream(URLConnection connection) throws IOException {
        record("getOutputStream", connection);
        return connection.getOutputStream();
    }
}

// Stand-in for the agent library's OkHttp 3 callbacks: each records what it is handed and does the
// call it stands in for.
package com.dynatrace.android.callback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import okhttp3.Call;
import okhttp3.OkHttpClient;
import okhttp3.Response;

public final class OkCallback {
    public static final List<Object> handed = new ArrayList<>();

    private static void record(String event, Object... arguments) {
        handed.add(event);
        handed.addAll(Arrays.asList(arguments));
    }

    public static void newInstance_START(OkHttpClient.Builder builder) { record("newInstance_START", builder); }
    public static void onResponse_ENTER(Call call, Response response) { record("onResponse_ENTER", call, response); }
    public static void onResponse_EXIT() { record("onResponse_EXIT"); }
    public static void onFailure_ENTER(Call call, IOException exception) { record("onFailure_ENTER", call, exception); }
    public static void onFailure_EXIT() { record("onFailure_EXIT"); }

    public static Response execute(Call call) throws IOException {
        record("execute", call);
        return call.execute();
    }

    public static void enqueue(Call call, okhttp3.Callback callback) {
        record("enqueue", call, callback);
        call.enqueue(callback);
    }
}

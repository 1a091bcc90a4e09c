// Stand-in for the agent library's Apache HttpClient callbacks: each records what it is handed and
// does the call it stands in for.
package com.dynatrace.android.callback;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;

public final class HttpClientCallback {
    public static final List<Object> handed = new ArrayList<>();

    public static void newInstance(HttpRequestBase request) {
        handed.add(request);
    }

    public static HttpResponse execute(HttpClient client, HttpUriRequest request) throws IOException {
        handed.add(request);
        return client.execute(request);
    }
}

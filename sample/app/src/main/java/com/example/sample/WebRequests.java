/*
 * Sends one GET through each of three HTTP client libraries, both blocking and with callbacks.
 * Each method builds a fresh client for its own call, and the methods share no state.
 */
package com.example.sample;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/** Web requests with HttpURLConnection, OkHttp 3 and Apache HttpClient. */
public class WebRequests {
    public int httpUrlConnection(String address) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(address).openConnection();
        int code = connection.getResponseCode();
        try (InputStream in = connection.getInputStream()) {
            // Adds the status code to the first byte of the body. read() gives -1 when the body is
            // empty, so a 200 with no body returns 199.
            return code + in.read();
        }
    }

    public Response okHttpExecute(String address) throws IOException {
        OkHttpClient client = new OkHttpClient();
        // Blocks until the response headers arrive; the caller gets the open Response and must
        // close it.
        return client.newCall(new Request.Builder().url(address).build()).execute();
    }

    public void okHttpEnqueue(String address) {
        // enqueue returns at once; OkHttp runs the call on its dispatcher threads and later
        // invokes one of the two callbacks.
        new OkHttpClient().newCall(new Request.Builder().url(address).build()).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                call.cancel();
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
            }
        });
    }

    public HttpResponse httpClient(String address) throws IOException {
        HttpClient client = new DefaultHttpClient();
        return client.execute(new HttpGet(address));
    }
}

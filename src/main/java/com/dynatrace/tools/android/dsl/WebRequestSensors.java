/*
 * Keeps one switch for each of three HTTP client sensors, all on by default, set from the build
 * script and read back by the plugin. hasActiveSensors feeds the check that an enabled web request
 * setup keeps at least one sensor on.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;

public class WebRequestSensors implements Serializable {

    private boolean okHttp;
    private boolean httpUrlConnection;
    private boolean httpClient;

    public WebRequestSensors() {
        this(true, true, true);
    }

    // copy constructor
    public WebRequestSensors(WebRequestSensors other) {
        // Copies three primitives, so the two objects stay independent afterwards.
        this(other.okHttp, other.httpUrlConnection, other.httpClient);
    }

    /**
     * Positional booleans in the order okHttp, httpUrlConnection, httpClient; swapping two still
     * compiles.
     */
    public WebRequestSensors(boolean okHttp, boolean httpUrlConnection, boolean httpClient) {
        this.okHttp = okHttp;
        this.httpUrlConnection = httpUrlConnection;
        this.httpClient = httpClient;
    }

    // DSL part
    public void okHttp(boolean okHttp) {
        this.okHttp = okHttp;
    }

    public void httpUrlConnection(boolean httpUrlConnection) {
        this.httpUrlConnection = httpUrlConnection;
    }

    public void httpClient(boolean httpClient) {
        this.httpClient = httpClient;
    }

    public boolean isOkHttp() {
        return okHttp;
    }

    public boolean isHttpUrlConnection() {
        return httpUrlConnection;
    }

    public boolean isHttpClient() {
        return httpClient;
    }

    /**
     * Returns false only when all three flags are off.
     */
    boolean hasActiveSensors() {
        return okHttp || httpUrlConnection || httpClient;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WebRequestSensors)) return false;
        WebRequestSensors that = (WebRequestSensors) o;
        // Equal exactly when all three flags match.
        return okHttp == that.okHttp && httpUrlConnection == that.httpUrlConnection && httpClient == that.httpClient;
    }

    @Override
    public String toString() {
        return "WebRequestSensors{" +
                "okHttp=" + okHttp +
                ", httpUrlConnection=" + httpUrlConnection +
                ", httpClient=" + httpClient +
                '}';
    }
}

// Stand-in for the agent library's version class: the plugin demands the agent of its own version.
package com.dynatrace.android.agent;

public final class Version {
    public static String getFullVersion() {
        return "8.203.1.1003";
    }
}

// Stand-in for the agent library's agent mode.
package com.dynatrace.android.agent.conf;

public enum AgentMode {
    SAAS, APP_MON
}

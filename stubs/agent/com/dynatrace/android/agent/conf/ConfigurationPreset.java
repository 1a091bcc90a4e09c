// Stand-in for the agent library's configuration preset: the plugin replaces each getter's body
// with the value of the build's configuration.
package com.dynatrace.android.agent.conf;

public class ConfigurationPreset {
    private boolean certificateValidation = true;
    private int graceTime = 500;
    private int waitTime = 60000;
    private boolean sendEmptyActions = true;
    private boolean applicationMonitoring = true;
    private boolean activityMonitoring = true;
    private boolean crashReporting = true;
    private boolean webRequestTiming = true;
    private String[] monitoredDomains = new String[0];
    private boolean noSendInBg;
    private boolean hybridApp;
    private boolean debugLogLevel;
    private boolean autoStart = true;
    private boolean userOptIn;
    private boolean startupLoadBalancing;

    /** The configuration of an app that starts the agent itself: it has no application id. */
    public static Configuration generateImproperConfiguration() {
        return new Configuration(AgentMode.SAAS, null, null, new ConfigurationPreset());
    }

    public boolean getCertificateValidation() {
        return certificateValidation;
    }

    public int getGraceTime() {
        return graceTime;
    }

    public int getWaitTime() {
        return waitTime;
    }

    public boolean getSendEmptyActions() {
        return sendEmptyActions;
    }

    public boolean getApplicationMonitoring() {
        return applicationMonitoring;
    }

    public boolean getActivityMonitoring() {
        return activityMonitoring;
    }

    public boolean getCrashReporting() {
        return crashReporting;
    }

    public boolean getWebRequestTiming() {
        return webRequestTiming;
    }

    public String[] getMonitoredDomains() {
        return monitoredDomains;
    }

    public boolean getNoSendInBg() {
        return noSendInBg;
    }

    public boolean getHybridApp() {
        return hybridApp;
    }

    public boolean getDebugLogLevel() {
        return debugLogLevel;
    }

    public boolean getAutoStart() {
        return autoStart;
    }

    public boolean getUserOptIn() {
        return userOptIn;
    }

    public boolean getStartupLoadBalancing() {
        return startupLoadBalancing;
    }
}

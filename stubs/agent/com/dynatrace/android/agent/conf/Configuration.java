// Stand-in for the agent library's configuration: what the builders build.
package com.dynatrace.android.agent.conf;

public final class Configuration {
    public final AgentMode mode;
    public final String applicationId;
    public final String beaconUrl;
    public final ConfigurationPreset preset;

    Configuration(AgentMode mode, String applicationId, String beaconUrl, ConfigurationPreset preset) {
        this.mode = mode;
        this.applicationId = applicationId;
        this.beaconUrl = beaconUrl;
        this.preset = preset;
    }
}

// Stand-in for the agent library's configuration builder; the plugin hands the preset to the
// three-argument constructor.
package com.dynatrace.android.agent.conf;

public class ConfigurationBuilder {
    private final AgentMode mode;
    private final String applicationId;
    private final String beaconUrl;
    private final ConfigurationPreset preset;

    ConfigurationBuilder(AgentMode mode, String applicationId, String beaconUrl) {
        this(mode, applicationId, beaconUrl, null);
    }

    ConfigurationBuilder(AgentMode mode, String applicationId, String beaconUrl, ConfigurationPreset preset) {
        this.mode = mode;
        this.applicationId = applicationId;
        this.beaconUrl = beaconUrl;
        this.preset = preset;
    }

    public Configuration buildConfiguration() {
        return new Configuration(mode, applicationId, beaconUrl, preset);
    }
}

// Stand-in for the agent library's configuration factory, whose body the plugin replaces.
package com.dynatrace.android.agent.conf;

public final class ConfigurationFactory {
    public static Configuration getConfiguration() {
        return ConfigurationPreset.generateImproperConfiguration();
    }
}

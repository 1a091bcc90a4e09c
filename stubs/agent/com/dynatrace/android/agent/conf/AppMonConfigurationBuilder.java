// Stand-in for the agent library's builder of a configuration with an agent path.
package com.dynatrace.android.agent.conf;

public class AppMonConfigurationBuilder extends ConfigurationBuilder {
    public AppMonConfigurationBuilder(String applicationId, String agentPath) {
        super(AgentMode.APP_MON, applicationId, agentPath);
    }
}

/*
 * Holds the agent start settings: an enabled flag, on by default, and three strings for
 * application id, beacon URL and agent path that stay null until set. Nothing here checks the
 * strings. The copy constructor copies the references, and equals uses null-safe comparison, so
 * two unset instances are equal.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.Objects;

public class StartOptions implements Serializable {
  private boolean enabled;
  private String applicationId;
  private String beaconUrl;
  private String agentPath;

  public StartOptions() {
    // Null marks an unset string, so readers of the getters must handle it.
    this(true, null, null, null);
  }

  StartOptions(final StartOptions source) {
    this(source.enabled, source.applicationId, source.beaconUrl, source.agentPath);
  }

  StartOptions(
      final boolean enabled,
      final String applicationId,
      final String beaconUrl,
      final String agentPath) {
    this.enabled = enabled;
    this.applicationId = applicationId;
    this.beaconUrl = beaconUrl;
    this.agentPath = agentPath;
  }

  public void enabled(final boolean enabled) {
    this.enabled = enabled;
  }

  public void applicationId(final String applicationId) {
    this.applicationId = applicationId;
  }

  public void beaconUrl(final String beaconUrl) {
    this.beaconUrl = beaconUrl;
  }

  public void agentPath(final String agentPath) {
    this.agentPath = agentPath;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public String getApplicationId() {
    return applicationId;
  }

  public String getBeaconUrl() {
    return beaconUrl;
  }

  public String getAgentPath() {
    return agentPath;
  }

  @Override
  public boolean equals(final Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof StartOptions)) {
      return false;
    }
    final StartOptions that = (StartOptions) other;
    // Objects.equals treats two nulls as equal and a null against a value as different.
    return enabled == that.enabled
        && Objects.equals(applicationId, that.applicationId)
        && Objects.equals(beaconUrl, that.beaconUrl)
        && Objects.equals(agentPath, that.agentPath);
  }

  /**
   * Each string is wrapped in single quotes, so an unset value prints as 'null'.
   */
  @Override
  public String toString() {
    return "StartOptions{"
        + "enabled="
        + enabled
        + ", applicationId='"
        + applicationId
        + '\''
        + ", beaconUrl='"
        + beaconUrl
        + '\''
        + ", agentPath='"
        + agentPath
        + '\''
        + '}';
  }
}

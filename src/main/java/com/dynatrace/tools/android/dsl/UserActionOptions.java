/*
 * Holds user action settings: an enabled flag, a timeout, a maximum duration, whether empty
 * actions are kept, and nested sensor settings configured through a build-script block. Defaults
 * are enabled, 500, 60000 and empty actions on. The two integers are stored exactly as given, with
 * no range check on zero or negative values. The copy constructor builds a new UserActionSensors,
 * so a copy's sensors are independent.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.Objects;

import org.gradle.api.Action;
import org.gradle.internal.reflect.Instantiator;

public class UserActionOptions implements Serializable {
  private boolean enabled;
  private int timeout;
  private int maxDuration;
  private boolean emptyActions;
  private UserActionSensors sensors;

  public UserActionOptions(final Instantiator instantiator) {
    // Argument order is enabled, timeout, maxDuration, emptyActions, sensors; the two ints sit
    // side by side, so swapping them would still compile.
    this(
        true, 500, 60000, true, instantiator.newInstance(UserActionSensors.class));
  }

  /**
   * Primitives are copied by value, and the sensors go through UserActionSensors' copy constructor
   * rather than being shared.
   */
  UserActionOptions(final UserActionOptions source) {
    this(
        source.enabled,
        source.timeout,
        source.maxDuration,
        source.emptyActions,
        new UserActionSensors(source.sensors));
  }

  UserActionOptions(
      final boolean enabled,
      final int timeout,
      final int maxDuration,
      final boolean emptyActions,
      final UserActionSensors sensors) {
    this.enabled = enabled;
    this.timeout = timeout;
    this.maxDuration = maxDuration;
    this.emptyActions = emptyActions;
    this.sensors = sensors;
  }

  public void enabled(final boolean enabled) {
    this.enabled = enabled;
  }

  public void timeout(final int timeout) {
    this.timeout = timeout;
  }

  public void maxDuration(final int maxDuration) {
    this.maxDuration = maxDuration;
  }

  public void emptyActions(final boolean emptyActions) {
    this.emptyActions = emptyActions;
  }

  /**
   * The block configures the existing sensors object in place rather than replacing it.
   */
  public void sensors(final Action<? super UserActionSensors> action) {
    action.execute(sensors);
  }

  public boolean isEnabled() {
    return enabled;
  }

  public int getTimeout() {
    return timeout;
  }

  public int getMaxDuration() {
    return maxDuration;
  }

  public boolean isEmptyActions() {
    return emptyActions;
  }

  public UserActionSensors getSensors() {
    return sensors;
  }

  @Override
  public boolean equals(final Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof UserActionOptions)) {
      return false;
    }
    final UserActionOptions that = (UserActionOptions) other;
    // All five fields must match, with the sensors compared through their own equals.
    return enabled == that.enabled
        && timeout == that.timeout
        && maxDuration == that.maxDuration
        && emptyActions == that.emptyActions
        && Objects.equals(sensors, that.sensors);
  }

  @Override
  public String toString() {
    return "UserActionOptions{"
        + "enabled="
        + enabled
        + ", timeout="
        + timeout
        + ", maxDuration="
        + maxDuration
        + ", emptyActions="
        + emptyActions
        + ", sensors="
        + sensors
        + '}';
  }
}

/*
 * Holds the lifecycle switch, on by default, and a nested sensor settings object that a
 * build-script block configures in place. The public constructor creates the sensors through the
 * instantiator. The copy constructor builds a new LifecycleSensors from the source's values, so a
 * copy's sensors are independent.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.Objects;

import org.gradle.api.Action;
import org.gradle.internal.reflect.Instantiator;

public class LifecycleOptions implements Serializable {
  private boolean enabled;
  private LifecycleSensors sensors;

  public LifecycleOptions(final Instantiator instantiator) {
    this(true, instantiator.newInstance(LifecycleSensors.class));
  }

  LifecycleOptions(final LifecycleOptions source) {
    this(source.enabled, new LifecycleSensors(source.sensors));
  }

  LifecycleOptions(final boolean enabled, final LifecycleSensors sensors) {
    this.enabled = enabled;
    this.sensors = sensors;
  }

  public void enabled(final boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * The block mutates the existing sensors object; running it twice applies both blocks to the
   * same instance.
   */
  public void sensors(final Action<? super LifecycleSensors> action) {
    action.execute(sensors);
  }

  public boolean isEnabled() {
    return enabled;
  }

  public LifecycleSensors getSensors() {
    return sensors;
  }

  @Override
  public boolean equals(final Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof LifecycleOptions)) {
      return false;
    }
    final LifecycleOptions that = (LifecycleOptions) other;
    // The nested part is compared through LifecycleSensors.equals.
    return enabled == that.enabled && Objects.equals(sensors, that.sensors);
  }

  @Override
  public String toString() {
    return "LifecycleOptions{" + "enabled=" + enabled + ", sensors=" + sensors + '}';
  }
}

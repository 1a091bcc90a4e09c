/*
 * Holds three lifecycle sensor flags: application and activity are on by default, and fragment is
 * off. The fragment setter accepts only false, so the build script cannot switch fragments on,
 * although the constructors take any value.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;

import org.gradle.api.GradleException;

public class LifecycleSensors implements Serializable {
  private boolean application;
  private boolean activity;
  private boolean fragment;

  public LifecycleSensors() {
    this(true, true, false);
  }

  /**
   * Public because LifecycleOptions' copy constructor uses it.
   */
  public LifecycleSensors(final LifecycleSensors source) {
    this(source.application, source.activity, source.fragment);
  }

  public LifecycleSensors(
      final boolean application, final boolean activity, final boolean fragment) {
    this.application = application;
    this.activity = activity;
    this.fragment = fragment;
  }

  public void application(final boolean application) {
    this.application = application;
  }

  public void activity(final boolean activity) {
    this.activity = activity;
  }

  /**
   * A true argument throws before the assignment, so the stored value is unchanged; false is
   * stored.
   */
  public void fragment(final boolean fragment) {
    if (fragment) {
      throw new GradleException("Fragment instrumentation is not available in this version");
    }
    this.fragment = fragment;
  }

  public boolean isApplication() {
    return application;
  }

  public boolean isActivity() {
    return activity;
  }

  public boolean isFragment() {
    return fragment;
  }

  /**
   * True when at least one flag is set. For example, with the defaults and both application(false)
   * and activity(false), this gives false because fragment stays off.
   */
  boolean hasActiveSensors() {
    return application || activity || fragment;
  }

  @Override
  public boolean equals(final Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof LifecycleSensors)) {
      return false;
    }
    final LifecycleSensors that = (LifecycleSensors) other;
    return application == that.application && activity == that.activity && fragment == that.fragment;
  }

  @Override
  public String toString() {
    return "LifecycleSensors{"
        + "application="
        + application
        + ", activity="
        + activity
        + ", fragment="
        + fragment
        + '}';
  }
}

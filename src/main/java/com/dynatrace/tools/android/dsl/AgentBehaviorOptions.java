/*
 * Holds a single mutable flag for startup load balancing that defaults to false. The build script
 * sets it through a setter named after the property. The package-private copy constructor gives an
 * independent instance, and equals compares the flag.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;

public class AgentBehaviorOptions implements Serializable {
  private boolean startupLoadBalancing;

  public AgentBehaviorOptions() {
    this(false);
  }

  /**
   * Copies the primitive flag, so later changes to either instance do not affect the other.
   */
  AgentBehaviorOptions(final AgentBehaviorOptions source) {
    this(source.startupLoadBalancing);
  }

  AgentBehaviorOptions(final boolean startupLoadBalancing) {
    this.startupLoadBalancing = startupLoadBalancing;
  }

  public void startupLoadBalancing(final boolean startupLoadBalancing) {
    this.startupLoadBalancing = startupLoadBalancing;
  }

  public boolean isStartupLoadBalancing() {
    return startupLoadBalancing;
  }

  @Override
  public boolean equals(final Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof AgentBehaviorOptions)) {
      return false;
    }
    final AgentBehaviorOptions that = (AgentBehaviorOptions) other;
    return startupLoadBalancing == that.startupLoadBalancing;
  }

  @Override
  public String toString() {
    return "AgentBehaviorOptions{" + "startupLoadBalancing=" + startupLoadBalancing + '}';
  }
}

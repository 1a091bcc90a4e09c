/*
 * Holds the hybrid switch, off by default, and a list of domain strings that the setters only ever
 * append to. The copy constructor gives the copy its own list. equals compares the flag and the
 * lists element by element in order.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class HybridOptions implements Serializable {
  private boolean enabled;
  private List<String> domains;

  public HybridOptions() {
    this(false, new ArrayList<>());
  }

  HybridOptions(final HybridOptions source) {
    this(source.enabled, new ArrayList<>(source.domains));
  }

  HybridOptions(final boolean enabled, final List<String> domains) {
    this.enabled = enabled;
    this.domains = domains;
  }

  public void enabled(final boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Both overloads append, keeping order and duplicates; nothing here clears the list.
   */
  public void domains(final String domain) {
    domains.add(domain);
  }

  public void domains(final String... domains) {
    this.domains.addAll(Arrays.asList(domains));
  }

  public boolean isEnabled() {
    return enabled;
  }

  /**
   * Returns the live list rather than a copy.
   */
  public List<String> getDomains() {
    return domains;
  }

  @Override
  public boolean equals(final Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof HybridOptions)) {
      return false;
    }
    final HybridOptions that = (HybridOptions) other;
    return enabled == that.enabled && Objects.equals(domains, that.domains);
  }

  @Override
  public String toString() {
    return "HybridOptions{" + "enabled=" + enabled + ", domains=" + domains + '}';
  }
}

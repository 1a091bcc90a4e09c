/*
 * Holds four debug switches: certificate validation is on by default, while agent logging, byte
 * code verification and fail-on-warnings are off. Setters use the bare property name for the
 * build-script syntax, and is-prefixed getters read the values back. The package-private copy
 * constructor duplicates all four, and equals compares them field by field.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;

public class DebugOptions implements Serializable {
  private boolean certificateValidation;
  private boolean agentLogging;
  private boolean byteCodeVerification;
  private boolean failOnWarnings;

  public DebugOptions() {
    // Argument order follows the four-argument constructor: certificateValidation, agentLogging,
    // byteCodeVerification, failOnWarnings. Since all are booleans, swapping two would compile and
    // silently change the defaults.
    this(true, false, false, false);
  }

  /**
   * All fields are primitives, so the copy shares no state with its source.
   */
  DebugOptions(final DebugOptions source) {
    this(
        source.certificateValidation,
        source.agentLogging,
        source.byteCodeVerification,
        source.failOnWarnings);
  }

  DebugOptions(
      final boolean certificateValidation,
      final boolean agentLogging,
      final boolean byteCodeVerification,
      final boolean failOnWarnings) {
    this.certificateValidation = certificateValidation;
    this.agentLogging = agentLogging;
    this.byteCodeVerification = byteCodeVerification;
    this.failOnWarnings = failOnWarnings;
  }

  public void certificateValidation(final boolean certificateValidation) {
    this.certificateValidation = certificateValidation;
  }

  public void agentLogging(final boolean agentLogging) {
    this.agentLogging = agentLogging;
  }

  public void byteCodeVerification(final boolean byteCodeVerification) {
    this.byteCodeVerification = byteCodeVerification;
  }

  public void failOnWarnings(final boolean failOnWarnings) {
    this.failOnWarnings = failOnWarnings;
  }

  public boolean isCertificateValidation() {
    return certificateValidation;
  }

  public boolean isAgentLogging() {
    return agentLogging;
  }

  public boolean isByteCodeVerification() {
    return byteCodeVerification;
  }

  public boolean isFailOnWarnings() {
    return failOnWarnings;
  }

  @Override
  public boolean equals(final Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof DebugOptions)) {
      return false;
    }
    final DebugOptions that = (DebugOptions) other;
    // Equality requires all four flags to match, in the same order that toString prints them.
    return certificateValidation == that.certificateValidation
        && agentLogging == that.agentLogging
        && byteCodeVerification == that.byteCodeVerification
        && failOnWarnings == that.failOnWarnings;
  }

  @Override
  public String toString() {
    return "DebugOptions{"
        + "certificateValidation="
        + certificateValidation
        + ", agentLogging="
        + agentLogging
        + ", byteCodeVerification="
        + byteCodeVerification
        + ", failOnWarnings="
        + failOnWarnings
        + '}';
  }
}

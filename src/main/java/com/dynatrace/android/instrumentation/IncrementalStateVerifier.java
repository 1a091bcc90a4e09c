package com.dynatrace.android.instrumentation;

import java.util.List;
import java.util.Objects;

/**
 * This interface describes a function which verifies the incremental state.
 */
@FunctionalInterface
public interface IncrementalStateVerifier {

  /**
   * Verifies the incremental state, returns true if it is valid, false otherwise.
   */
  boolean verify(String className, List<String> sensorKeys);

  /**
   * Short-circuits: if this verifier returns false, after is never called for that class.
   */
  default IncrementalStateVerifier andThen(IncrementalStateVerifier after) {
    Objects.requireNonNull(after);
    return (String className, List<String> sensorKeys) -> verify(className, sensorKeys)
        && after.verify(className, sensorKeys);
  }
}

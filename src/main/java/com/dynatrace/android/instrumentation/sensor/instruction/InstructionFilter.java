/*
 * Predicate that picks matched call instructions by owner, name and descriptor.
 */
package com.dynatrace.android.instrumentation.sensor.instruction;

/** Match method instructions. */
@FunctionalInterface
public interface InstructionFilter {
  boolean matchInstruction(Class<?> owner, String name, String desc);
}

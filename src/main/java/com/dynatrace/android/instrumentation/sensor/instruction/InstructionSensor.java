package com.dynatrace.android.instrumentation.sensor.instruction;

/** Composition of {@link InstructionFilter} and {@link InstructionTransformation} for
 * instrumentation of certain method calls.
 */
public interface InstructionSensor extends InstructionFilter, InstructionTransformation {
}

package com.dynatrace.android.instrumentation.sensor.method;

/** Composition of {@link MethodFilter} and {@link MethodTransformation} for
 * instrumentation of certain methods. */
public interface MethodSensor extends MethodFilter, MethodTransformation {
}

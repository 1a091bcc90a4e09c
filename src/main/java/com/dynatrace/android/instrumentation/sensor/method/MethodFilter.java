package com.dynatrace.android.instrumentation.sensor.method;

/** Method filter of a certain method. */
@FunctionalInterface
public interface MethodFilter {
  /**
   * isLambda lets filters treat the synthetic methods made for lambdas differently.
   */
  boolean matchMethod(Class<?> clazz,
                      String methodName,
                      String methodDesc,
                      boolean isLambda);
}

/*
 * Decides from class name, method name and descriptor whether to exclude a method.
 */
package com.dynatrace.android.instrumentation.filter;

@FunctionalInterface
public interface MethodLevelFilter {
    boolean filter(String className, String methodName, String methodDescription);
}

/*
 * Returns true when the class with the given name should be excluded.
 */
package com.dynatrace.android.instrumentation.filter;

@FunctionalInterface
public interface ClassLevelFilter {
    boolean filter(String className);
}

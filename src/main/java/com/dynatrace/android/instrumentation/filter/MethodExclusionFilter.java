/*
 * Concatenates class name, a dot and the method name, then compares the result with the stored
 * string. The descriptor is ignored, so every overload matches.
 */
package com.dynatrace.android.instrumentation.filter;

public class MethodExclusionFilter implements MethodLevelFilter {
    private String filter;
    public MethodExclusionFilter(String methodName) {
        this.filter = methodName;
    }

    @Override
    public boolean filter(String fullClassName, String methodName, String methodDescription) {
        String fullMethodName = fullClassName + '.' + methodName;
        return fullMethodName.equals(filter);
    }
}

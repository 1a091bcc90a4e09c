/*
 * Matches the exact class name or any name that starts with it plus "$". For example, "a.B"
 * matches "a.B$C" but not "a.BC".
 */
package com.dynatrace.android.instrumentation.filter;

public class ClassExclusionFilter implements ClassLevelFilter {

    private String filterPattern;
    private String innerClassPattern;
    public ClassExclusionFilter(String className) {
        filterPattern = className;
        innerClassPattern = className + "$";
    }

    @Override
    public boolean filter(String className) {
        return className.equals(filterPattern) || className.startsWith(innerClassPattern);
    }
}

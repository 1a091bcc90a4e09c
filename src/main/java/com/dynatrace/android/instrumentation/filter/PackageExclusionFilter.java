/*
 * A dot is appended to the package name. For example, "a.b" matches "a.b.C" and "a.b.c.D" but not
 * "a.bc.D".
 */
package com.dynatrace.android.instrumentation.filter;

public class PackageExclusionFilter implements ClassLevelFilter {
    private String filterPattern;
    public PackageExclusionFilter(String packageName) {
        this.filterPattern = packageName + ".";
    }

    @Override
    public boolean filter(String className) {
        return className.startsWith(filterPattern);
    }
}

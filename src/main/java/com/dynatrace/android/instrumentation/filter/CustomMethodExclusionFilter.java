/*
 * Excludes a method only when all three regexes match their inputs: the class name, the method
 * name and the descriptor.
 */
package com.dynatrace.android.instrumentation.filter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomMethodExclusionFilter implements MethodLevelFilter {

    private Pattern classPattern;
    private Pattern methodPattern;
    private Pattern descPattern;

    public CustomMethodExclusionFilter(String classRegex, String methodRegex, String descRegex) {
        classPattern = Pattern.compile(classRegex);
        methodPattern = Pattern.compile(methodRegex);
        descPattern = Pattern.compile(descRegex);
    }

    @Override
    public boolean filter(String className, String methodName, String methodDescription) {
        Matcher classMatcher = classPattern.matcher(className);
        Matcher methodMatcher = methodPattern.matcher(methodName);
        Matcher descMatcher = descPattern.matcher(methodDescription);
        // Each find matches a substring, so "get" matches "getName" and "target"; the &&
        // evaluation stops at the first regex that does not match.
        return classMatcher.find() && methodMatcher.find() && descMatcher.find();
    }
}

/*
 * Uses find, so the regex may match anywhere in the class name. For example, "Foo" matches
 * "x.FooBar"; anchors are needed to require a whole-name match.
 */
package com.dynatrace.android.instrumentation.filter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CustomClassExclusionFilter implements ClassLevelFilter {

    private Pattern classPattern;

    public CustomClassExclusionFilter(String classRegex) {
        classPattern = Pattern.compile(classRegex);
    }

    @Override
    public boolean filter(String className) {
        Matcher classMatcher = classPattern.matcher(className);
        return classMatcher.find();
    }
}

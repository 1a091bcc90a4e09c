/*
 * Holds the exclusion rules used during instrumentation: class filters supplied through the
 * constructor, class-file filters added afterwards, method filters, and a list of mandatory class
 * names that overrides them. filterClass checks both class-filter lists, filterMethod checks the
 * method filters, and both record each exclusion they make. filterInvokeInstruction checks the
 * constructor's class filters and the method filters but records nothing. The lists passed to the
 * constructor are held as they are and added to later, so they must be mutable.
 */
package com.dynatrace.android.instrumentation.filter;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExclusionManager {

    private static final Logger logger = LoggerFactory.getLogger("ExclusionManager");
    private List<MethodLevelFilter> methodFilter;
    private List<ClassLevelFilter> classFilter;
    private List<ClassLevelFilter> classFileFilter;
    /**
     * Exact dotted class names that are never excluded; checking them means a linear search of the
     * list.
     */
    private final List<String> alwaysIncludeClasses = new ArrayList<>();
    /**
     * A TreeSet keeps the report entries sorted and drops repeated entries.
     */
    private Set<String> exclusionReport;

    public ExclusionManager(List<ClassLevelFilter> classFilter, List<MethodLevelFilter> methodFilter) {
        this.classFilter = classFilter;
        this.methodFilter = methodFilter;
        classFileFilter = new ArrayList<>();
        exclusionReport = new TreeSet<>();
    }

    public void addMandatoryClasses(List<String> mandatoryClasses) {
        alwaysIncludeClasses.addAll(mandatoryClasses);
    }

    public void addClassFilter(List<ClassLevelFilter> excludeClasses) {
        this.classFilter.addAll(excludeClasses);
    }

    public void addClassFileFilter(List<ClassLevelFilter> excludeClasses) {
        this.classFileFilter.addAll(excludeClasses);
    }

    /**
     * Stops at the first matching filter. The mandatory list is consulted only after some filter
     * has matched.
     */
    public boolean filterClass(String className) {
        Optional<ClassLevelFilter> result = Stream.concat(classFileFilter.stream(), classFilter.stream())
                .filter(filter -> filter.filter(className)).findFirst();
        if (result.isPresent() && !alwaysIncludeClasses.contains(className)) {
            logExclusion("class", className);
            return true;
        }
        return false;
    }

    /**
     * The first matching filter decides the result. If the class is mandatory, it returns false
     * without logging anything.
     */
    public boolean filterMethod(String className, String methodName, String methodDescription) {
        for (MethodLevelFilter excludeFilter : methodFilter) {
            if (excludeFilter.filter(className, methodName, methodDescription)) {
                if (alwaysIncludeClasses.contains(className)) {
                    return false;
                }
                logExclusion("method", className + '#' + methodName + methodDescription);
                return true;
            }
        }

        return false;
    }

    /**
     * Excludes a call target when a constructor-supplied class filter or a method filter matches
     * and the class is not mandatory. Class-file filters are not consulted here.
     */
    public boolean filterInvokeInstruction(String className, String methodName, String methodDescription) {
        boolean shouldExclude = false;
        for (ClassLevelFilter filter : classFilter) {
            if (filter.filter(className)) {
                shouldExclude = true;
                break;
            }
        }

        if (!shouldExclude) {
            for (MethodLevelFilter excludeFilter : methodFilter) {
                if (excludeFilter.filter(className, methodName, methodDescription)) {
                    shouldExclude = true;
                    break;
                }
            }
        }

        return shouldExclude && !alwaysIncludeClasses.contains(className);
    }

    private void logExclusion(String type, String name) {
        logger.debug("excluded {} from instrumentation", name);
        exclusionReport.add(type + ": " + name);
    }

    public Set<String> getExclusionReport() {
        return exclusionReport;
    }
}

/*
 * Describes one custom exclusion filter by patterns for class name, method name and method
 * descriptor, each defaulting to ".*". A filter whose method name and descriptor both stay at that
 * default counts as class-level. Any other filter is method-level, and ExcludeOptions uses this to
 * route it.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.Objects;

public class ExcludeFilterOptions implements Serializable {
  /**
   * Only this exact string counts as "unrestricted"; a different pattern with the same effect is
   * not recognized as one.
   */
  private static final String WILDCARD = ".*";

  private String className;
  private String methodName;
  private String methodDescription;

  public ExcludeFilterOptions() {
    this(WILDCARD, WILDCARD, WILDCARD);
  }

  /**
   * Copies the three string references; strings are immutable, so the copy stays independent.
   */
  ExcludeFilterOptions(final ExcludeFilterOptions source) {
    this(source.className, source.methodName, source.methodDescription);
  }

  ExcludeFilterOptions(
      final String className, final String methodName, final String methodDescription) {
    this.className = className;
    this.methodName = methodName;
    this.methodDescription = methodDescription;
  }

  /**
   * The class name is not examined. For example, className "a.B" with the defaults is class-level,
   * while also setting methodName "run" makes it method-level even though the descriptor is still
   * ".*".
   */
  public boolean isClassLevelFilter() {
    return WILDCARD.equals(methodName) && WILDCARD.equals(methodDescription);
  }

  public String getClassName() {
    return className;
  }

  public void className(final String classNameFilter) {
    this.className = classNameFilter;
  }

  public String getMethodName() {
    return methodName;
  }

  public void methodName(final String methodNameFilter) {
    this.methodName = methodNameFilter;
  }

  public String getMethodDescription() {
    return methodDescription;
  }

  public void methodDescription(final String methodDescriptionFilter) {
    this.methodDescription = methodDescriptionFilter;
  }

  @Override
  public boolean equals(final Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof ExcludeFilterOptions)) {
      return false;
    }
    final ExcludeFilterOptions that = (ExcludeFilterOptions) other;
    return Objects.equals(className, that.className)
        && Objects.equals(methodName, that.methodName)
        && Objects.equals(methodDescription, that.methodDescription);
  }

  @Override
  public String toString() {
    return "ExcludeFilterOptions{"
        + "className='"
        + className
        + '\''
        + ", methodName='"
        + methodName
        + '\''
        + ", methodDescription='"
        + methodDescription
        + '\''
        + '}';
  }
}

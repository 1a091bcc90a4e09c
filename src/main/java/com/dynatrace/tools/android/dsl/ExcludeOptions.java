/*
 * Collects exclusions from the build script (package, class and method name lists plus custom
 * filter blocks) and converts them into the instrumentation library's filter objects. Packages and
 * classes become class-level filters and methods become method-level ones. Each custom filter goes
 * to exactly one side, decided by isClassLevelFilter. The instantiator is set only by the public
 * constructor and is transient, so filter() needs an instance built that way.
 */
package com.dynatrace.tools.android.dsl;

import com.dynatrace.android.instrumentation.filter.ClassExclusionFilter;
import com.dynatrace.android.instrumentation.filter.ClassLevelFilter;
import com.dynatrace.android.instrumentation.filter.CustomClassExclusionFilter;
import com.dynatrace.android.instrumentation.filter.CustomMethodExclusionFilter;
import com.dynatrace.android.instrumentation.filter.MethodExclusionFilter;
import com.dynatrace.android.instrumentation.filter.MethodLevelFilter;
import com.dynatrace.android.instrumentation.filter.PackageExclusionFilter;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.stream.Collectors;

import org.gradle.api.Action;
import org.gradle.internal.reflect.Instantiator;

public class ExcludeOptions implements Serializable {
  private List<String> packages;
  private List<String> classes;
  private List<String> methods;
  private List<ExcludeFilterOptions> filters;
  /**
   * Serialization skips this field, and the package-private constructors never set it, so copies
   * carry null here.
   */
  private transient Instantiator instantiator = null;

  public ExcludeOptions(Instantiator instantiator) {
    this(new ArrayList<>(), new ArrayList<>(), new ArrayList<>(), new ArrayList<>());
    this.instantiator = instantiator;
  }

  /**
   * New string lists, plus each filter copied through its own copy constructor, so editing the
   * copy leaves the source unchanged.
   */
  ExcludeOptions(final ExcludeOptions source) {
    this(
        new ArrayList<>(source.packages),
        new ArrayList<>(source.classes),
        new ArrayList<>(source.methods),
        source.filters.stream().map(ExcludeFilterOptions::new).collect(Collectors.toList()));
  }

  /**
   * Stores the given lists without copying them; the other constructors always pass fresh ones.
   */
  ExcludeOptions(
      final List<String> packages,
      final List<String> classes,
      final List<String> methods,
      final List<ExcludeFilterOptions> filters) {
    this.packages = packages;
    this.classes = classes;
    this.methods = methods;
    this.filters = filters;
  }

  /**
   * With one argument Java picks this overload over the varargs one; both append and keep
   * duplicates.
   */
  public void packages(String _package) {
    packages.add(_package);
  }

  public void packages(String... packages) {
    this.packages.addAll(Arrays.asList(packages));
  }

  public void classes(String _class) {
    classes.add(_class);
  }

  public void classes(String... classes) {
    this.classes.addAll(Arrays.asList(classes));
  }

  public void methods(String method) {
    methods.add(method);
  }

  public void methods(String... methods) {
    this.methods.addAll(Arrays.asList(methods));
  }

  /**
   * The new filter starts with all three patterns at the wildcard, and the block edits it before
   * it is appended. A block that sets only className yields a class-level filter.
   */
  public void filter(Action<? super ExcludeFilterOptions> action) {
    ExcludeFilterOptions excludeFilterOptions =
        instantiator.newInstance(ExcludeFilterOptions.class);
    action.execute(excludeFilterOptions);
    filters.add(excludeFilterOptions);
  }

  public List<String> getPackages() {
    return packages;
  }

  public List<String> getClasses() {
    return classes;
  }

  public List<String> getMethods() {
    return methods;
  }

  /**
   * Returns the live list, so changes by the caller alter this object.
   */
  public List<ExcludeFilterOptions> getFilter() {
    return filters;
  }

  /**
   * Output order is package filters, then class filters, then class-level custom filters in
   * declaration order. The local list shadows the field, which is why the loop below uses
   * this.filters. Null package or class lists are skipped.
   */
  List<ClassLevelFilter> getClassLevelFilter() {
    final List<ClassLevelFilter> filters = new ArrayList<>();
    if (packages != null) {
      for (final String packageFilterStr : packages) {
        filters.add(new PackageExclusionFilter(packageFilterStr));
      }
    }

    if (classes != null) {
      for (final String classFilterStr : classes) {
        filters.add(new ClassExclusionFilter(classFilterStr));
      }
    }

    // For example, a filter with className "a.B" and default method parts becomes
    // CustomClassExclusionFilter("a.B").
    for (final ExcludeFilterOptions excludeFilterOptions : this.filters) {
      if (excludeFilterOptions.isClassLevelFilter()) {
        filters.add(new CustomClassExclusionFilter(excludeFilterOptions.getClassName()));
      }
    }

    return filters;
  }

  /**
   * For example, methods ["foo"] plus a filter with className "a.B" and methodName "run" gives
   * MethodExclusionFilter("foo") followed by CustomMethodExclusionFilter("a.B", "run", ".*").
   */
  List<MethodLevelFilter> getMethodLevelFilter() {
    final List<MethodLevelFilter> filters = new ArrayList<>();

    if (methods != null) {
      for (final String methodFilterStr : methods) {
        filters.add(new MethodExclusionFilter(methodFilterStr));
      }
    }

    for (final ExcludeFilterOptions excludeFilterOptions : this.filters) {
      if (!excludeFilterOptions.isClassLevelFilter()) {
        filters.add(
            new CustomMethodExclusionFilter(
                excludeFilterOptions.getClassName(),
                excludeFilterOptions.getMethodName(),
                excludeFilterOptions.getMethodDescription()));
      }
    }

    return filters;
  }

  @Override
  public boolean equals(final Object other) {
    if (this == other) {
      return true;
    }
    if (!(other instanceof ExcludeOptions)) {
      return false;
    }
    final ExcludeOptions that = (ExcludeOptions) other;
    // The instantiator is left out, so a copy equals its source.
    return Objects.equals(packages, that.packages)
        && Objects.equals(classes, that.classes)
        && Objects.equals(methods, that.methods)
        && Objects.equals(filters, that.filters);
  }

  @Override
  public String toString() {
    return "ExcludeOptions{"
        + "packages="
        + packages
        + ", classes="
        + classes
        + ", methods="
        + methods
        + ", filters="
        + filters
        + '}';
  }
}

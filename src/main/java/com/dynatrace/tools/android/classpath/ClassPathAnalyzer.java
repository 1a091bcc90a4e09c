/*
 * Checks a given class loader for specific classes and reads an agent version string by
 * reflection. Class presence is tested by loading without running static initializers, while the
 * version lookup initializes its class and calls a static method. Lookup failures become false or
 * null instead of exceptions.
 */
package com.dynatrace.tools.android.classpath;

import java.lang.reflect.Method;

public class ClassPathAnalyzer {
  private ClassLoader classLoader;

  public ClassPathAnalyzer(ClassLoader classLoader) {
    this.classLoader = classLoader;
  }

  /**
   * Returns true only if every name resolves; the first missing class ends the loop with false,
   * and an empty argument list gives true.
   */
  private boolean containsClasses(String... names) {
    try {
      for (String name : names) {
        // Passing false for initialize means probing runs none of the probed classes' static code.
        Class.forName(name, false, classLoader);
      }
      return true;

      // the class is not available in the class loader
    } catch (ClassNotFoundException cnfe) {
      return false;
    }
  }

  /**
   * Two separate calls make either class alone enough; a single call with both names would require
   * both to be present.
   */
  public boolean containsCompuwareAgent() {
    return containsClasses("com.compuware.android.app.Activity")
        || containsClasses("com.compuware.apm.uem.mobile.android.CompuwareUEM");
  }

  public boolean containsInstrumentationLibraries() {
    return containsClasses("com.dynatrace.android.callback.Callback");
  }

  public String determineAgentVersion() {
    try {
      Class<?> clazzAgentVersion =
          Class.forName("com.dynatrace.android.agent.Version", true, classLoader);
      Method method = clazzAgentVersion.getDeclaredMethod("getFullVersion");
      // The method is static, so the receiver is null; a missing class or method, an invocation
      // failure or a non-String result all land in the catch and give null.
      return (String) method.invoke(null);
    } catch (Exception e) {
      return null;
    }
  }
}

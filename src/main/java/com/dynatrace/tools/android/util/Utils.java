/*
 * Static helpers for plugin setup. They check that the running Gradle and Android Gradle Plugin
 * versions are supported and detect whether the older plugin's classes are loadable. They also
 * capitalize strings and call no-argument methods by reflection. A failed check stops the build
 * with a GradleException.
 */
package com.dynatrace.tools.android.util;

import com.android.builder.model.Version;
import com.dynatrace.tools.android.AGPVersion;

import org.gradle.api.GradleException;
import org.gradle.util.GradleVersion;

import java.lang.reflect.Method;

public class Utils {
  public static String capitalize(final String word) {
    // Throws on a null or empty word; for example, "debug" becomes "Debug".
    return word.substring(0, 1).toUpperCase() + word.substring(1);
  }
  
  @SuppressWarnings("unchecked")
  @Deprecated
  public static <T> T getValue(final Object object, final String methodName) throws Exception {
    // getDeclaredMethod searches only the object's own class, so an inherited method is not found
    // and NoSuchMethodException is thrown.
    Method method = object.getClass().getDeclaredMethod(methodName);
    return ((T)method.invoke(object));
  }

  public static void verifyGradleVersion() {
    if (GradleVersion.current().compareTo(GradleVersion.version("5.0")) < 0) {
      throw new GradleException("Unsupported Gradle version " + GradleVersion.current().getVersion() + " used");
    }
  }

  public static AGPVersion determineAndVerifyAGPVersion() {
    try {
      // Probing the class first turns a missing Android plugin into a clear message rather than a
      // class-loading error at the Version reference below.
      Class.forName("com.android.builder.model.Version");
    }
    catch (ClassNotFoundException ex) {
      throw new GradleException("The Dynatrace Android Gradle Plugin can only be applied to Android projects");
    }

    final AGPVersion pluginVersion = AGPVersion.determineAGPVersion(Version.ANDROID_GRADLE_PLUGIN_VERSION);
    if (pluginVersion == AGPVersion.VUNKNOWN) {
      throw new GradleException("The version of the Android Gradle Plugin you are using is not yet known to the Dynatrace Android Gradle Plugin." +
                                "  Make sure to use the latest version of the Dynatrace Android Gradle Plugin");
    }

    return pluginVersion;
  }
  
  public static boolean isOldPluginApplied() {
      try {
          Class.forName("com.dynatrace.tools.android.DynatraceAndroidPlugin");
          Class.forName("com.dynatrace.tools.android.DynatraceConfig");
          return true;
      }
      catch (Throwable e) {
          return false;
      }
  }
}

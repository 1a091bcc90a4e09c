package com.dynatrace.tools.android;

/** This class provides version information for the Dynatrace Gradle Plugin for Android. */
public final class Version {
  /**
   * The version must hold four dot separated integers; otherwise class initialization fails with
   * NumberFormatException.
   */
  private static final String version = "8.203.1.1003";
  private static final String fullVersion = version;

  private static final int major = Integer.parseInt(fullVersion.substring(0, fullVersion.indexOf('.')));
  /**
   * Takes the text between the first and second dots, so "8.203.1.1003" gives 203.
   */
  private static final int minor =
      Integer.parseInt(
          fullVersion.substring(fullVersion.indexOf('.') + 1, fullVersion.indexOf('.', fullVersion.indexOf('.') + 1)));
  /**
   * Takes the text between the second and last dots, giving 1 here; with more than four parts the
   * revision would contain dots and fail to parse.
   */
  private static final int revision = Integer.parseInt(fullVersion.substring(fullVersion.indexOf('.', fullVersion.indexOf('.') + 1) + 1, fullVersion.lastIndexOf('.')));
  private static final int buildNumber = Integer.parseInt(fullVersion.substring(fullVersion.lastIndexOf('.') + 1));

  /** @return The plugin version. */
  public static String getVersion() {
    return version;
  }

  /** @return Full version, containing major, minor, revision and build number. */
  public static String getFullVersion() {
    return fullVersion;
  }

  /** @return plugin major version. */
  public static int getMajor() {
    return major;
  }

  /** @return plugin minor version. */
  public static int getMinor() {
    return minor;
  }

  /** @return plugin revision. */
  public static int getRevision() {
    return revision;
  }

  /** @return plugin build number. */
  public static int getBuildNumber() {
    return buildNumber;
  }
}

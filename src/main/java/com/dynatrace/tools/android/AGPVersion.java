/*
 * Maps a raw Android Gradle Plugin version string to one of the known major.minor constants. It
 * rejects versions older than 3.1 and falls back to VUNKNOWN for anything it cannot match.
 */
package com.dynatrace.tools.android;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public enum AGPVersion {
    V3_1(3, 1), V3_2(3, 2), V3_3(3, 3), V3_4(3, 4), V3_5(3, 5), V3_6(3, 6),
    V4_0(4, 0), V4_1(4, 1), V4_2(4, 2), VUNKNOWN(99, 99);

	private static final Logger logger = LoggerFactory.getLogger(AGPVersion.class.getSimpleName());

	private final int major;
    private final int minor;

    AGPVersion(int major, int minor) {
        this.major = major;
        this.minor = minor;
    }

    public static AGPVersion determineAGPVersion(String rawAGPVersion) {
        AGPVersion firstValidVersion = V3_1;
        // The trailing "\\..*" requires a third part, so "4.1" alone does not match and yields
        // VUNKNOWN, while "4.1.0-alpha01" matches with major 4 and minor 1.
        Pattern pattern = Pattern.compile("(\\d+)\\.(\\d+)\\..*");
        Matcher versionMatcher = pattern.matcher(rawAGPVersion);
        versionMatcher.find();
        if (versionMatcher.matches()) {
            int major = Integer.parseInt(versionMatcher.group(1));
            int minor = Integer.parseInt(versionMatcher.group(2));
            // Only versions below 3.1 fail here: "3.0.1" throws, while "7.0.0" passes, finds no
            // constant in the loop and returns VUNKNOWN with a warning.
            if (major < firstValidVersion.major || (major == firstValidVersion.major && minor < firstValidVersion.minor)) {
                throw new RuntimeException(String.format("Your version of the Android Gradle Plugin is not supported. " +
                                "Make sure to use version %d.%d or above",
                        firstValidVersion.major, firstValidVersion.minor));
            }

            for (AGPVersion version : AGPVersion.values()) {
                if (version.major == major && version.minor == minor) {
                    return version;
                }
            }
        }
        logger.warn("Unknown Android Gradle Plugin version \"" + rawAGPVersion + "\" detected");
        return VUNKNOWN;
    }

    /**
     * True when this constant is one of the arguments; with no arguments it returns false.
     */
    public boolean isEither(AGPVersion... versions) {
        for (AGPVersion version : versions) {
            if (version == this) {
                return true;
            }
        }
        return false;
    }
}

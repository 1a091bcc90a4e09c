/*
 * Checks a VariantConfiguration before use and reports the first rule it breaks as an
 * IllegalArgumentException whose message starts with the configuration's name.
 * verifyVariantConfiguration checks the option groups in a fixed order: auto start, user actions,
 * web requests, lifecycle, exclusions, then agent behavior. It hands field checks to the private
 * helpers, so a configuration with several problems reports only the earliest. Disabled
 * configurations pass without any check.
 */
package com.dynatrace.tools.android.dsl;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.List;

public final class VerificationUtil {

    private VerificationUtil() {
    }

    /**
     * Rejects null and whitespace-only strings; "  " fails, while " x " passes and is kept
     * untrimmed.
     */
    private static void verifyStringValue(String value, String errorMsgPrefix, String property) {
        if (value == null || value.trim().isEmpty()) {
            throw new IllegalArgumentException(errorMsgPrefix + "Invalid value for property '" + property + "'");
        }
    }

    /**
     * Unlike the optional variant below, an empty list is an error here; null lists and blank
     * entries are rejected by both.
     */
    private static void verifyStringValues(List<String> values, String errorMsgPrefix, String property) {
        if (values == null) {
            throw new IllegalArgumentException(errorMsgPrefix + "Invalid value for property '" + property + "'");
        } else if (values.size() == 0) {
            throw new IllegalArgumentException(errorMsgPrefix + "Empty collection for property '" + property + "'");
        }

        verifyListContent(values, errorMsgPrefix, property);
    }

    private static void verifyOptionalStringValues(List<String> values, String errorMsgPrefix, String property) {
        if (values == null) {
            throw new IllegalArgumentException(errorMsgPrefix + "Invalid value for property '" + property + "'");
        }

        verifyListContent(values, errorMsgPrefix, property);
    }

    /**
     * Stops at the first null or blank entry.
     */
    private static void verifyListContent(List<String> values, String errorMsgPrefix, String property) {
        for (String value : values) {
            if (value == null || value.trim().isEmpty()) {
                throw new IllegalArgumentException(errorMsgPrefix + "Property '" + property + "' contains an invalid value");
            }
        }
    }

    /**
     * Both bounds are inclusive: with min 100 and max 5000, the values 100 and 5000 pass, while 99
     * and 5001 fail.
     */
    private static void verifyIntValue(int value, String errorMsgPrefix, String property, int min, int max) {
        if (value < min) {
            throw new IllegalArgumentException(errorMsgPrefix + "For property '" + property + "' values below " + min + " are not accepted");
        } else if (value > max) {
            throw new IllegalArgumentException(errorMsgPrefix + "For property '" + property + "' values above " + max + " are not accepted");
        }
    }

    /**
     * Runs the blank check first, so null never reaches the URL constructor.
     */
    private static void verifyURLValue(String urlValue, String errorMsgPrefix, String property, boolean pathRequired) {
        verifyStringValue(urlValue, errorMsgPrefix, property);
        try {
            URL url = new URL(urlValue);
            // Only http and https pass; an unknown scheme already fails in the URL constructor
            // with MalformedURLException.
            boolean protocolValid = url.getProtocol().equals("https") || url.getProtocol().equals("http");
            boolean pathValid = !pathRequired || url.getPath().length() > 0;
            boolean refValid = url.getQuery() == null && url.getRef() == null;
            if (!protocolValid || !pathValid || !refValid) {
                throw new IllegalArgumentException(errorMsgPrefix + "Invalid URL value for property '" + property + "'");
            }
        } catch (MalformedURLException e) {
            throw new IllegalArgumentException(errorMsgPrefix + "Invalid URL value for property '" + property + "'", e);
        }
    }

    public static void verifyVariantConfiguration(VariantConfiguration variantConfiguration) {
        if (!variantConfiguration.isEnabled()) {
            // no verification required if the configuration isn't enabled
            return;
        }

        String errorMsgPrefix = "Invalid configuration '" + variantConfiguration.getName() + "': ";

        StartOptions startOptions = variantConfiguration.getAutoStart();
        // With auto start off, none of applicationId, beaconUrl or agentPath may be set.
        if (!startOptions.isEnabled()) {
            if (startOptions.getApplicationId() != null || startOptions.getBeaconUrl() != null || startOptions.getAgentPath() != null) {
                throw new IllegalArgumentException(errorMsgPrefix + "The agent startup parameters must be defined via the configuration builder in the Dynatrace.startup method");
            }
        } else {
            verifyStringValue(startOptions.getApplicationId(), errorMsgPrefix, "applicationId");
            // != binds tighter than ^, so this is true only when exactly one of the two is set;
            // setting both or neither fails.
            boolean monitorPathValid = startOptions.getBeaconUrl() != null ^ startOptions.getAgentPath() != null;
            if (!monitorPathValid) {
                throw new IllegalArgumentException(errorMsgPrefix + "You have to use either the property 'beaconUrl' or 'agentPath'");
            }
            if (startOptions.getBeaconUrl() != null) {
                // beaconUrl must carry a path, while agentPath may be a bare host.
                verifyURLValue(startOptions.getBeaconUrl(), errorMsgPrefix, "beaconUrl", true);
            } else {
                verifyURLValue(startOptions.getAgentPath(), errorMsgPrefix, "agentPath", false);
            }
        }

        UserActionOptions userActionOptions = variantConfiguration.getUserActions();
        if (userActionOptions.isEnabled()) {
            UserActionSensors uaSensors = userActionOptions.getSensors();
            if (!uaSensors.hasActiveSensors()) {
                throw new IllegalArgumentException(errorMsgPrefix + "User action monitoring is enabled but all sensors are deactivated");
            }
            // timeout must lie in 100..5000 and maxDuration in 100..540000, and maxDuration may
            // not be below timeout: timeout 500 passes with maxDuration 500 and fails with 400.
            verifyIntValue(userActionOptions.getTimeout(), errorMsgPrefix, "timeout", 100, 5000);
            verifyIntValue(userActionOptions.getMaxDuration(), errorMsgPrefix, "maxDuration", 100, 540000);
            if (userActionOptions.getMaxDuration() < userActionOptions.getTimeout()) {
                throw new IllegalArgumentException(errorMsgPrefix + "Property 'maxDuration' must be greater than the property 'timeout'");
            }
        }

        WebRequestOptions webRequestOptions = variantConfiguration.getWebRequests();
        if (webRequestOptions.isEnabled()) {
            WebRequestSensors wrSensors = webRequestOptions.getSensors();
            if (!wrSensors.hasActiveSensors()) {
                throw new IllegalArgumentException(errorMsgPrefix + "Web request monitoring is enabled but all sensors are deactivated");
            }
        }

        LifecycleOptions lifecycleOptions = variantConfiguration.getLifecycle();
        if (lifecycleOptions.isEnabled()) {
            LifecycleSensors lcSensors = lifecycleOptions.getSensors();
            if (!lcSensors.hasActiveSensors()) {
                throw new IllegalArgumentException(errorMsgPrefix + "Lifecycle monitoring is enabled but all sensors are deactivated");
            }
        }

        ExcludeOptions excludeOptions = variantConfiguration.getExclude();
        // Exclusion lists may be empty but not null, and no entry may be blank.
        verifyOptionalStringValues(excludeOptions.getPackages(), errorMsgPrefix, "packages");
        verifyOptionalStringValues(excludeOptions.getClasses(), errorMsgPrefix, "classes");
        verifyOptionalStringValues(excludeOptions.getMethods(), errorMsgPrefix, "methods");
        // Every filter entry needs all three parts non-blank.
        for (ExcludeFilterOptions filterOption : excludeOptions.getFilter()) {
            verifyStringValue(filterOption.getClassName(), errorMsgPrefix, "className");
            verifyStringValue(filterOption.getMethodName(), errorMsgPrefix, "methodName");
            verifyStringValue(filterOption.getMethodDescription(), errorMsgPrefix, "methodDescription");
        }

        AgentBehaviorOptions agentBehaviorOptions = variantConfiguration.getAgentBehavior();
        // Rejects startupLoadBalancing when auto start is on and uses agentPath instead of
        // beaconUrl; with auto start off, the flag is not checked.
        if (startOptions.isEnabled() && startOptions.getBeaconUrl() == null && agentBehaviorOptions.isStartupLoadBalancing()) {
            throw new IllegalArgumentException(errorMsgPrefix + "The property 'startupLoadBalancing' is not available for AppMon");
        }
    }
}

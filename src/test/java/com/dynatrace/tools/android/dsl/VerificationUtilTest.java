/*
 * Checks VerificationUtil.verifyVariantConfiguration one rule at a time: each case starts from a
 * configuration that passes, breaks it with one change and expects an exact
 * IllegalArgumentException message. The cases cover start options, user action time limits, sensor
 * groups switched entirely off, and exclusion entries.
 */
package com.dynatrace.tools.android.dsl;

import static org.junit.Assert.assertEquals;

import org.gradle.api.Action;
import org.gradle.internal.reflect.DirectInstantiator;
import org.junit.Test;

/** VerificationUtil's checks beyond the start options that the plugin tests cover. */
public class VerificationUtilTest {
    /**
     * Verifies the baseline first, so a baseline that fails stops the test there. After the
     * change, an IllegalArgumentException must carry the message after the prefix naming 'conf'.
     * Any other exception propagates, and no exception at all raises an AssertionError.
     */
    private static void assertInvalid(String message, Action<VariantConfiguration> change) {
        VariantConfiguration configuration = new VariantConfiguration("conf", DirectInstantiator.INSTANCE);
        // The valid auto-start baseline: an application id and a beacon URL.
        configuration.autoStart(start -> {
            start.applicationId("app-id");
            start.beaconUrl("https://beacon.example.com/mbeacon");
        });
        VerificationUtil.verifyVariantConfiguration(configuration);
        change.execute(configuration);
        try {
            VerificationUtil.verifyVariantConfiguration(configuration);
        } catch (IllegalArgumentException expected) {
            assertEquals("Invalid configuration 'conf': " + message, expected.getMessage());
            return;
        }
        throw new AssertionError("accepted, expected: " + message);
    }

    @Test
    public void startOptions() {
        // A blank id, a beacon URL with a query and one with an ftp scheme are each rejected.
        assertInvalid("Invalid value for property 'applicationId'", conf -> conf.autoStart(start -> start.applicationId(" ")));
        assertInvalid("Invalid URL value for property 'beaconUrl'", conf -> conf.autoStart(start -> start.beaconUrl("https://beacon.example.com/mbeacon?x=1")));
        assertInvalid("Invalid URL value for property 'beaconUrl'", conf -> conf.autoStart(start -> start.beaconUrl("ftp://beacon.example.com/mbeacon")));
        // Disabling auto start on the baseline, whose id and URL remain set, is rejected.
        assertInvalid("The agent startup parameters must be defined via the configuration builder in the Dynatrace.startup method",
                conf -> conf.autoStart(start -> start.enabled(false)));
        // Clearing beaconUrl and setting agentPath gives an AppMon configuration, for which
        // startupLoadBalancing is rejected.
        assertInvalid("The property 'startupLoadBalancing' is not available for AppMon", conf -> {
            conf.autoStart(start -> {
                start.beaconUrl(null);
                start.agentPath("https://agent.example.com");
            });
            conf.agentBehavior(behavior -> behavior.startupLoadBalancing(true));
        });
    }

    @Test
    public void userActionLimits() {
        // Each limit is tested one step past its bound: a timeout of 99 and a maxDuration of
        // 540001.
        assertInvalid("For property 'timeout' values below 100 are not accepted", conf -> conf.userActions(actions -> actions.timeout(99)));
        assertInvalid("For property 'maxDuration' values above 540000 are not accepted", conf -> conf.userActions(actions -> actions.maxDuration(540001)));
        // 5000 and 4999 each lie within their own bounds, so only the ordering rule between them
        // can reject this.
        assertInvalid("Property 'maxDuration' must be greater than the property 'timeout'", conf -> conf.userActions(actions -> {
            actions.timeout(5000);
            actions.maxDuration(4999);
        }));
    }

    @Test
    public void monitoringWithoutSensors() {
        // Every sensor of a group is switched off while that group's monitoring stays enabled; the
        // same is done for web requests and lifecycle.
        assertInvalid("User action monitoring is enabled but all sensors are deactivated", conf -> conf.userActions(actions -> actions.sensors(sensors -> {
            sensors.click(false);
            sensors.itemClick(false);
            sensors.itemSelect(false);
            sensors.menuClick(false);
            sensors.pageChange(false);
            sensors.refresh(false);
            sensors.optionSelect(false);
        })));
        assertInvalid("Web request monitoring is enabled but all sensors are deactivated", conf -> conf.webRequests(requests -> requests.sensors(sensors -> {
            sensors.httpUrlConnection(false);
            sensors.okHttp(false);
            sensors.httpClient(false);
        })));
        assertInvalid("Lifecycle monitoring is enabled but all sensors are deactivated", conf -> conf.lifecycle(lifecycle -> lifecycle.sensors(sensors -> {
            sensors.activity(false);
            sensors.application(false);
            sensors.fragment(false);
        })));
    }

    @Test
    public void exclusions() {
        // The second package entry is blank; a filter with a class name but an empty method name
        // is rejected too.
        assertInvalid("Property 'packages' contains an invalid value", conf -> conf.exclude(exclude -> exclude.packages("a", " ")));
        assertInvalid("Invalid value for property 'methodName'", conf -> conf.exclude(exclude -> exclude.filter(filter -> {
            filter.className("a.B");
            filter.methodName("");
        })));
    }
}

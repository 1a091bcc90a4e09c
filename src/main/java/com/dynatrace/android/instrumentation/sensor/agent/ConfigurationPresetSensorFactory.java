/*
 * Builds a sensor group that matches exactly the agent's ConfigurationPreset class as loaded by a
 * given class loader and holds fifteen method sensors, one for each zero-argument getter. Each
 * sensor's transformation passes the getter's instruction list, together with the matching value
 * from the PresetConfiguration supplied at construction, to Utils.replaceGetterInstructions. All
 * getters are looked up by reflection when the group is generated, so a missing class or getter
 * makes generateConfigurationPresetSensor throw before any group is returned.
 */
package com.dynatrace.android.instrumentation.sensor.agent;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;
import com.dynatrace.android.instrumentation.util.Utils;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

public class ConfigurationPresetSensorFactory {

    /** The binary class name of the {@code ConfigurationPreset} class */
    public static final String CONFIG_PRESET_CLASS = "com.dynatrace.android.agent.conf.ConfigurationPreset";

    /**
     * Each sensor's lambda reads this field only when its transformation runs, not when the list
     * is built, and all sensors from this factory share it.
     */
    private PresetConfiguration presetConfig;

    public ConfigurationPresetSensorFactory(PresetConfiguration config) {
        presetConfig = config;
    }

    /**
     * Declared to throw Exception, so callers receive ClassNotFoundException when the preset class
     * is not visible to the loader, or NoSuchMethodException when any getter is missing.
     */
    public SensorGroup<MethodSensor> generateConfigurationPresetSensor(ClassLoader classLoader) throws Exception {
        Class configPresetClass = Class.forName(CONFIG_PRESET_CLASS, false, classLoader);

        // The matcher compares Class objects by identity instead of using isAssignableFrom. The
        // class loaded through this loader matches, but a subclass of it does not, and neither
        // does the same name loaded through a different loader.
        return new SensorGroupImpl<>(UniqueSensorKeys.CONFIGURATION_PRESET_SENSOR, other -> configPresetClass == other, getMethodList(classLoader));
    }

    /**
     * Arrays.asList returns a fixed-size list, so adding or removing sensors through getSensors
     * throws UnsupportedOperationException. The getters are looked up in the order listed, and the
     * first missing one stops the whole list.
     */
    private List<MethodSensor> getMethodList(ClassLoader classLoader) throws NoSuchMethodException, ClassNotFoundException {
        return Arrays.asList(
                new MethodSensorImpl(
                        findGetter("getGraceTime", classLoader),
                        (methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, presetConfig.graceTime)
                ),
                new MethodSensorImpl(
                        findGetter("getWaitTime", classLoader),
                        (methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, presetConfig.waitTime)
                ),
                new MethodSensorImpl(
                        findGetter("getApplicationMonitoring", classLoader),
                        (methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, presetConfig.applicationMonitoring)
                ),
                new MethodSensorImpl(
                        findGetter("getActivityMonitoring", classLoader),
                        (methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, presetConfig.activityMonitoring)
                ),
                new MethodSensorImpl(
                        findGetter("getCertificateValidation", classLoader),
                        (methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, presetConfig.certificateValidation)
                ),
                new MethodSensorImpl(
                        findGetter("getSendEmptyActions", classLoader),
                        (methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, presetConfig.sendEmptyActions)
                ),
                new MethodSensorImpl(
                        findGetter("getCrashReporting", classLoader),
                        (methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, presetConfig.crashReporting)
                ),
                new MethodSensorImpl(
                        findGetter("getWebRequestTiming", classLoader),
                        (methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, presetConfig.webRequestTiming)
                ),
                new MethodSensorImpl(
                        findGetter("getMonitoredDomains", classLoader),
                        (methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, presetConfig.monitoredDomains)
                ),
                new MethodSensorImpl(
                        findGetter("getNoSendInBg", classLoader),
                        (methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, presetConfig.noSendInBg)
                ),
                new MethodSensorImpl(
                        findGetter("getHybridApp", classLoader),
                        (methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, presetConfig.hybridApp)
                ),
                new MethodSensorImpl(
                        findGetter("getDebugLogLevel", classLoader),
                        (methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, presetConfig.debugLogLevel)
                ),
                new MethodSensorImpl(
                        findGetter("getAutoStart", classLoader),
                        (methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, presetConfig.autoStart)
                ),
                new MethodSensorImpl(
                        findGetter("getUserOptIn", classLoader),
                        (methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, presetConfig.userOptIn)
                ),
                new MethodSensorImpl(
                        findGetter("getStartupLoadBalancing", classLoader),
                        (methodNode, index) -> Utils.replaceGetterInstructions(methodNode.instructions, presetConfig.startupLoadBalancing)
                )
        );
    }

    /**
     * Loads the preset class again on every call without initializing it. For the same loader,
     * Class.forName returns the class already loaded, so every getter belongs to the Class object
     * that the matcher compares against.
     */
    private Method findGetter(String name, ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
        Class configPresetClass = Class.forName(CONFIG_PRESET_CLASS, false, classLoader);
        // getDeclaredMethod with no parameter types finds only a zero-argument method declared on
        // the preset class itself, non-public ones included, and never an inherited one.
        return configPresetClass.getDeclaredMethod(name);
    }

    /**
     * Immutable holder of the values that replace the preset getters. Each field feeds the getter
     * of the same capitalized name; for example, graceTime feeds getGraceTime.
     */
    public static class PresetConfiguration {
        public final boolean certificateValidation;
        /**
         * graceTime and waitTime reach their getters as int values. No range is checked, so a
         * negative number passes through unchanged.
         */
        public final int graceTime;
        public final int waitTime;
        public final boolean sendEmptyActions;
        public final boolean applicationMonitoring;
        public final boolean activityMonitoring;
        public final boolean crashReporting;
        public final boolean webRequestTiming;
        /**
         * The array reference is stored without a copy, so later changes the caller makes to the
         * array show up in the value passed for getMonitoredDomains. final fixes only the
         * reference, not the contents.
         */
        public final String[] monitoredDomains;
        public final boolean noSendInBg;
        public final boolean hybridApp;
        public final boolean debugLogLevel;
        public final boolean autoStart;
        public final boolean userOptIn;
        public final boolean startupLoadBalancing;

        /**
         * The parameters follow the field order, which differs from the getter order in the sensor
         * list. A mix-up in position among the many booleans is not detected.
         */
        public PresetConfiguration(boolean certificateValidation,
                                   int graceTime,
                                   int waitTime,
                                   boolean sendEmptyActions,
                                   boolean applicationMonitoring,
                                   boolean activityMonitoring,
                                   boolean crashReporting,
                                   boolean webRequestTiming,
                                   String[] monitoredDomains,
                                   boolean noSendInBg,
                                   boolean hybridApp,
                                   boolean debugLogLevel,
                                   boolean autoStart,
                                   boolean userOptIn,
                                   boolean startupLoadBalancing) {
            this.certificateValidation = certificateValidation;
            this.graceTime = graceTime;
            this.waitTime = waitTime;
            this.sendEmptyActions = sendEmptyActions;
            this.applicationMonitoring = applicationMonitoring;
            this.activityMonitoring = activityMonitoring;
            this.crashReporting = crashReporting;
            this.webRequestTiming = webRequestTiming;

            // Only monitoredDomains is checked: null is rejected with IllegalArgumentException,
            // while an empty array is accepted.
            if (monitoredDomains != null) {
                this.monitoredDomains = monitoredDomains;
            } else {
                throw new IllegalArgumentException("The value for monitoredDomains must not be null");
            }

            this.noSendInBg = noSendInBg;
            this.hybridApp = hybridApp;
            this.debugLogLevel = debugLogLevel;
            this.autoStart = autoStart;
            this.userOptIn = userOptIn;
            this.startupLoadBalancing = startupLoadBalancing;
        }
    }
}

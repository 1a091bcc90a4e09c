/*
 * Pairs an on/off switch for web request monitoring with its sensor flags, which are configured in
 * place through a DSL action; verification rejects it when it is enabled with every sensor off.
 */
package com.dynatrace.tools.android.dsl;

import java.io.Serializable;
import java.util.Objects;

import org.gradle.api.Action;
import org.gradle.internal.reflect.Instantiator;

public class WebRequestOptions implements Serializable {

    private boolean enabled;

    private WebRequestSensors sensors;

    public WebRequestOptions(Instantiator instantiator) {
        // Monitoring starts enabled, and the sensors come from Gradle's Instantiator with all
        // three on.
        this(true, instantiator.newInstance(WebRequestSensors.class));
    }

    WebRequestOptions(WebRequestOptions other) {
        // The sensors are copied flag by flag, so the copy never shares them with the original.
        this(other.enabled, new WebRequestSensors(other.sensors));
    }

    WebRequestOptions(boolean enabled, WebRequestSensors sensors) {
        this.enabled = enabled;
        this.sensors = sensors;
    }

    // DSL part
    public void enabled(boolean enabled) {
        this.enabled = enabled;
    }

    public void sensors(Action<? super WebRequestSensors> action) {
        // Runs the action on the held sensors object, so settings from repeated blocks accumulate.
        action.execute(sensors);
    }

    public boolean isEnabled() {
        return enabled;
    }

    public WebRequestSensors getSensors() {
        return sensors;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof WebRequestOptions)) return false;
        WebRequestOptions that = (WebRequestOptions) o;
        return enabled == that.enabled && Objects.equals(sensors, that.sensors);
    }

    @Override
    public String toString() {
        return "WebRequestOptions{" +
                "enabled=" + enabled +
                ", sensors=" + sensors +
                '}';
    }
}

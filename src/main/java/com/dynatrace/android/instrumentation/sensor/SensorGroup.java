package com.dynatrace.android.instrumentation.sensor;

import java.util.List;

/**
 * A group of {@link Sensor}s.
 *
 * @param <T> The type of {@link Sensor}s which can be managed by this group.
 */
public interface SensorGroup<T> {

    /**
     * Checks, if the given class is of the type, which can be handled by this {@link SensorGroup}.
     *
     * @param clazz The {@link Class}, to be checked.
     * @return {@code true}, if this group can handle the given class. Otherwise {@code false} is returned.
     */
    boolean matchClass(Class<?> clazz);

    /**
     * Returns a list of {@link Sensor}s, which are handled by this group.
     *
     * @return List of contained {@link Sensor}s.
     */
    List<T> getSensors();

    /**
     * Gets the key, which can be used to identify the contained {@link Sensor}s.
     *
     * @return A key for this group. Must be unique to all other sensor groups.
     */
    String getKey();
}

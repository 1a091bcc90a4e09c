package com.dynatrace.android.instrumentation.sensor;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/**
 * Default implementation of the {@link SensorGroup} interface.
 *
 * @param <T> The type of sensors, which are handled by this implementation.
 */
public class SensorGroupImpl<T> implements SensorGroup<T> {

    private String key;
    private Predicate<Class<?>> clazzMatcher;
    private List<T> sensors;

    /**
     * Creates a new {@link SensorGroupImpl}. The handled type is initialized by the given {@code clazz} and
     * {@code key} will be used as identification.
     *
     * @param key     The key to be used as identification.
     * @param clazz   The {@link Class}, used for initialization.
     * @param sensors All {@link Sensor}s, which can be handled by this group.
     */
    public SensorGroupImpl(String key, Class<?> clazz, List<T> sensors) {
        // The group matches the given class and every subclass or implementation of it, since the
        // test is clazz.isAssignableFrom(candidate).
        this(key, clazz::isAssignableFrom, sensors);
    }

    /**
     * Creates a new {@link SensorGroupImpl}. The handled type is initialized by the given {@code clazz} and
     * {@code key} will be used as identification.
     *
     * @param key     The key to be used as identification.
     * @param clazz   The {@link Class}, used for initialization.
     * @param sensors All {@link Sensor}s, which can be handled by this group.
     */
    public SensorGroupImpl(String key, Class<?> clazz, T ... sensors) {
        // Arrays.asList keeps the varargs array as a fixed-size list, so the returned sensor list
        // cannot grow or shrink.
        this(key, clazz, Arrays.asList(sensors));
    }

    /**
     * Creates a new {@link SensorGroupImpl}. The handled type is initialized by the given {@code clazz} and
     * {@code key} will be used as identification.
     *
     * @param key          The key to be used as identification.
     * @param clazzMatcher The method, used for matching new {@link Class}es.
     * @param sensors      All {@link Sensor}s, which can be handled by this group.
     */
    public SensorGroupImpl(String key, Predicate<Class<?>> clazzMatcher, List<T> sensors) {
        // Arguments are stored as given without null checks; a null matcher only fails later, when
        // matchClass is called.
        this.key = key;
        this.clazzMatcher = clazzMatcher;
        this.sensors = sensors;
    }

    /**
     * Creates a new {@link SensorGroupImpl}. The handled type is initialized by the given {@code clazz} and
     * {@code key} will be used as identification.
     *
     * @param key          The key to be used as identification.
     * @param clazzMatcher The method, used for matching new {@link Class}es.
     * @param sensors      All {@link Sensor}s, which can be handled by this group.
     */
    public SensorGroupImpl(String key, Predicate<Class<?>> clazzMatcher, T ... sensors) {
        this(key, clazzMatcher, Arrays.asList(sensors));
    }

    @Override
    public boolean matchClass(Class<?> clazz) {
        // The result depends only on the matcher chosen at construction, either a subtype test or
        // a caller-supplied predicate.
        return clazzMatcher.test(clazz);
    }

    @Override
    public List<T> getSensors() {
        // The stored list itself is returned, so changes made through it are visible to this
        // group.
        return sensors;
    }

    @Override
    public String getKey() {
        return key;
    }
}

/*
 * Builds a `DefaultSubTransformer` with no instruction sensors and one method-sensor group. At the
 * start of `LocationListener.onLocationChanged(Location)`, the group calls `setGpsLocation` on the
 * class named by `DYNATRACE`, forwarding the method's parameters. All types are resolved through
 * the given class loader, and lookup failures propagate as exceptions.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/**
 * This factory creates a {@link DefaultSubTransformer}, whose purpose is to attach to
 * the {@code onLocationChanged} method of the {@code LocationListener} interface. It will
 * then pass the updated geo-location to the dynatrace-library.
 */
public class LocationTransformerFactory implements TransformerFactory {

	/**
	 * Resolved through the caller's class loader; the `Location` type is shared by both the
	 * listener method and the target `setGpsLocation`.
	 */
	private static final String LOCATION_LISTENER = "android.location.LocationListener";
	private static final String LOCATION = "android.location.Location";
	private static final String DYNATRACE = "com.dynatrace.android.agent.Dynatrace";

	@Override
	public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors)
			throws Exception {


		// Only one method-sensor group is produced.
		List<SensorGroup<MethodSensor>> sensors = new ArrayList<>();

		sensors.add(generateLocationListenerSensors(classLoader));

		// The empty list means this transformer has no instruction sensors.
		return new DefaultSubTransformer("LocationTransformer",
									new ArrayList<>(),
									sensors,
									classLoader,warningsAsErrors);
	}

	private SensorGroup<MethodSensor> generateLocationListenerSensors(ClassLoader classLoader)
			throws ClassNotFoundException, NoSuchMethodException {

		// This class is loaded with `initialize` set to `false`, while the next two are loaded
		// with `true`, which runs their static initializers.
		Class<?> dynatraceClass = Class.forName(DYNATRACE, false, classLoader);
		Class<?> locationListenerClass = Class.forName(LOCATION_LISTENER, true, classLoader);
		Class<?> locationClass = Class.forName(LOCATION, true, classLoader);

		// Only the single-argument `(Location)` overload declared directly on the listener
		// interface is targeted.
		Method onLocationChanged = locationListenerClass.getDeclaredMethod("onLocationChanged", locationClass);

		// `setGpsLocation` takes exactly one `Location`, so `withAllParameters(onLocationChanged)`
		// forwards the listener's single argument straight to it.
		Method setGpsLocation = dynatraceClass.getDeclaredMethod("setGpsLocation", locationClass);

		// The group filter here is given as the listener class itself rather than as a predicate.
		return new SensorGroupImpl<>(UniqueSensorKeys.LOCATION_SENSOR,
									locationListenerClass,
									new MethodSensor[]{
											new MethodSensorImpl(
												onLocationChanged,
												new StartMethodTransformation(setGpsLocation,
																			ParameterInstructionProvider.withAllParameters(onLocationChanged))
											)

									});
	}

}

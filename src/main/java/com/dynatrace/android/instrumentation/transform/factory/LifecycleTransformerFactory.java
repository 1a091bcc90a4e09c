/*
 * Builds the lifecycle sub-transformer from two sensor groups: one for `Activity` lifecycle
 * methods and one for `Application.onCreate`. Every framework class and method is resolved by
 * reflection through the supplied class loader. Each lifecycle method is paired with a same-named
 * hook on the class named by `Constants.CALLBACK_DYNATRACE`, and that hook is called at the start
 * of the method with the instance as its argument. Nothing is caught here, so a missing class or
 * method makes `generateTransformer` throw.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.LifecycleSubTransformer;
import com.dynatrace.android.instrumentation.util.Constants;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

/**
 * Creates a {@link LifecycleSubTransformer} that is capable to transform the Lifecycle methods of
 * {@link android.app.Activity} and {@link android.app.Application}.
 */
public class LifecycleTransformerFactory implements TransformerFactory
{
	/**
	 * Fully-qualified names given to `Class.forName` with the caller's loader, so the Android
	 * framework types come from that classpath.
	 */
	private static final String APPLICATION = "android.app.Application";
	private static final String ACTIVITY = "android.app.Activity";
	/**
	 * Needed only to build the exact `(Bundle)` parameter list of `onCreate` and `onPostCreate`,
	 * because `getDeclaredMethod` matches parameter types exactly.
	 */
	private static final String BUNDLE = "android.os.Bundle";


	@Override
	public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
		// The two groups are added in a fixed order, activity group first, and handed to
		// `LifecycleSubTransformer` in that order.
		List<SensorGroup<MandatoryMethodSensor>> methodSensors = new ArrayList<>();

		methodSensors.add(generateActivitySensors(classLoader));
		methodSensors.add(generateApplicationSensors(classLoader));

		return new LifecycleSubTransformer("LifecycleTransformer",methodSensors,warningsAsErrors);
	}

	@Override
	public List<String> mandatoryClasses() {
		// The required name is in the `com.dynatrace.android.app` package, not the
		// `android.app.Application` that the sensors target.
		return Collections.singletonList("com.dynatrace.android.app.Application");
	}

	private SensorGroup<MandatoryMethodSensor> generateActivitySensors(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
		Class<?> bundle, activity;
		Method onCreate, onPostCreate, onStart, onResume, onPause, onRestart, onPostResume, onStop, onDestroy;
		Method instr_onCreate, instr_onPostCreate, instr_onStart, instr_onResume, instr_onPause, instr_onRestart, instr_onPostResume, instr_onStop, instr_onDestroy;

		// Passing `false` loads the class without running its static initializers; the class
		// objects are only used for reflection lookups.
		bundle = Class.forName(BUNDLE, false, classLoader);
		activity = Class.forName(ACTIVITY, false, classLoader);

		// `getDeclaredMethod` finds only methods declared on `Activity` itself, not inherited
		// ones. If any of these nine is absent on the loader's `Activity`, it throws
		// `NoSuchMethodException`.
		onCreate     = activity.getDeclaredMethod("onCreate",bundle);
		onPostCreate = activity.getDeclaredMethod("onPostCreate",bundle);
		onStart      = activity.getDeclaredMethod("onStart");
		onRestart    = activity.getDeclaredMethod("onRestart");
		onResume     = activity.getDeclaredMethod("onResume");
		onPostResume = activity.getDeclaredMethod("onPostResume");
		onPause      = activity.getDeclaredMethod("onPause");
		onStop       = activity.getDeclaredMethod("onStop");
		onDestroy    = activity.getDeclaredMethod("onDestroy");


		// Each hook takes the `Activity` as its only parameter, which matches
		// `ParameterInstructionProvider.withThis()` supplying the instrumented instance.
		Class<?> callback = Class.forName(Constants.CALLBACK_DYNATRACE, false, classLoader);

		instr_onCreate     = callback.getDeclaredMethod("onCreate", activity);
		instr_onPostCreate = callback.getDeclaredMethod("onPostCreate", activity);
		instr_onStart      = callback.getDeclaredMethod("onStart", activity);
		instr_onRestart    = callback.getDeclaredMethod("onRestart", activity);
		instr_onResume     = callback.getDeclaredMethod("onResume", activity);
		instr_onPostResume = callback.getDeclaredMethod("onPostResume", activity);
		instr_onPause      = callback.getDeclaredMethod("onPause", activity);
		instr_onStop       = callback.getDeclaredMethod("onStop", activity);
		instr_onDestroy    = callback.getDeclaredMethod("onDestroy", activity);


		// Nine sensors, one per lifecycle method, each inserting its hook call at method start via
		// `StartMethodTransformation`. The group applies only to classes accepted by
		// `lifecycleFilter(activity)`.
		return new SensorGroupImpl<>(UniqueSensorKeys.ACTIVITY_SENSOR_KEY,
				lifecycleFilter(activity),
				new MandatoryMethodSensor[]{
						new MandatoryMethodSensorImpl(onCreate,new StartMethodTransformation(instr_onCreate,ParameterInstructionProvider.withThis())),
						new MandatoryMethodSensorImpl(onPostCreate,new StartMethodTransformation(instr_onPostCreate,ParameterInstructionProvider.withThis())),
						new MandatoryMethodSensorImpl(onStart,new StartMethodTransformation(instr_onStart,ParameterInstructionProvider.withThis())),
						new MandatoryMethodSensorImpl(onRestart,new StartMethodTransformation(instr_onRestart,ParameterInstructionProvider.withThis())),
						new MandatoryMethodSensorImpl(onResume,new StartMethodTransformation(instr_onResume,ParameterInstructionProvider.withThis())),
						new MandatoryMethodSensorImpl(onPostResume,new StartMethodTransformation(instr_onPostResume,ParameterInstructionProvider.withThis())),
						new MandatoryMethodSensorImpl(onPause,new StartMethodTransformation(instr_onPause,ParameterInstructionProvider.withThis())),
						new MandatoryMethodSensorImpl(onStop,new StartMethodTransformation(instr_onStop,ParameterInstructionProvider.withThis())),
						new MandatoryMethodSensorImpl(onDestroy,new StartMethodTransformation(instr_onDestroy,ParameterInstructionProvider.withThis()))
				}
		);
	}

	private SensorGroup<MandatoryMethodSensor> generateApplicationSensors(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
		Class<?> application;
		Method onCreate, instr_onCreate;


		// Same resolution pattern as the activity group, but only the no-argument `onCreate` is
		// instrumented.
		application = Class.forName(APPLICATION, false, classLoader);

		onCreate = application.getDeclaredMethod("onCreate");

		Class<?> callback = Class.forName(Constants.CALLBACK_DYNATRACE, false, classLoader);
		// Selects the `onCreate` overload whose parameter is `Application`, as opposed to the
		// `Activity` overload looked up in the activity group.
		instr_onCreate = callback.getDeclaredMethod("onCreate", application);



		return new SensorGroupImpl<>(UniqueSensorKeys.APPLICATION_SENSOR_KEY,
				lifecycleFilter(application),
				new MandatoryMethodSensor[]{
						new MandatoryMethodSensorImpl(onCreate,new StartMethodTransformation(instr_onCreate,ParameterInstructionProvider.withThis()))
				}
		);
	}

	/**
	 * Accepts concrete subtypes of `classFilter` and rejects abstract ones. Interfaces carry the
	 * abstract modifier, so they are rejected too. Example: a concrete `MainActivity extends
	 * Activity` passes; an abstract `BaseActivity extends Activity` fails.
	 */
	private Predicate<Class<?>> lifecycleFilter(Class<?> classFilter) {
		return (clazz) -> !(Modifier.isAbstract(clazz.getModifiers()) ) && classFilter.isAssignableFrom(clazz);
	}
}

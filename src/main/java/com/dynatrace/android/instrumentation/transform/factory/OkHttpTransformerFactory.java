/*
 * Builds an OkHttp3 `DefaultSubTransformer` from two method-sensor groups and one
 * instruction-sensor group. The method groups cover `Callback` result methods and the
 * `OkHttpClient(Builder)` constructor. The instruction group replaces calls to `Call.execute` and
 * `Call.enqueue`. All hooks are looked up on the class named by `Constants.OKCALLBACK_DYNATRACE`.
 * If a class is missing, `generateTransformer` logs and returns `null`, but a missing method still
 * throws. Classes under `okhttp3.` other than `OkUrlFactory` are excluded from transformation.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.filter.ClassLevelFilter;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.ReplaceInstructionSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.sensor.method.ParameterInstructionProvider;
import com.dynatrace.android.instrumentation.sensor.method.StartMethodTransformation;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.util.Constants;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Predicate;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This factory produces a {@link DefaultSubTransformer}, which is capable of transforming the
 * OkHttp3 network library. The main purpose of this transformation, is to inject code particles,
 * which are used to collect information on web-requests executed with OkHttp3.
 */
public class OkHttpTransformerFactory implements TransformerFactory {

	/**
	 * Named by string rather than by class, so log output appears under
	 * "OkHttpTransformerFactory".
	 */
	private static final Logger logger = LoggerFactory.getLogger("OkHttpTransformerFactory");

	private static final String CALL = "okhttp3.Call";
	private static final String CALLBACK = "okhttp3.Callback";
	private static final String CLIENT = "okhttp3.OkHttpClient";
	private static final String RESPONSE = "okhttp3.Response";
	private static final String CLIENT_BUILDER = "okhttp3.OkHttpClient$Builder";

	private static final String IOEXCEPTION = "java.io.IOException";

	/**
	 * Used as a name prefix in `excludeClassFiles`, not loaded as a class.
	 */
	private static final String OK_URL_FACTORY = "okhttp3.OkUrlFactory";

	@Override
	public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
		// Only `ClassNotFoundException` is caught. A `NoSuchMethodException` from a mismatched
		// OkHttp3 or hook signature escapes to the caller.
		try {
			List<SensorGroup<MethodSensor>> methodSensors = new ArrayList<>();
			methodSensors.add(generateCallbackSensors(classLoader));
			methodSensors.add(generateOkHttpClientSensors(classLoader));

			List<SensorGroup<InstructionSensor>> instructionsSensors = new ArrayList<>();
			instructionsSensors.add(generateCallSensors(classLoader));

			return new DefaultSubTransformer("OkHttp3Transformer",
											instructionsSensors,
					methodSensors,
					classLoader, warningsAsErrors);
		} catch (ClassNotFoundException e) {
			logger.debug("Deactivate instrumentation for OkHttp3 web requests, because it is not part of the classpath");
			// Returns `null` instead of a transformer when any required class cannot be loaded.
			return null;
		}
	}

	@Override
	public List<String> mandatoryClasses() {
		// `OkHttpClient` is the one class declared as required for this transformer.
		return Collections.singletonList(CLIENT);
	}

	/**
	 * The filter matches names to exclude. For example, "okhttp3.Call" returns true (excluded),
	 * "okhttp3.OkUrlFactory" returns false, and "com.example.Foo" returns false. Because the check
	 * uses `startsWith`, any name beginning with "okhttp3.OkUrlFactory" is also kept.
	 */
	@Override
	public List<ClassLevelFilter> excludeClassFiles() {
		// We have to exclude every class of okhttp3, except okhttp3.OkUrlFactory.
		return Collections.singletonList(className -> className.startsWith("okhttp3.") && !className.startsWith(OK_URL_FACTORY));
	}

	/**
	 * Builds replacement sensors for call sites. Each hook's parameter list is the `Call` receiver
	 * followed by the original arguments: `execute()` becomes `execute(Call)`, and
	 * `enqueue(Callback)` becomes `enqueue(Call, Callback)`.
	 */
	private SensorGroup<InstructionSensor> generateCallSensors(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
		Class<?> okhttpCallback, call;
		Method execute, enqueue;
		Method instr_execute, instr_enqueue;

		okhttpCallback = Class.forName(CALLBACK, false, classLoader);
		call = Class.forName(CALL, false, classLoader);

		// sensors
		execute = call.getDeclaredMethod("execute");
		enqueue = call.getDeclaredMethod("enqueue", okhttpCallback);

		// replacements
		Class<?> callback = Class.forName(Constants.OKCALLBACK_DYNATRACE, false, classLoader);

		instr_execute = callback.getDeclaredMethod("execute", call);
		instr_enqueue = callback.getDeclaredMethod("enqueue", call, okhttpCallback);

		// The group is tied to the `Call` type through the class-based `SensorGroupImpl`
		// constructor, not through a predicate.
		return new SensorGroupImpl<>(UniqueSensorKeys.CALL_SENSOR_KEY,
				call,
				new InstructionSensor[]{
						new ReplaceInstructionSensor(execute,instr_execute),
						new ReplaceInstructionSensor(enqueue,instr_enqueue)
				});
	}

	/**
	 * Pairs each `Callback` method with an enter and an exit hook. Each enter hook takes the same
	 * parameters as the callback method, and each exit hook takes none.
	 */
	private SensorGroup<MethodSensor> generateCallbackSensors(ClassLoader classLoader) throws ClassNotFoundException,
			NoSuchMethodException {
		Class<?> call, response, okhttpCallback, ioException;
		Method onResponse, onFailure;
		Method instr_onResponse_ENTER, instr_onResponse_EXIT, instr_onFailure_ENTER, instr_onFailure_EXIT;

		call = Class.forName(CALL, false, classLoader);
		response = Class.forName(RESPONSE, false, classLoader);
		// `IOException` is also resolved through the given loader so that the `onFailure(Call,
		// IOException)` lookup uses that loader's type.
		ioException = Class.forName(IOEXCEPTION, false, classLoader);
		okhttpCallback = Class.forName(CALLBACK, false, classLoader);

		// sensors
		onResponse = okhttpCallback.getDeclaredMethod("onResponse", call, response);
		onFailure = okhttpCallback.getDeclaredMethod("onFailure", call, ioException);

		// replacements
		Class<?> callback = Class.forName(Constants.OKCALLBACK_DYNATRACE, false, classLoader);

		instr_onResponse_ENTER = callback.getDeclaredMethod("onResponse_ENTER", call, response);
		instr_onResponse_EXIT = callback.getDeclaredMethod("onResponse_EXIT");
		instr_onFailure_ENTER = callback.getDeclaredMethod("onFailure_ENTER", call, ioException);
		instr_onFailure_EXIT = callback.getDeclaredMethod("onFailure_EXIT");

		// `generateDefaultMethodTransformer` combines the enter and exit hooks into the
		// transformation for each method.
		return new SensorGroupImpl<>(UniqueSensorKeys.CALLBACK_SENSOR_KEY,
				okhttpCallback,
				new MethodSensor[]{
						new MethodSensorImpl(
								onResponse,
								MethodSensorImpl.generateDefaultMethodTransformer(instr_onResponse_ENTER, instr_onResponse_EXIT)
						),
						new MethodSensorImpl(
								onFailure,
								MethodSensorImpl.generateDefaultMethodTransformer(instr_onFailure_ENTER, instr_onFailure_EXIT)
						)
				});
	}

	/**
	 * Instruments the `OkHttpClient(Builder)` constructor so that a hook receives the builder when
	 * a client is created.
	 */
	private SensorGroup<MethodSensor> generateOkHttpClientSensors(ClassLoader classLoader)
			throws ClassNotFoundException, NoSuchMethodException {
		Class<?> client, builder;
		Constructor<?> constructor;
		Method instr_newInstance;

		builder = Class.forName(CLIENT_BUILDER, false, classLoader);
		client = Class.forName(CLIENT, false, classLoader);

		// Matches only `OkHttpClient` itself by identity, so subclasses are not selected, unlike
		// the assignability check in `lifecycleFilter`.
		Predicate<Class<?>> filter = (clazz) -> (clazz == client);

		// Throws `NoSuchMethodException` if the loader's `OkHttpClient` has no constructor taking
		// exactly a `Builder`.
		constructor = client.getDeclaredConstructor(builder);

		Class<?> callback = Class.forName(Constants.OKCALLBACK_DYNATRACE, false, classLoader);

		// The hook's single `Builder` parameter lines up with `withAllParameters(constructor)`,
		// which passes the constructor's one argument at its start.
		instr_newInstance = callback.getDeclaredMethod("newInstance_START", builder);

		return new SensorGroupImpl<>(UniqueSensorKeys.OK_HTTP_CLIENT_SENSOR_KEY,
				filter,
				new MethodSensor[]{
						new MethodSensorImpl(
								constructor,
								new StartMethodTransformation(instr_newInstance,
										ParameterInstructionProvider.withAllParameters(constructor))
						)

				});
	}
}

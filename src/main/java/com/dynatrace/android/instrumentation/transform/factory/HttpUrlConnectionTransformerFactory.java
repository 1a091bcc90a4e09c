/*
 * Builds the sub-transformer for `java.net` HTTP traffic from three instruction-sensor groups. The
 * `HttpURLConnection` group swaps calls to `getResponseCode`, `getInputStream` and
 * `getOutputStream` for callback methods that take the connection. It also passes each newly
 * constructed connection to `newInstance`. The `URLConnection` group swaps the two stream getters,
 * and the `URL` group passes the result of `openConnection()` to a callback. Unlike the HttpClient
 * factory, nothing is caught here, so any class or method that cannot be resolved aborts
 * transformer creation.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.instruction.InsertAfterInstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.ReplaceInstructionSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.util.Constants;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;
import com.dynatrace.android.instrumentation.util.Utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnNode;

public class HttpUrlConnectionTransformerFactory implements TransformerFactory {
  private static final String HTTP_URL_CONNECTION = "java.net.HttpURLConnection";
  private static final String URL_CONNECTION = "java.net.URLConnection";
  private static final String URL = "java.net.URL";

  @Override
  public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
    final List<SensorGroup<InstructionSensor>> instructionSensors = new ArrayList<>();
    instructionSensors.add(generateHttpUrlConnectionSensors(classLoader));
    instructionSensors.add(generateUrlConnectionSensors(classLoader));
    instructionSensors.add(generateUrlSensors(classLoader));

    return new DefaultSubTransformer("HttpUrlConnectionTransformer", instructionSensors, new ArrayList<>(), classLoader, warningsAsErrors);
  }

  /**
   * `getDeclaredMethod` does not search superclasses, which is why the stream getters are taken
   * from `URLConnection` while `getResponseCode` comes from `HttpURLConnection`.
   */
  private SensorGroup<InstructionSensor> generateHttpUrlConnectionSensors(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
    final Class<?> urlConnection = Class.forName(URL_CONNECTION, false, classLoader);
    final Class<?> connection = Class.forName(HTTP_URL_CONNECTION, false, classLoader);
    final Method getResponseCode = connection.getDeclaredMethod("getResponseCode");
    final Method getInputStream = urlConnection.getDeclaredMethod("getInputStream");
    final Method getOutputStream = urlConnection.getDeclaredMethod("getOutputStream");
    final Class<?> callback = Class.forName(Constants.CALLBACK_DYNATRACE, false, classLoader);
    // These overloads take `HttpURLConnection`, so the receiver of the replaced call can serve
    // directly as the callback's argument.
    final Method instr_getResponseCode = callback.getDeclaredMethod("getResponseCode", connection);
    final Method instr_getInputStream = callback.getDeclaredMethod("getInputStream", connection);
    final Method instr_getOutputStream = callback.getDeclaredMethod("getOutputStream", connection);
    // `newInstance` is fed through the `DUP` sequence after the constructor, unlike the getters,
    // which are replaced outright.
    final Method instr_newInstance = callback.getDeclaredMethod("newInstance", connection);

    // This group is keyed by the `Class` itself, whereas the other two groups use
    // identity-comparing lambdas.
    return new SensorGroupImpl<>(UniqueSensorKeys.HTTP_URL_CONNECTION_SENSOR_KEY,
      connection,
      new InstructionSensor[] {
        new ReplaceInstructionSensor(getResponseCode, instr_getResponseCode),
        new ReplaceInstructionSensor(getInputStream, instr_getInputStream),
        new ReplaceInstructionSensor(getOutputStream, instr_getOutputStream),
        new InsertAfterInstructionSensor(Constants.CONSTRUCTOR_NAME, instructions -> {
          // `DUP` copies the reference on the stack, so the callback is given the copy as its
          // argument.
          instructions.add(new InsnNode(Opcodes.DUP));
          instructions.add(Utils.generateMethodCall(instr_newInstance));
        })});
  }

  private SensorGroup<InstructionSensor> generateUrlConnectionSensors(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
    final Class<?> connection = Class.forName(URL_CONNECTION, false, classLoader);
    final Method getInputStream = connection.getDeclaredMethod("getInputStream");
    final Method getOutputStream = connection.getDeclaredMethod("getOutputStream");
    final Class<?> callback = Class.forName(Constants.CALLBACK_DYNATRACE, false, classLoader);
    // Here the callback overloads are chosen by their `URLConnection` parameter, which makes them
    // different methods from the `HttpURLConnection` overloads of the same names above.
    final Method instr_getInputStream = callback.getDeclaredMethod("getInputStream", connection);
    final Method instr_getOutputStream = callback.getDeclaredMethod("getOutputStream", connection);

    return new SensorGroupImpl<>(UniqueSensorKeys.URL_CONNECTION_SENSOR_KEY,
      otherClazz -> connection == otherClazz,
      new InstructionSensor[] {
        new ReplaceInstructionSensor(getInputStream, instr_getInputStream),
        new ReplaceInstructionSensor(getOutputStream, instr_getOutputStream)});
  }

  private SensorGroup<InstructionSensor> generateUrlSensors(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
    final Class<?> url = Class.forName(URL, false, classLoader);
    // Only the no-argument `openConnection` is looked up, so calls to any other overload are not
    // covered by this sensor.
    final Method openConnection = url.getDeclaredMethod("openConnection");
    final Class<?> connection = Class.forName(URL_CONNECTION, false, classLoader);
    final Class<?> callback = Class.forName(Constants.CALLBACK_DYNATRACE, false, classLoader);
    // The callback takes a `URLConnection`, which matches the declared return type of
    // `openConnection()`. That returned value is what sits on the stack after the call.
    final Method instr_openConnection = callback.getDeclaredMethod("openConnection", connection);

    return new SensorGroupImpl<>(UniqueSensorKeys.URL_SENSOR_KEY,
      otherClazz -> url == otherClazz,
      new InstructionSensor[] {
        new InsertAfterInstructionSensor(openConnection, instructions -> {
          // The returned connection is duplicated, so the callback receives the copy as its
          // argument.
          instructions.add(new InsnNode(Opcodes.DUP));
          instructions.add(Utils.generateMethodCall(instr_openConnection));
        })});
  }
}

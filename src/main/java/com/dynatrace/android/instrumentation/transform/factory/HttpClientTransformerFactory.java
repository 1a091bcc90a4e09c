/*
 * Builds an optional sub-transformer for Apache HttpClient traffic, made of two instruction-sensor
 * groups. Calls named `execute` in code matched by the `HttpClient` group become static calls to
 * the Apache callback class, with the client passed as an extra first argument. A
 * `HttpRequestBase` constructor call is followed by code that hands the new request object to the
 * callback's `newInstance`. When the HttpClient classes cannot be loaded, the factory returns null
 * instead of a transformer.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.instruction.InsertAfterInstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensorImpl;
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
import org.objectweb.asm.tree.MethodInsnNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HttpClientTransformerFactory implements TransformerFactory {
  private static final Logger logger = LoggerFactory.getLogger("HttpClientTransformerFactory");

  private static final String HTTP_CLIENT = "org.apache.http.client.HttpClient";
  private static final String HTTP_REQUEST_BASE = "org.apache.http.client.methods.HttpRequestBase";

  @Override
  public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
    // Only `ClassNotFoundException` is caught here. A `NoSuchMethodException` from the callback
    // lookup still escapes to the caller.
    try {
      final List<SensorGroup<InstructionSensor>> instructionSensors = new ArrayList<>();
      instructionSensors.add(generateHttpClientSensors(classLoader));
      instructionSensors.add(generateHttpRequestBaseSensors(classLoader));

      return new DefaultSubTransformer("HttpClientTransformer", instructionSensors, new ArrayList<>(), classLoader, warningsAsErrors);
    } catch (ClassNotFoundException e) {
      // thrown by Class.forName when the Apache HttpClient classes are not on the classpath
      logger.debug("Deactivate instrumentation for HttpClient web requests, because it is not part of the classpath");
    }

    // Reached only after the catch above, so callers must be prepared for a null result.
    return null;
  }

  private SensorGroup<InstructionSensor> generateHttpRequestBaseSensors(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
    final Class<?> request = Class.forName(HTTP_REQUEST_BASE, false, classLoader);
    final Class<?> callback = Class.forName(Constants.APACHE_CALLBACK_DYNATRACE, false, classLoader);
    // The single-parameter `newInstance` overload taking `HttpRequestBase` is selected, matching
    // the static type of the reference that the inserted code passes.
    final Method instr_newInstance = callback.getDeclaredMethod("newInstance", request);

    return new SensorGroupImpl<>(UniqueSensorKeys.HTTP_REQUEST_BASE_SENSOR_KEY,
      request,
      new InstructionSensor[] {
        new InsertAfterInstructionSensor(Constants.CONSTRUCTOR_NAME, instructions -> {
          // `DUP` copies the object reference on the operand stack, so the inserted call receives
          // the copy as its argument.
          instructions.add(new InsnNode(Opcodes.DUP));
          instructions.add(Utils.generateMethodCall(instr_newInstance));
        })});
  }

  private SensorGroup<InstructionSensor> generateHttpClientSensors(ClassLoader classLoader) throws ClassNotFoundException {
    final Class<?> client = Class.forName(HTTP_CLIENT, false, classLoader);

    return new SensorGroupImpl<>(UniqueSensorKeys.HTTP_CLIENT_SENSOR_KEY,
      client,
      new InstructionSensor[] {
        new InstructionSensorImpl(
          (owner, methodName, desc) -> methodName.equals("execute"),
          (methodNode, methodInsnNode) -> {
          // Inserting after the opening parenthesis prepends the client type to the argument list.
          // For example,
          // `(Lorg/apache/http/client/methods/HttpUriRequest;)Lorg/apache/http/HttpResponse;`
          // becomes
          // `(Lorg/apache/http/client/HttpClient;Lorg/apache/http/client/methods/HttpUriRequest;)Lorg/apache/http/HttpResponse;`.
          // The receiver already on the stack then lines up as the first argument of the static
          // call. The return type is left unchanged.
          StringBuilder sb = new StringBuilder(methodInsnNode.desc);
          sb.insert(1, "Lorg/apache/http/client/HttpClient;"); // .execute(this)
          // The callback class name is converted from dotted to slash-separated internal form, as
          // `MethodInsnNode` requires. The `false` marks the owner as a class rather than an
          // interface.
          methodNode.instructions.set(methodInsnNode, new MethodInsnNode(Opcodes.INVOKESTATIC, Constants.APACHE_CALLBACK_DYNATRACE.replace('.', '/'), "execute", sb.toString(), false));
        })});
  }
}

/*
 * Builds the sub-transformer for WebView-based hybrid apps from two instruction-sensor groups. In
 * the `CookieManager` group, each of the four cookie-removal calls is followed by a call to the
 * no-argument `restoreCookies` on the Dynatrace class. In the `WebView` group, both `loadUrl`
 * overloads are preceded by a call to `instrumentWebView`, which receives a reference loaded from
 * a local-variable slot chosen by the sensor. Every lookup must succeed, or an exception ends
 * transformer creation.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.instruction.InsertAfterInstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.InsertBeforeInstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.shared.TransformerUtils;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.util.Constants;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;
import com.dynatrace.android.instrumentation.util.Utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.VarInsnNode;

public class HybridAppTransformerFactory implements TransformerFactory {
  private static final String COOKIE_MANAGER = "android.webkit.CookieManager";
  private static final String VALUE_CALLBACK = "android.webkit.ValueCallback";
  private static final String WEB_VIEW = "android.webkit.WebView";

  @Override
  public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
    final List<SensorGroup<InstructionSensor>> instructionSensors = new ArrayList<>();
    instructionSensors.add(generateCookieManagerSensors(classLoader));
    instructionSensors.add(generateWebViewSensors(classLoader));

    return new DefaultSubTransformer("HybridAppTransformer", instructionSensors, new ArrayList<>(), classLoader, warningsAsErrors);
  }

  private SensorGroup<InstructionSensor> generateCookieManagerSensors(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
    final Class<?> valueCallback = Class.forName(VALUE_CALLBACK, false, classLoader);
    final Class<?> cookieManager = Class.forName(COOKIE_MANAGER, false, classLoader);
    final Method removeAllCookie = cookieManager.getDeclaredMethod("removeAllCookie");
    // The `removeAllCookies` and `removeSessionCookies` overloads take a `ValueCallback`, so that
    // class is resolved first. If any of the four methods is absent from the loaded class,
    // `NoSuchMethodException` aborts transformer creation.
    final Method removeAllCookies = cookieManager.getDeclaredMethod("removeAllCookies", valueCallback);
    final Method removeSessionCookie = cookieManager.getDeclaredMethod("removeSessionCookie");
    final Method removeSessionCookies = cookieManager.getDeclaredMethod("removeSessionCookies", valueCallback);
    final Class<?> dynatraceClass = Class.forName(Constants.DYNATRACE, false, classLoader);
    // `restoreCookies` takes no arguments, so the inserted code is just the call, with nothing
    // pushed onto the stack first.
    final Method restoreCookies = dynatraceClass.getDeclaredMethod("restoreCookies");

    // One factory instance is shared by all four sensors, and each insertion adds the same single
    // call.
    TransformerUtils.InstructionFactory factory = instructions -> instructions.add(Utils.generateMethodCall(restoreCookies));

    return new SensorGroupImpl<>(UniqueSensorKeys.COOKIE_MANAGER_SENSOR_KEY,
      cookieManager,
      new InstructionSensor[] {
        new InsertAfterInstructionSensor(removeAllCookie, factory),
        new InsertAfterInstructionSensor(removeAllCookies, factory),
        new InsertAfterInstructionSensor(removeSessionCookie, factory),
        new InsertAfterInstructionSensor(removeSessionCookies, factory)});
  }

  private SensorGroup<InstructionSensor> generateWebViewSensors(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
    final Class<?> webView = Class.forName(WEB_VIEW, false, classLoader);
    final Method loadUrlOnlyString = webView.getDeclaredMethod("loadUrl", String.class);
    // `Map` is `java.util.Map` with no type arguments, matching the erased parameter type of the
    // two-argument `loadUrl` overload.
    final Method loadUrlWithMap = webView.getDeclaredMethod("loadUrl", String.class, Map.class);
    final Class<?> callback = Class.forName(Constants.DYNATRACE, false, classLoader);
    final Method instrumentWebView = callback.getDeclaredMethod("instrumentWebView", webView);

    // `InsertBeforeInstructionSensor` supplies `startIndex`. `ALOAD` pushes the reference stored
    // in that local slot as the argument to `instrumentWebView`, which takes a `WebView`. A new
    // `InsnList` is built on each invocation, so the two sensors never share instruction nodes.
    Function<Integer, InsnList> transformer = startIndex -> {
      InsnList instructions = new InsnList();
      instructions.add(new VarInsnNode(Opcodes.ALOAD, startIndex));
      instructions.add(Utils.generateMethodCall(instrumentWebView));
      return instructions;
    };

    // The same builder function is used for both overloads, so both `loadUrl` call forms are
    // prefixed with an identical instrumentation call.
    InsertBeforeInstructionSensor sensorLoadUrlOnlyString = new InsertBeforeInstructionSensor(loadUrlOnlyString, transformer);
    InsertBeforeInstructionSensor sensorLoadUrlWithMap = new InsertBeforeInstructionSensor(loadUrlWithMap, transformer);

    return new SensorGroupImpl<>(UniqueSensorKeys.WEB_VIEW_SENSOR_KEY,
      webView,
      new InstructionSensor[] {sensorLoadUrlOnlyString, sensorLoadUrlWithMap});
  }


}

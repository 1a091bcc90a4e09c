/*
 * Pairs a method filter with an ordered list of transformations. Every constructor ends in the
 * filter-plus-list form, and each of the others builds an exact name-and-descriptor match from a
 * Method, a Constructor or raw strings. matchMethod only delegates to the filter. transformMethod
 * runs each transformation on the same MethodNode with the same startParameterIndex, so later ones
 * see the instructions added by earlier ones.
 */
package com.dynatrace.android.instrumentation.sensor.method;

import com.dynatrace.android.instrumentation.util.Constants;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.MethodNode;

/**
 * Default {@link MethodSensor} implementation based on a {@link MethodFilter} for
 * identifying relevant methods and a {@link MethodTransformation} for modifying the
 * {@link MethodNode}.
 */
public class MethodSensorImpl implements MethodSensor {
  private MethodFilter filter;
  private List<MethodTransformation> transformations;

  public MethodSensorImpl(final Method method,
                          final MethodTransformation... transformations) {
    // Arrays.asList returns a fixed-size list backed by the varargs array.
    this(method, Arrays.asList(transformations));
  }

  public MethodSensorImpl(final Method method, List<MethodTransformation> transformations) {
    this(method.getName(), Type.getType(method).getDescriptor(), transformations);
  }

  public MethodSensorImpl(final Constructor<?> constructor,
                          final MethodTransformation... transformations) {
    // Constructors are matched by the JVM constructor name from Constants and a descriptor whose
    // return type is void.
    this(Constants.CONSTRUCTOR_NAME, Type.getType(constructor).getDescriptor(), transformations);
  }


  public MethodSensorImpl(String methodName,
                          String methodDesc,
                          final MethodTransformation... transformations) {
    this(methodName, methodDesc, Arrays.asList(transformations));
  }

  public MethodSensorImpl(String methodName,
                          String methodDesc,
                          List<MethodTransformation> transformations) {
    // The owner class and the lambda flag are ignored. Overloads that differ in parameters or
    // return type still match separately, because the full descriptor must be equal.
    this((clazz, name, desc, isLambda) -> name.equals(methodName) && desc.equals(methodDesc),
         transformations);
  }

  public MethodSensorImpl(MethodFilter filter,
                          final MethodTransformation... transformations) {
    this(filter, Arrays.asList(transformations));
  }

  public MethodSensorImpl(MethodFilter filter, List<MethodTransformation> transformations) {
    this.filter = filter;
    this.transformations = transformations;
  }

  /**
   * Generates method transformations for default method sensors that add method start and exit
   * method calls.
   */
  public static List<MethodTransformation> generateDefaultMethodTransformer(
      final Method startSensorMethod,
      final Method exitSensorMethod) {
    // The exit transformation runs first and the start transformation second. Start loads are
    // typed from the start sensor's own signature, not the instrumented method's. For a sensor
    // taking (int, long) with startParameterIndex 1, it emits ILOAD 1 and LLOAD 2.
    return Arrays.asList(new ExitMethodTransformation(exitSensorMethod, null),
                         new StartMethodTransformation(
                             startSensorMethod,
                             ParameterInstructionProvider.withAllParameters(startSensorMethod)));
  }

  @Override
  public boolean matchMethod(Class<?> clazz,
                             String methodName,
                             String methodDesc,
                             boolean isLambda) {
    return filter.matchMethod(clazz, methodName, methodDesc, isLambda);
  }

  @Override
  public void transformMethod(MethodNode methodNode, int startParameterIndex) {
    // Transformations run in list order, each mutating methodNode in place.
    for(MethodTransformation transform : transformations)
      transform.transformMethod(methodNode, startParameterIndex);
  }
}

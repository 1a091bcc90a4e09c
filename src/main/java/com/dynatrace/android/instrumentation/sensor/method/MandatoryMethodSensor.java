package com.dynatrace.android.instrumentation.sensor.method;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/** {@link MethodSensor} that can also generate the method when it is not overriden in the
 * given class. */
public interface MandatoryMethodSensor extends MethodSensor {
  /**
   * Generate a {@link MethodNode} that override the given  method using transformations.
   * @param classNode the class node whose super class name is used for the generated method
   * @param clazz the actual class - used to walk the super classes and for error printing
   * @param warningsAsErrors will throw an exception if the method can't be replaced
   * @return a {@link MethodNode} if it has to be generated, otherwise null
   */
  MethodNode transformForMissingMethod(ClassNode classNode,
                                       Class<?> clazz,
                                       boolean warningsAsErrors);
}

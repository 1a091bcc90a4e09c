/*
 * Edits a MethodNode in place; startParameterIndex is the local slot of the first declared
 * parameter.
 */
package com.dynatrace.android.instrumentation.sensor.method;

import org.objectweb.asm.tree.MethodNode;

/** Transforms method for adding/removing instructions. */
@FunctionalInterface
public interface MethodTransformation {
  void transformMethod(MethodNode methodNode, int startParameterIndex);
}

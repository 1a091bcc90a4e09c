/*
 * Edits the method body around one matched call instruction, changing methodNode's instruction
 * list in place.
 */
package com.dynatrace.android.instrumentation.sensor.instruction;

import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/** Modifies method instructions. */
@FunctionalInterface
public interface InstructionTransformation {
  void transform(MethodNode methodNode, MethodInsnNode methodInsnNode);
}

package com.dynatrace.android.instrumentation.sensor.instruction;

import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Default {@link InstructionSensor} implementation based on a {@link InstructionFilter} for
 * identifying relevant method calls and a {@link InstructionTransformation} for modifying the
 * {@link MethodNode}.
 */
public class InstructionSensorImpl implements InstructionSensor {
  /**
   * Both delegates are used as given, with no null check; matching and transforming are forwarded
   * unchanged.
   */
  private InstructionFilter filter;
  private InstructionTransformation transformation;

  public InstructionSensorImpl(InstructionFilter filter, InstructionTransformation transformation) {
    this.filter = filter;
    this.transformation = transformation;
  }

  @Override
  public boolean matchInstruction(Class<?> owner, String name, String desc) {
    return filter.matchInstruction(owner, name, desc);
  }

  @Override
  public void transform(MethodNode methodNode, MethodInsnNode methodInsnNode) {
    transformation.transform(methodNode, methodInsnNode);
  }
}

/*
 * Builds small writers that append local-variable loads to an instruction list, so the loaded
 * values become arguments for a sensor call. Each writer places its loads relative to the
 * startParameterIndex it receives. Writers can be chained with andThen, and their loads then
 * appear in chain order.
 */
package com.dynatrace.android.instrumentation.sensor.method;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Objects;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.VarInsnNode;

/** Adds instructions to parameter/instruction list for callbacks. */
@FunctionalInterface
public interface ParameterInstructionProvider {
  /**
   * Generates a variable load instructions for putting the this reference and all the methods
   * parameters on the operand stack.
   */
  static ParameterInstructionProvider withThisAndAllParameters(final Method method) {
    return withThis().andThen(withAllParameters(method));
  }

  static ParameterInstructionProvider withThis() {
    // Always reads slot 0 and ignores startParameterIndex, so the loaded value is this only in
    // instance methods.
    return (instructions, startParameterIndex) -> instructions.add(
        new VarInsnNode(Opcodes.ALOAD, 0));
  }

  static ParameterInstructionProvider withAllParameters(final Method method) {
    return withAllParameters(Type.getType(method).getArgumentTypes());
  }

  static ParameterInstructionProvider withAllParameters(final Constructor constructor) {
    return withAllParameters(Type.getType(constructor).getArgumentTypes());
  }

  static ParameterInstructionProvider withAllParameters(final Type[] types) {
    return (instructions, startParameterIndex) -> {
      // Slots advance by each type's size. For (int, double, String) starting at 1, the loads are
      // ILOAD 1, DLOAD 2 and ALOAD 4.
      int slotCount = startParameterIndex;
      for(Type paramType : types) {
        instructions.add(new VarInsnNode(paramType.getOpcode(Opcodes.ILOAD), slotCount));
        slotCount += paramType.getSize();
      }
    };
  }

  static ParameterInstructionProvider withCustomParameter(int opcode, int index) {
    // The index is an offset from startParameterIndex and the opcode is used as given; for
    // example, ALOAD with index 0 in an instance method reads slot 1.
    return (instructions, startParameterIndex) -> instructions.add(
        new VarInsnNode(opcode, startParameterIndex + index));
  }

  void addParameterInstructions(InsnList instructions, int startParameterIndex);

  default ParameterInstructionProvider andThen(ParameterInstructionProvider after) {
    // A null after fails when the chain is built, not later when instructions are generated.
    Objects.requireNonNull(after);
    return (instructions, startParameterIndex) -> {
      addParameterInstructions(instructions, startParameterIndex);
      after.addParameterInstructions(instructions, startParameterIndex);
    };
  }
}

package com.dynatrace.android.instrumentation.sensor.instruction;

import com.dynatrace.android.instrumentation.shared.TransformerUtils;

import java.lang.reflect.Method;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.InsnList;

/**
 * This instruction sensor allows to insert an instruction after a certain method call in a given method.
 */
public class InsertAfterInstructionSensor extends InstructionSensorImpl {
  /**
   * Register hook to add an instruction after a instruction inside a method
   * @param methodName The name of the method in which the instruction should be inserted.
   * @param instructionFactory The instruction factory call from {@link com.dynatrace.android.instrumentation.shared.TransformerUtils}
   */
  public InsertAfterInstructionSensor(String methodName, TransformerUtils.InstructionFactory instructionFactory) {
    // Matches on name alone, so every overload of that method name, whatever its descriptor or
    // owner, gets the inserted instructions.
    super((owner, name, desc) -> name.equals(methodName),
          convert(instructionFactory));
  }

  /**
   * Register hook to add an instruction after a instruction inside a method
   * @param methodName The name of the method in which the instruction should be inserted.
   * @param methodDesc The method descriptor of the method in which the instruction should be inserted
   * @param instructionFactory The instruction factory call from {@link com.dynatrace.android.instrumentation.shared.TransformerUtils}
   */
  public InsertAfterInstructionSensor(String methodName, String methodDesc, TransformerUtils.InstructionFactory instructionFactory) {
    // Matches name and descriptor but ignores the owner, so a same-signature method on any class
    // also matches.
    super((owner, name, desc) -> name.equals(methodName) && desc.equals(methodDesc),
          convert(instructionFactory));
  }

  /** Register hook to add an instruction after a instruction inside a method */
  public InsertAfterInstructionSensor(Method origMethod, TransformerUtils.InstructionFactory instructionFactory) {
    // The descriptor comes from the reflected method's parameter and return types, e.g. "(I)V" for
    // void m(int).
    this(origMethod.getName(), Type.getType(origMethod).getDescriptor(), instructionFactory);
  }

  /**
   * Builds a fresh list per matched call, because an InsnList can be inserted into only one method
   * once; inserting directly after the call means the new code runs after it returns, with its
   * result still on the stack.
   */
  private static InstructionTransformation convert(TransformerUtils.InstructionFactory instructionFactory) {
    return (methodNode, methodInsnNode) -> {
      InsnList list = new InsnList();
      instructionFactory.create(list);
      methodNode.instructions.insert(methodInsnNode, list);
    };
  }
}

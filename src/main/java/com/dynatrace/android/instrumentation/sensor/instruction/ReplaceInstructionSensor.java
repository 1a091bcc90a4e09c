package com.dynatrace.android.instrumentation.sensor.instruction;

import java.lang.reflect.Method;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.MethodInsnNode;

/**
 * This sensor allows replacing certain method calls with other method calls. The replacement
 * method must be static
 */
public class ReplaceInstructionSensor extends InstructionSensorImpl {
  /** Replace a method call with a call to a different static method */
  public ReplaceInstructionSensor(String methodName,
                                  String methodDesc,
                                  String instrOwner,
                                  String instrMethodName,
                                  String instrDesc) {
    // The call is swapped one-for-one, so the static replacement must take the same stack values:
    // the receiver, if any, as its first parameter, then the arguments, and it must give back the
    // same return type.
    super((owner, name, desc) -> name.equals(methodName) && desc.equals(methodDesc),
          (methodNode, methodInsnNode) -> methodNode.instructions.set(
              methodInsnNode,
              new MethodInsnNode(Opcodes.INVOKESTATIC,
                                 instrOwner,
                                 instrMethodName,
                                 instrDesc,
                                 false)));
  }

  /** Replace a method call with a different methods that takes only the parameters */
  public ReplaceInstructionSensor(Method origMethod, Method instrMethod) {
    // The replacement's owner is taken as its declaring class's internal name, e.g.
    // "java/lang/String".
    this(origMethod.getName(),
         Type.getType(origMethod).getDescriptor(),
         Type.getInternalName(instrMethod.getDeclaringClass()),
         instrMethod.getName(),
         Type.getType(instrMethod).getDescriptor());
  }
}

package com.dynatrace.android.instrumentation.sensor.instruction;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.function.Function;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.VarInsnNode;

/**
 * This instruction sensor allows to insert an instruction before a certain method call in a
 * given method. Due to limitation of single frame copy, all parameter and the this reference
 * will be kept on the local stack.
 */
public class InsertBeforeInstructionSensor implements InstructionSensor {
  /**
   * Upper bound on local slots; a slot index must fit in an unsigned 16-bit value.
   */
  private static final int MAX_LOCALS = 65536;

  /** Instruction callback with all the current stack values as arguments. */
  static class CallbackWithAllStackValuesFactory implements Function<Integer, InsnList> {
    private Method instrMethod;

    CallbackWithAllStackValuesFactory(Method instrMethod) {
      this.instrMethod = instrMethod;
    }

    @Override
    public InsnList apply(Integer startParameterIndex) {
      Type methodType = Type.getType(instrMethod);
      InsnList instructions = new InsnList();

      // Loads start at the first preserved slot, so the callback parameters must line up with the
      // receiver and arguments in the order they were stored; long and double take two slots each.
      int slotCount = startParameterIndex;
      for(Type paramType : methodType.getArgumentTypes()) {
        instructions.add(new VarInsnNode(paramType.getOpcode(Opcodes.ILOAD), slotCount));
        slotCount += paramType.getSize();
      }

      String instrOwner = Type.getInternalName(instrMethod.getDeclaringClass());
      String instrMethodName = instrMethod.getName();
      String instrDesc = methodType.getDescriptor();
      instructions.add(new MethodInsnNode(Opcodes.INVOKESTATIC,
                                          instrOwner,
                                          instrMethodName,
                                          instrDesc,
                                          false));
      return instructions;
    }
  }

  private Method origMethod;
  private Type type;
  private Function<Integer, InsnList> instructionFactory;

  /** Callback to the give instruction method node with all the stack values as arguments */
  public InsertBeforeInstructionSensor(final Method origMethod, final Method instrMethod) {
    this(origMethod, new CallbackWithAllStackValuesFactory(instrMethod));
  }

  public InsertBeforeInstructionSensor(final Method origMethod, final Function<Integer, InsnList> instructionFactory) {
    this.origMethod = origMethod;
    type = Type.getType(origMethod);
    this.instructionFactory = instructionFactory;
  }

  /**
   * Adds a store at the front of the list and a matching load at the end. Called for each stack
   * value in push order, the stores end up in reverse, popping the topmost value first, while the
   * loads restore the original push order.
   */
  private static void preserveStackValue(MethodNode methodNode,
                                         InsnList instructions,
                                         Type paramType) {
    // The check is made before maxLocals is raised, so the new slot plus its width must stay below
    // the limit.
    if(methodNode.maxLocals + paramType.getSize() >= MAX_LOCALS)
      throw new UnableToInstrumentException("exceeded max value for locals from method " + methodNode.name + " " + methodNode.desc);

    VarInsnNode storeInstr = new VarInsnNode(paramType.getOpcode(Opcodes.ISTORE),
                                             methodNode.maxLocals);

    instructions.insert(storeInstr);

    VarInsnNode loadInstr = new VarInsnNode(paramType.getOpcode(Opcodes.ILOAD),
                                            methodNode.maxLocals);

    instructions.add(loadInstr);

    // Reserves the slot or slots just used, so the next value gets a fresh index that no existing
    // local uses.
    methodNode.maxLocals += paramType.getSize();
  }

  @Override
  public boolean matchInstruction(Class<?> owner, String methodName, String desc) {
    return methodName.equals(origMethod.getName()) && desc.equals(type.getDescriptor());
  }

  @Override
  public void transform(MethodNode methodNode, MethodInsnNode methodInsnNode) {
    InsnList instructions = new InsnList();
    // Captured before any slots are reserved, so it is the index of the first preserved value: the
    // receiver if present, else the first argument.
    int startParameterIndex = methodNode.maxLocals;

    AbstractInsnNode firstLoadInstr = null;

    // For an instance call the receiver lies below the arguments on the stack, so it is stored
    // last and loaded first.
    if(!Modifier.isStatic(origMethod.getModifiers())) {
      preserveStackValue(methodNode,
                         instructions,
                         Type.getType(origMethod.getDeclaringClass())
      );
      // Points at the first reload, which is where the callback is inserted, so the callback runs
      // after the stores and before the reloads.
      firstLoadInstr = instructions.getLast();
    }

    for(Type paramType : type.getArgumentTypes()){
      preserveStackValue(methodNode, instructions, paramType);

      if(firstLoadInstr == null)
        firstLoadInstr = instructions.getLast();
    }

    // With neither receiver nor arguments nothing was stored, so the callback is placed right
    // before the call itself.
    if(firstLoadInstr == null) {
      // no stack values to preserve, callback goes directly before the call
      firstLoadInstr = methodInsnNode;
    } else {
      // store the stack values into locals and reload them before the call
      methodNode.instructions.insertBefore(methodInsnNode, instructions);
    }

    // FYI: Currently no way to reorder storeInstr because order depends on
    //      the restore load operations to the local stack.

    methodNode.instructions.insertBefore(firstLoadInstr, instructionFactory.apply(startParameterIndex));
  }
}

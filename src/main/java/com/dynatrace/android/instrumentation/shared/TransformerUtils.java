/*
 * Static helpers that splice bytecode from an InstructionFactory callback into ASM method trees.
 * Code can go at method entry, before each return, into a catch-all handler that rethrows, or
 * around calls to a named method. Each insertion calls the factory again and pads its output with
 * NOPs. When store-and-load is requested, the value on top of the stack is parked in a newly
 * reserved local slot around the factory code. Descriptor helpers split out argument and return
 * types and pick the matching load and store opcodes.
 */
package com.dynatrace.android.instrumentation.shared;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.LocalVariableNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.VarInsnNode;

public class TransformerUtils {
    /**
     * Starts after the opening parenthesis and stops at ')'. Array prefixes are collected, and an
     * object type is copied through its ';'; the index then jumps to that ';' so the loop
     * increment steps past it. Example: "(I[Ljava/lang/String;J)V" gives "I",
     * "[Ljava/lang/String;" and "J", while "()V" gives an empty array.
     */
    public static String[] getArgumentSignatures(String methodDescriptor) {
        List<String> arguments = new ArrayList<String>();

        for (int index = 1; (index < methodDescriptor.length()) && (methodDescriptor.charAt(index) != ')'); index++) {
            String argument = "";

            char p = methodDescriptor.charAt(index);
            while (p == '[') {
                argument += "[";
                p = methodDescriptor.charAt(++index);
            }

            if (p == 'L') {
                int end = methodDescriptor.indexOf(';', index);
                argument += methodDescriptor.substring(index, end + 1);
                index = end;
            } else {
                argument += String.valueOf(p);
            }

            arguments.add(argument);
        }

        return arguments.toArray(new String[arguments.size()]);
    }

    /**
     * Returns everything after ')', so "(I)Ljava/lang/String;" gives "Ljava/lang/String;" and
     * "(J)V" gives "V".
     */
    public static String getReturnType(String methodDescriptor) {
        int end = methodDescriptor.indexOf(')');
        return methodDescriptor.substring(end + 1);
    }

    /**
     * Callback that appends the instructions to inject. It is called once per insertion site, so
     * each site gets its own node objects, since an ASM instruction node can sit in only one list.
     */
    public interface InstructionFactory {
        public void create(InsnList instructions);
    }

    public static void insertAtMethodStartAndExit(MethodNode methodNode, InstructionFactory factoryBefore,
            InstructionFactory factoryAfter) {
        insertAtMethodStartAndExit(methodNode, factoryBefore, factoryAfter, false);
    }

    public static void insertAtMethodStartAndExit(MethodNode methodNode, InstructionFactory factoryBefore,
            InstructionFactory factoryAfter, boolean withStoreAndLoad) {
        // Exit code goes in first because it puts the try range's start label before the first
        // instruction. The entry code then lands ahead of that label, outside the catch-all
        // handler's range.
        insertAtMethodExit(methodNode, factoryAfter, withStoreAndLoad);
        insertAtMethodStart(methodNode, factoryBefore);
    }

    public static void insertAtMethodStart(MethodNode methodNode, InstructionFactory factory) {
        methodNode.instructions.insertBefore(methodNode.instructions.getFirst(), create(factory));

    }

    public static void insertAtMethodExit(MethodNode methodNode, InstructionFactory factory) {
        insertAtMethodExit(methodNode, factory, false);
    }

    /**
     * Besides wrapping each return, adds a handler covering the whole body that runs the factory
     * code and rethrows. The exit code therefore also runs when the method ends by an exception.
     */
    public static void insertAtMethodExit(MethodNode methodNode, InstructionFactory factory, boolean withStoreAndLoad) {
        insertBeforeReturnInstr(methodNode, factory, withStoreAndLoad);

        // Round 2: Insert before abnormal termination and throws

        LabelNode start = new LabelNode();
        LabelNode end = new LabelNode();

        InsnList instructions = new InsnList();

        int localVarIdx = -1;
        if (withStoreAndLoad) {
            // A Throwable reference needs one slot. The handler parks the caught exception there
            // while the factory code runs, then reloads it for ATHROW.
            localVarIdx = methodNode.maxLocals++;
        }

        String exceptionType = Type.getType(Throwable.class).getDescriptor();
        instructions.add(create(factory, localVarIdx, exceptionType, methodNode.localVariables));

        instructions.add(new InsnNode(Opcodes.ATHROW));

        methodNode.instructions.insertBefore(methodNode.instructions.getFirst(), start);
        // The handler code follows the end label, outside the protected range, so an exception it
        // throws is not caught again by this handler.
        methodNode.instructions.insert(methodNode.instructions.getLast(), end);
        methodNode.instructions.insert(end, instructions);

        // The entry is appended last. The JVM uses the first matching table entry, so the method's
        // own handlers still take exceptions first, and this one sees only those that escape them.
        methodNode.tryCatchBlocks.add(new TryCatchBlockNode(start, end, end, Type.getType(Throwable.class)
                .getInternalName()));
    }

    public static void insertAtMethodExitWithoutExceptionHandling(MethodNode methodNode, InstructionFactory factory) {
        // Only return sites are wrapped; exceptional exits get no added code.
        insertBeforeReturnInstr(methodNode, factory, false);
    }

    public static void insertBeforeReturnInstr(MethodNode methodNode, InstructionFactory factory, boolean withStoreAndLoad) {

        int localVarIdx = -1;
        if (withStoreAndLoad) {
            // Each call takes new slots by bumping maxLocals, two for a long or double, so two calls
            // with store and load use different slots.
            localVarIdx = methodNode.maxLocals;
            methodNode.maxLocals += Type.getReturnType(methodNode.desc).getSize();
        }

        // Round 1: Insert before regular termination
        String returnType = TransformerUtils.getReturnType(methodNode.desc);

        AbstractInsnNode n = null;
        ListIterator<AbstractInsnNode> i = methodNode.instructions.iterator();
        // Inserting before the current node keeps the iterator's position and never revisits the
        // new nodes. Each original return therefore gets exactly one copy, and all copies share
        // the slot reserved above.
        while (i.hasNext()) {
            n = i.next();

            if (!TransformerUtils.isReturnInstruction(n)) {
                continue;
            }

            // With a slot, the return value is stored before the factory code and loaded back
            // after it, so the return still finds it. Example: a long return with maxLocals 3
            // gives LSTORE 3, the factory code, then LLOAD 3, and maxLocals becomes 5.
            methodNode.instructions.insertBefore(n, create(factory, localVarIdx, returnType, methodNode.localVariables));
        }
    }

    //
    // The following methods insert bytecode sequences at the location of method
    // invocations
    //

    public static void insertBeforeAllInvocations(InsnList instructions, String methodName, InstructionFactory factory) {
        // findInvocations returns an array snapshot, so the insertions made in this loop do not
        // disturb the search.
        for (MethodInsnNode n : findInvocations(instructions, methodName)) {
            instructions.insertBefore(n, create(factory));
        }
    }

    public static void insertAfterAllInvocations(InsnList instructions, String methodName, InstructionFactory factory) {
        for (MethodInsnNode n : findInvocations(instructions, methodName)) {
            instructions.insert(n, create(factory));
        }
    }

    public static void insertBeforeFirstInvocation(InsnList instructions, String methodName, InstructionFactory factory) {
        // Matches by method name alone, whatever the owner or descriptor.
        instructions.insertBefore(findInvocation(instructions, methodName), create(factory));
    }

    public static void insertAfterFirstInvocation(InsnList instructions, String methodName, InstructionFactory factory) {
        instructions.insert(findInvocation(instructions, methodName), create(factory));
    }

    /*
     * Helper functions
     */

    private static InsnList create(InstructionFactory factory) {
        return create(factory, -1, null, null);
    }

    private static InsnList create(InstructionFactory factory, int localVarIdx, String type,
            List<LocalVariableNode> localVariables) {
        InsnList instructions = new InsnList();
        factory.create(instructions);

        // Store and load local variable, only when required
        if (localVarIdx >= 0) {
            // The stack value is stored first and loaded last, bracketed by two labels, and
            // recorded over that range as a local of the given descriptor. localVariables must be
            // non-null here; the no-slot overload passes null only together with -1.
            LabelNode localVarStart = new LabelNode();
            LabelNode localVarEnd = new LabelNode();

            instructions.insertBefore(instructions.getFirst(), new VarInsnNode(getStoreOpcode(type), localVarIdx));
            instructions.insert(instructions.getLast(), new VarInsnNode(getLoadOpcode(type), localVarIdx));
            instructions.insertBefore(instructions.getFirst(), localVarStart);
            instructions.insert(instructions.getLast(), localVarEnd);

            localVariables.add(new LocalVariableNode("dynatraceTmpStorage", type, null, localVarStart, localVarEnd,
                    localVarIdx));
        }

        return wrap(instructions);
    }

    private static int getStoreOpcode(String type) {
        // byte, short, int, boolean and char all use ISTORE because the JVM keeps them in int
        // slots. Objects and arrays use ASTORE. Any other descriptor, such as "V", throws
        // IllegalArgumentException.
        if (type.equals("B") || type.equals("S") || type.equals("I") || type.equals("Z") || type.equals("C")) {
            return Opcodes.ISTORE;
        }
        if (type.equals("J")) {
            return Opcodes.LSTORE;
        }
        if (type.equals("F")) {
            return Opcodes.FSTORE;
        }
        if (type.equals("D")) {
            return Opcodes.DSTORE;
        }
        if (type.startsWith("L") || type.startsWith("[")) {
            return Opcodes.ASTORE;
        }
        throw new IllegalArgumentException(type);
    }

    private static int getLoadOpcode(String type) {
        // Same mapping as getStoreOpcode, giving the load opcodes instead.
        if (type.equals("B") || type.equals("S") || type.equals("I") || type.equals("Z") || type.equals("C")) {
            return Opcodes.ILOAD;
        }
        if (type.equals("J")) {
            return Opcodes.LLOAD;
        }
        if (type.equals("F")) {
            return Opcodes.FLOAD;
        }
        if (type.equals("D")) {
            return Opcodes.DLOAD;
        }
        if (type.startsWith("L") || type.startsWith("[")) {
            return Opcodes.ALOAD;
        }
        throw new IllegalArgumentException(type);
    }

    private static InsnList wrap(InsnList instructions) {
        // Result is three NOPs, then the body, then three more NOPs.
        for (int i = 0; i < 3; i++) {
            instructions.insertBefore(instructions.getFirst(), new InsnNode(Opcodes.NOP));
            instructions.add(new InsnNode(Opcodes.NOP));
        }

        return instructions;
    }

    public static boolean isReturnInstruction(AbstractInsnNode node) {
        // Covers the six return opcodes only; ATHROW does not count as a return.
        int opcode = node.getOpcode();

        return ((opcode == Opcodes.IRETURN) || (opcode == Opcodes.FRETURN) || (opcode == Opcodes.ARETURN)
                || (opcode == Opcodes.LRETURN) || (opcode == Opcodes.DRETURN) || (opcode == Opcodes.RETURN));
    }

    public static AbstractInsnNode createIntrospectionCall(Class<?> javaClass, String methodName, String methodDescriptor) {
        // Turns the binary name into an internal name, so com.example.Foo becomes com/example/Foo.
        // It then builds a static, non-interface call.
        return new MethodInsnNode(Opcodes.INVOKESTATIC, javaClass.getName().replace('.', '/'),
                methodName, methodDescriptor, false);
    }

    /**
     * Returns the first call whose name equals methodName, or null when none does. methodName must
     * not be null, because equals is invoked on it.
     */
    public static MethodInsnNode findInvocation(InsnList instructions, String methodName) {
        ListIterator<AbstractInsnNode> i = instructions.iterator();
        while (i.hasNext()) {
            AbstractInsnNode n = i.next();

            if (!(n instanceof MethodInsnNode)) {
                continue; // skip other instructions
            }

            if (!methodName.equals(((MethodInsnNode) n).name)) {
                continue; // skip all invocations to other methods
            }

            return (MethodInsnNode) n;
        }

        return null; // not found
    }

    /**
     * Collects matching MethodInsnNodes in list order; a null methodName matches every method
     * call.
     */
    public static MethodInsnNode[] findInvocations(InsnList instructions, String methodName) {
        List<MethodInsnNode> invocations = new ArrayList<MethodInsnNode>();

        ListIterator<AbstractInsnNode> i = instructions.iterator();
        while (i.hasNext()) {
            AbstractInsnNode n = i.next();

            if (!(n instanceof MethodInsnNode)) {
                continue; // skip other instructions
            }

            if ((methodName != null) && !methodName.equals(((MethodInsnNode) n).name)) {
                continue; // skip all invocations to other methods
            }

            invocations.add((MethodInsnNode) n);
        }

        return invocations.toArray(new MethodInsnNode[invocations.size()]);
    }

}

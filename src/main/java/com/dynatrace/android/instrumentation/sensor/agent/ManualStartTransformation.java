package com.dynatrace.android.instrumentation.sensor.agent;

import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.util.Utils;

import java.lang.reflect.Method;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;

public class ManualStartTransformation implements MethodTransformation {
    /**
     * The constant names the ConfigurationPreset class, not a builder; the method looked up from
     * it is called in place of the original body.
     */
    private static final String DYNATRACE_CONFIGURATION_BUILDER = "com.dynatrace.android.agent.conf.ConfigurationPreset";

    private Method method;

    public ManualStartTransformation(ClassLoader classLoader) throws NoSuchMethodException, ClassNotFoundException {
        Class<?> clazz = Class.forName(DYNATRACE_CONFIGURATION_BUILDER, false, classLoader);
        method = clazz.getDeclaredMethod("generateImproperConfiguration");
    }

    private InsnList getConfigurationInsn() {
        InsnList instr = new InsnList();

        // The method is taken without any receiver being loaded first, so this works only if
        // generateImproperConfiguration is static and has no parameters; its result is returned as
        // is.
        instr.add(Utils.generateMethodCall(method));
        instr.add(new InsnNode(Opcodes.ARETURN));

        return instr;
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        methodNode.instructions.clear();
        methodNode.tryCatchBlocks.clear();
        methodNode.localVariables.clear();
        methodNode.instructions.add(getConfigurationInsn());
    }

}

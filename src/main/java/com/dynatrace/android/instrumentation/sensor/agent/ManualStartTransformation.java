/*
 * Rewrites a method body so that it calls the preset class's generateImproperConfiguration and
 * returns the result. The Method is resolved by reflection once, when the transformation is
 * constructed.
 */
package com.dynatrace.android.instrumentation.sensor.agent;

import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.util.Utils;

import java.lang.reflect.Method;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;

public class ManualStartTransformation implements MethodTransformation {
    private Method method;

    public ManualStartTransformation(ClassLoader classLoader) throws NoSuchMethodException, ClassNotFoundException {
        Class<?> clazz = Class.forName(ConfigurationPresetSensorFactory.CONFIG_PRESET_CLASS, false, classLoader);
        method = clazz.getDeclaredMethod("generateImproperConfiguration");
    }

    private InsnList getConfigurationInsn() {
        InsnList instr = new InsnList();

        // Nothing is pushed before the call, so the method found must need no receiver for the
        // stack to be valid; getDeclaredMethod already limits it to zero parameters.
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

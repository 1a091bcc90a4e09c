/*
 * Rewrites a method body so that it only passes its receiver and first three parameters to the
 * agent's four-argument ConfigurationBuilder constructor, with a freshly constructed default
 * ConfigurationPreset as the fourth argument, and then returns. Both constructors are found by
 * reflection through the given class loader when the transformation is created, so a missing class
 * or constructor shows up then rather than when transformMethod is applied.
 */
package com.dynatrace.android.instrumentation.sensor.agent;

import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.util.Utils;

import java.lang.reflect.Constructor;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;

public class ConfigurationBuilderTransformation implements MethodTransformation {

    /**
     * Found with getDeclaredConstructor, so a non-public constructor is accepted; its declaring
     * class also supplies the type name for the NEW instruction.
     */
    private Constructor configPresetCtor;
    private Constructor configBuilderCtor;

    public ConfigurationBuilderTransformation(ClassLoader classLoader) throws NoSuchMethodException, ClassNotFoundException {
        Class configBuilderClass = Class.forName("com.dynatrace.android.agent.conf.ConfigurationBuilder", false, classLoader);
        Class configPresetClass = Class.forName(ConfigurationPresetSensorFactory.CONFIG_PRESET_CLASS, false, classLoader);
        Class agentModeClass = Class.forName("com.dynatrace.android.agent.conf.AgentMode", false, classLoader);

        configPresetCtor = configPresetClass.getDeclaredConstructor();
        // The parameter order here must match the stack built below: agent mode, two strings, then
        // the preset.
        configBuilderCtor = configBuilderClass.getDeclaredConstructor(agentModeClass, String.class, String.class, configPresetClass);
    }

    private InsnList generateConstructorInstructions() {
        InsnList instr = new InsnList();

        //preloading the first three arguments: Object.this, agentMode, applicationName, beaconURL
        instr.add(new VarInsnNode(Opcodes.ALOAD, 0));
        instr.add(new VarInsnNode(Opcodes.ALOAD, 1));
        instr.add(new VarInsnNode(Opcodes.ALOAD, 2));
        instr.add(new VarInsnNode(Opcodes.ALOAD, 3));

        //creating new default presetConfig
        instr.add(new TypeInsnNode(Opcodes.NEW, Type.getType(configPresetCtor.getDeclaringClass()).getInternalName()));
        // NEW leaves an uninitialized reference. The no-argument constructor call uses up one
        // copy, and the other stays behind as the initialized argument for the builder
        // constructor.
        instr.add(new InsnNode(Opcodes.DUP));
        //now we have two default presetConfig objects on the stack

        instr.add(Utils.generateConstructorCall(configPresetCtor));

        //the initialized default presetConfig object is now on the stack and is handed over as the last parameter
        instr.add(Utils.generateConstructorCall(configBuilderCtor));

        //finishing instruction
        instr.add(new InsnNode(Opcodes.RETURN));

        return instr;
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        methodNode.instructions.clear();
        // Handler and local variable entries refer to labels in the old instruction list, so they
        // are cleared together with it.
        methodNode.tryCatchBlocks.clear();
        methodNode.localVariables.clear();
        methodNode.instructions.add(generateConstructorInstructions());
    }
}

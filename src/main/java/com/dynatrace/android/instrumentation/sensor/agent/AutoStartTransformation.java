package com.dynatrace.android.instrumentation.sensor.agent;

import com.dynatrace.android.instrumentation.sensor.method.MethodTransformation;
import com.dynatrace.android.instrumentation.util.Utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;

/**
 * A {@link MethodTransformation} for generating correct {@code Agent#buildConfiguration} method of the monitored application.
 */
public class AutoStartTransformation implements MethodTransformation {
    private static final String DYNATRACE_CONFIGURATION_BUILDER = "com.dynatrace.android.agent.conf.DynatraceConfigurationBuilder";
    private static final String APPMON_CONFIGURATION_BUILDER = "com.dynatrace.android.agent.conf.AppMonConfigurationBuilder";
    private static final String CONFIGURATION_BUILDER = "com.dynatrace.android.agent.conf.ConfigurationBuilder";

    private Constructor<?> builderCtor;
    private Class<?> builderClass;
    private Method buildConfigurationMethod;
    private BuilderConfiguration builderConfig;

    /**
     * Creates a new {@link AutoStartTransformation}.
     *
     * @param builderConfig Configuration used for generating the instructions. If {@link BuilderConfiguration#isSaas} is
     *                      set to {@code true}, SaaS agent is used for the transformation. Otherwise AppMon is considered.
     * @param classLoader   The {@link ClassLoader} which will be used for initialization of reflection methods/constructors.
     * @throws NoSuchMethodException  Will be thrown, if the agent transformation has failed.
     * @throws ClassNotFoundException Will be thrown, if the agent transformation has failed.
     */
    public AutoStartTransformation(BuilderConfiguration builderConfig, ClassLoader classLoader) throws NoSuchMethodException, ClassNotFoundException {
        this.builderConfig = builderConfig;
        // Both branches look up a constructor taking two Strings, which must match the
        // applicationId and beaconUrl values pushed in getConfigurationInsn.
        if (builderConfig.isSaas) {
            // Passing false to Class.forName loads the class without running its static
            // initializers, which is enough for reading its members by reflection.
            builderClass = Class.forName(DYNATRACE_CONFIGURATION_BUILDER, false, classLoader);
            builderCtor = builderClass.getConstructor(String.class, String.class);
        } else {
            builderClass = Class.forName(APPMON_CONFIGURATION_BUILDER, false, classLoader);
            builderCtor = builderClass.getConstructor(String.class, String.class);
        }
        Class<?> baseBuilder = Class.forName(CONFIGURATION_BUILDER, false, classLoader);
        // The method is looked up on the base builder class, so the generated call targets
        // ConfigurationBuilder whichever subclass is instantiated.
        buildConfigurationMethod = baseBuilder.getDeclaredMethod("buildConfiguration");
    }

    /**
     * Builds a replacement body equivalent to "return new Builder(applicationId,
     * beaconUrl).buildConfiguration();".
     */
    private InsnList getConfigurationInsn() {
        InsnList instr = new InsnList();

        instr.add(new TypeInsnNode(Opcodes.NEW, Type.getType(builderClass).getInternalName()));
        // DUP keeps a second reference to the new builder: the constructor call consumes one, and
        // the other stays on the stack as the receiver for buildConfiguration.
        instr.add(new InsnNode(Opcodes.DUP));

        // Arguments are pushed in constructor parameter order, applicationId first and then
        // beaconUrl.
        Utils.pushValueToStack(instr, builderConfig.applicationId);
        Utils.pushValueToStack(instr, builderConfig.beaconUrl);

        instr.add(Utils.generateConstructorCall(builderCtor));
        instr.add(Utils.generateMethodCall(buildConfigurationMethod));
        // ARETURN returns the object produced by buildConfiguration, so the target method must
        // have a reference return type.
        instr.add(new InsnNode(Opcodes.ARETURN));

        return instr;
    }

    @Override
    public void transformMethod(MethodNode methodNode, int startParameterIndex) {
        // The old body is discarded completely, so nothing of the original method survives and
        // startParameterIndex is not used.
        methodNode.instructions.clear();
        methodNode.tryCatchBlocks.clear();
        methodNode.localVariables.clear();
        methodNode.instructions.add(getConfigurationInsn());
    }

    /**
     * The configuration, required for automatically generating the {@code Agent#generateProperConfiguration} method.
     */
    public static class BuilderConfiguration {
        /** If {@code true}, SaaS agent will be used */
        public final boolean isSaas;

        /** The application ID, which will be used for automatically generating the {@link ConfigurationBuilder} */
        public final String applicationId;

        /** Beacon URL in case SaaS agent is used */
        public final String beaconUrl;

        /**
         * Creates a new {@link BuilderConfiguration}.
         *
         * @param applicationId The application ID, which will be used for automatically generating the {@link ConfigurationBuilder}.
         * @param beaconUrl     Beacon URL in case SaaS agent is used
         * @param isSaas        If {@code true}, SaaS agent will be used.
         */
        public BuilderConfiguration(String applicationId, String beaconUrl, boolean isSaas) {
            this.isSaas = isSaas;
            this.applicationId = applicationId;
            this.beaconUrl = beaconUrl;
        }
    }
}

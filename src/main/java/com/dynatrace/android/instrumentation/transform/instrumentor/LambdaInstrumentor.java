/*
 * Rewrites lambda call sites that bootstrap through LambdaMetafactory.metafactory, so that the
 * lambda runs through a generated static trampoline method that sensors can instrument.
 * transformMethod collects the invokedynamic instructions and gives each metafactory call a
 * trampoline name that is unique within the class. instrumentLambda checks whether an instruction
 * sensor matches the method the lambda handle targets, or whether method sensors match the
 * functional interface method. Only then does addTrampolineMethod build the trampoline, add it to
 * the class and point the call's handle argument at it. The instruction sensor then rewrites the
 * call inside the trampoline, and the method sensors instrument the trampoline body.
 */
package com.dynatrace.android.instrumentation.transform.instrumentor;

import com.dynatrace.android.instrumentation.UnknownLambdaTagException;
import com.dynatrace.android.instrumentation.UnsupportedByteCodeException;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.instruction.UnableToInstrumentException;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.util.Constants;
import com.dynatrace.android.instrumentation.util.LambdaConverterData;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;
import java.util.stream.Collectors;

import org.objectweb.asm.Handle;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InvokeDynamicInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LambdaInstrumentor {
    /**
     * Together with the method name and descriptor below, identifies the standard metafactory
     * bootstrap; any other bootstrap takes the else branch in transformMethod.
     */
    private static final String CLASS_LAMBDA_METAFACTORY = "java/lang/invoke/LambdaMetafactory";
    private static final String METHOD_LAMBDA_METAFACTORY = "metafactory";
    private static final String DESC_LAMBDA_METAFACTORY = "(Ljava/lang/invoke/MethodHandles$Lookup;Ljava/lang/String;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodType;Ljava/lang/invoke/MethodHandle;Ljava/lang/invoke/MethodType;)Ljava/lang/invoke/CallSite;";

    private static final Logger logger = LoggerFactory.getLogger("LambdaInstrumentor");

    // Max length of method name/signature
    private static final int MAX_LENGTH_METHOD_NAME = 65536;

    private List<SensorGroup<InstructionSensor>> instructionTransformers;
    private List<SensorGroup<MethodSensor>> methodSensors;
    private ClassLoader classLoader;
    private boolean warningsAsErrors;

    public LambdaInstrumentor(ClassLoader classLoader, List<SensorGroup<InstructionSensor>> instructionTransformers, List<SensorGroup<MethodSensor>> methodSensors, boolean warningsAsErrors) {
        this.instructionTransformers = instructionTransformers;
        this.methodSensors = methodSensors;
        this.classLoader = classLoader;
        this.warningsAsErrors = warningsAsErrors;
    }

    public boolean transformMethod(ClassNode classNode, MethodNode method, ExclusionManager exclusionManager) {
        // Gathered up front because, while the loop runs, addTrampolineMethod adds methods to the
        // class and instruction sensors edit the trampoline bodies.
        List<InvokeDynamicInsnNode> lambdaInstructions = new ArrayList<>();
        ListIterator<AbstractInsnNode> iterator = method.instructions.iterator();
        while (iterator.hasNext()) {
            AbstractInsnNode instruction = iterator.next();
            if (instruction instanceof InvokeDynamicInsnNode) {
                lambdaInstructions.add((InvokeDynamicInsnNode)instruction);
            }
        }

        boolean modified = false;
        // 0-based index of each metafactory call in this method; together with the method name and
        // descriptor it keeps trampoline names unique within the class.
        int count = 0;
        for (InvokeDynamicInsnNode node : lambdaInstructions) {
            // The three static arguments required here are read in instrumentLambda as the erased
            // interface method type, the lambda's implementation handle and its instantiated
            // method type.
            if (node.bsm.getOwner().equals(CLASS_LAMBDA_METAFACTORY)
                    && node.bsm.getName().equals(METHOD_LAMBDA_METAFACTORY)
                    && node.bsm.getDesc().equals(DESC_LAMBDA_METAFACTORY)
                    && node.bsmArgs.length == 3) {

                // Generate unique method name for trampoline
                // Note: Ensure to avoid tokens without input data to ensure uniqueness for one class
                // class    /  method   /  index   /  method name/descriptor
                // <> . <init> . <clinit> (static)      $ 0-based index of invokedynamic . method name/signature 
                String methodName = method.name.equals(Constants.CONSTRUCTOR_NAME) ? "new" : method.name.equals(Constants.STATIC_CONSTRUCTOR_NAME) ? "static" : method.name;
                // Characters that may not appear in a JVM method name are replaced; the
                // constructor names are mapped above for the same reason. Example: the second
                // lambda in run(I)V gets "instrumented$1$run$-I-V", and the first one in a
                // constructor taking a String gets "instrumented$0$new$-Ljava-lang-String--V".
                String desc = method.desc.replaceAll("[.;\\[/()]", "-");
                String newMethodName = "instrumented$" + count + "$" + methodName + "$" + desc;

                if (newMethodName.length() >= MAX_LENGTH_METHOD_NAME) {
                    // Thrown whatever the value of warningsAsErrors.
                    throw new UnableToInstrumentException("exceeded max length for method name " + newMethodName);
                }
                // Incremented before any sensor is consulted, so the indices number every
                // metafactory call, instrumented or not.
                count++;

                // Kept as a separate statement so that every lambda is processed even once
                // modified is true; a short-circuiting modified || instrumentLambda(...) would
                // skip the remaining lambdas.
                boolean modifiedLambda = instrumentLambda(node, newMethodName, classNode, exclusionManager);
                modified = modified || modifiedLambda;

            } else {
                String msg = "found unknown invokedynamic instruction: owner=" + node.bsm.getOwner() + " name=" + node.bsm.getName() +" desc=" + node.bsm.getDesc();
                // Other bootstraps, and metafactory calls without exactly three static arguments,
                // fail the build only when warningsAsErrors is set; otherwise they are logged and
                // left unchanged.
                if (warningsAsErrors) {
                    throw new UnsupportedByteCodeException(msg);
                }
                logger.info(msg);
            }
        }
        return modified;
    }

    private boolean instrumentLambda(InvokeDynamicInsnNode node, String newMethodName, ClassNode classNode, ExclusionManager exclusionManager) {
        Type samMethodType; // signature of the interface method in type erasure form.
        Handle methodHandle; // method handle of the lambda
        Type instantiatedMethodType; // signature of the lambda method in runtime form. 
        try {
            // A ClassCastException here means the arguments do not have the metafactory layout,
            // and the call site is left unchanged unless warningsAsErrors turns it into an error.
            samMethodType =  (Type)node.bsmArgs[0];
            methodHandle = (Handle)node.bsmArgs[1];
            instantiatedMethodType = (Type)node.bsmArgs[2];
        } catch(ClassCastException ex) {
            String msg = "unknown/invalid lambda bootstrap method";
            if (warningsAsErrors) {
                throw new UnsupportedByteCodeException(msg, ex);
            } else {
                logger.info(msg, ex);
                return false;
            }
        }

        // create separate method which executes the lambda (trampoline)
        Optional<InstructionSensor> instrTransformer = findInstructionTransformer(methodHandle, exclusionManager);
        // Method sensors are matched against the functional interface, taken from the return type
        // of the invokedynamic descriptor, using the erased interface method type.
        List<MethodSensor> methodTransformers = findMethodTransformers(node, samMethodType);
        // A trampoline is generated only when some sensor applies; otherwise the call site keeps
        // its original handle and false is returned.
        if (instrTransformer.isPresent() || !methodTransformers.isEmpty()) {

            LambdaConverterData trampolineData;
            try {
                trampolineData = addTrampolineMethod(classNode, node, newMethodName, methodHandle, instantiatedMethodType);
            } catch (UnknownLambdaTagException ex) {
                String msg = "unknown invokedynamic node";
                if (warningsAsErrors) {
                    throw new UnsupportedByteCodeException(msg, ex);
                } else {
                    logger.info(msg, ex);
                    return false;
                }
            }
            // instrument the method call in trampoline
            instrTransformer.ifPresent(instructionSensor -> instructionSensor.transform(trampolineData.methodNode, trampolineData.methodInsnNode));

            MethodNode trampolineNode = trampolineData.methodNode;
            // Trampoline methods inherit the max(lvar offset) of the calling method (+ arguments of trampoline).
            // Thus, local variable offset to the first argument is defined by the difference of arguments of SAM and trampoline.
            int index = (Type.getType(trampolineNode.desc).getArgumentsAndReturnSizes() >> 2)
                    - (instantiatedMethodType.getArgumentsAndReturnSizes() >> 2);

            // instrument for method transformer (MethodSensor)
            for (MethodSensor methodSensor : methodTransformers) {
                methodSensor.transformMethod(trampolineNode, index);
            }

            // Returns true even when only the trampoline was added, because the class and the call
            // site have both changed.
            return true;
        }
        return false;
    }


    /**
     * Looks up the sensor for the method the lambda handle points at, using the same exclusion,
     * loading and error rules as InstructionInstrumentor; an excluded or unloadable owner yields
     * an empty result.
     */
    private Optional<InstructionSensor> findInstructionTransformer(Handle methodHandle, ExclusionManager exclusionManager) {
        String className = Type.getObjectType(methodHandle.getOwner()).getClassName();
        if (exclusionManager.filterInvokeInstruction(className, methodHandle.getName(), methodHandle.getDesc())) {
            logger.debug("exclude method handle {}.{}{}", className, methodHandle.getName(), methodHandle.getDesc());
            return Optional.empty();
        }
        Class<?> clazzOwner;
        try {
            clazzOwner = Class.forName(className, false, classLoader);
        } catch (ClassNotFoundException ex) {
            logger.info("skip instruction with unknown method call {}.{}{}, {}", className, methodHandle.getName(), methodHandle.getDesc(), ex.toString());
            return Optional.empty();
        } catch (Throwable th) {
            if (!warningsAsErrors && !(th instanceof UnsupportedClassVersionError)) {
                logger.info("skip instruction with unknown method call {}.{}{}, {}", className, methodHandle.getName(), methodHandle.getDesc(), th.toString());
                return Optional.empty();
            }
            throw th;
        }

        return instructionTransformers.stream()
                .filter(sensorGroup -> sensorGroup.matchClass(clazzOwner))
                .flatMap(sensorGroup -> sensorGroup.getSensors().stream())
                .filter(sensor -> sensor.matchInstruction(clazzOwner, methodHandle.getName(), methodHandle.getDesc()))
                .findAny();
    }

    /**
     * Returns every method sensor, not just one, whose group accepts the functional interface and
     * which matches the invokedynamic name with the erased descriptor in type; an interface that
     * cannot be loaded yields an empty list.
     */
    private List<MethodSensor> findMethodTransformers(InvokeDynamicInsnNode node, Type type) {
        Type methodType = Type.getType(node.desc);
        String className = methodType.getReturnType().getClassName();

        // Lambda class object
        Class<?> clazzLambda;
        try {
            clazzLambda = Class.forName(className, false, classLoader);
        } catch (ClassNotFoundException ex) {
            logger.info("skip unknown NameAndType: type={} name={}, {}", node.desc, node.name, ex.toString());
            return new ArrayList<>();
        } catch (Throwable th) {
            if (!warningsAsErrors && !(th instanceof UnsupportedClassVersionError)) {
                logger.info("skip unknown NameAndType: type={} name={}, {}", node.desc, node.name, th.toString());
                return new ArrayList<>();
            }
            throw th;
        }

        // The last matchMethod argument is true here, where MethodInstrumentor and
        // MandatoryMethodInstrumentor pass false.
        return methodSensors.stream()
                .filter(sensorGroup -> sensorGroup.matchClass(clazzLambda))
                .flatMap(sensorGroup -> sensorGroup.getSensors().stream())
                .filter(sensor -> sensor.matchMethod(clazzLambda, node.name, type.getDescriptor(), true))
                .collect(Collectors.toList());
    }

    /**
     * Generate a method which wraps the lambda expression and update the invokedynamic instruction (for trampoline method) 
     * @param classNode class node
     * @param node invokedynamic instruction
     * @param newMethodName name of trampoline method
     * @param methodHandle method handle of lambda
     * @param type method type of lambda
     * @return extracted lambda (method node and the method call instruction node)
     * @throws UnknownLambdaTagException
     */
    private LambdaConverterData addTrampolineMethod(ClassNode classNode, InvokeDynamicInsnNode node, String newMethodName, Handle methodHandle, Type type) throws UnknownLambdaTagException {
        // The return type of the invokedynamic descriptor is the functional interface, and its
        // argument types are the captured values, which are handed to
        // Utils.extractLambdaIntoExtraMethod.
        Type methodType = Type.getType(node.desc);
        String lambdaClazz = methodType.getReturnType().getClassName();
        String className = Type.getObjectType(methodHandle.getOwner()).getClassName();

        // The guard skips computing the descriptor strings when debug logging is off.
        if (logger.isDebugEnabled()) {
            logger.debug("Detected lambda for method {}.{}{} . Instrument bootstrap method with method call {}.{}{}", lambdaClazz, node.name, type.getDescriptor(), className, methodHandle.getName(), methodHandle.getDesc());
        }

        // wrap lambda expression
        LambdaConverterData data = Utils.extractLambdaIntoExtraMethod(newMethodName, methodHandle, type, methodType.getArgumentTypes()
        );
        MethodNode trampolineNode = data.methodNode;
        logger.debug("New method {}{} created", trampolineNode.name, trampolineNode.desc);
        // Adding the trampoline goes together with the handle swap below. The metafactory then
        // binds to this static method in the current class, and the handle is flagged as an
        // interface method when the class is an interface.
        classNode.methods.add(trampolineNode);

        // replace lambda method handle
        node.bsmArgs[1] = new Handle(Opcodes.H_INVOKESTATIC, classNode.name, newMethodName, trampolineNode.desc, (classNode.access & Opcodes.ACC_INTERFACE) != 0);

        return data;
    }

}

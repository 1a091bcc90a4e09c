/*
 * Applies one set of instruction and method sensor groups to code. The constructor builds three
 * instrumentors from the same lists. transformMethod runs the instruction, method and lambda
 * instrumentors in turn on each method, while class-level transformation does nothing. The key
 * methods report sensor group keys, either only those of groups matching a class or all of them,
 * with instruction groups before method groups.
 */
package com.dynatrace.android.instrumentation.transform;

import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.instrumentor.InstructionInstrumentor;
import com.dynatrace.android.instrumentation.transform.instrumentor.LambdaInstrumentor;
import com.dynatrace.android.instrumentation.transform.instrumentor.MethodInstrumentor;

import java.util.ArrayList;
import java.util.List;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

public class DefaultSubTransformer implements SubTransformer {
    private InstructionInstrumentor instructionInstrumentor;
    private LambdaInstrumentor lambdaInstrumentor;
    private MethodInstrumentor methodInstrumentor;

    private String name;
    private List<SensorGroup<InstructionSensor>> instructionSensors;
    private List<SensorGroup<MethodSensor>> methodSensors;

    /**
     * The fields keep the caller's lists, not copies. The class loader goes only to the
     * instruction and lambda instrumentors.
     */
    public DefaultSubTransformer(String name, List<SensorGroup<InstructionSensor>> instructionSensors, List<SensorGroup<MethodSensor>> methodSensors,
                                 ClassLoader classLoader, boolean warningsAsErrors) {
        this.name = name;
        this.instructionSensors = instructionSensors;
        this.methodSensors = methodSensors;

        instructionInstrumentor = new InstructionInstrumentor(classLoader, instructionSensors, warningsAsErrors);
        methodInstrumentor = new MethodInstrumentor(methodSensors);
        lambdaInstrumentor = new LambdaInstrumentor(classLoader, instructionSensors, methodSensors, warningsAsErrors);
    }

    public String getName() {
        return this.name;
    }

    public boolean transformClass(Class<?> javaClass, ClassNode classNode, ExclusionManager exclusions) {
        return false;
    }

    public boolean transformMethod(Class<?> javaClass, ClassNode classNode, MethodNode methodNode, ExclusionManager exclusions) {
        boolean modified = false;
        // Uses |= rather than || so all three instrumentors run even after an earlier one reports
        // a change.
        modified |= instructionInstrumentor.transformMethod(methodNode, exclusions);
        modified |= methodInstrumentor.transformMethod(javaClass, methodNode);
        modified |= lambdaInstrumentor.transformMethod(classNode, methodNode, exclusions);

        return modified;
    }

    /**
     * Appends matching keys to the caller's list. It returns true only when no instruction group
     * matched; method group keys are added but do not affect the result.
     */
    @Override
    public boolean generateIncrementalStateKeys(List<String> methodKeys, Class<?> javaClass) {
        int count = methodKeys.size();
        instructionSensors.stream()
                          .filter(sensor -> sensor.matchClass(javaClass))
                          .map(SensorGroup::getKey)
                          .forEachOrdered(methodKeys::add);
        // Measured before the method groups add their keys. Example: with 2 keys already present
        // and one matching instruction group, the size becomes 3 and the result is false.
        boolean retval = ((methodKeys.size() == count));

        methodSensors.stream()
                     .filter(sensor -> sensor.matchClass(javaClass))
                     .map(SensorGroup::getKey)
                     .forEachOrdered(methodKeys::add);

        return retval;
    }

    @Override
    public List<String> getAllKeys() {
        // Lists every key without matching against a class, instruction groups first.
        List<String> retval = new ArrayList<>();
        instructionSensors.stream()
                          .map(SensorGroup::getKey)
                          .forEachOrdered(retval::add);
        methodSensors.stream()
                     .map(SensorGroup::getKey)
                     .forEachOrdered(retval::add);

        return retval;
    }
}

/*
 * Finds the method calls in one method body and lets a matching instruction sensor rewrite each
 * call site. The calls are gathered first. For each call, the owner's internal name becomes a
 * class name, is checked against the exclusion filter and is loaded through the given class
 * loader. Then the sensor groups whose class filter accepts the owner are searched for a sensor
 * that matches the call's name and descriptor. Calls on array types, excluded calls and owners
 * that cannot be loaded are skipped, and the return value tells whether any call site was
 * transformed.
 */
package com.dynatrace.android.instrumentation.transform.instrumentor;

import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.instruction.InstructionSensor;

import java.util.ArrayList;
import java.util.List;
import java.util.ListIterator;
import java.util.Optional;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstructionInstrumentor {

    private static final Logger logger = LoggerFactory.getLogger("InstructionInstrumentor");

    private ClassLoader classLoader;
    private List<SensorGroup<InstructionSensor>> sensors;
    private boolean warningsAsErrors;

    public InstructionInstrumentor(ClassLoader classLoader, List<SensorGroup<InstructionSensor>> sensors, boolean warningsAsErrors) {
        this.classLoader = classLoader;
        this.sensors = sensors;
        this.warningsAsErrors = warningsAsErrors;
    }

    public boolean transformMethod(MethodNode method, ExclusionManager exclusionManager) {
        boolean modified = false;
        // The calls are copied out before any sensor runs, so that a sensor editing
        // method.instructions does not do so while this list iterator is walking it.
        List<MethodInsnNode> methodInstructions = new ArrayList<>();
        ListIterator<AbstractInsnNode> iterator = method.instructions.iterator();
        while (iterator.hasNext()) {
            AbstractInsnNode instruction = iterator.next();
            if (instruction instanceof MethodInsnNode) {
                methodInstructions.add((MethodInsnNode)instruction);
            }
        }
        for (MethodInsnNode node : methodInstructions) {
            // Skip method calls on array types
            if (node.owner.startsWith("[")) {
                continue;
            }
            // Converts an internal name such as "java/lang/String" to "java.lang.String", the form
            // that both the exclusion filter and Class.forName take.
            String className = Type.getObjectType(node.owner).getClassName();
            if (exclusionManager.filterInvokeInstruction(className, node.name, node.desc)) {
                logger.debug("exclude invoke instruction {}.{}{}", className, node.name, node.desc);
                continue;
            }
            Class<?> clazzOwner;
            try {
                // Passing false loads the owner without running its static initializer.
                clazzOwner = Class.forName(className, false, classLoader);
            } catch (ClassNotFoundException ex) {
                logger.info("skip instruction with unknown method call {}.{}{}, {}", className, node.name, node.desc, ex.toString());
                continue;
            } catch (Throwable th) {
                // Any other load failure, such as a linkage error, is only logged and the call
                // skipped while warningsAsErrors is off; UnsupportedClassVersionError is rethrown
                // in every case.
                if (!warningsAsErrors && !(th instanceof UnsupportedClassVersionError)) {
                    logger.info("skip instruction with unknown method call {}.{}{}, {}", className, node.name, node.desc, th.toString());
                    continue;
                }
                throw th;
            }
            // findAny applies at most one sensor to each call, even when several sensors match it.
            Optional<InstructionSensor> result = sensors.stream()
                    .filter(sensorGroup -> sensorGroup.matchClass(clazzOwner))
                    .flatMap(sensorGroup -> sensorGroup.getSensors().stream())
                    .filter(sensor -> sensor.matchInstruction(clazzOwner, node.name, node.desc))
                    .findAny();

            if (result.isPresent()) {
                logger.debug("Instrument method call {}.{}{}", className, node.name, node.desc);
                result.get().transform(method, node);
                modified = true;
            }
        }
        return modified;
    }

}

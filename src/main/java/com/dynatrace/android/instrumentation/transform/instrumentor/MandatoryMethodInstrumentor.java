/*
 * For each sensor in every group whose class filter accepts the class, instruments the matching
 * method that the ClassNode declares. When no such method is declared, it asks the sensor for a
 * generated method and adds that to the class. Methods without instructions and methods matched by
 * the exclusion filter are left alone in both cases. The return value tells whether the ClassNode
 * was changed.
 */
package com.dynatrace.android.instrumentation.transform.instrumentor;

import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensor;

import java.util.List;
import java.util.Optional;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MandatoryMethodInstrumentor {

    private static final Logger logger = LoggerFactory.getLogger("MandatoryMethodInstrumentor");

    private List<SensorGroup<MandatoryMethodSensor>> sensors;
    private boolean warningsAsErrors;

    public MandatoryMethodInstrumentor(List<SensorGroup<MandatoryMethodSensor>> sensors, boolean warningsAsErrors) {
        this.sensors = sensors;
        this.warningsAsErrors = warningsAsErrors;

    }

    public boolean transformClass(Class<?> clazz, ClassNode classNode, ExclusionManager exclusionManager) {
        boolean modified = false;
        for (SensorGroup<MandatoryMethodSensor> sensorGroup : sensors) {
            boolean sensorGroupMatch = sensorGroup.matchClass(clazz);
            if (!sensorGroupMatch)
                continue;

            for (MandatoryMethodSensor methodSensor : sensorGroup.getSensors()) {
                // Only methods declared in the ClassNode are searched, and findAny instruments at
                // most one of them per sensor.
                Optional<MethodNode> result = classNode.methods.stream()
                        .filter(methodNode -> methodSensor.matchMethod(clazz, methodNode.name, methodNode.desc, false))
                        .findAny();
                if (result.isPresent()) {
                    MethodNode methodNode = result.get();
                    // Avoid instrumenting methods without a body
                    if (methodNode.instructions == null || methodNode.instructions.size() == 0) {
                        logger.debug("Ignore method with empty instruction list");
                        continue;
                    }
                    // Apply filter for method
                    if (exclusionManager.filterMethod(classNode.name.replaceAll("/", "."), methodNode.name, methodNode.desc)) {
                        continue;
                    }

                    logger.debug("Instrumented method {}{}", methodNode.name, methodNode.desc);
                    // The offset is the local slot of the first argument: 1 for instance methods,
                    // where slot 0 holds this, and 0 for static methods.
                    methodSensor.transformMethod(methodNode, (methodNode.access & Opcodes.ACC_STATIC) == 0 ? 1 : 0);
                    modified = true;
                } else {
                    // add missing method
                    MethodNode newMethod = methodSensor.transformForMissingMethod(classNode, clazz, warningsAsErrors);
                    if (newMethod != null) {
                        // An excluded generated method is dropped, and the class is left unchanged
                        // for this sensor.
                        if (exclusionManager.filterMethod(classNode.name.replaceAll("/", "."), newMethod.name, newMethod.desc)) {
                            // Method matched filter criteria - skip this method
                            continue;
                        }
                        logger.debug("Add method {}{}", newMethod.name, newMethod.desc);
                        classNode.methods.add(newMethod);
                        modified = true;
                    }
                }
            }
        }
        return modified;
    }

}

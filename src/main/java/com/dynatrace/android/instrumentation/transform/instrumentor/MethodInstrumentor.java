/*
 * Applies to one method, in group order, every method sensor whose group accepts the class and
 * whose matcher accepts the method's name and descriptor. Unlike the instruction path, all matches
 * run, not just one, and the result tells whether any sensor matched.
 */
package com.dynatrace.android.instrumentation.transform.instrumentor;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;

import java.util.List;
import java.util.stream.Collectors;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MethodInstrumentor {

    private static final Logger logger = LoggerFactory.getLogger("MethodInstrumentor");

    private List<SensorGroup<MethodSensor>> sensors;

    public MethodInstrumentor(List<SensorGroup<MethodSensor>> sensors) {
        this.sensors = sensors;
    }

    public boolean transformMethod(Class<?> clazz, MethodNode methodNode) {
        boolean modified = false;
        List<MethodSensor> matches = sensors.stream()
                .filter(sensorGroup -> sensorGroup.matchClass(clazz))
                .flatMap(sensorGroup -> sensorGroup.getSensors().stream())
                .filter(methodTransformer -> methodTransformer.matchMethod(clazz, methodNode.name, methodNode.desc, false))
                .collect(Collectors.toList());

        // The method counts as modified as soon as one sensor matches, before any transform runs.
        if (matches.size() > 0) {
            modified = true;
            logger.debug("Instrumented method {}{}", methodNode.name, methodNode.desc);
        }
        for (MethodSensor methodSensor : matches) {
            // An offset of 1 skips the this slot of instance methods; static methods start at 0.
            methodSensor.transformMethod(methodNode, (methodNode.access & Opcodes.ACC_STATIC) == 0 ? 1 : 0);
        }
        return modified;
    }

}

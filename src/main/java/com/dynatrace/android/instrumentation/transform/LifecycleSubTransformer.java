/*
 * Instruments at class level only, by handing each class to a MandatoryMethodInstrumentor built
 * from the given sensor groups. Method-level transformation does nothing and returns false. Keys
 * are reported in list order, either for the groups matching a class or for all groups.
 */
package com.dynatrace.android.instrumentation.transform;

import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.method.MandatoryMethodSensor;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.instrumentor.MandatoryMethodInstrumentor;

import java.util.List;
import java.util.stream.Collectors;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

public class LifecycleSubTransformer implements SubTransformer {
	private MandatoryMethodInstrumentor methodInstrumentor;
	
	private String name;
	private List<SensorGroup<MandatoryMethodSensor>> methodSensors;

	/**
	 * The instrumentor receives the same list that this field holds by reference.
	 */
	public LifecycleSubTransformer(String name, List<SensorGroup<MandatoryMethodSensor>> methodSensors, boolean warningsAsErrors) {
		this.name = name;
		this.methodSensors = methodSensors;

		methodInstrumentor = new MandatoryMethodInstrumentor(methodSensors, warningsAsErrors);
	}
	
	@Override
	public String getName() {
		return this.name;
	}

	@Override
	public boolean transformClass(Class<?> javaClass, ClassNode classNode, ExclusionManager exclusions) {
		return methodInstrumentor.transformClass(javaClass, classNode, exclusions);			
	}

	@Override
	public boolean transformMethod(Class<?> clazz, ClassNode classNode, MethodNode methodNode, ExclusionManager exclusions) {
		// Do nothing!
		return false;
	}

	/**
	 * Always returns true, whether or not any group matched, unlike DefaultSubTransformer, whose
	 * result depends on instruction group matches.
	 */
	@Override
	public boolean generateIncrementalStateKeys(List<String> methodKeys, Class<?> javaClass) {
		methodSensors.stream()
				     .filter(methodSensor -> methodSensor.matchClass(javaClass))
				     .map(SensorGroup::getKey)
				     .forEachOrdered(methodKeys::add);
		
		return true;
	}
	
	@Override
	public List<String> getAllKeys() {
		// Returns a new list built from the stream, separate from methodSensors.
		return methodSensors.stream()
				            .map(SensorGroup::getKey)
				            .collect(Collectors.toList());
	}
}

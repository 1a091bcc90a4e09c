package com.dynatrace.android.instrumentation.sensor.method.generics;

import org.objectweb.asm.Type;

/**
 * {@link ResolvableType} which is already resolved to a class.
 */
class ResolvableClass implements ResolvableType {

	private Class<?> resolutionResult;

	ResolvableClass(Class<?> resolutionResult) {
		this.resolutionResult = resolutionResult;
	}

	@Override
	public Type resolve(Class<?> clazz) {
		// The class is already fixed, so the clazz argument has no effect on the result.
		return Type.getType(resolutionResult);
	}

}

/*
 * Builds the ASM array type for a resolvable component by putting one bracket per dimension in
 * front of the component's resolved descriptor.
 */
package com.dynatrace.android.instrumentation.sensor.method.generics;

import org.objectweb.asm.Type;

/**
 * {@link ResolvableType} for an array whose component type is resolvable.
 */
class ResolvableArrayType implements ResolvableType {

	private ResolvableType resolvableType;
	private int numOfDimensions;

	ResolvableArrayType(ResolvableType resolvableType, int numOfDimensions) {
		this.resolvableType = resolvableType;
		this.numOfDimensions = numOfDimensions;
	}


	@Override
	public Type resolve(Class<?> clazz) {

		StringBuilder sb = new StringBuilder();
		for(int i = 0; i< numOfDimensions; i++) {
			sb.append("[");
		}

		// Concatenation uses the component Type's descriptor, so two dimensions over String give
		// "[[Ljava/lang/String;", which getObjectType treats as an array type.
		return Type.getObjectType(sb.toString()+resolvableType.resolve(clazz));
	}

}

package com.dynatrace.android.instrumentation.sensor.method.generics;

import org.objectweb.asm.Type;

/**
 * {@link Type} which keeps unresolved generics for later-resolution.
 */
interface ResolvableType {

	/**
	 * The clazz argument is the class for which generics are being resolved; implementations may
	 * return a more general type when it is the declaring class.
	 */
	Type resolve(Class<?> clazz);

}

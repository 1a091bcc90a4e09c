package com.dynatrace.android.instrumentation.sensor.method.generics;

import java.lang.reflect.Method;
import java.lang.reflect.TypeVariable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.objectweb.asm.Type;

/**
 * Resolved generic information for a class.
 */
class ResolvedGenericInfo {

	/**
	 * Resolved types for this class.
	 */
	private Map<TypeVariable, ResolvableType> resolvedTypes;

	ResolvedGenericInfo(Map<TypeVariable, ResolvableType> resolvedTypes) {
		this.resolvedTypes = resolvedTypes;
	}

	/**
	 * Retrieves all arguments of the given {@link Method} according to this information.
	 * @param method The method whose argument types are resolved
	 * @param clazz The class for which the resolved generics this info represents are used to replace generics with resolvable ones
	 * @return List of all method arguments..
	 */
	List<Type> getResolvedArgumentTypes(Method method, Class<?> clazz) {
		// Parameterized or array parameter types are not handled by convert and throw
		// UnsupportedOperationException.
		return Arrays.stream(method.getGenericParameterTypes()).map(type -> convert(type, clazz)).collect(Collectors.toList());
	}

	/**
	 * Retrieves the return type of the given {@link Method} according to this information.
	 * @param method The method whose return type is resolved
	 * @param clazz The class for which the resolved generics this info represents are used to replace generics with resolvable ones
	 * @return The return type of the method
	 */
	Type getResolvedReturnType(Method method, Class<?> clazz) {
		return convert(method.getGenericReturnType(), clazz);
	}

	/**
	 * Creates a {@link Type}-representation of the given {@link java.lang.reflect} object. In case of a
	 * {@code java.lang.reflect} that still contains a generic-value, the generic is replaced with
	 * the actual type this info represents as {@link #resolvedTypes}.
	 * @param type The java.lang.reflect-object to represent as ASM-readable type.
	 * @param clazz The class for which the resolved generics this info represents are used to replace generics with resolvable ones
	 * @return The Type-representation
	 */
	private Type convert(java.lang.reflect.Type type, Class<?> clazz) {
		if (type instanceof Class) {
			return Type.getType((Class<?>) type);
		} else if (type instanceof TypeVariable) {
			TypeVariable typeVariable = (TypeVariable) type;
			// A type variable missing from the map, such as a method-level generic, resolves to its
			// bound.
			return resolvedTypes.getOrDefault(typeVariable, new ResolvableTypeVariable(typeVariable)).resolve(clazz);
		} else {
			throw new UnsupportedOperationException("unsupported type "+type.getClass().getName());
		}
	}

}

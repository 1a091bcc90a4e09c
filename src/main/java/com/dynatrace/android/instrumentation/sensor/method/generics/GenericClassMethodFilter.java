package com.dynatrace.android.instrumentation.sensor.method.generics;

import com.dynatrace.android.instrumentation.sensor.method.MethodFilter;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;

import org.objectweb.asm.Type;

/**
 * MethodFilter for {@link Method} where the declaring class is a generic class.
 *
 * <p>A method description matches if its argument and return types equal the types of the target
 * method after its generics have been resolved for the inspected class. For lambdas, the
 * description is additionally checked against each interface on the path from the inspected
 * class up to the declaring class of the target method.</p>
 */
public class GenericClassMethodFilter implements MethodFilter {

	private Method method;
	private GenericTypeAnalyzer analyzer;

	/**
	 * The analyzer is bound to the declaring class of the target method, so all generic resolution
	 * runs up to that class.
	 */
	public GenericClassMethodFilter(Method method) {
		this.method = method;
		this.analyzer = new GenericTypeAnalyzer(method.getDeclaringClass());
	}

	@Override
	public boolean matchMethod(Class<?> clazz, String methodName, String methodDesc, boolean isLambda) {
		if(isLambda) {
			// a lambda may match at any level of the interface hierarchy up to the sensor class
			return match(clazz, methodName, methodDesc, this::matchAllDescriptions);
		} else {
			// on a non-lambda, we should match on exactly one description (including arguments)
			return match(clazz, methodName, methodDesc, this::matchMainDescription);
		}
	}

	/**
	 * The checks run cheapest first: name, then argument count, then generic resolution, which
	 * walks the class hierarchy.
	 */
	private boolean match(Class<?> clazz, String methodName, String methodDesc, MethodDescriptionFilter methodDescriptionFilter) {

		// check if we have the correct method
		if(!methodName.equals(method.getName())) {
			return false;
		}

		// check if the method has equal amount of arguments
		Type[] methodDescArguments = Type.getArgumentTypes(methodDesc);
		// The count check also keeps the index loop in verifyGenericDescription within the
		// resolved argument list.
		if(method.getParameterCount() != methodDescArguments.length) {
			return false;
		}

		// resolve generics for this class, else we are not matching
		ResolvedGenericInfo info = analyzer.resolveGenerics(clazz);
		// A null result means clazz is not assignable to the declaring class, so it cannot hold
		// the target method.
		if(info == null) {
			return false;
		}

		return methodDescriptionFilter.matchMethodDescription(info, clazz, methodDescArguments, Type.getReturnType(methodDesc));
	}

	/**
	 * Checks if the given methodDescription equals the target method's one.
	 * @param info The resolved generics of the class
	 * @param clazz The class to check the method signature against
	 * @param methodDescArguments The argument types of the method description to match against
	 * @param methodDescReturnType The return type of the method description to match against
	 * @return True, if it is an exact match.
	 */
	private boolean matchMainDescription(ResolvedGenericInfo info, Class<?> clazz, Type[] methodDescArguments, Type methodDescReturnType) {
		return verifyGenericDescription(info, clazz, methodDescArguments, methodDescReturnType);
	}

	/**
	 * Tries to match the method description at each interface from the given class up to the sensor class.
	 * @param info The resolved generics of the class
	 * @param clazz The class to check the method signature against
	 * @param methodDescArguments The argument types of the method description to match against
	 * @param methodDescReturnType The return type of the method description to match against
	 * @return True, if matches.
	 */
	private boolean matchAllDescriptions(ResolvedGenericInfo info, Class<?> clazz, Type[] methodDescArguments, Type methodDescReturnType) {
		Class<?> sensorClass = method.getDeclaringClass();
		Class<?> curClass = clazz;
		// The walk stops once the declaring class is reached, which is then checked after the
		// loop, so every level is tried once.
		while(!(curClass.equals(sensorClass))) {
			if(verifyGenericDescription(info, curClass, methodDescArguments, methodDescReturnType)) {
				return true; // match found
			}

			// continue with the interface that leads to the sensor class
			Optional<Class<?>> result = Arrays.stream(curClass.getInterfaces()).filter(sensorClass::isAssignableFrom).findAny();
			if(result.isPresent()) {
				curClass = result.get();
			} else {
				// This is reached when no interface of curClass is assignable to the declaring
				// class, for example when the path runs through a superclass rather than an
				// interface.
				throw new IllegalArgumentException("could not determine relationship between "+sensorClass.getName() + " and "+curClass.getName());
			}
		}

		return verifyGenericDescription(info, curClass, methodDescArguments, methodDescReturnType);
	}

	/**
	 * Verifies if each argument-type and the return type of the method fulfill the description.
	 * @param info The resolved generics of the class
	 * @param clazz The class for which the generics of the {@link #method target method} are resolved
	 * @param methodDescArguments The argument types of the method description to match against
	 * @param methodDescReturnType The return type of the method description to match against
	 * @return Whether a match has been found
	 */
	private boolean verifyGenericDescription(ResolvedGenericInfo info, Class<?> clazz, Type[] methodDescArguments, Type methodDescReturnType) {
		// now match to description
		List<Type> actualTypes = info.getResolvedArgumentTypes(method, clazz);
		// Only the description's length is iterated, which relies on the count check in match
		// having made both lengths equal.
		for(int i = 0; i< methodDescArguments.length; i++) {
			if(!actualTypes.get(i).equals(methodDescArguments[i])) {
				return false;
			}
		}

		// it matches all arguments, check return-type
		return (methodDescReturnType.equals(info.getResolvedReturnType(method, clazz)));
	}

	private interface MethodDescriptionFilter {
		boolean matchMethodDescription(ResolvedGenericInfo info, Class<?> clazz, Type[] methodDescArguments, Type methodDescReturnType);
	}

}

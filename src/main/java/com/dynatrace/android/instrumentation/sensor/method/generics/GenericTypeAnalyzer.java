package com.dynatrace.android.instrumentation.sensor.method.generics;

import java.lang.reflect.GenericArrayType;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.lang.reflect.TypeVariable;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

/**
 * Resolves, via {@link java.lang.reflect}, the generic type parameters of a class hierarchy up to a
 * given generic class, so that the methods of the generic class can be represented with
 * {@link org.objectweb.asm.Type ASM types}, just as {@link org.objectweb.asm.Type#getArgumentTypes(String)} returns them.
 *
 * <p>An example:</p>
 *
 * <pre><code>
 *     public class MyGenericClass &lt;T extends Event&gt; {
 *         public void handle(T e) { }
 *     }
 *
 *     public class MyClass extends MyGenericClass&lt;MyEvent&gt; {
 *     }
 * </code></pre>
 *
 * <p>For MyClass, the type variable T of MyGenericClass is resolved to MyEvent.</p>
 */
class GenericTypeAnalyzer {

	private final Class<?> genericClass;

	GenericTypeAnalyzer(Class<?> clazz) {
		this.genericClass = clazz;
	}

	/**
	 * Resolves all generics for the given class to their {@link ResolvableType}-form.
	 * @param clazz The class for which to resolve the generic parameters for
	 * @return Generic type-resolution.
	 */
	private static Map<TypeVariable, ResolvableType> resolveGenericParameters(Class<?> clazz) {
		// The merge function is only a formality, since type parameters of one class are distinct
		// keys.
		return Arrays.stream(clazz.getTypeParameters())
				.collect(Collectors.toMap(
					Function.identity(), // key
					ResolvableTypeVariable::new, // value
					(prev, next) -> next,
					HashMap::new
				));
	}

	/**
	 * Resolves all generic parameters up the given class to their representations as {@link ResolvedGenericInfo}.
	 * @param clazz The class for which the generics are to be resolved
	 * @return The resolved generics, or {@code null} if the class is not assignable to the generic class
	 */
	ResolvedGenericInfo resolveGenerics(Class<?> clazz) {
		// A null return tells the caller that the class is unrelated to the generic class.
		if (!genericClass.isAssignableFrom(clazz)) {
			return null;
		}

		Map<TypeVariable, ResolvableType> resolvedTypes = resolveGenericParameters(clazz);
		// For the generic class itself, each variable maps to an unresolved
		// ResolvableTypeVariable, which later resolves to its bound.
		if (clazz.equals(genericClass)) {
			// can directly return, because this is already the type-variable-representation
			return new ResolvedGenericInfo(resolvedTypes);
		}

		Class<?> prevClass = clazz;
		Class<?> curClass = clazz.getSuperclass();
		// Each step maps the superclass's type variables in terms of the previous level's map, so
		// after the loop the map is keyed by the last assignable superclass's variables.
		while (curClass != null && genericClass.isAssignableFrom(curClass)) {
			Type curClassGeneric = prevClass.getGenericSuperclass();
			if (curClassGeneric instanceof ParameterizedType) {
				resolvedTypes = resolveGenericsForClass(curClass, (ParameterizedType) curClassGeneric, resolvedTypes);
			} else if (curClassGeneric instanceof Class) {
				// the superclass is extended without type arguments, so only its own parameters remain
				resolvedTypes = resolveGenericParameters(curClass);
			} else {
				throw new UnsupportedOperationException("unsupported type "+curClassGeneric.getClass().getName());
			}

			prevClass = curClass;
			curClass = curClass.getSuperclass();
		}

		// For a class target the loop already stopped at the generic class; for an interface it
		// stopped at the last superclass that still implements it.
		if (!genericClass.isInterface()) {
			return new ResolvedGenericInfo(resolvedTypes);
		} else {
			// in case of the genericClass being an interface
			resolvedTypes = resolveGenericsForAllInterfaces(prevClass, resolvedTypes);
			return new ResolvedGenericInfo(resolvedTypes);
		}
	}

	/**
	 * Resolves the generics of the given clazz. For each single one, the actualType is retrieved which the generic is resolved to. If any of them are generics, they are resolved with the types of the subclass.
	 * @param clazz The class for which the method generics are to be resolved
	 * @param clazzGeneric The parameterized type through which the clazz is extended or implemented (e.g. {@link Class#getGenericSuperclass()} of the subclass)
	 * @param typesFromSubClass Resolved generics of a subclass from which the clazz might need to resolve generics.
	 * @return The resolved type-variable representation.
	 */
	private Map<TypeVariable, ResolvableType> resolveGenericsForClass(Class<?> clazz, ParameterizedType clazzGeneric, Map<TypeVariable, ResolvableType> typesFromSubClass) {
		TypeVariable<? extends Class<?>>[] generics = clazz.getTypeParameters();
		Type[] types = clazzGeneric.getActualTypeArguments();
		Map<TypeVariable, ResolvableType> resolvedTypes = new HashMap<>();
		// This assumes the actual type arguments line up with the declared type parameters by
		// index, as they do for a parameterized type of clazz.
		for (int i=0; i< generics.length; i++) {
			resolvedTypes.put(generics[i], determineActualType(generics[i], types[i], typesFromSubClass));
		}
		return resolvedTypes;
	}

	/**
	 * Resolves the generics of the interfaces of the given class, walking up the interface hierarchy until the generic class is reached.
	 * For each single one, the actualType is retrieved which the generic is resolved to.
	 * If any of them are generics, they are resolved with the types of the subinterface or class.
	 * @param implementClass The class from which the interface hierarchy is walked up
	 * @param resolvedTypesFromSubClass Resolved generics of a subclass from which the interface might need to resolve generics.
	 * @return The resolved type-variable representation.
	 */
	private Map<TypeVariable, ResolvableType> resolveGenericsForAllInterfaces(Class<?> implementClass, Map<TypeVariable, ResolvableType> resolvedTypesFromSubClass) {
		// Each pass moves one interface up; the loop ends only on reaching the generic class or
		// throws when no interface leads there.
		while (true) {
			Type[] interfaceTypes = implementClass.getGenericInterfaces();
			boolean found = false;
			for (Type curInterfaceType : interfaceTypes) {
				if (curInterfaceType instanceof ParameterizedType) {
					ParameterizedType parameterizedType = (ParameterizedType) curInterfaceType;
					Class<?> curInterface = (Class<?>) parameterizedType.getRawType();
					if (genericClass.isAssignableFrom(curInterface)) {
						resolvedTypesFromSubClass = resolveGenericsForClass(curInterface, parameterizedType, resolvedTypesFromSubClass);
						implementClass = curInterface; // continue with the interface leading to the generic class
						found = true;
						break;
					}
				} else if (curInterfaceType instanceof Class) {
					Class<?> curInterface = (Class<?>) curInterfaceType;
					if (genericClass.isAssignableFrom(curInterface)) {
						resolvedTypesFromSubClass = resolveGenericParameters(curInterface);
						implementClass = curInterface;  // continue with the interface leading to the generic class
						found = true;
						break;
					}
				} else {
					throw new UnsupportedOperationException("unsupported type "+curInterfaceType.getClass().getName());
				}
			}

			if (!found) {
				// This is thrown when no direct interface of implementClass is assignable to the
				// generic class.
				throw new IllegalArgumentException("could not determine relationship between "+ genericClass.getName() +" and "+implementClass.getName());
			}

			if (implementClass.equals(genericClass)) {
				break;
			}
		}

		return resolvedTypesFromSubClass;
	}

	/**
	 * Resolves actualType at the current declaration-level. Example: class MyHandler extends GenericHandler&lt;MyEvent, Object&gt;, then genericType(T) -> MyEvent and genericType(V) -> Object.
	 * @param genericType Which generic to resolve
	 * @param actualType {@link Type} to resolve
	 * @param resolvedTypesFromSubClass Types that have already been resolved in a subclass which might be needed to resolve a generic type used as generic-type of another generic class
	 * @return The resolutionresult
	 */
	private ResolvableTypeVariable determineActualType(TypeVariable<? extends Class<?>> genericType, Type actualType, Map<TypeVariable, ResolvableType> resolvedTypesFromSubClass) {
		if (actualType instanceof TypeVariable) {
			// A type variable argument is looked up in the subclass map; the lookup may yield
			// null, which resolve treats as unresolved and answers with the bound.
			return new ResolvableTypeVariable(genericType, resolvedTypesFromSubClass.get(actualType));
		} else if (actualType instanceof Class) {
			return new ResolvableTypeVariable(genericType, new ResolvableClass((Class<?>) actualType));
		} else if (actualType instanceof ParameterizedType) {
			// Only the raw class is kept, so List<String> resolves the same as List.
			return new ResolvableTypeVariable(genericType, new ResolvableClass((Class<?>) ((ParameterizedType) actualType).getRawType()));
		} else if (actualType instanceof GenericArrayType) {
			GenericArrayType genericArrayType = (GenericArrayType) actualType;
			// The dimensions are counted by peeling nested arrays, for example T[][] gives count 2
			// with component T.
			int count = 1;
			while (genericArrayType.getGenericComponentType() instanceof GenericArrayType) {
				genericArrayType = (GenericArrayType) genericArrayType.getGenericComponentType();
				count++;
			}

			// The innermost component is a type variable or, like List<String>[], a parameterized
			// type, which keeps only its raw class; a component such as String[] would not reach
			// here as a GenericArrayType.
			Type genericComponent = genericArrayType.getGenericComponentType();
			ResolvableType componentType = genericComponent instanceof ParameterizedType
					? new ResolvableClass((Class<?>) ((ParameterizedType) genericComponent).getRawType())
					: resolvedTypesFromSubClass.get(genericComponent);
			return new ResolvableTypeVariable(genericType, new ResolvableArrayType(componentType, count));
		} else {
			throw new UnsupportedOperationException("unsupported actualType "+actualType.getClass().getName());
		}
	}

}

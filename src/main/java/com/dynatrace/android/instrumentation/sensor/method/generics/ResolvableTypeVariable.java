package com.dynatrace.android.instrumentation.sensor.method.generics;

import java.lang.reflect.ParameterizedType;
import java.lang.reflect.TypeVariable;

import org.objectweb.asm.Type;

/**
 * {@link Type} which resolves a {@link TypeVariable generic} when {@link #resolve(Class) asked for resolution}.
 */
class ResolvableTypeVariable implements ResolvableType {

	private TypeVariable<? extends Class<?>> genericType;
	private ResolvableType resolvableType;

	ResolvableTypeVariable(TypeVariable<? extends Class<?>> genericType) {
		this(genericType, null);
	}

	ResolvableTypeVariable(TypeVariable<? extends Class<?>> genericType, ResolvableType resolvableType) {
		this.genericType = genericType;
		this.resolvableType = resolvableType;
	}

	/**
	 * If the given genericType is unresolvable, we return the information we have: its bound.
	 * @return The bound of the genericType as a {@link Type}.
	 */
	private Type getBoundType() {
		// Only the first bound is used, which is also the one Java erases the variable to.
		java.lang.reflect.Type boundType = genericType.getBounds()[0];
		while(boundType instanceof TypeVariable) {
			// in some cases the bound is a typevariable again (e.g. E extends T)
			// we have to find the inner-most Class to detect a matching method. This might also be
			// the Object-bound in the worst case.
			TypeVariable typeVariable = (TypeVariable) boundType;
			boundType = typeVariable.getBounds()[0];
		}
		if (boundType instanceof Class) {
			return Type.getType((Class<?>) boundType);
		} else if(boundType instanceof ParameterizedType) {
			return Type.getType((Class<?>) ((ParameterizedType) boundType).getRawType());
		} else {
			throw new UnsupportedOperationException("unsupported type "+boundType.getClass().getName());
		}
	}

	@Override
	public Type resolve(Class<?> clazz) {
		// At the declaring class the variable stays unbound, so its erasure is the bound; this
		// keeps descriptors of the declaring class itself matching.
		if(resolvableType == null || clazz.equals(this.genericType.getGenericDeclaration()) /* the declaring class itself */) {
			// nothing more specific is known, so fall back to the bound
			return getBoundType();
		}

		return resolvableType.resolve(clazz);
	}

}

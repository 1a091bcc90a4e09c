package com.dynatrace.android.instrumentation.util;

import com.dynatrace.android.instrumentation.UnknownLambdaTagException;
import com.dynatrace.android.instrumentation.shared.ResolvingClassWriter;

import java.lang.reflect.Constructor;
import java.lang.reflect.GenericArrayType;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.TypeVariable;
import java.lang.reflect.WildcardType;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Handle;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.LdcInsnNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TypeInsnNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.objectweb.asm.util.CheckClassAdapter;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static java.util.Arrays.asList;
import static org.objectweb.asm.Opcodes.*;
import static org.objectweb.asm.Type.getType;

/**
 * Contains static helper methods for several tasks that are required during the bytecode manipulation.
 */
public class Utils {

	private static final Logger logger = LoggerFactory.getLogger(Utils.class.getSimpleName());

	/**
	 * <p>
	 * Extract lambda handle into extra method and generates bytecode to retrieve instances related to the lambda.
	 * </p>
	 *
	 * @param methodName     lambda method name
	 * @see org.objectweb.asm.tree.InvokeDynamicInsnNode
	 */
	public static LambdaConverterData extractLambdaIntoExtraMethod(String methodName, Handle methodHandle, Type typeMethodDesc, Type[] callArgumentTypes) throws UnknownLambdaTagException {

		/**
		 * Determine argument type sizes
		 */
		final List<Type> types = new ArrayList<Type>();
		// Captured arguments must come before the interface-method arguments, because that is the
		// order in which invokedynamic passes them to the implementation.
		types.addAll(Arrays.asList(callArgumentTypes));
		types.addAll(asList(typeMethodDesc.getArgumentTypes()));

		/**
		 * Generate new synthetic method
		 */
		final StringBuilder sb = new StringBuilder("(");
		for (Type paramType : types) {
			sb.append(paramType.getDescriptor());
		}
		sb.append(")");
		sb.append(typeMethodDesc.getReturnType().getDescriptor());

		final int access = ACC_PRIVATE + ACC_STATIC + ACC_SYNTHETIC;
		final MethodNode methodNode = new MethodNode(access, methodName, sb.toString(), null, null);
		final InsnList instructions = methodNode.instructions;

		/**
		 * Setup instruction to return object of correct type
		 */
		if (methodHandle.getTag() == H_NEWINVOKESPECIAL) {
			instructions.add(new TypeInsnNode(NEW, methodHandle.getOwner()));
			instructions.add(new InsnNode(DUP));
		}

		// Slots start at 0 because the method is static. long and double take two slots, so (J I)
		// loads from slots 0 and 2.
		int slotCount = 0;
		for (final Type paramType : types) {
			instructions.add(new VarInsnNode(paramType.getOpcode(ILOAD), slotCount));
			slotCount += paramType.getSize();
		}

		MethodInsnNode methodInsnNode;
		final int opcode;
		switch (methodHandle.getTag()) {
			case H_INVOKESTATIC:
				opcode = INVOKESTATIC;

				break;
			case H_INVOKESPECIAL:
				opcode = INVOKESPECIAL;

				break;
			case H_NEWINVOKESPECIAL:
				opcode = INVOKESPECIAL;

				break;
			case H_INVOKEVIRTUAL:
				opcode = INVOKEVIRTUAL;

				break;
			case H_INVOKEINTERFACE:
				opcode = INVOKEINTERFACE;

				break;
			default:
				throw new UnknownLambdaTagException("Unsupported tag value " + methodHandle.getTag() + " in method handle");
		}

		methodInsnNode = new MethodInsnNode(opcode, methodHandle.getOwner(), methodHandle.getName(), methodHandle.getDesc(), methodHandle.isInterface());
		instructions.add(methodInsnNode);

		// The return opcode follows the lambda's return type; for a constructor this relies on
		// that type matching the reference left on the stack.
		instructions.add(new InsnNode(typeMethodDesc.getReturnType().getOpcode(IRETURN)));

		return new LambdaConverterData(methodNode, methodInsnNode);
	}

	/**
	 * <p>
	 * Generates new synthetic method.
	 * </p>
	 *
	 * @param oldClassName the original class name this method is generated for
	 * @param method       reference to the original method
	 * @param newMethodName name of the new generated method
	 * @param isSuperCall add super call to the original method
	 * @return MethodNode that represents new method
	 */
	public static MethodNode generateSyntheticMethod(String oldClassName, Method method, String newMethodName, boolean isSuperCall) {
		final Type methodDesc = Type.getType(method);
		final Class<?>[] exceptionClasses = method.getExceptionTypes();
		final String[] exceptionNames = new String[exceptionClasses.length];

		for (int ii = 0; ii < exceptionClasses.length; ii++) {
			exceptionNames[ii] = Type.getInternalName(exceptionClasses[ii]);
		}

		// Abstract and native methods have no body, and the generated body must not take the
		// monitor a second time, so these flags are cleared.
		final int sumMask = ACC_ABSTRACT + ACC_NATIVE + ACC_SYNCHRONIZED; // abstract, native and synchronized are dropped, ACC_SYNTHETIC is added
		final int modifiers = (method.getModifiers() & ~sumMask) | ACC_SYNTHETIC;
		final String desc = methodDesc.getDescriptor();

		String signature;
		try {
			signature = generateSignature(method);
			// The generated signature is dropped when it adds nothing over the erased descriptor.
			// The comparison ignores the "^" exception suffix; for example,
			// "(I)V^Ljava/io/IOException;" is cut back to "(I)V".
			final int endIndex = exceptionNames.length <= 0 ? signature.length() : signature.indexOf("^");
			if (desc.equals(signature.substring(0, endIndex))) {
				signature = null;
			}
		} catch (final RuntimeException e) {
			signature = null;
			logger.info("discard signature value for synthetic method", e);
		}

		final MethodNode methodNode = new MethodNode(modifiers, newMethodName, desc, signature, exceptionNames);
		final InsnList instructions = methodNode.instructions;

		int slotCount = 0;
		final boolean isStatic = (method.getModifiers() & ACC_STATIC) != 0;
		if (!isStatic) {
			instructions.add(new VarInsnNode(ALOAD, slotCount));
			slotCount++;
		}

		for (final Type paramType : methodDesc.getArgumentTypes()) {
			instructions.add(new VarInsnNode(paramType.getOpcode(ILOAD), slotCount));
			slotCount += paramType.getSize();
		}

		// A super call must use INVOKESPECIAL so that dispatch does not go back through the
		// override.
		final boolean isPrivate = isSuperCall || (method.getModifiers() & ACC_PRIVATE) != 0;
		instructions.add(new MethodInsnNode(isStatic ? INVOKESTATIC : isPrivate ? INVOKESPECIAL : INVOKEVIRTUAL, oldClassName, method.getName(), methodDesc.getDescriptor(), false));
		instructions.add(new InsnNode(methodDesc.getReturnType().getOpcode(IRETURN)));
		return methodNode;
	}

	/*
	 * Builds the generic signature of the method in the JVM signature format.
	 */
	private static String generateSignature(Method method) {
		final StringBuilder sb = new StringBuilder();

		final TypeVariable[] typeParams = method.getTypeParameters();
		if (typeParams.length > 0) {
			sb.append("<");
			for (final TypeVariable typeParam : typeParams) {
				sb.append(typeParam.getName());

				boolean first = true;
				for (final java.lang.reflect.Type type : typeParam.getBounds()) {
					sb.append(":");
					sb.append(determineType(type, first));
					first = false;
				}
			}
			sb.append(">");
		}

		sb.append("(");
		for (final java.lang.reflect.Type paramTypes : method.getGenericParameterTypes()) {
			sb.append(determineType(paramTypes, false));
		}
		sb.append(")");

		sb.append(determineType(method.getGenericReturnType(), false));

		for (final java.lang.reflect.Type exceptionType : method.getGenericExceptionTypes()) {
			sb.append("^");
			sb.append(determineType(exceptionType, false));
		}

		return sb.toString();
	}

	private static String determineType(java.lang.reflect.Type type, boolean isFormalTypeParameters) {
		if (type instanceof TypeVariable) {
			// A type variable prints as its name, so the form is "T" + name + ";".
			return "T" + type + ";";
		} else if (type instanceof ParameterizedType) {
			final ParameterizedType parameterizedType = (ParameterizedType) type;
			final Class<?> clazz = (Class<?>) parameterizedType.getRawType();
			final StringBuilder sb = new StringBuilder();
			// An interface used as the first bound of a formal type parameter gets an extra ":",
			// because an empty class bound precedes interface bounds. For example, <T extends
			// Comparable> gives T::Ljava/lang/Comparable;.
			if (isFormalTypeParameters && clazz.isInterface()) {
				sb.append(":");
			}
			sb.append(Type.getType(clazz).getDescriptor());
			sb.deleteCharAt(sb.length() - 1); // remove ";" -> "LTypeName;" to "LTypeName"
			sb.append("<");
			for (final java.lang.reflect.Type subTypes : parameterizedType.getActualTypeArguments()) {
				sb.append(determineType(subTypes, false));
			}
			sb.append(">;");
			return sb.toString();
		} else if (type instanceof Class) {
			final Class<?> clazz = (Class<?>) type;
			final String desc = Type.getType(clazz).getDescriptor();

			if (isFormalTypeParameters && clazz.isInterface()) {
				return ":" + desc;
			}

			return desc;
		} else if (type instanceof WildcardType) {
			final WildcardType wildcardType = (WildcardType) type;
			final java.lang.reflect.Type[] typesLower = wildcardType.getLowerBounds();
			// Only the first bound is encoded. A lower bound gives "-"; an upper bound other than
			// Object gives "+"; an unbounded "?" gives "*".
			if (typesLower.length > 0) {
				return "-" + determineType(typesLower[0], false);
			}

			java.lang.reflect.Type[] typesUpper = wildcardType.getUpperBounds();
			if (typesUpper.length > 0 && typesUpper[0] != Object.class) {
				return "+" + determineType(typesUpper[0], false);
			}

			return "*";
		} else if (type instanceof GenericArrayType) {
			final GenericArrayType genericArrayType = (GenericArrayType) type;
			return "[" + determineType(genericArrayType.getGenericComponentType(), false);
		} else {
			throw new UnsupportedOperationException("unknown type class " + type.getClass().getName());
		}
	}

	/**
	 * <p>
	 * Generates bytecode to call a specific method.
	 * </p>
	 */
	public static MethodInsnNode generateMethodCall(Method method) {
		final boolean isInterfaceCall;
		final int opcode;

		// Static is checked first, so a static method declared on an interface gets INVOKESTATIC
		// with the interface flag set.
		if ((method.getModifiers() & ACC_STATIC) != 0) {
			opcode = INVOKESTATIC;
			isInterfaceCall = method.getDeclaringClass().isInterface();
		} else if (method.getDeclaringClass().isInterface()) {
			opcode = INVOKEINTERFACE;
			isInterfaceCall = true;
		} else {
			isInterfaceCall = false;
			opcode = (method.getModifiers() & ACC_PRIVATE) != 0 ? INVOKESPECIAL : INVOKEVIRTUAL;
		}

		return new MethodInsnNode(opcode, getType(method.getDeclaringClass()).getInternalName(), method.getName(), getType(method).getDescriptor(), isInterfaceCall);
	}

	/**
	 * <p>
	 * Generates bytecode to call a specific constructor.
	 * </p>
	 */
	public static MethodInsnNode generateConstructorCall(Constructor ctor) {
		return new MethodInsnNode(INVOKESPECIAL, getType(ctor.getDeclaringClass()).getInternalName(), Constants.CONSTRUCTOR_NAME, getType(ctor).getDescriptor(), false);
	}

	/**
	 * Verifies the bytecode of a class.
	 *
	 * @param bytes
	 * @param loader Classloader that should be used to resolve common super type of two classes.
	 *               This is required, if two dependent classes are injected from the Application, which cannot be resolved by the parent Dynatrace classloader,
	 *               during the verification time.
	 *               <p>
	 *               Example class B extends A. Class A is used by the Dynatrace classloader. Whereas class B is used by the application classloader.
	 *               Default verification uses current classloader, which is Dynatrace classloader, to resolve class B. The Dynatrace classloader is not capable
	 *               of resolving class B. Passing app classloader as a second parameter solves this issue.
	 *               </p>
	 */
	public static void verify(byte[] bytes, ClassLoader loader) {
		final ClassReader reader = new ClassReader(bytes);
		final ClassNode node = new ClassNode();
		reader.accept(node, 0);

		// The writer resolves common superclasses through the given loader, so classes loaded only
		// by the app loader can be found; see the loader parameter above.
		final CheckClassAdapter adapter = new CheckClassAdapter(new ResolvingClassWriter(0, loader), true);
		node.accept(adapter);
	}

	/**
	 * <p>
	 * Pushes value onto the stack.
	 * </p>
	 */
	public static void pushValueToStack(final InsnList insn, final int value) {
		// LDC is emitted even for small ints where ICONST or BIPUSH would also work.
		insn.add(new LdcInsnNode(value));
	}

	/**
	 * <p>
	 * Pushes value onto the stack.
	 * </p>
	 */
	public static void pushValueToStack(final InsnList insn, final boolean value) {
		insn.add(new InsnNode(value ? ICONST_1 : ICONST_0));
	}

	/**
	 * <p>
	 * Pushes value onto the stack.
	 * </p>
	 */
	public static void pushValueToStack(final InsnList insn, final String value) {
		if (value == null) {
			pushNullToStack(insn);
			return;
		}

		insn.add(new LdcInsnNode(value));
	}

	/**
	 * <p>
	 * Pushes array of values onto the stack. The elements of array can be only Strings.
	 * </p>
	 */
	public static void pushValueToStack(final InsnList insn, final String[] values) {
		// A null array pushes null, while an empty array pushes a zero-length array.
		if (values == null) {
			pushNullToStack(insn);
			return;
		}
		pushValueToStack(insn, values.length);
		final Type t = Type.getType(values.getClass());
		insn.add(new TypeInsnNode(ANEWARRAY, t.getElementType().getInternalName()));
		for (int i = 0; i < values.length; i++) {
			// DUP keeps the array reference on the stack, because each AASTORE consumes array,
			// index and value. Null elements are stored as null.
			insn.add(new InsnNode(DUP));
			pushValueToStack(insn, i);

			pushValueToStack(insn, values[i]);
			insn.add(new InsnNode(AASTORE));
		}
	}

	/**
	 * Push null onto the stack
	 */
	public static void pushNullToStack(final InsnList insn) {
		insn.add(new InsnNode(ACONST_NULL));
	}

	/**
	 * <p>
	 * Pushes enum onto the stack.
	 * </p>
	 */
	public static <E extends Enum<E>> void pushEnumToStack(InsnList insn, E enumValue) {
		if (enumValue == null) {
			pushNullToStack(insn);
			return;
		}

		// getDeclaringClass() is the enum type itself, even for a constant that has its own body.
		final Type type = getType(enumValue.getDeclaringClass());
		insn.add(new FieldInsnNode(GETSTATIC, type.getInternalName(), enumValue.name(), type.getDescriptor()));
	}

	/**
	 * Replaces instructions inside of the method with a return, which always returns single value
	 */
	public static void replaceGetterInstructions(InsnList insn, int valueToReturn) {
		// Clears the whole body. Try-catch blocks, local variables and the max stack and locals
		// values of the owning method are left unchanged.
		insn.clear();
		pushValueToStack(insn, valueToReturn);
		insn.add(new InsnNode(IRETURN));
	}

	/**
	 * Replaces instructions inside of the method with a return, which always returns single boolean value
	 */
	public static void replaceGetterInstructions(InsnList insn, boolean valueToReturn) {
		insn.clear();
		pushValueToStack(insn, valueToReturn);
		insn.add(new InsnNode(IRETURN));
	}

	/**
	 * Replaces instructions inside of the method with a return, which always returns array of strings
	 */
	public static void replaceGetterInstructions(InsnList insn, String[] valuesToReturn) {
		insn.clear();
		pushValueToStack(insn, valuesToReturn);
		insn.add(new InsnNode(ARETURN));
	}
}

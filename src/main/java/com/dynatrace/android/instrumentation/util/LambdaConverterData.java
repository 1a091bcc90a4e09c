/*
 * Pairs a generated synthetic method with the call instruction inside it, as
 * Utils.extractLambdaIntoExtraMethod returns them.
 */
package com.dynatrace.android.instrumentation.util;

import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

public class LambdaConverterData {

	public MethodInsnNode methodInsnNode;
	public MethodNode methodNode;

	public LambdaConverterData(MethodNode methodNode, MethodInsnNode methodInsnNode) {
		this.methodNode = methodNode;
		this.methodInsnNode = methodInsnNode;
	}
}

/*
 * Contract for a named pass over ASM trees. The transform calls take the loaded class, its tree
 * and an exclusion manager, and return whether anything changed. Two further methods report keys.
 */
package com.dynatrace.android.instrumentation.shared;

import com.dynatrace.android.instrumentation.filter.ExclusionManager;

import java.util.List;

import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/**
 * Shared interface implemented by all subtransformers.
 */
public interface SubTransformer {
    String getName();

    boolean transformClass(Class<?> javaClass, ClassNode classNode, ExclusionManager exclusions);
    boolean transformMethod(Class<?> javaClass, ClassNode classNode, MethodNode methodNode, ExclusionManager exclusions);

    boolean generateIncrementalStateKeys(List<String> methodKeys, Class<?> javaClass);
    List<String> getAllKeys();
}

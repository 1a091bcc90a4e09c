package com.dynatrace.android.instrumentation.shared;

import org.objectweb.asm.ClassWriter;

/**
 * A {@link ClassWriter} that resolves the common super class of two types, as frame computation
 * needs it, through the given class loader: the app's class path, which the plugin's own class
 * loader cannot see.
 */
public class ResolvingClassWriter extends ClassWriter {
    private final ClassLoader classLoader;

    public ResolvingClassWriter(int flags, ClassLoader classLoader) {
        super(flags);
        this.classLoader = classLoader;
    }

    /**
     * getCommonSuperClass loads both types through this loader, so it must see the app's classes
     * and all of their supertypes.
     */
    @Override
    protected ClassLoader getClassLoader() {
        return classLoader;
    }
}

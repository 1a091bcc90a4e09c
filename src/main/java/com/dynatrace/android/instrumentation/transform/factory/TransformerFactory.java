package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.filter.ClassLevelFilter;
import com.dynatrace.android.instrumentation.shared.SubTransformer;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link TransformerFactory} is a factory, which is capable of creating a {@link SubTransformer}.
 */
public interface TransformerFactory {

    /**
     * Creates a new {@link SubTransformer} based on the given class loader.
     * @param classLoader the class loader, which will be used to resolve the required classes.
     * @param warningsAsErrors when set to {@code true}, warnings will be remapped to errors
     * @return the {@link SubTransformer}
     * @throws Exception when during the creation any problem occurs
     */
    SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception;


    /**
     * Returns a {@link List} of fully-qualified class names, which are mandatory for the
     * {@link SubTransformer}.
     *
     * Note, that the default implementation of this method returns an empty list.
     *
     * @return A {@link List} of class-names of all classes.
     */
    default List<String> mandatoryClasses(){
        // A new mutable list is returned on each call, so callers may add to it without affecting
        // other factories.
        return new ArrayList<>();
    }

    /**
     * A {@link List} of {@link ClassLevelFilter}s, which select the class files to exclude.
     *
     * @return A {@link List} of {@link ClassLevelFilter}
     */
    default List<ClassLevelFilter> excludeClassFiles() { return new ArrayList<>(); }

}

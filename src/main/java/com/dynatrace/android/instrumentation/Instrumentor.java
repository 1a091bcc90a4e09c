/*
 * Decides for each class file whether and how to rewrite its bytecode, returning the original
 * bytes whenever it does nothing. Each call to instrument runs these steps in order: the exclusion
 * check, loading the class without initialising it, and collecting incremental-state keys from
 * every transformer and checking them with the verifier. Then it parses the bytes into a
 * ClassNode, runs class-level and then method-level passes of each transformer, writes the class
 * again and optionally verifies it. Instances come only from Builder, which sets the shared
 * exclusion manager and transformer list and rejects transformers with missing or duplicate keys.
 */
package com.dynatrace.android.instrumentation;

import com.dynatrace.android.instrumentation.filter.ClassLevelFilter;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.filter.PackageExclusionFilter;
import com.dynatrace.android.instrumentation.shared.ResolvingClassWriter;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.util.Utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Instrumentor applies a set of subtransformers which transform class and method nodes of the given class files.
 */
public class Instrumentor {
    private static final Logger logger = LoggerFactory.getLogger("Instrumentor");
    private ClassLoader classLoader;
    private List<SubTransformer> transformers;
    /**
     * When true, modified bytecode is checked with Utils.verify before it is returned.
     */
    private boolean performAsmVerify = true;
    /**
     * Receives the modified bytes when verification fails, just before the exception is rethrown.
     */
    private Consumer<byte[]> verificationConsumer = null;
    /**
     * Null until Builder.build assigns it; instrument uses it on its first line, so an instance
     * built any other way would fail there.
     */
    private ExclusionManager exclusionManager = null;
    /**
     * When true, load, read and write failures are rethrown instead of returning the unchanged
     * bytes.
     */
    private boolean warningsAsErrors = false;

    private Instrumentor(ClassLoader classLoader, List<SubTransformer> transformers) {
        this.classLoader = classLoader;
        this.transformers = transformers;
    }

    /**
     * Returns whether the class should be instrumented, but verifies the incremental state first
     * either way. For example, if transformer A returns true and B returns false, the keys from
     * both still reach the verifier, and only then does the method return false.
     */
    private boolean analyze(Class<?> clazz, IncrementalStateVerifier incrementalStateVerifier) throws InvalidIncrementalStateException {
        boolean instrument = true;

        List<String> sensorKeys = new ArrayList<>();
        for (SubTransformer transformer : transformers) {
            // The &= operator evaluates every call, so every transformer adds its keys even after
            // one has declined.
            instrument &= transformer.generateIncrementalStateKeys(sensorKeys, clazz);
        }

        if (!incrementalStateVerifier.verify(clazz.getName(), sensorKeys)) {
            throw new InvalidIncrementalStateException();
        }

        if (!instrument) {
            logger.debug("Ignore class {}", clazz.getName());
            return false;
        }

        return true;
    }

    /**
     * Instruments ClassNode and MethodNodes of a file.
     * @param className The name of the class which is being processed
     * @param bytes byte array of the class content
     * @return The modified bytecode, or the original data if the class did not require modifications
     * @throws java.lang.ClassNotFoundException if the class cannot be loaded
     * @throws RuntimeException in case bytecode verification error occurred
     * @throws InvalidIncrementalStateException if the current incremental state and last incremental state did not match
     */
    public byte[] instrument(String className, byte[] bytes, IncrementalStateVerifier incrementalStateVerifier) throws ClassNotFoundException, InvalidIncrementalStateException {

        // Excluded classes come back unchanged without any incremental-state check.
        if (exclusionManager.filterClass(className)) {
            return bytes;
        }

        Class<?> clazz;

        try {
            // Passing false loads the class without running its static initialisers.
            clazz = Class.forName(className, false, classLoader);
        } catch(Throwable t) {
            // UnsupportedClassVersionError is always rethrown; other load failures are skipped
            // unless warningsAsErrors is set.
            if (!warningsAsErrors && !(t instanceof UnsupportedClassVersionError)) {
                //Skip files that are not loaded
                logger.info("skip non loadable class {}, {}", className, t.toString());
                // An empty key list is still verified, so a skipped class takes part in the
                // incremental-state check.
                if (!incrementalStateVerifier.verify(className, new ArrayList<>())) {
                    throw new InvalidIncrementalStateException();
                }
                return bytes;
            }
            throw t;
        }

        if (!analyze(clazz, incrementalStateVerifier)) {
            return bytes;
        }


        // Reading with flags 0 keeps debug information and existing frames in the tree.
        ClassNode cn = new ClassNode();
        try {
            ClassReader cr = new ClassReader(bytes);
            cr.accept(cn, 0);
        } catch(Throwable t) {
            if (warningsAsErrors) {
                throw t;
            }

            //Skip files that are not readable
            logger.info("skip non readable class {}, {}", className, t.toString());
            return bytes;
        }

        // If no transformer reports a change, the original array is returned rather than a
        // rewritten copy.
        if (!transform0(classLoader, cn, clazz)) {
            logger.debug("No modifications for {}", clazz.getName());
            return bytes;
        }

        byte [] modBytes;
        try {
            // Stack sizes are always recomputed, while frames are recomputed only for class
            // version 51 (Java 7) or later. The class loader is passed to the writer.
            final ClassWriter writer =
                    new ResolvingClassWriter(ClassWriter.COMPUTE_MAXS
                            | (cn.version >= Opcodes.V1_7 ? ClassWriter.COMPUTE_FRAMES : 0),
                            classLoader);

            cn.accept(writer);
            modBytes = writer.toByteArray();
        } catch (Throwable t) {
            if (warningsAsErrors) {
                throw t;
            }

            //Skip files that are not writeable
            logger.info("skip non writeable class {}, {}", className, t.toString());
            return bytes;
        }

        // On a verification failure the consumer sees the bad bytes before the same exception
        // propagates to the caller.
        if (performAsmVerify) {
            try {
                Utils.verify(modBytes, classLoader);
            } catch(Exception e) {
                if (verificationConsumer != null) {
                    verificationConsumer.accept(modBytes);
                }
                throw e;
            }
        }

        return modBytes;
    }

    /**
     * Each transformer's class-level pass runs before any method-level pass. The results are
     * combined with |=, so each transformer runs even after another has already reported a change.
     */
    private boolean transform0(ClassLoader loader, ClassNode classNode, Class<?> clazz) {

        boolean transformed = false;
        for (SubTransformer transformer : transformers) {
            transformed |= transformer.transformClass(clazz, classNode, exclusionManager);
        }

        // Iterating over a copy lets transformers add methods to classNode.methods without
        // disturbing the loop. Methods added this way are not visited in this pass.
        List<MethodNode> methods = new ArrayList<>(classNode.methods);
        for (MethodNode method : methods) {
            // Methods with no instructions are skipped. The class name is converted from internal
            // slash form to dotted form, such as a/b/C to a.b.C, so it matches the method filters.
            if (method.instructions == null || method.instructions.size() == 0 || exclusionManager.filterMethod(classNode.name.replaceAll("/", "."), method.name, method.desc)) {
                continue;
            }

            // Ensures the list exists so transformers can add local-variable entries without a
            // null check.
            if (method.localVariables == null) {
                method.localVariables = new ArrayList<>();
            }

            for (SubTransformer transformer : transformers) {
                transformed |= transformer.transformMethod(clazz, classNode, method, exclusionManager);
            }
        }

        return transformed;
    }

    /**
     * Collects the settings for an Instrumentor. The class loader is required and everything else
     * has a default.
     */
    public static class Builder {
        private ClassLoader classLoader = null;
        private List<TransformerFactory> factories = new ArrayList<>();
        private boolean performAsmVerify = true;
        private Consumer<byte[]> verificationConsumer = null;
        private boolean warningsAsErrors = false;

        /**
         * The default manager starts with empty mutable filter lists. build adds filters to
         * whichever manager is set, including one supplied by the caller.
         */
        private ExclusionManager exclusionManager = new ExclusionManager(new ArrayList<>(), new ArrayList<>());

        public Builder setClassLoader(final ClassLoader classLoader) {
            this.classLoader = classLoader;
            return this;
        }

        public Builder setExclusionManager(ExclusionManager exclusionManager) {
            this.exclusionManager = exclusionManager;
            return this;
        }

        /**
         * Replaces the factory list with the caller's list; later add calls modify that list, so
         * it must support add.
         */
        public Builder setTransformerFactories(final List<TransformerFactory> factories) {
            this.factories = factories;
            return this;
        }

        public Builder addTransformerFactory(final TransformerFactory factory) {
            this.factories.add(factory);
            return this;
        }

        public Builder addTransformerFactories(final TransformerFactory... factories) {
            for (TransformerFactory factory : factories) {
                addTransformerFactory(factory);
            }
            return this;
        }

        public Builder shouldPerformAsmVerify(final boolean performAsmVerify) {
            this.performAsmVerify = performAsmVerify;
            return this;
        }

        public Builder setVerificationConsumer(Consumer<byte[]> verificationConsumer) {
            this.verificationConsumer = verificationConsumer;
            return this;
        }

        public Builder setWarningsAsErrors(final boolean warningsAsErrors) {
            this.warningsAsErrors = warningsAsErrors;
            return this;
        }

        /**
         * Package prefixes that build always excludes from instrumentation.
         */
        public static final List<String> EXCLUDE_FIREBASE_PERF = Arrays.asList("com.google.firebase.perf", "com.google.android.gms.internal.firebase-perf");

        /**
         * A factory that returns null adds no transformer, mandatory classes or file filters.
         * Every transformer must report at least one key, and keys must be unique across all of
         * them. For example, two transformers that both report "web" make build throw.
         */
        public Instrumentor build() throws Exception {
            if (classLoader == null) {
                throw new IllegalArgumentException("Missing component classLoader");
            }

            // Excludes classes under this code's root package prefix, package-info and module-info
            // classes.
            exclusionManager.addClassFileFilter(Arrays.<ClassLevelFilter>asList(new PackageExclusionFilter("com.dynatrace.android"), className -> className.endsWith("package-info"), className -> className.endsWith("module-info")));
            exclusionManager.addClassFileFilter(EXCLUDE_FIREBASE_PERF.stream().map(PackageExclusionFilter::new).collect(Collectors.toList()));

            List<SubTransformer> transformers = new ArrayList<>();

            for (TransformerFactory factory : factories) {
                SubTransformer transformer = factory.generateTransformer(classLoader, warningsAsErrors);
                if (transformer != null) {
                    transformers.add(transformer);
                    exclusionManager.addMandatoryClasses(factory.mandatoryClasses());
                    exclusionManager.addClassFileFilter(factory.excludeClassFiles());
                }
            }

            Set<String> keys = new HashSet<>();
            for (SubTransformer transformer : transformers) {
                List<String> newKeys = transformer.getAllKeys();
                if (newKeys == null || newKeys.isEmpty()) {
                    throw new IllegalArgumentException("transformer has to specify a key");
                }

                for (String key : newKeys) {
                    if (keys.contains(key)) {
                        throw new IllegalArgumentException("duplicate sensor key: " + key);
                    }
                    keys.add(key);
                }
            }

            // Settings are copied onto the new instance after construction because the constructor
            // takes only the loader and the transformers.
            Instrumentor instrumentor = new Instrumentor(classLoader, transformers);
            instrumentor.performAsmVerify = performAsmVerify;
            instrumentor.verificationConsumer = verificationConsumer;
            instrumentor.exclusionManager = exclusionManager;
            instrumentor.warningsAsErrors = warningsAsErrors;
            return instrumentor;
        }
    }
}

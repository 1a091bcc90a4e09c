/*
 * Passes class files and jars through unchanged: each transformer copies its source to the
 * destination and replaces any existing file. Both removal listeners are null.
 */
package com.dynatrace.tools.android.transformation;

import com.android.build.api.transform.Status;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.function.Consumer;

/**
 * A {@link BuildHandler} that performs no instrumentations.
 */
public class NonInstrumentedBuild implements BuildHandler {

    @Override
    public FileTransformer getFileTransformer(String name, Status status) {
        return (source, dest, className) -> Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public JarTransformer getJarTransformer(String name, Status status) {
        return (source, dest) -> Files.copy(source, dest, StandardCopyOption.REPLACE_EXISTING);
    }

    @Override
    public Consumer<String> getFileRemovedListener(String name) {
        // No listener is supplied for removed files; the result is null, not an empty consumer.
        return null;
    }

    @Override
    public Consumer<Path> getJarRemovedListener(String name) {
        return null;
    }
}

/*
 * Supplies, for each input name and status, the transformers and removal listeners that
 * BuildArtifactTransformer calls for directory and jar inputs.
 */
package com.dynatrace.tools.android.transformation;

import com.android.build.api.transform.Status;

import java.nio.file.Path;
import java.util.function.Consumer;

public interface BuildHandler
{

    Consumer<String> getFileRemovedListener(String name);

    FileTransformer getFileTransformer(String name, Status status);

    Consumer<Path> getJarRemovedListener(String name);

    JarTransformer getJarTransformer(String name, Status status);
}

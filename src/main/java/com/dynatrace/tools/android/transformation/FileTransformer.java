/*
 * A callback that writes the processed form of one class file to output; className is the dotted
 * name taken from its relative path.
 */
package com.dynatrace.tools.android.transformation;

import com.android.build.api.transform.TransformException;
import com.dynatrace.android.instrumentation.InvalidIncrementalStateException;

import java.io.IOException;
import java.nio.file.Path;

@FunctionalInterface
public interface FileTransformer {

	void transformFile(Path input, Path output, String className) throws IOException, TransformException, InvalidIncrementalStateException;
}

/*
 * A callback that produces the output jar from the input jar; the implementation decides which
 * entries are kept and how they change.
 */
package com.dynatrace.tools.android.transformation;

import com.android.build.api.transform.TransformException;
import com.dynatrace.android.instrumentation.InvalidIncrementalStateException;

import java.io.IOException;
import java.nio.file.Path;

public interface JarTransformer {

	void transformJar(Path jarFile, Path output) throws IOException, TransformException, InvalidIncrementalStateException;
}

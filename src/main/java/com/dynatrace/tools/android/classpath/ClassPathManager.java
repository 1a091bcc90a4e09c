/*
 * Gathers the boot class path plus the files of the transform's inputs and referenced inputs into
 * one list of URIs, hands them out as URLs, and validates a class loader built over them. The list
 * is fixed once in the constructor, and buildClassPath converts it afresh on each call.
 * verifyClassPath runs its checks in a fixed order and throws on the first one that fails.
 */
package com.dynatrace.tools.android.classpath;

import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.TransformException;
import com.android.build.api.transform.TransformInput;
import com.dynatrace.tools.android.Version;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class ClassPathManager {
  /**
   * Order is boot entries first, then input files, then referenced input files; within each input,
   * directories come before jars.
   */
  private List<URI> systemClassPath;

  public ClassPathManager(
      List<File> bootClasspath,
      Collection<TransformInput> inputs,
      Collection<TransformInput> referencedInputs) {
    systemClassPath =
        Stream
            .of(
                bootClasspath.stream(),
                convertToFileStream(inputs),
                convertToFileStream(referencedInputs))
            .flatMap(Function.identity())
            .map(File::toURI)
            .collect(Collectors.toList());
  }

  /**
   * Each input contributes its directory inputs and then its jar inputs, flattened into the
   * underlying files.
   */
  private static Stream<File> convertToFileStream(Collection<TransformInput> input) {
    return input
        .stream()
        .flatMap(transformInput ->
            Stream.of(transformInput.getDirectoryInputs(), transformInput.getJarInputs()))
        .flatMap(Collection::stream)
        .map(QualifiedContent::getFile);
  }

  private static URL convertUriToUrl(URI uri) {
    try {
      return uri.toURL();
    } catch (MalformedURLException e) {
      // Wraps the checked exception so the conversion can be used as a method reference inside the
      // stream in buildClassPath.
      throw new RuntimeException("invalid uri: " + uri, e);
    }
  }

  public URL[] buildClassPath() {
    return systemClassPath.stream().map(ClassPathManager::convertUriToUrl).toArray(URL[]::new);
  }

  /**
   * Order matters: the rejected agent classes are checked first, then that a version exists, then
   * that it matches, and only then the callback class. A loader lacking both the version class and
   * the callback class reports the missing SDK, not the missing libraries.
   */
  public void verifyClassPath(final URLClassLoader classLoader) throws TransformException {
    final ClassPathAnalyzer analyzer = new ClassPathAnalyzer(classLoader);

    if (analyzer.containsCompuwareAgent()) {
      throw new TransformException("Invalid agent version detected");
    }

    final String agentVersion = analyzer.determineAgentVersion();
    if (agentVersion == null) {
      throw new TransformException("OneAgent SDK missing");
    }

    // Exact string equality: a plugin version of 1.2.3 and an agent version of 1.2.3-beta fail
    // here.
    if (!Version.getFullVersion().equals(agentVersion)) {
      throw new TransformException(
          "OneAgent SDK version "
              + agentVersion
              + " does not match Dynatrace Android Gradle plugin version "
              + Version.getFullVersion());
    }

    if (!analyzer.containsInstrumentationLibraries()) {
      throw new TransformException("Instrumentation libraries are missing");
    }
  }
}

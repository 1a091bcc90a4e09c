/*
 * Drives one Android Gradle Transform invocation by mirroring each input's directories and jars
 * into the output locations given by the TransformOutputProvider. The BuildHandler does the actual
 * writing and receives removal notices. Directory inputs are grouped by change status; in
 * non-incremental mode every regular file counts as ADDED. Within a directory, removed files are
 * deleted from the output and reported first, then changed and then added class files go to the
 * handler's file transformers. Jars are handled whole: skipped, deleted, or transformed into the
 * output jar.
 */
package com.dynatrace.tools.android.transformation;

import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.TransformException;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.dynatrace.android.instrumentation.InvalidIncrementalStateException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BuildArtifactTransformer {

	private static final Logger logger = LoggerFactory.getLogger("BuildArtifactTransformer");

	private BuildHandler buildHandler;
	/**
	 * When false, the change status reported by Gradle is ignored, and every input except a
	 * removed jar is reprocessed as ADDED.
	 */
	private boolean isIncremental;

	public BuildArtifactTransformer(BuildHandler buildHandler, boolean isIncremental) {
		this.buildHandler = buildHandler;
		this.isIncremental = isIncremental;
	}

	/**
	 * Strips one leading separator and the six-character ".class" suffix, then turns both kinds of
	 * separator into dots. For example, "/com/a/B.class" and "com\a\B.class" both give "com.a.B".
	 * Every caller checks the ".class" suffix before calling.
	 */
	public static String convertFileNameToClassName(String fileName) {
		int startIndex = fileName.startsWith("/") || fileName.startsWith("\\") ? 1 : 0;
		return fileName.substring(startIndex, fileName.length() - 6) // Remove ".class"
				.replace('\\', '.').replace('/', '.');
	}

	/**
	 * For each TransformInput, its directory inputs are handled before its jar inputs.
	 */
	public void handleTransformation(TransformInvocation transformInvocation) throws IOException, TransformException, InvalidIncrementalStateException {
		TransformOutputProvider outputProvider = transformInvocation.getOutputProvider();
		for (TransformInput input : transformInvocation.getInputs()) {
			for (DirectoryInput dirInput : input.getDirectoryInputs()) {
				handleDirectoryInput(dirInput, outputProvider);
			}

			for (JarInput jarInput : input.getJarInputs()) {
				handleJarInput(jarInput, outputProvider);
			}
		}
	}

	private void handleDirectoryInput(DirectoryInput dirInput, TransformOutputProvider outputProvider) throws IOException, TransformException, InvalidIncrementalStateException {
		String name = dirInput.getName();
		// The location comes from the input's name, content types and scopes, so paths relative to
		// the input root can be resolved against it for removals and writes alike.
		Path output = outputProvider.getContentLocation(name, dirInput.getContentTypes(), dirInput.getScopes(), Format.DIRECTORY).toPath();
		Path rootFile = dirInput.getFile().toPath();

		Map<Status, Set<Path>> changedFiles = handleDirectories(dirInput);

		logger.debug("Changed files: " + changedFiles);

		// NOTCHANGED entries appear only in incremental mode. They are only logged, and their
		// earlier output stays in place.
		Set<Path> skippedFiles = changedFiles.get(Status.NOTCHANGED);
		if (skippedFiles != null) {
			for (Path file : skippedFiles) {
				logger.debug("Skip file/directory " + file);
			}
		}

		Set<Path> removedFiles = changedFiles.get(Status.REMOVED);
		if (removedFiles != null) {
			Consumer<String> listener = buildHandler.getFileRemovedListener(name);

			// the removed listener is called for each removed class file, also for those in removed directories
			// reverse order deletes the files before their folders
			List<Path> sortedList = removedFiles.stream().sorted(Comparator.reverseOrder()).collect(Collectors.toList());

			for (Path file : sortedList) {
				// Removed files no longer exist in the input, so the output path is built from the
				// relative path and checked instead. For example, root /in and file
				// /in/com/a/B.class give com/a/B.class under the output.
				Path relativeFile = rootFile.relativize(file);
				Path outputFile = output.resolve(relativeFile);

				// directories (e.g. class packages) are deleted without notifying the listener
				if (Files.isDirectory(outputFile)) {
					logger.debug("Remove directory " + outputFile);
					// deleteIfExists fails on a non-empty directory. The reverse sort puts a child
					// path such as com/a before com, so contents are deleted first.
					Files.deleteIfExists(outputFile);
				} else {
					logger.debug("Remove file " + outputFile);
					Files.deleteIfExists(outputFile);

					// handle the listener, for class files only
					if (listener != null && relativeFile.toString().endsWith(".class")) {
						// The listener receives the dotted class name, such as "com.a.B" for
						// com/a/B.class.
						listener.accept(convertFileNameToClassName(relativeFile.toString()));
					}
				}
			}
		}

		// Each status gets its own transformer from the handler. A status with no files yields
		// null, which handleFileTransformation ignores.
		handleFileTransformation(changedFiles.get(Status.CHANGED), rootFile, output, buildHandler.getFileTransformer(name, Status.CHANGED), Status.CHANGED);
		handleFileTransformation(changedFiles.get(Status.ADDED), rootFile, output, buildHandler.getFileTransformer(name, Status.ADDED), Status.ADDED);
	}

	/**
	 * In incremental mode, Gradle's per-file status map is inverted. For example, {A.class=ADDED,
	 * B.class=REMOVED} becomes {ADDED=[A.class], REMOVED=[B.class]}. A status with no files gets
	 * no key, which is why callers check for null.
	 */
	private Map<Status, Set<Path>> handleDirectories(DirectoryInput dirInput) throws IOException {
		if (isIncremental) {
			// group the changed files by their status
			return dirInput.getChangedFiles().entrySet().stream().collect(Collectors.groupingBy(Map.Entry::getValue, Collectors.mapping(fileStatusEntry -> fileStatusEntry.getKey().toPath(), Collectors.toSet())));
		} else {
			// non incremental state: every file is treated as added
			try (Stream<Path> paths = Files.walk(dirInput.getFile().toPath())) {
				// Only directories are dropped here. Non-class files stay in the set and are
				// filtered out later in handleFileTransformation.
				Set<Path> classFiles = paths.filter(file -> !Files.isDirectory(file)).collect(Collectors.toSet());

				Map<Status, Set<Path>> changes = new HashMap<>();
				changes.put(Status.ADDED, classFiles);
				return changes;
			}
		}
	}

	private void handleJarInput(JarInput jarInput, TransformOutputProvider outputProvider) throws IOException, TransformException, InvalidIncrementalStateException {
		Path jarFile = jarInput.getFile().toPath();
		String name = jarInput.getName();
		Path output = outputProvider.getContentLocation(name, jarInput.getContentTypes(), jarInput.getScopes(), Format.JAR).toPath();

		Status status = jarInput.getStatus();

		// For example, a jar reported as NOTCHANGED or CHANGED in a non-incremental run becomes
		// ADDED, so it is fully rewritten.
		if (!isIncremental && status != Status.REMOVED) {
			// non incremental state: most jars will be set to added
			status = Status.ADDED;
		}

		switch (status) {
			case NOTCHANGED: // can only happen in incremental builds, in non-incremental builds all files will be "added"
				logger.debug("Skip jar " + jarFile);
				break;

			case REMOVED:
				logger.debug("Remove jar " + output);
				Files.deleteIfExists(output);

				// The listener receives the input jar path, which may no longer exist on disk.
				Consumer<Path> listener = buildHandler.getJarRemovedListener(name);
				if (listener != null) {
					listener.accept(jarFile);
				}
				break;

			case CHANGED:
			case ADDED:
				logger.debug("Store jar " + jarFile + " to " + output);
				// For CHANGED the output directory is expected to exist from an earlier run, so
				// only ADDED creates it.
				if (status == Status.ADDED) { // create the output directory for new artifacts
					Files.createDirectories(output.getParent());
				}

				buildHandler.getJarTransformer(name, status).transformJar(jarFile, output);
				break;
		}
	}

	/**
	 * Each class file is written to the same relative path under dest. Its class name is derived
	 * from that relative path, not from the absolute one.
	 */
	private void handleFileTransformation(Set<Path> files, Path source, Path dest, FileTransformer handler, Status status)
		throws TransformException, InvalidIncrementalStateException, IOException {
		if (files == null) {
			return;
		}

		for (Path file : files) {
			if (Files.isDirectory(file)) {
				logger.debug("Ignore directory " + file + " with status = " + status);
				continue;
			}

			if (!file.toString().endsWith(".class")) {
				logger.debug("Ignore non class file " + file);
				continue;
			}

			Path relativeFile = source.relativize(file);
			Path outputFile = dest.resolve(relativeFile);

			logger.debug("Store file " + file + " to " + outputFile);
			if (status == Status.ADDED) { // create the output directory for new artifacts
				Files.createDirectories(outputFile.getParent());
			}

			handler.transformFile(file, outputFile, convertFileNameToClassName(relativeFile.toString()));
		}
	}
}

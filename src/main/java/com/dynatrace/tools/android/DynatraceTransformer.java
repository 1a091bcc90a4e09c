/*
 * An Android Gradle Plugin transform that takes the compiled classes of the project, its
 * subprojects and external libraries and writes them to the transform output. Classes are either
 * instrumented with the configuration registered for the current variant or copied unchanged. The
 * public transform entry picks the configuration and resets per-run files in the task's temporary
 * directory. The private overload does the work and records per-class instrumentation state in a
 * serialized file, so the next incremental run can tell which outputs are still valid. When that
 * stored state proves unusable during an incremental run, the whole transform is repeated
 * non-incrementally.
 */
package com.dynatrace.tools.android;

import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformException;
import com.android.build.api.transform.TransformInvocation;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.build.gradle.AppExtension;
import com.dynatrace.android.instrumentation.Instrumentor;
import com.dynatrace.android.instrumentation.InvalidIncrementalStateException;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.tools.android.classpath.ClassPathManager;
import com.dynatrace.tools.android.dsl.DynatraceExtension;
import com.dynatrace.tools.android.dsl.VariantConfiguration;
import com.dynatrace.tools.android.dsl.VariantConfigurationUtil;
import com.dynatrace.tools.android.transformation.BuildArtifactTransformer;
import com.dynatrace.tools.android.transformation.InstrumentedBuild;
import com.dynatrace.tools.android.transformation.NonInstrumentedBuild;
import com.google.common.collect.ImmutableSet;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class DynatraceTransformer extends Transform {
	private static final Logger logger = LoggerFactory.getLogger(DynatraceTransformer.class.getSimpleName());

	private DynatraceExtension extension;
	private AppExtension appExtension;
	/**
	 * Filled through addVariantSpecificConfiguration, keyed by variant name; a variant without an
	 * entry is copied uninstrumented unless strict mode makes it fail.
	 */
	private Map<String, VariantConfiguration> variantSpecificConfiguration;
	private String fileSerializationName;
	private File dumpFile;

	DynatraceTransformer(DynatraceExtension extension, AppExtension appExtension) {
		this.extension = extension;
		this.appExtension = appExtension;
		variantSpecificConfiguration = new HashMap<>();
	}

	@Override
	public String getName() {
		return "dynatraceTransformer";
	}

	@Override
	public Set<QualifiedContent.ContentType> getInputTypes() {
		return ImmutableSet.of(QualifiedContent.DefaultContentType.CLASSES);
	}

	@Override
	public Set<? super QualifiedContent.Scope> getScopes() {
		return ImmutableSet.of(QualifiedContent.Scope.PROJECT, QualifiedContent.Scope.EXTERNAL_LIBRARIES, QualifiedContent.Scope.SUB_PROJECTS);
	}

	@Override
	public Set<QualifiedContent.Scope> getReferencedScopes() {
		return ImmutableSet.of(QualifiedContent.Scope.PROVIDED_ONLY);
	}

	@Override
	public boolean isIncremental() {
		return true;
	}


	@Override
	public Map<String, Object> getParameterInputs() {
		// These flags are declared as transform inputs, so switching either of them counts as an
		// input change rather than reusing earlier results.
		Map<String, Object> map = new HashMap<>();
		map.put("isPluginEnabled", extension.isPluginEnabled());
		map.put("isStrictMode", extension.isStrictMode());
		return map;
	}

	@Override
	public boolean isCacheable() {
		return true;
	}

	@Override
	public void transform(TransformInvocation transformInvocation) throws TransformException, IOException {
		VariantConfiguration configuration = null;

		// check plugin is enabled
		if (!extension.isPluginEnabled()) {
			logger.debug("Dynatrace Android Gradle plugin is disabled");
		} else {
			String variantName = transformInvocation.getContext().getVariantName();
			configuration = variantSpecificConfiguration.get(variantName);

			if (configuration == null) {
				// Test variants such as "debugAndroidTest" are skipped quietly even in strict
				// mode, because this check comes before the strict-mode check.
				if (variantName.endsWith("AndroidTest")) {
					logger.debug("Deactivate transformation for androidTest artifacts");
				} else if (extension.isStrictMode()) {
					throw new TransformException("Variant '" + variantName + "' has no matching configuration");
				} else {
					logger.debug("Variant '{}' has no matching configuration", variantName);
				}
			} else {
				logger.debug("Variant '{}' will use configuration '{}'", variantName, configuration.getName());
				logger.debug("{}", configuration);

				if (!configuration.isEnabled()) {
					logger.debug("Instrumentation is disabled");
					// Setting configuration to null makes the private overload copy classes
					// unchanged, just as for a disabled plugin or an unmatched variant.
					configuration = null;
				}
			}
		}

		File tempDir = transformInvocation.getContext().getTemporaryDir();
		fileSerializationName = tempDir.getAbsolutePath() + File.separator + "transform.ser";
		dumpFile = new File(tempDir, "error.class.dump");
		// Removing an old dump keeps a file from an earlier run from being taken for output of
		// this one.
		if (dumpFile.exists()) {
			dumpFile.delete();
		}

		final boolean isIncremental = transformInvocation.isIncremental();
		String txtIncremental = isIncremental ? "incremental" : "non-incremental";
		logger.debug("Start " + txtIncremental + " transformation");

		try {
			transform(transformInvocation, isIncremental, configuration);
		} catch (InvalidIncrementalStateException e) {
			// The retry passes false, so the second attempt deletes all outputs and starts from
			// empty state; a second failure, or a failure in a non-incremental run, ends the
			// build.
			if (isIncremental) {
				logger.debug("Switch from incremental to non-incremental transformation");
				try {
					transform(transformInvocation, false, configuration);
				} catch (InvalidIncrementalStateException e1) {
					throw new TransformException("Unexpected error obtained. Please open a support ticket", e);
				}
			} else{
				throw new TransformException("Unexpected error obtained. Please open a support ticket", e);
			}
		}
	}

	private void transform(TransformInvocation info, boolean isIncremental, VariantConfiguration configuration) throws TransformException, IOException, InvalidIncrementalStateException {
		TransformOutputProvider outputProvider = info.getOutputProvider();
		if (!isIncremental) {
			logger.debug("Delete all files for non-incremental build");
			outputProvider.deleteAll();
		}

		if (configuration == null) {
			// Uninstrumented runs record no state, so the old state file is deleted and cannot be
			// used later against outputs it no longer describes.
			File fileSerialization = new File(fileSerializationName);
			if (fileSerialization.exists()) {
				fileSerialization.delete();
			}
			new BuildArtifactTransformer(new NonInstrumentedBuild(), isIncremental).handleTransformation(info);
		} else {
			ClassPathManager cpManager = new ClassPathManager(appExtension.getBootClasspath(), info.getInputs(), info.getReferencedInputs());

			// For an incremental run this reads the stored state and throws
			// InvalidIncrementalStateException if it cannot, which triggers the non-incremental
			// retry in the caller.
			IncrementalStateTrackerGroup incrementalState = IncrementalStateTrackerGroup.create(fileSerializationName, isIncremental);

			// A null parent means the loader delegates only to the bootstrap loader, so classes
			// are resolved from the URLs built by the ClassPathManager rather than from the
			// build's own classloader; try-with-resources closes it after use.
			try (URLClassLoader classLoader = URLClassLoader.newInstance(cpManager.buildClassPath(), null)) {
				logger.debug("classLoader content " + Arrays.toString(classLoader.getURLs()));
				cpManager.verifyClassPath(classLoader);

				ExclusionManager exclusionManager = VariantConfigurationUtil.generateExclusionManager(configuration);

				Instrumentor instrumentor = new InstrumentorConfigurator(configuration, exclusionManager)
						.generateVariantSpecificInstrumentor(classLoader, this::dumpClass);

				new BuildArtifactTransformer(new InstrumentedBuild(instrumentor, incrementalState), isIncremental)
						.handleTransformation(info);

				// Stored only after all artifacts were handled, so a run that fails midway never
				// writes partial state.
				incrementalState.store();

				Set<String> exclusionReport = exclusionManager.getExclusionReport();
				if (!exclusionReport.isEmpty()) {
					logger.debug("The following classes/methods have been excluded from instrumentation:");
					exclusionReport.stream().sorted(String::compareTo).forEach(s -> logger.debug("  " + s));
				}
			}
		}
	}

	/**
	 * Passed to the instrumentor as a callback; each call overwrites error.class.dump with the
	 * given bytes, and a write failure is only logged.
	 */
	private void dumpClass(byte[] clazz) {
		try (OutputStream os = new FileOutputStream(dumpFile)) {
			os.write(clazz);
			os.flush();
		} catch (IOException ioe) {
			logger.info("unable to dump class file", ioe);
		}
	}

	/**
	 * A later call with the same variant name replaces the earlier configuration.
	 */
	public void addVariantSpecificConfiguration(String name, VariantConfiguration variantConfiguration) {
		variantSpecificConfiguration.put(name, variantConfiguration);
	}

}

/*
 * A Gradle task action for regular APK builds. It reads the manifest output directory from the
 * task through Utils.getValue and instruments the AndroidManifest.xml that the base class selects
 * inside it. A failure to locate the directory always ends the build, while problems in the
 * manifest itself follow failsOnWarning.
 */
package com.dynatrace.tools.android.manifest;

import com.dynatrace.tools.android.util.Utils;

import java.io.File;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Task;

/**
 * ManifestInstrumentor for regular APK
 */
public class ManifestInstrumentorApk extends ManifestInstrumentorBase implements Action<Task> {

	private static final String GET_MANIFEST_OUTPUT_DIRECTORY = "getManifestOutputDirectory";
	private AndroidManifestProcessor processor;

	public ManifestInstrumentorApk(String subVariantName, boolean failsOnWarning) {
		super(subVariantName);
		this.processor = new AndroidManifestProcessor(failsOnWarning);
	}

	@Override
	public void execute(Task task) {
		File manifestOutputDirectory;
		try {
			// Unlike the bundle and multi-APK instrumentors, the value is used directly as a File,
			// with no Provider to unwrap.
			manifestOutputDirectory = Utils.getValue(task, GET_MANIFEST_OUTPUT_DIRECTORY);
		} catch (Exception e) {
			logger.error(FAILED_FINDING_MANIFEST);
			throw new GradleException(FAILED_FINDING_MANIFEST, e);
		}

		processor.instrumentManifest(selectManifestFile(manifestOutputDirectory));
	}
}

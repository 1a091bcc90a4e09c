/*
 * Applies Dynatrace instrumentation to a single module after checking the Gradle and AGP versions
 * and requiring an application or dynamic-feature module. It refuses to run alongside an old
 * plugin on the classpath or the root-level Dynatrace plugin, then creates the "dynatrace"
 * extension and applies the instrumentation plugin.
 */
package com.dynatrace.tools.android;

import com.dynatrace.tools.android.util.Utils;

import javax.inject.Inject;

import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.plugins.ObjectConfigurationAction;
import org.gradle.internal.reflect.Instantiator;
import org.jetbrains.annotations.NotNull;

public class DynatraceModulePlugin implements Plugin<Project> {
	private final Instantiator instantiator;

	@Inject
	public DynatraceModulePlugin(Instantiator instantiator) {
		this.instantiator = instantiator;
	}

	@Override
	public void apply(@NotNull Project project) {
		Utils.verifyGradleVersion();
		Utils.determineAndVerifyAGPVersion();

		boolean isApplicationModule = project.getPlugins().hasPlugin("com.android.application");
		if (!isApplicationModule && !project.getPlugins().hasPlugin("com.android.dynamic-feature")) {
			throw new GradleException("The Dynatrace Android Gradle Plugin can only be applied to Android application or dynamic-feature modules");
		}

		// All checks run before the extension is created, so a rejected module is left without a
		// "dynatrace" extension.
		if (Utils.isOldPluginApplied()) {
			throw new GradleException("Your build script classpath also contains an older version of the Dynatrace Android Gradle plugin. You must remove the old version from your build script classpath.");
		}

		Project rootProject = project.getRootProject();
		// Only the root project's plugins are checked, so the conflict is caught when the
		// top-level plugin was applied there before this module is configured.
		if (rootProject.getPlugins().hasPlugin("com.dynatrace.instrumentation")) {
			throw new GradleException(
					String.format("It is not possible to use both Dynatrace plugins ('%s' and '%s') for the same module.",
							"com.dynatrace.instrumentation", "com.dynatrace.instrumentation.module"));
		}

		DynatracePlugin.createExtension(project, instantiator);

		project.apply((ObjectConfigurationAction action) -> InstrumentationPlugin.applyPlugin(action));
	}
}

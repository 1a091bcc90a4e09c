/*
 * Top-level plugin meant for the root build script. Its apply method verifies tool versions and,
 * unless the ignoreBuildWarning project property is true, enforces that it sits on the root
 * project and that the root applies no Android or java-library plugin. It then creates the
 * "dynatrace" extension. Finally it registers on every subproject a hook that applies the
 * instrumentation plugin once that subproject applies the application or dynamic-feature plugin.
 */
package com.dynatrace.tools.android;

import com.dynatrace.tools.android.dsl.DynatraceExtension;
import com.dynatrace.tools.android.util.Utils;

import javax.inject.Inject;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.plugins.AppliedPlugin;
import org.gradle.api.plugins.ObjectConfigurationAction;
import org.gradle.api.plugins.PluginManager;
import org.gradle.internal.reflect.Instantiator;

public class DynatracePlugin implements Plugin<Project> {
	private static final String IGNORE_BUILD_WARNING = "dynatrace.ignoreBuildWarning";
	private static final String ERROR_MSG = " If you are sure that the plugin is applied correctly, you can deactivate the build checks with the Gradle project property '-P" +
			IGNORE_BUILD_WARNING + "=true'.";
	private final Instantiator instantiator;

	@Inject
	public DynatracePlugin(Instantiator instantiator) {
		this.instantiator = instantiator;
	}

	/**
	 * Builds a coordinate of the form group:artifact:version@aar, the suffix selecting the aar
	 * artifact, with the version taken from Version.getVersion().
	 */
	public static String agentDependency() {
		return "com.dynatrace.agent:agent-android:" + Version.getVersion() + "@aar";
	}

	static DynatraceExtension createExtension(Project project, Instantiator instantiator) {
		return project.getExtensions().create("dynatrace", DynatraceExtension.class, project, instantiator);
	}

	private static void configureSubProjects(Project project) {
		// withPlugin runs the action right away if the plugin is already applied, otherwise when
		// it gets applied later, so the order of plugin blocks in a subproject does not matter.
		Action<AppliedPlugin> appliedPluginAction = appliedPlugin -> project.apply((ObjectConfigurationAction action) -> InstrumentationPlugin.applyPlugin(action));
		project.getPluginManager().withPlugin("com.android.application", appliedPluginAction);
		project.getPluginManager().withPlugin("com.android.dynamic-feature", appliedPluginAction);
	}

	@Override
	public void apply(Project project) {
		Utils.verifyGradleVersion();
		Utils.determineAndVerifyAGPVersion();

		if (Utils.isOldPluginApplied()) {
			throw new GradleException("Your build script classpath also contains an older version of the Dynatrace Android Gradle plugin. You must remove the old version from your build script classpath.");
		}

		// An absent property gives null, which Boolean.parseBoolean turns into false, so the
		// checks are on by default.
		boolean ignoreBuildWarning = Boolean.parseBoolean((String) project.findProperty(IGNORE_BUILD_WARNING));
		if (!ignoreBuildWarning) {
			if (project != project.getRootProject()) {
				throw new GradleException("The Dynatrace Android Gradle plugin must be applied in the top-level build.gradle (or build.gradle.kts) file." + ERROR_MSG);
			}

			Action<AppliedPlugin> cancelBuildAction = appliedPlugin -> {
				throw new GradleException("The Dynatrace Android Gradle plugin can't be directly applied to a Java- or Android-related module. " +
						"It must be applied in the top-level build.gradle (or build.gradle.kts) file (see https://developer.android.com/studio/build#build-files )." +
						ERROR_MSG);
			};
			// The action throws as soon as any of the listed plugins is or becomes applied on the
			// root project.
			detectCommonModules(project.getPluginManager(), cancelBuildAction);
		}

		createExtension(project, instantiator);

		// subprojects covers every project below the root but not the root itself.
		project.subprojects(subproject -> DynatracePlugin.configureSubProjects(subproject));
	}

	private void detectCommonModules(PluginManager pluginmanager, Action<AppliedPlugin> appliedPluginAction) {
		pluginmanager.withPlugin("com.android.application", appliedPluginAction);
		pluginmanager.withPlugin("com.android.library", appliedPluginAction);
		pluginmanager.withPlugin("com.android.dynamic-feature", appliedPluginAction);
		detectInstantAppModules(pluginmanager, appliedPluginAction);
		pluginmanager.withPlugin("java-library", appliedPluginAction);
	}

	@Deprecated
	private void detectInstantAppModules(PluginManager pluginmanager, Action<AppliedPlugin> appliedPluginAction) {
		pluginmanager.withPlugin("com.android.instantapp", appliedPluginAction);
		pluginmanager.withPlugin("com.android.feature", appliedPluginAction);
	}
}

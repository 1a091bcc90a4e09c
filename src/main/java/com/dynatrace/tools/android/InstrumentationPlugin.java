/*
 * Hooks Dynatrace instrumentation into an Android Gradle build. During apply it finds the
 * Dynatrace extension, registers one DynatraceTransformer and a task that prints which
 * configuration each variant uses. For application modules it also adds the agent to the api
 * configuration. After evaluation it resolves a configuration for each application variant. That
 * result configures the variant's transform task and, in application modules, its manifest
 * processing task. Both tasks are looked up by Android's naming convention through named(), so
 * they must already be registered when the variants are configured.
 */
package com.dynatrace.tools.android;

import com.android.build.api.transform.Transform;
import com.android.build.gradle.AppExtension;
import com.android.build.gradle.api.ApplicationVariant;
import com.dynatrace.tools.android.dsl.DynatraceExtension;
import com.dynatrace.tools.android.dsl.VariantConfiguration;
import com.dynatrace.tools.android.dsl.VariantConfigurationUtil;
import com.dynatrace.tools.android.dsl.VerificationUtil;
import com.dynatrace.tools.android.manifest.ManifestInstrumentorApk;
import com.dynatrace.tools.android.manifest.ManifestInstrumentorAppBundle;
import com.dynatrace.tools.android.manifest.ManifestInstrumentorMultiApk;
import com.dynatrace.tools.android.manifest.StrictErrorAction;
import com.dynatrace.tools.android.util.Utils;
import com.google.common.base.CaseFormat;

import java.io.File;
import java.util.Optional;
import java.util.stream.Collectors;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Plugin;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.plugins.ObjectConfigurationAction;
import org.gradle.api.tasks.PathSensitivity;
import org.gradle.api.tasks.TaskInputs;
import org.gradle.api.tasks.TaskOutputs;
import org.gradle.api.tasks.TaskProvider;
import org.jetbrains.annotations.NotNull;

/** Gradle plugin which provides dynatrace instrumentation capabilities for an android app. */
public class InstrumentationPlugin implements Plugin<Project> {

  /**
   * Applies this plugin through Gradle's ObjectConfigurationAction, so callers don't need the
   * class literal.
   */
  static void applyPlugin(ObjectConfigurationAction objectConfigurationAction) {
    objectConfigurationAction.plugin(InstrumentationPlugin.class);
  }

  /**
   * Rebuilds the name prefix of the task the Android plugin creates for a registered transform, so
   * it can be found by name later. Input types are converted from UPPER_UNDERSCORE to UpperCamel,
   * sorted and joined with "And". For example, types CLASSES and JAVA_RESOURCES give
   * "transformClassesAndJavaResourcesWith", then the capitalized transform name, then "For". The
   * capitalized variant name is appended later.
   */
  private static String generateTransformTaskNamePrefix(Transform transformer) {
    // the transform task names look like the following:
    // transform<INPUT_TYPES_UPPER_CAMEL>With<TRANSFORM_NAME_UPPER_CAMEL>For<VARIANT_UPPER_CAMEL>
    return "transform"
        + transformer
            .getInputTypes()
            .stream()
            .map(
                inputType -> CaseFormat.UPPER_UNDERSCORE.to(CaseFormat.UPPER_CAMEL, inputType.name()))
            .sorted()
            .collect(Collectors.joining("And"))
        + "With"
        + Utils.capitalize(transformer.getName())
        + "For";
  }

  /**
   * Looks in the root project first, so a block in the root build script applies to every module
   * that uses this plugin. Returns null only when neither the root nor the module has the
   * extension.
   */
  static DynatraceExtension determineExtension(Project project) {
    DynatraceExtension extension =
        project.getRootProject().getExtensions().findByType(DynatraceExtension.class);

    if (extension == null) {
      extension = project.getExtensions().findByType(DynatraceExtension.class);
    }
    return extension;
  }

  @Override
  public void apply(@NotNull Project project) {
    // getByType throws when no AppExtension exists, so the Android application plugin has to be
    // applied before this one.
    AppExtension androidExt = project.getExtensions().getByType(AppExtension.class);

    DynatraceExtension extension = determineExtension(project);
    if (extension == null) {
      throw new GradleException("No Dynatrace extension found");
    }

    DynatraceTransformer transformer = new DynatraceTransformer(extension, androidExt);
    // The single transformer is registered during apply, while its per-variant configurations are
    // handed to it later from configureTransformTask.
    androidExt.registerTransform(transformer);

    project
        .getTasks()
        .register(
            "printVariantAffiliation",
            PrintVariantAffiliationTask.class,
            printVariantAffiliationTask -> {
              printVariantAffiliationTask.setGroup("transformation");
              printVariantAffiliationTask.setDescription(
                  "Prints which Dynatrace variant configuration is used for each variant");
            });

    // Library modules get neither the agent dependency nor any manifest actions below.
    boolean isApplicationModule = project.getPlugins().hasPlugin("com.android.application");

    if (isApplicationModule) {
      // withDependencies defers adding the agent dependency until the api configuration's
      // dependencies are resolved.
      project
          .getConfigurations()
          .getByName("api")
          .withDependencies(
              dependencies -> dependencies.add(project.getDependencies().create(DynatracePlugin.agentDependency())));
    }

    project.afterEvaluate(
        evaluatedProject -> {
          // In strict mode an empty configuration container fails the build instead of leaving the
          // app uninstrumented without notice.
          if (extension.isStrictMode() && extension.getConfigurations().isEmpty()) {
            throw new GradleException(
                "No configuration for the Dynatrace Android Gradle plugin found! "
                    + "Please copy the configuration block from the instrumentation "
                    + "wizard to the proper location.");
          }
          if (extension.isPluginEnabled()) {
            // configureEach also verifies configurations added after this point.
            extension.getConfigurations().configureEach(VerificationUtil::verifyVariantConfiguration);
          }

          String genericTaskName = generateTransformTaskNamePrefix(transformer);

          // Computed once and shared by every variant's manifest action to pick the instrumentor
          // class.
          AGPVersion agpVersion = Utils.determineAndVerifyAGPVersion();

          androidExt
              .getApplicationVariants()
              .configureEach(
                  applicationVariant -> {
                    Optional<VariantConfiguration> result;

                    // A disabled plugin is handled like a variant with no match. The transform
                    // task is still configured, but with no configuration and no caching.
                    if (!extension.isPluginEnabled()) {
                      result = Optional.empty();
                    } else {
                      result =
                          VariantConfigurationUtil.determineVariantConfiguration(
                              extension, applicationVariant.getName());
                    }

                    TaskProvider<Task> transformTaskProvider =
                        project.getTasks().named(genericTaskName + Utils.capitalize(applicationVariant.getName()));
                    transformTaskProvider.configure(
                        configureTransformTask(androidExt, applicationVariant, transformer, result));

                    // A matched, enabled configuration adds manifest instrumentation, and a
                    // matched but disabled one leaves the manifest alone. With no match, a
                    // StrictErrorAction is attached only in strict mode with the plugin enabled;
                    // otherwise nothing happens.
                    if (isApplicationModule) {
                      if (result.isPresent()) {
                        VariantConfiguration conf = result.get();
                        if (conf.isEnabled()) {
                          TaskProvider<Task> manifestTaskProvider =
                              project.getTasks().named("process" + Utils.capitalize(applicationVariant.getName()) + "Manifest");
                          manifestTaskProvider.configure(
                              configureManifestTask(
                                  applicationVariant,
                                  agpVersion,
                                  conf.getDebug().isFailOnWarnings()));
                        }
                      } else if (extension.isStrictMode()) {
                        if (extension.isPluginEnabled()) {
                          TaskProvider<Task> manifestTaskProvider =
                              project
                                  .getTasks()
                                  .named("process" + Utils.capitalize(applicationVariant.getName()) + "Manifest");
                          manifestTaskProvider.configure(
                              configureManifestTaskError(applicationVariant.getName()));
                        }
                      }
                    }
                  });
        });
  }

  /**
   * The returned action runs when Gradle realizes the transform task. A present configuration is
   * stored in the transformer under the variant name. What VariantConfigurationUtil.copy returns
   * becomes an input property, so a changed configuration makes the task out of date. The boot
   * classpath is an input compared by file name only. transform.ser in the task's temporary
   * directory is declared as output.
   */
  private Action<? super Task> configureTransformTask(
      AppExtension androidExt,
      ApplicationVariant applicationVariant,
      DynatraceTransformer transformer,
      Optional<VariantConfiguration> result) {
    return task -> {
      TaskInputs input = task.getInputs();
      TaskOutputs output = task.getOutputs();
      boolean caching = false;
      if (result.isPresent()) {
        VariantConfiguration origConf = result.get();
        transformer.addVariantSpecificConfiguration(applicationVariant.getName(), origConf);
        input
            .property("variantConfiguration", VariantConfigurationUtil.copy(origConf));
        caching = origConf.isEnabled();
      }
      input
          .files(androidExt.getBootClasspath())
          .withPropertyName("bootClasspath")
          .withPathSensitivity(PathSensitivity.NAME_ONLY);
      output
          .file(new File(task.getTemporaryDir(), "transform.ser"))
          .withPropertyName("incrementalState");
      // Build caching stays allowed only when a configuration is present and enabled; otherwise
      // cacheIf(false) keeps results out of the cache.
      if (!caching) {
        output.cacheIf(ignoredTask -> false);
      }
    };
  }

  /**
   * failsOnWarning is declared as an input, so toggling it reruns manifest processing. Each
   * variant output gets its own doLast action, chosen by AGP version. V3_1 and V3_2 use the APK
   * instrumentor, V3_3 through V4_0 use the app bundle one, and any other version falls to the
   * multi-APK one.
   */
  private Action<? super Task> configureManifestTask(
      ApplicationVariant applicationVariant, AGPVersion agpVersion, boolean failsOnWarning) {
    return manifestProcessorTask -> {
      TaskInputs input = manifestProcessorTask.getInputs();
      input.property("failsOnWarning", failsOnWarning);
      applicationVariant
          .getOutputs()
          .configureEach(
              apkVariant -> {
                // Removes slashes, dollar signs and backslashes from the output directory name.
                // For example, "flavor/debug" becomes "flavordebug".
                String subVariantName = apkVariant.getDirName().replaceAll("[/$\\\\]", "");

                switch (agpVersion) {
                  case V3_1:
                  case V3_2:
                    manifestProcessorTask.doLast(
                        new ManifestInstrumentorApk(subVariantName, failsOnWarning));
                    break;
                  case V3_3:
                  case V3_4:
                  case V3_5:
                  case V3_6:
                  case V4_0:
                    manifestProcessorTask.doLast(
                        new ManifestInstrumentorAppBundle(subVariantName, agpVersion, failsOnWarning));
                    break;
                  default:
                    manifestProcessorTask.doLast(
                        new ManifestInstrumentorMultiApk(subVariantName, failsOnWarning));
                }
              });
    };
  }

  /**
   * The variant name is an input, and the StrictErrorAction runs with doLast, after the task's
   * normal manifest processing.
   */
  private Action<? super Task> configureManifestTaskError(String variantName) {
    return manifestProcessorTask -> {
      TaskInputs input = manifestProcessorTask.getInputs();
      input.property("strictModeError", variantName);
      manifestProcessorTask.doLast(new StrictErrorAction(variantName));
    };
  }
}

/*
 * Gradle task that prints, for each application variant, which Dynatrace configuration it resolves
 * to, or that none matches. It finds the extension and resolves configurations the same way as the
 * plugin, but doesn't check whether the plugin is enabled.
 */
package com.dynatrace.tools.android;

import com.android.build.gradle.AppExtension;
import com.dynatrace.tools.android.dsl.DynatraceExtension;
import com.dynatrace.tools.android.dsl.VariantConfiguration;
import com.dynatrace.tools.android.dsl.VariantConfigurationUtil;

import java.util.Optional;

import org.gradle.api.DefaultTask;
import org.gradle.api.GradleException;
import org.gradle.api.tasks.TaskAction;

public class PrintVariantAffiliationTask extends DefaultTask {

  @TaskAction
  public void print() {
    DynatraceExtension extension = InstrumentationPlugin.determineExtension(getProject());
    if (extension == null) {
      throw new GradleException("No Dynatrace extension found");
    }

    AppExtension androidExt = getProject().getExtensions().getByType(AppExtension.class);
    if (androidExt == null) {
      throw new GradleException("Could not find Android application extension");
    }

    androidExt
        .getApplicationVariants()
        .forEach(
            applicationVariant -> {
              // Resolution happens at task execution, so the printed names reflect the final DSL
              // state. forEach lists only the variants that exist at that moment.
              Optional<VariantConfiguration> result =
                  VariantConfigurationUtil.determineVariantConfiguration(
                      extension, applicationVariant.getName());
              if (result.isPresent()) {
                System.out.println(
                    "Variant '"
                        + applicationVariant.getName()
                        + "' will use configuration '"
                        + result.get().getName()
                        + "'");
              } else {
                System.out.println(
                    "Variant '" + applicationVariant.getName() + "' has no matching configuration");
              }
            });
  }
}

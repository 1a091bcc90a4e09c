/*
 * Top-level build-script extension holding the plugin-wide enabled and strict-mode flags, both
 * true by default, and a named container of per-variant configurations. The container creates each
 * configuration through the instantiator. Every configuration added to it is also appended to a
 * plain list in order of addition, which package code reads through getOrderedConfigList.
 */
package com.dynatrace.tools.android.dsl;

import java.util.ArrayList;
import java.util.List;

import org.gradle.api.Action;
import org.gradle.api.NamedDomainObjectContainer;
import org.gradle.api.Project;
import org.gradle.internal.reflect.Instantiator;

public class DynatraceExtension {
  private boolean pluginEnabled;
  private boolean strictMode;
  private NamedDomainObjectContainer<VariantConfiguration> configurations;
  private List<VariantConfiguration> orderedConfigList;

  public DynatraceExtension(final Project project, final Instantiator instantiator) {
    this.pluginEnabled = true;
    this.strictMode = true;
    this.orderedConfigList = new ArrayList<>();

    // The factory passes the instantiator into each VariantConfiguration, so its nested options
    // can be instantiated the same way.
    this.configurations =
        project.container(
            VariantConfiguration.class,
            name -> instantiator.newInstance(VariantConfiguration.class, name, instantiator));

    // configureEach fires for existing and later elements alike, so the list records each
    // configuration once, in the order it was added.
    this.configurations.configureEach(configuration -> orderedConfigList.add(configuration));
  }

  public void pluginEnabled(final boolean pluginEnabled) {
    this.pluginEnabled = pluginEnabled;
  }

  public void strictMode(final boolean strictMode) {
    this.strictMode = strictMode;
  }

  /**
   * Runs the script block directly on the container, so configurations declared inside it go
   * through the factory and the ordering hook above.
   */
  public void configurations(
      final Action<? super NamedDomainObjectContainer<VariantConfiguration>> action) {
    action.execute(configurations);
  }

  public boolean isPluginEnabled() {
    return pluginEnabled;
  }

  public boolean isStrictMode() {
    return strictMode;
  }

  public NamedDomainObjectContainer<VariantConfiguration> getConfigurations() {
    return configurations;
  }

  List<VariantConfiguration> getOrderedConfigList() {
    return orderedConfigList;
  }
}

/*
 * Builds the sub-transformer that rewrites the agent's own configuration classes, using method
 * sensors only and no instruction sensors. Three sensor groups are produced in a fixed order: one
 * for a `ConfigurationBuilder` constructor, one for `ConfigurationFactory.getConfiguration()`, and
 * one produced by `ConfigurationPresetSensorFactory` from `presetConfig`. Every class is resolved
 * through the caller's class loader. Any missing class or method ends `generateTransformer` with
 * an exception instead of a partial transformer. Whether `builderConfig` was supplied decides
 * between an auto-start and a manual-start rewrite of `getConfiguration()`.
 */
package com.dynatrace.android.instrumentation.transform.factory;

import com.dynatrace.android.instrumentation.sensor.SensorGroup;
import com.dynatrace.android.instrumentation.sensor.SensorGroupImpl;
import com.dynatrace.android.instrumentation.sensor.agent.AutoStartTransformation;
import com.dynatrace.android.instrumentation.sensor.agent.ConfigurationBuilderTransformation;
import com.dynatrace.android.instrumentation.sensor.agent.ConfigurationPresetSensorFactory;
import com.dynatrace.android.instrumentation.sensor.agent.ManualStartTransformation;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensor;
import com.dynatrace.android.instrumentation.sensor.method.MethodSensorImpl;
import com.dynatrace.android.instrumentation.shared.SubTransformer;
import com.dynatrace.android.instrumentation.transform.DefaultSubTransformer;
import com.dynatrace.android.instrumentation.util.UniqueSensorKeys;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class AgentConfigurationTransformerFactory implements TransformerFactory {
  private static final String CONFIG_FACTORY_CLASS = "com.dynatrace.android.agent.conf.ConfigurationFactory";
  private static final String CONFIG_BUILDER_CLASS = "com.dynatrace.android.agent.conf.ConfigurationBuilder";
  private static final String AGENT_MODE_CLASS = "com.dynatrace.android.agent.conf.AgentMode";

  /**
   * Null selects `ManualStartTransformation` for `getConfiguration()`, and a non-null value
   * selects `AutoStartTransformation`.
   */
  private AutoStartTransformation.BuilderConfiguration builderConfig;
  /**
   * Handed to a new `ConfigurationPresetSensorFactory` on each `generateTransformer` call.
   */
  private ConfigurationPresetSensorFactory.PresetConfiguration presetConfig;

  public AgentConfigurationTransformerFactory(AutoStartTransformation.BuilderConfiguration builderConfig, ConfigurationPresetSensorFactory.PresetConfiguration presetConfig) {
    this.builderConfig = builderConfig;
    this.presetConfig = presetConfig;
  }

  @Override
  public SubTransformer generateTransformer(ClassLoader classLoader, boolean warningsAsErrors) throws Exception {
    // The order of adding is builder, factory, preset. An exception from any of the three
    // generators escapes `generateTransformer`, so no transformer is built.
    final List<SensorGroup<MethodSensor>> methodSensors = new ArrayList<>();
    methodSensors.add(generateConfigurationBuilderSensor(classLoader));
    methodSensors.add(generateConfigurationFactorySensor(classLoader));
    methodSensors.add(new ConfigurationPresetSensorFactory(presetConfig).generateConfigurationPresetSensor(classLoader));

    // The empty list fills the instruction-sensor slot, because this transformer works only
    // through the method sensors collected above.
    return new DefaultSubTransformer("AgentConfigurationTransformer", new ArrayList<>(), methodSensors, classLoader, warningsAsErrors);
  }

  @Override
  public List<String> mandatoryClasses() {
    // Lists the factory and builder class names looked up below, plus the preset class constant
    // used by the preset sensor factory.
    return Arrays.asList(CONFIG_FACTORY_CLASS, CONFIG_BUILDER_CLASS, ConfigurationPresetSensorFactory.CONFIG_PRESET_CLASS);
  }

  private SensorGroup<MethodSensor> generateConfigurationFactorySensor(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
    // Passing `false` loads the class without running its static initializers. The matcher below
    // compares by identity, so only this exact `Class` object from this loader matches.
    final Class configFactoryClass = Class.forName(CONFIG_FACTORY_CLASS, false, classLoader);
    return new SensorGroupImpl<>(
      UniqueSensorKeys.CONFIGURATION_FACTORY_SENSOR,
      otherClass -> configFactoryClass == otherClass, // class matcher
      new MethodSensor[]{
        new MethodSensorImpl(
          getConfiguration(classLoader), // how to find the method
          // how to transform the method
          builderConfig != null ? new AutoStartTransformation(builderConfig, classLoader) : new ManualStartTransformation(classLoader)
        )
      }
    );
  }

  private SensorGroup<MethodSensor> generateConfigurationBuilderSensor(ClassLoader classLoader) throws Exception {
    final Class configBuilderClass = Class.forName(CONFIG_BUILDER_CLASS, false, classLoader);
    return new SensorGroupImpl<>(
      UniqueSensorKeys.CONFIGURATION_BUILDER_SENSOR,
      otherClass -> configBuilderClass == otherClass, // class matcher
      new MethodSensor[]{
        new MethodSensorImpl(
          ctorConfigurationBuilder(classLoader), // how to find the method
          // how to transform the method
          new ConfigurationBuilderTransformation(classLoader)
        )
      }
    );
  }

  /**
   * `getDeclaredConstructor` finds a constructor of any visibility, but only the exact signature
   * (`AgentMode`, `String`, `String`). Any other signature throws `NoSuchMethodException`.
   */
  private Constructor ctorConfigurationBuilder(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
    return Class.forName(CONFIG_BUILDER_CLASS, false, classLoader).getDeclaredConstructor(
      Class.forName(AGENT_MODE_CLASS, false, classLoader),
      String.class,
      String.class);
  }

  /**
   * Looks up the no-argument `getConfiguration` declared directly on the factory class. Inherited
   * methods are not searched.
   */
  private Method getConfiguration(ClassLoader classLoader) throws ClassNotFoundException, NoSuchMethodException {
    return Class.forName(CONFIG_FACTORY_CLASS, false, classLoader).getDeclaredMethod("getConfiguration");
  }

}

/*
 * Turns one variant's DSL configuration into an Instrumentor. Enabled sensors become transformer
 * factories, and auto-start and preset settings are packed into a final agent configuration
 * factory. generateVariantSpecificInstrumentor joins these factories with the caller's class
 * loader and verification consumer, the exclusion manager and debug flags. The configuration and
 * exclusion manager are set once in the constructor and read on every call.
 */
package com.dynatrace.tools.android;

import com.android.build.api.transform.TransformException;
import com.dynatrace.android.instrumentation.Instrumentor;
import com.dynatrace.android.instrumentation.filter.ExclusionManager;
import com.dynatrace.android.instrumentation.sensor.agent.AutoStartTransformation;
import com.dynatrace.android.instrumentation.sensor.agent.ConfigurationPresetSensorFactory;
import com.dynatrace.android.instrumentation.transform.factory.AgentConfigurationTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.HttpClientTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.HttpUrlConnectionTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.HybridAppTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.LifecycleTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.LocationTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.OkHttpTransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.TransformerFactory;
import com.dynatrace.android.instrumentation.transform.factory.UserActionTransformerFactory;
import com.dynatrace.tools.android.dsl.AgentBehaviorOptions;
import com.dynatrace.tools.android.dsl.DebugOptions;
import com.dynatrace.tools.android.dsl.HybridOptions;
import com.dynatrace.tools.android.dsl.StartOptions;
import com.dynatrace.tools.android.dsl.UserActionOptions;
import com.dynatrace.tools.android.dsl.UserActionSensors;
import com.dynatrace.tools.android.dsl.VariantConfiguration;
import com.dynatrace.tools.android.dsl.WebRequestOptions;
import com.dynatrace.tools.android.dsl.WebRequestSensors;
import com.google.common.annotations.VisibleForTesting;

import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * This class is responsible for the configuration of a Instrumentor used to instrument application
 * classes.
 */
public class InstrumentorConfigurator {
  private static final Logger logger = LoggerFactory.getLogger("InstrumentorConfigurator");

  private VariantConfiguration configuration;
  private ExclusionManager exclusionManager;

  public InstrumentorConfigurator(
      VariantConfiguration configuration, ExclusionManager exclusionManager) {
    this.configuration = configuration;
    this.exclusionManager = exclusionManager;
  }

  /**
   * Factories are added in the order of the checks below: user actions, web request clients,
   * lifecycle, hybrid, location and agent configuration last. Lifecycle and agent configuration
   * are added unconditionally, so with every option disabled the list holds exactly those two.
   */
  public List<TransformerFactory> selectTransformerFactories() {
    UserActionOptions userActionOptions = configuration.getUserActions();
    HybridOptions hybridOptions = configuration.getHybridWebView();
    WebRequestOptions webRequestOptions = configuration.getWebRequests();

    List<TransformerFactory> factories = new ArrayList<>();

    // User Action Monitoring
    if (!userActionOptions.isEnabled()) {
      logger.debug("Deactivate instrumentation for user action monitoring");
    } else {
      // Each listener flag is passed through as-is, so the factory is added even when every sensor
      // flag is false.
      UserActionSensors sensors = userActionOptions.getSensors();
      factories.add(
          new UserActionTransformerFactory(
              new UserActionTransformerFactory.Sensors.Builder()
                  .withOnClickListener(sensors.isClick())
                  .withOnItemClickListener(sensors.isItemClick())
                  .withOnItemSelectedListener(sensors.isItemSelect())
                  .withOnMenuItemClickListener(sensors.isMenuClick())
                  .withOnPageChangeListener(sensors.isPageChange())
                  .withOnRefreshListener(sensors.isRefresh())
                  .withOnOptionsItemSelected(sensors.isOptionSelect())
                  .build()));
    }

    // Web Request Monitoring
    if (!webRequestOptions.isEnabled()) {
      logger.debug("Deactivate instrumentation for web request monitoring");
    } else {
      // Each client library is switched on its own. With web requests enabled but all three
      // sensors off, no factory is added, yet webRequestOptions.isEnabled() still goes into the
      // preset configuration.
      WebRequestSensors sensors = webRequestOptions.getSensors();
      if (sensors.isHttpUrlConnection()) {
        factories.add(new HttpUrlConnectionTransformerFactory());
      } else {
        logger.debug("Deactivate instrumentation for HttpURLConnection web requests");
      }
      if (sensors.isOkHttp()) {
        factories.add(new OkHttpTransformerFactory());
      } else {
        logger.debug("Deactivate instrumentation for OkHttp web requests");
      }
      if (sensors.isHttpClient()) {
        factories.add(new HttpClientTransformerFactory());
      } else {
        logger.debug("Deactivate instrumentation for HttpClient web requests");
      }
    }

    // Activity Lifecycle Monitoring
    factories.add(new LifecycleTransformerFactory());

    // Hybrid App / WebView Monitoring
    if (hybridOptions.isEnabled()) {
      factories.add(new HybridAppTransformerFactory());
    } else {
      logger.debug("Deactivate instrumentation for hybrid web view monitoring");
    }

    // Location Monitoring
    if (!configuration.isLocationMonitoring()) {
      logger.debug("Deactivate instrumentation for location monitoring");
    } else {
      factories.add(new LocationTransformerFactory());
    }

    // Configuration
    factories.add(
        new AgentConfigurationTransformerFactory(
            generateBuilderConfiguration(), generatePresetConfiguration()));

    return factories;
  }

  @VisibleForTesting
  AutoStartTransformation.BuilderConfiguration generateBuilderConfiguration() {
    StartOptions startOptions = configuration.getAutoStart();

    // Application Auto-Start
    if (!startOptions.isEnabled()) {
      return null;
    }
    boolean isSaas = startOptions.getBeaconUrl() != null;
    return new AutoStartTransformation.BuilderConfiguration(
        startOptions.getApplicationId(),
        isSaas ? startOptions.getBeaconUrl() : startOptions.getAgentPath(),
        isSaas);
  }

  @VisibleForTesting
  ConfigurationPresetSensorFactory.PresetConfiguration generatePresetConfiguration() {
    StartOptions startOptions = configuration.getAutoStart();
    UserActionOptions userActionOptions = configuration.getUserActions();
    HybridOptions hybridOptions = configuration.getHybridWebView();
    WebRequestOptions webRequestOptions = configuration.getWebRequests();
    AgentBehaviorOptions agentBehaviorOptions = configuration.getAgentBehavior();
    DebugOptions debugOptions = configuration.getDebug();

    return new ConfigurationPresetSensorFactory.PresetConfiguration(
        debugOptions.isCertificateValidation(),
        userActionOptions.getTimeout(),
        userActionOptions.getMaxDuration(),
        userActionOptions.isEmptyActions(),
        configuration.getLifecycle().isEnabled()
            && configuration.getLifecycle().getSensors().isApplication(),
        configuration.getLifecycle().isEnabled()
            && configuration.getLifecycle().getSensors().isActivity(),
        configuration.isCrashReporting(),
        webRequestOptions.isEnabled(),
        hybridOptions.getDomains().toArray(new String[0]),
        false,
        hybridOptions.isEnabled(),
        debugOptions.isAgentLogging(),
        startOptions.isEnabled(),
        configuration.isUserOptIn(),
        agentBehaviorOptions.isStartupLoadBalancing());
  }

  /**
   * Any exception while building is wrapped in a TransformException, so callers deal with a single
   * checked type. Bytecode verification and warnings-as-errors both come from the debug options.
   */
  public Instrumentor generateVariantSpecificInstrumentor(
      URLClassLoader classLoader, Consumer<byte[]> verificationConsumer) throws TransformException {
    final Instrumentor instrumentor;
    try {
      instrumentor =
          new Instrumentor.Builder()
              .setClassLoader(classLoader)
              .setTransformerFactories(selectTransformerFactories())
              .shouldPerformAsmVerify(configuration.getDebug().isByteCodeVerification())
              .setVerificationConsumer(verificationConsumer)
              .setExclusionManager(exclusionManager)
              .setWarningsAsErrors(configuration.getDebug().isFailOnWarnings())
              .build();
    } catch (Exception e) {
      throw new TransformException("Unable to instantiate instrumentor, Please open a support ticket", e);
    }

    return instrumentor;
  }
}

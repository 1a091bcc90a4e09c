/*
 * Builds throwaway projects in a temporary folder, evaluates them under real Gradle and the
 * Android plugin, and inspects the result: the registered transform, the printVariantAffiliation
 * task and the agent dependency on api. Failure cases use assertFails, which looks for the message
 * anywhere in the cause chain. The variant report is checked by running only that task's actions
 * while System.out is captured.
 */
package com.dynatrace.tools.android;

import static com.dynatrace.tools.android.Builds.APP;
import static com.dynatrace.tools.android.Builds.AUTO_START;
import static com.dynatrace.tools.android.Builds.assertFails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.dynatrace.tools.android.dsl.DynatraceExtension;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.gradle.api.Project;
import org.gradle.api.artifacts.ExternalModuleDependency;
import org.gradle.api.internal.artifacts.configurations.ConfigurationInternal;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.testfixtures.ProjectBuilder;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The two plugins as a build script applies them, the dynatrace block and printVariantAffiliation. */
public class PluginTest {
    /**
     * The application script plus the module-level plugin, for tests that apply the plugin to the
     * app module rather than the root.
     */
    private static final String MODULE = APP + "apply plugin: 'com.dynatrace.instrumentation.module'\n";

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Holds for both plugins: debug has the transform, the task exists, and api carries exactly
     * one dependency, the agent AAR at this plugin's version.
     */
    private static void assertInstrumented(SampleBuild build) {
        assertEquals("dynatraceTransformer", build.transform("debug").getName());
        assertNotNull(build.app.getTasks().getByName("printVariantAffiliation"));
        assertEquals(Collections.singletonList("com.dynatrace.agent:agent-android:" + Version.getVersion() + "@aar"), apiDependencies(build.app));
    }

    /** The api configuration's dependencies once its withDependencies actions ran, as resolution runs them. */
    private static List<String> apiDependencies(Project project) {
        ConfigurationInternal api = (ConfigurationInternal) project.getConfigurations().getByName("api");
        // withDependencies actions normally run when the configuration resolves; running them here
        // shows what they add without resolving anything.
        api.runDependencyActions();
        // Formats each dependency as group:name:version followed by @type for each declared
        // artifact, for example agent-android at the plugin's version with @aar; the cast expects
        // external module dependencies only.
        return api.getDependencies().stream().map(dependency -> dependency.getGroup() + ":" + dependency.getName() + ":" + dependency.getVersion()
                + ((ExternalModuleDependency) dependency).getArtifacts().stream().map(artifact -> "@" + artifact.getType()).collect(Collectors.joining()))
                .collect(Collectors.toList());
    }

    @Test
    public void rootPluginInstrumentsApplicationSubprojects() throws Exception {
        // evaluate() applies the root script, then the app script, then evaluates app, so the root
        // plugin is already present when the subproject is configured.
        SampleBuild build = Builds.withDynatrace(tmp, "configurations { sample { " + AUTO_START + " } }").evaluate();
        assertNotNull(build.root.getExtensions().getByName("dynatrace"));
        assertInstrumented(build);
    }

    @Test
    public void rootPluginInstrumentsDynamicFeatureSubprojectsWithoutTheAgentDependency() throws Exception {
        // The app lists the feature module, and the feature script depends back on :app.
        SampleBuild build = Builds.create(tmp, "apply plugin: 'com.dynatrace.instrumentation'\ndynatrace { configurations { sample { " + AUTO_START + " } } }\n",
                APP + "android { dynamicFeatures = [':feature'] }\n");
        File featureDir = new File(build.root.getProjectDir(), "feature");
        featureDir.mkdirs();
        Files.write(new File(featureDir, "build.gradle").toPath(), ("apply plugin: 'com.android.dynamic-feature'\n"
                + "android { compileSdkVersion 21; buildToolsVersion '30.0.2' }\ndependencies { implementation project(':app') }\n").getBytes());
        // The feature project is evaluated only after build.evaluate(), so the root and app are
        // configured by the time its script runs.
        Project feature = ProjectBuilder.builder().withParent(build.root).withProjectDir(featureDir).withName("feature").build();
        build.evaluate();
        feature.apply(Collections.singletonMap("from", new File(featureDir, "build.gradle")));
        ((ProjectInternal) feature).evaluate();

        // The feature gets both tasks but no agent dependency on api.
        assertNotNull(feature.getTasks().getByName("transformClassesWithDynatraceTransformerForDebug"));
        assertNotNull(feature.getTasks().getByName("printVariantAffiliation"));
        assertTrue(apiDependencies(feature).isEmpty());
    }

    @Test
    public void rootPluginOnlyOnTheRootProjectUnlessBuildWarningsAreIgnored() throws Exception {
        // Applied only in a subproject, the root plugin fails.
        assertFails("must be applied in the top-level build.gradle",
                () -> Builds.create(tmp, "", "apply plugin: 'com.dynatrace.instrumentation'\n").evaluate());
        // Applied to a root that is itself a Java module, it fails too.
        assertFails("can't be directly applied to a Java- or Android-related module",
                () -> Builds.create(tmp, "apply plugin: 'java-library'\napply plugin: 'com.dynatrace.instrumentation'\n", "").evaluate());

        SampleBuild ignored = Builds.create(tmp, "apply plugin: 'java-library'\napply plugin: 'com.dynatrace.instrumentation'\n", "");
        // Setting the extra property dynatrace.ignoreBuildWarning before evaluation turns that
        // failure off, and the extension is still created.
        ignored.root.getExtensions().getExtraProperties().set("dynatrace.ignoreBuildWarning", "true");
        ignored.evaluate();
        assertNotNull(ignored.root.getExtensions().findByType(DynatraceExtension.class));
    }

    @Test
    public void modulePluginInstrumentsItsApplicationModule() throws Exception {
        // Applied to an application module together with its own dynatrace block, the module
        // plugin gives the same result as the root plugin.
        assertInstrumented(Builds.create(tmp, "", MODULE + "dynatrace { configurations { sample { " + AUTO_START + " } } }\n").evaluate());

        // Without the Android application plugin, the module plugin rejects the module.
        assertFails("can only be applied to Android application or dynamic-feature modules",
                () -> Builds.create(tmp, "", "apply plugin: 'com.dynatrace.instrumentation.module'\n").evaluate());
        // Applying the root plugin and the module plugin in one build fails.
        assertFails("It is not possible to use both Dynatrace plugins",
                () -> Builds.create(tmp, "apply plugin: 'com.dynatrace.instrumentation'\n", MODULE).evaluate());
    }

    @Test
    public void invalidOrMissingConfigurationFailsEvaluation() throws Exception {
        // A configuration that sets both beaconUrl and agentPath is rejected, and the error names
        // it.
        assertFails("Invalid configuration 'both': You have to use either the property 'beaconUrl' or 'agentPath'",
                () -> Builds.withDynatrace(tmp, "configurations { both { autoStart { applicationId 'id'; "
                        + "beaconUrl 'https://beacon.example.com/mbeacon'; agentPath 'https://agent.example.com/' } } }").evaluate());
        // An empty block fails because there is no configuration at all.
        assertFails("No configuration for the Dynatrace Android Gradle plugin found!",
                () -> Builds.withDynatrace(tmp, "").evaluate());
    }

    @Test
    public void printVariantAffiliationPrintsTheFirstMatchingConfigurationInDeclarationOrder() throws Exception {
        // debug matches both filters and takes zDebug, the one declared first, even though
        // aDebugOrRelease comes first by name; release matches only aDebugOrRelease.
        SampleBuild build = Builds.withDynatrace(tmp, "configurations {\n"
                + "zDebug { variantFilter 'debug'; " + AUTO_START + " }\n"
                + "aDebugOrRelease { variantFilter 'debug|release'; " + AUTO_START + " }\n"
                + "}\nstrictMode false").evaluate();
        assertEquals("Variant 'debug' will use configuration 'zDebug'\n"
                + "Variant 'release' will use configuration 'aDebugOrRelease'\n", printVariantAffiliation(build));

        // A variant that no filter matches is reported in the printed output, and evaluation still
        // succeeds.
        SampleBuild unmatched = Builds.withDynatrace(tmp, "configurations { onlyDebug { variantFilter 'debug'; " + AUTO_START + " } }").evaluate();
        assertEquals("Variant 'debug' will use configuration 'onlyDebug'\n"
                + "Variant 'release' has no matching configuration\n", printVariantAffiliation(unmatched));
    }

    private static String printVariantAffiliation(SampleBuild build) {
        // System.out is swapped for a buffer and put back in finally, so a failing action cannot
        // leave it redirected for later tests.
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        System.setOut(new PrintStream(printed, true));
        try {
            build.runActions("printVariantAffiliation");
        } finally {
            System.setOut(out);
        }
        // Turns the platform's line separators into newline characters so the expected strings
        // also match on Windows.
        return printed.toString().replace(System.lineSeparator(), "\n");
    }
}

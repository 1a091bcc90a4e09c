/*
 * Drives the transform and manifest steps of SampleBuild through build scripts that differ only in
 * their Dynatrace block. It then checks either the agent configuration written into the output
 * agent jar or that the inputs came through byte for byte. Each script comes from
 * Builds.withDynatrace and is evaluated before any runTransform, and every newFolder or newFile
 * call gives a fresh place, so runs never share inputs. The ASM helpers build class folders that
 * instrumentation cannot handle, to show which debug options make that a build failure.
 */
package com.dynatrace.tools.android;

import static com.dynatrace.tools.android.Builds.AUTO_START;
import static com.dynatrace.tools.android.Builds.assertFails;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;

/** The transform as the configuration turns it: start modes, no instrumentation, strict mode, debug options. */
public class TransformModesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Runs a full transform of the variant over an empty class folder, so only the agent jar is
     * processed. It then reads the configuration back from the jar the transform wrote under the
     * same file name.
     */
    private Object configuration(SampleBuild build, String variant, File agent) throws Exception {
        build.runTransform(variant, tmp.newFolder(), null, agent);
        return Builds.configuration(new File(build.transformOutput(variant), agent.getName()));
    }

    /**
     * getField finds public fields only, so a missing or non-public name throws
     * NoSuchFieldException and fails the test.
     */
    private static Object field(Object object, String name) throws Exception {
        return object.getClass().getField(name).get(object);
    }

    @Test
    public void agentPathAndManualStart() throws Exception {
        Builds.sampleClasses(tmp);
        SampleBuild build = Builds.withDynatrace(tmp, "configurations {\n"
                + "appMon { variantFilter 'debug'; autoStart { applicationId 'app-id'; agentPath 'https://agent.example.com/' } }\n"
                + "manual { variantFilter 'release'; autoStart.enabled false; debug.failOnWarnings true }\n}").evaluate();

        // an agent whose getConfiguration catches exceptions: its replaced body keeps no exception table
        File sources = tmp.newFolder("agent");
        FileUtils.copyDirectory(new File("stubs/agent"), sources);
        // Overwrites the copied factory with a body that returns the preset inside a try block and
        // catches RuntimeException.
        Files.write(new File(sources, "com/dynatrace/android/agent/conf/ConfigurationFactory.java").toPath(), ("package com.dynatrace.android.agent.conf;\n"
                + "public final class ConfigurationFactory { public static Configuration getConfiguration() {\n"
                + "try { return ConfigurationPreset.generateImproperConfiguration(); } catch (RuntimeException e) { return null; } } }").getBytes());
        File catching = SampleBuild.agentJar(sources, tmp.newFile("catching.jar"));
        // Both agents must give the same results. Debug matches appMon, whose agentPath becomes
        // beaconUrl with mode APP_MON. Release matches manual, which leaves applicationId unset
        // and writes a preset whose getAutoStart is false.
        for (File agent : new File[] {SampleBuild.AGENT, catching}) {
            Object appMon = configuration(build, "debug", agent);
            assertEquals("APP_MON", field(appMon, "mode").toString());
            assertEquals("https://agent.example.com/", field(appMon, "beaconUrl"));

            Object manual = configuration(build, "release", agent);
            assertNull(field(manual, "applicationId"));
            Object preset = field(manual, "preset");
            assertEquals(false, preset.getClass().getMethod("getAutoStart").invoke(preset));
        }
    }

    /**
     * Passes only if the run left its inputs as they were: the compiled ItemClickListener and the
     * agent jar must both reach the output with identical bytes. It takes fresh sample classes on
     * each call, so one test can call it several times.
     */
    private void assertCopied(SampleBuild build, String variant) throws Exception {
        File classes = Builds.sampleClasses(tmp);
        build.runTransform(variant, classes, null, SampleBuild.AGENT);
        String listener = "com/example/sample/ItemClickListener.class";
        assertArrayEquals(Files.readAllBytes(new File(classes, listener).toPath()),
                Files.readAllBytes(new File(build.transformOutput(variant), "classes/" + listener).toPath()));
        assertArrayEquals(Files.readAllBytes(SampleBuild.AGENT.toPath()),
                Files.readAllBytes(new File(build.transformOutput(variant), SampleBuild.AGENT.getName()).toPath()));
    }

    @Test
    public void withoutInstrumentationTheInputsAreCopied() throws Exception {
        // With strictMode false, debug is copied because its only matching configuration is
        // disabled, and release because no configuration matches it and that is not an error.
        SampleBuild build = Builds.withDynatrace(tmp, "strictMode false\n"
                + "configurations { off { variantFilter 'debug'; enabled false } }").evaluate();
        assertCopied(build, "debug");
        assertCopied(build, "release");
        // pluginEnabled false wins over a configuration that would otherwise auto-start debug.
        assertCopied(Builds.withDynatrace(tmp, "pluginEnabled false\nconfigurations { sample { " + AUTO_START + " } }").evaluate(), "debug");
    }

    @Test
    public void strictModeFailsUnmatchedVariantsButNotTests() throws Exception {
        // This script has no strictMode line and no configuration for release, so both the
        // transform and the manifest step must fail with the same message.
        SampleBuild build = Builds.withDynatrace(tmp, "configurations { onlyDebug { variantFilter 'debug'; " + AUTO_START + " } }").evaluate();
        assertFails("Variant 'release' has no matching configuration",
                () -> build.runTransform("release", Builds.sampleClasses(tmp), null, SampleBuild.AGENT));
        assertFails("Variant 'release' has no matching configuration",
                () -> build.runManifestActions("release", new File("sample/app/src/main/AndroidManifest.xml")));
        // The test variant debugAndroidTest must neither fail nor be instrumented.
        assertCopied(build, "debugAndroidTest");
    }

    /** A Java 6 click listener whose onClick adds a number to a reference: no verifier accepts it. */
    private File brokenListener() throws Exception {
        // Flags 0 means ASM computes neither frames nor maximum sizes, hence visitMaxs(2, 2): two
        // stack slots for the view reference and the int, and two locals for this and the view
        // parameter.
        ClassWriter writer = new ClassWriter(0);
        writer.visit(Opcodes.V1_6, Opcodes.ACC_PUBLIC, "com/example/Broken", null, "java/lang/Object",
                new String[] {"android/view/View$OnClickListener"});
        MethodVisitor onClick = writer.visitMethod(Opcodes.ACC_PUBLIC, "onClick", "(Landroid/view/View;)V", null, null);
        onClick.visitCode();
        onClick.visitVarInsn(Opcodes.ALOAD, 1);
        onClick.visitInsn(Opcodes.ICONST_1);
        // IADD on a reference and an int makes the method unverifiable; POP then empties the stack
        // before RETURN.
        onClick.visitInsn(Opcodes.IADD);
        onClick.visitInsn(Opcodes.POP);
        onClick.visitInsn(Opcodes.RETURN);
        onClick.visitMaxs(2, 2);
        onClick.visitEnd();
        return write("com/example/Broken", writer);
    }

    /** A class whose super class is missing from the class path, so it cannot be loaded. */
    private File orphan() throws Exception {
        ClassWriter writer = new ClassWriter(0);
        // com/example/Missing is never written, so resolving the super class fails.
        writer.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "com/example/Orphan", null, "com/example/Missing", null);
        return write("com/example/Orphan", writer);
    }

    /**
     * Writes the bytes under the internal name's path, creating package folders first; for
     * example, com/example/Orphan becomes com/example/Orphan.class. It returns the folder root so
     * the result can serve as a class-path input.
     */
    private File write(String name, ClassWriter writer) throws Exception {
        File classes = tmp.newFolder();
        File file = new File(classes, name + ".class");
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), writer.toByteArray());
        return classes;
    }

    @Test
    public void debugOptionsVerifyBytecodeAndTurnWarningsIntoErrors() throws Exception {
        // debug gets byteCodeVerification and failOnWarnings and release gets neither, so the same
        // bad classes must fail only the debug run.
        SampleBuild build = Builds.withDynatrace(tmp, "configurations {\n"
                + "checked { variantFilter 'debug'; " + AUTO_START + " debug { byteCodeVerification true; failOnWarnings true } }\n"
                + "unchecked { variantFilter 'release'; " + AUTO_START + " }\n}").evaluate();

        File broken = brokenListener();
        assertFails("Unable to instrument class com.example.Broken", () -> build.runTransform("debug", broken, null, SampleBuild.AGENT));
        // After the failure, the task's temporary folder holds the instrumented form of the class,
        // with the click callback already added.
        File dump = new File(build.app.getTasks().getByName("transformClassesWithDynatraceTransformerForDebug").getTemporaryDir(), "error.class.dump");
        assertTrue(Builds.calls(dump).contains("Callback.onClick_ENTER"));
        build.runTransform("release", broken, null, SampleBuild.AGENT);

        File orphan = orphan();
        assertFails("Unable to instrument class com.example.Orphan", () -> build.runTransform("debug", orphan, null, SampleBuild.AGENT));
        // Without the debug options the orphan is no error: release copies its bytes unchanged
        // into the output.
        build.runTransform("release", orphan, null, SampleBuild.AGENT);
        assertArrayEquals(Files.readAllBytes(new File(orphan, "com/example/Orphan.class").toPath()),
                Files.readAllBytes(new File(build.transformOutput("release"), "classes/com/example/Orphan.class").toPath()));
    }
}

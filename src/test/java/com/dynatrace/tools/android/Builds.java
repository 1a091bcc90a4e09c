package com.dynatrace.tools.android;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.file.Files;
import java.util.stream.Collectors;
import java.util.stream.StreamSupport;

import org.apache.commons.io.FileUtils;
import org.junit.Assert;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;

/** The tests' projects, built like the sample build, and what they assert on. */
final class Builds {
    /**
     * compileSdkVersion 21 matches the stub platform jar in SampleBuild.ANDROID_JAR.
     */
    static final String APP = "apply plugin: 'com.android.application'\n"
            + "android { compileSdkVersion 21; buildToolsVersion '30.0.2'; defaultConfig { applicationId 'com.example.sample' } }\n";
    /**
     * The smallest valid autoStart block: an application id plus a beacon URL.
     */
    static final String AUTO_START = "autoStart { applicationId 'app-id'; beaconUrl 'https://beacon.example.com/mbeacon' }\n";

    /**
     * Compiled once per JVM; the synchronized accessor keeps parallel callers from compiling
     * twice.
     */
    private static File sampleClasses;

    private Builds() {
    }

    /** A root project applying the plugin with the given dynatrace block, and an application module. */
    static SampleBuild withDynatrace(TemporaryFolder tmp, String dynatraceBlock) throws IOException {
        return create(tmp, "apply plugin: 'com.dynatrace.instrumentation'\ndynatrace {\n" + dynatraceBlock + "\n}\n", APP);
    }

    static SampleBuild create(TemporaryFolder tmp, String rootScript, String appScript) throws IOException {
        File root = tmp.newFolder();
        File app = new File(root, "app");
        app.mkdirs();
        Files.write(new File(root, "build.gradle").toPath(), rootScript.getBytes());
        Files.write(new File(app, "build.gradle").toPath(), appScript.getBytes());
        return new SampleBuild(root);
    }

    /** The sample app's classes, compiled once, in a copy of the test's own. */
    static synchronized File sampleClasses(TemporaryFolder tmp) throws IOException {
        if (sampleClasses == null) {
            // The agent jar is built here too, so tests that run the transform find it at
            // SampleBuild.AGENT.
            SampleBuild.agentJar(new File("stubs/agent"), SampleBuild.AGENT);
            sampleClasses = SampleBuild.compile(new File("sample/app/src/main/java"), new File("target/test-sample/classes"),
                    SampleBuild.OKHTTP, SampleBuild.OKIO);
        }
        // Each caller gets its own copy, so one test's writes never reach the shared classes.
        File copy = tmp.newFolder();
        FileUtils.copyDirectory(sampleClasses, copy);
        return copy;
    }

    /** The methods that the class's methods call, as "owner.name", one a line. */
    static String calls(File classFile) throws IOException {
        // Methods are joined in declaration order, so the result compares as one string.
        return read(classFile).methods.stream().map(Builds::calls).collect(Collectors.joining());
    }

    static String calls(MethodNode method) {
        // Only method calls are kept; field accesses and other instructions are skipped.
        return StreamSupport.stream(method.instructions.spliterator(), false)
                .filter(insn -> insn instanceof MethodInsnNode)
                .map(insn -> ((MethodInsnNode) insn).owner + "." + ((MethodInsnNode) insn).name + "\n")
                .collect(Collectors.joining());
    }

    static ClassNode read(File classFile) throws IOException {
        ClassNode node = new ClassNode();
        // Flags 0 skip nothing: code, frames and debug information are all read.
        new ClassReader(Files.readAllBytes(classFile.toPath())).accept(node, 0);
        return node;
    }

    /** What the instrumented agent's ConfigurationFactory.getConfiguration() returns. */
    static Object configuration(File instrumentedAgent) throws Exception {
        return callStatic("com.dynatrace.android.agent.conf.ConfigurationFactory", "getConfiguration", instrumentedAgent);
    }

    /** Calls the class's static method without arguments, loaded from the class path and the Android platform alone. */
    static Object callStatic(String className, String method, File... classPath) throws Exception {
        // One extra slot for the platform jar, which is placed last.
        URL[] urls = new URL[classPath.length + 1];
        for (int i = 0; i < classPath.length; i++) {
            urls[i] = classPath[i].toURI().toURL();
        }
        urls[classPath.length] = SampleBuild.ANDROID_JAR.toURI().toURL();
        // With a null parent only bootstrap classes and these URLs are visible, so the classes
        // come from the given jar and not from the test's class path.
        try (URLClassLoader loader = new URLClassLoader(urls, null)) {
            return loader.loadClass(className).getMethod(method).invoke(null);
        }
    }

    interface Step {
        void run() throws Exception;
    }

    /** Asserts that the step fails with the message somewhere in its chain of causes. */
    static void assertFails(String message, Step step) {
        try {
            step.run();
        } catch (Throwable failure) {
            // The message may sit on any cause, not only on the outer exception.
            for (Throwable cause = failure; cause != null; cause = cause.getCause()) {
                if (cause.getMessage() != null && cause.getMessage().contains(message)) {
                    return;
                }
            }
            // A failure with another message is rethrown with the original failure kept as its
            // cause.
            throw new AssertionError("expected a failure with \"" + message + "\"", failure);
        }
        // Reached only when the step completed without throwing.
        Assert.fail("expected a failure with \"" + message + "\"");
    }
}

package com.dynatrace.tools.android;

import com.android.build.api.transform.Context;
import com.android.build.api.transform.DirectoryInput;
import com.android.build.api.transform.Format;
import com.android.build.api.transform.JarInput;
import com.android.build.api.transform.QualifiedContent;
import com.android.build.api.transform.Status;
import com.android.build.api.transform.Transform;
import com.android.build.api.transform.TransformInput;
import com.android.build.api.transform.TransformOutputProvider;
import com.android.build.gradle.AppExtension;
import com.android.build.gradle.internal.pipeline.TransformInvocationBuilder;
import com.android.build.gradle.tasks.ProcessMultiApkApplicationManifest;
import com.dynatrace.tools.android.util.Utils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.jar.JarOutputStream;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;

import javax.tools.JavaCompiler;
import javax.tools.ToolProvider;

import org.apache.commons.io.FileUtils;
import org.gradle.api.Action;
import org.gradle.api.Describable;
import org.gradle.api.Project;
import org.gradle.api.Task;
import org.gradle.api.internal.project.ProjectInternal;
import org.gradle.api.logging.LoggingManager;
import org.gradle.testfixtures.ProjectBuilder;
import org.gradle.workers.WorkerExecutor;

/**
 * Runs the plugin on the sample Android build inside real Gradle (ProjectBuilder) and the real
 * Android Gradle plugin. It does the launcher's part and the part of AGP's tasks that needs the
 * Android SDK: compiling the app, handing the transform its inputs and placing the merged
 * manifest. The tests build their projects with it too.
 */
public class SampleBuild {
    /**
     * Absolute, because the path is written into local.properties and read relative to other
     * directories.
     */
    public static final File SDK = new File("stubs/android-sdk").getAbsoluteFile();
    public static final File ANDROID_JAR = new File(SDK, "platforms/android-21/android.jar");
    /**
     * OKHTTP and OKIO must already be here before compiling; AGENT is written by agentJar.
     */
    public static final File LIBS = new File("target/sample-libs").getAbsoluteFile();
    public static final File OKHTTP = new File(LIBS, "okhttp.jar");
    public static final File OKIO = new File(LIBS, "okio.jar");
    public static final File AGENT = new File(LIBS, "agent.jar");

    public final Project root;
    public final Project app;

    /** The root project in rootDir and its application module in rootDir/app, as Gradle creates them. */
    public SampleBuild(File rootDir) throws IOException {
        // AGP finds the SDK through local.properties. The file is read as Java properties, where a
        // backslash escapes, so it gets forward slashes.
        Files.write(new File(rootDir, "local.properties").toPath(),
                ("sdk.dir=" + SDK.getPath().replace('\\', '/') + "\n").getBytes());
        // A Gradle user home under target keeps caches out of the real user's home and shares them
        // across tests.
        root = ProjectBuilder.builder().withProjectDir(rootDir).withName(rootDir.getName())
                .withGradleUserHomeDir(new File("target/gradle-user-home").getAbsoluteFile()).build();
        // The app is a child of root, so the root plugin sees it as a subproject.
        app = ProjectBuilder.builder().withParent(root).withProjectDir(new File(rootDir, "app")).withName("app").build();
        // nothing may be downloaded: AGP must not look for SDK packages online
        root.getGradle().getStartParameter().setOffline(true);
    }

    /** Runs each project's build.gradle and evaluates the app project. */
    public SampleBuild evaluate() {
        // The root script runs first, so the root plugin is in place before the app's script
        // applies the Android plugin.
        root.apply(Collections.singletonMap("from", new File(root.getProjectDir(), "build.gradle")));
        app.apply(Collections.singletonMap("from", new File(app.getProjectDir(), "build.gradle")));
        ((ProjectInternal) app).evaluate();
        return this;
    }

    public void runActions(String taskName) {
        Task task = app.getTasks().getByName(taskName);
        // The actions run directly, outside Gradle's task execution: no dependencies or up-to-date
        // checks.
        task.getActions().forEach(action -> action.execute(task));
    }

    public AppExtension android() {
        return app.getExtensions().getByType(AppExtension.class);
    }

    /** The transform the plugin registered, once AGP has realized its task for the variant. */
    public Transform transform(String variant) {
        // Looked up for its effect alone; getByName throws if no transform task exists for the
        // variant.
        app.getTasks().getByName("transformClassesWithDynatraceTransformerFor" + Utils.capitalize(variant));
        // A missing transform means the plugin did not register it, which is a setup error.
        return android().getTransforms().stream()
                .filter(transform -> transform.getName().equals("dynatraceTransformer"))
                .findFirst().orElseThrow(IllegalStateException::new);
    }

    public File transformOutput(String variant) {
        return new File(app.getBuildDir(), "intermediates/transforms/dynatraceTransformer/" + variant);
    }

    /**
     * Runs the transform for the variant on the app's classes (a PROJECT directory) and the
     * libraries (EXTERNAL_LIBRARIES jars). changedClasses is null for a full run, else the
     * incremental run's changed files of the directory; the jars are then NOTCHANGED.
     */
    public void runTransform(String variant, File classes, Map<File, Status> changedClasses, File... jars) throws Exception {
        // The task supplies the transform context's logging, temporary directory and path.
        Task task = app.getTasks().getByName("transformClassesWithDynatraceTransformerFor" + Utils.capitalize(variant));
        List<JarInput> jarInputs = new ArrayList<>();
        for (File jar : jars) {
            // A full run hands every jar as ADDED; an incremental run hands them as NOTCHANGED, so
            // only the directory's changes count.
            jarInputs.add(new Input(jar.getName(), jar, QualifiedContent.Scope.EXTERNAL_LIBRARIES,
                    changedClasses == null ? Status.ADDED : Status.NOTCHANGED, null));
        }
        // A directory input has no status. A full run gets an empty change map, not null.
        Input directory = new Input("classes", classes, QualifiedContent.Scope.PROJECT, null,
                changedClasses == null ? Collections.emptyMap() : changedClasses);
        TransformInput input = new TransformInput() {
            @Override
            public Collection<JarInput> getJarInputs() {
                return jarInputs;
            }

            @Override
            public Collection<DirectoryInput> getDirectoryInputs() {
                return Collections.singletonList(directory);
            }
        };
        // The incremental flag follows changedClasses, so the flag and the change map never
        // disagree.
        transform(variant).transform(new TransformInvocationBuilder(context(task, variant))
                .addInputs(Collections.singletonList(input))
                .addReferencedInputs(Collections.emptyList())
                .addOutputProvider(new Output(transformOutput(variant)))
                .setIncrementalMode(changedClasses != null)
                .build());
    }

    /**
     * Puts the manifest where the variant's manifest task writes it and runs the actions the
     * plugin added to that task. Returns the manifest's new place.
     */
    public File runManifestActions(String variant, File manifest) throws IOException {
        ProcessMultiApkApplicationManifest task = (ProcessMultiApkApplicationManifest) app.getTasks().getByName("process" + Utils.capitalize(variant) + "Manifest");
        // The variant's first output names the subdirectory; get() throws for an unknown variant.
        String dirName = android().getApplicationVariants().stream().filter(v -> v.getName().equals(variant))
                .findFirst().get().getOutputs().iterator().next().getDirName();
        // This is where the variant's manifest task leaves the manifest that its doLast actions
        // then read.
        File placed = new File(task.getMultiApkManifestOutputDirectory().get().getAsFile(), dirName + "/AndroidManifest.xml");
        FileUtils.copyFile(manifest, placed);
        for (Action<? super Task> action : task.getActions()) {
            // AGP's own task action merges manifests with the SDK's tools; only the actions added
            // by doLast run here
            if (((Describable) action).getDisplayName().contains("doLast")) {
                action.execute(task);
            }
        }
        return placed;
    }

    private static Context context(Task task, String variant) {
        return new Context() {
            @Override
            public LoggingManager getLogging() {
                return task.getLogging();
            }

            @Override
            public File getTemporaryDir() {
                return task.getTemporaryDir();
            }

            @Override
            public String getPath() {
                return task.getPath();
            }

            @Override
            public String getProjectName() {
                return task.getProject().getName();
            }

            @Override
            public String getVariantName() {
                return variant;
            }

            @Override
            public WorkerExecutor getWorkerExecutor() {
                // No worker executor exists here; a transform that asks for one fails with this
                // message.
                throw new UnsupportedOperationException("no worker executor in the sample build");
            }
        };
    }

    /** Compiles the Java sources under srcDir (or the one source srcDir) for Java 8 against the Android platform and the class path. */
    public static File compile(File srcDir, File outDir, File... classPath) throws IOException {
        List<String> sources;
        try (Stream<Path> files = Files.walk(srcDir.toPath())) {
            // A single .java file as srcDir works too, because walk also visits the start path.
            sources = files.map(Path::toString).filter(name -> name.endsWith(".java")).collect(Collectors.toList());
        }
        // javac's -d needs the directory to exist beforehand.
        Files.createDirectories(outDir.toPath());
        // the platform jar lacks java.*, which Java 8's own API provides
        List<String> args = new ArrayList<>(Arrays.asList("-nowarn", "--release", "8", "-d", outDir.getPath(), "-cp",
                Stream.concat(Stream.of(ANDROID_JAR), Arrays.stream(classPath)).map(File::getPath).collect(Collectors.joining(File.pathSeparator))));
        args.addAll(sources);
        JavaCompiler javac = ToolProvider.getSystemJavaCompiler();
        // javac returns 0 on success; with null streams its diagnostics go to System.err.
        if (javac.run(null, null, null, args.toArray(new String[0])) != 0) {
            throw new IllegalStateException("compilation of " + srcDir + " failed");
        }
        return outDir;
    }

    /** Compiles the agent stand-in under stubs/agent into a jar. */
    public static File agentJar(File sources, File jar) throws IOException {
        // The classes go beside the jar, in <jar>.classes, compiled against okhttp.
        File classes = compile(sources, new File(jar.getPath() + ".classes"), OKHTTP);
        try (JarOutputStream out = new JarOutputStream(new FileOutputStream(jar));
             Stream<Path> files = Files.walk(classes.toPath())) {
            for (Path file : files.filter(Files::isRegularFile).collect(Collectors.toList())) {
                // Entry names are relative and always use '/', as jar entries need, on Windows
                // too.
                out.putNextEntry(new ZipEntry(classes.toPath().relativize(file).toString().replace('\\', '/')));
                out.write(Files.readAllBytes(file));
                out.closeEntry();
            }
        }
        return jar;
    }

    /** A directory or jar input of the transform. */
    static class Input implements DirectoryInput, JarInput {
        private final String name;
        private final File file;
        private final Scope scope;
        private final Status status;
        private final Map<File, Status> changedFiles;

        Input(String name, File file, Scope scope, Status status, Map<File, Status> changedFiles) {
            this.name = name;
            this.file = file;
            this.scope = scope;
            this.status = status;
            this.changedFiles = changedFiles;
        }

        @Override
        public String getName() {
            return name;
        }

        @Override
        public File getFile() {
            return file;
        }

        @Override
        public Set<ContentType> getContentTypes() {
            // Every input holds class files only.
            return Collections.singleton(DefaultContentType.CLASSES);
        }

        @Override
        public Set<? super Scope> getScopes() {
            return Collections.singleton(scope);
        }

        @Override
        public Status getStatus() {
            return status;
        }

        @Override
        public Map<File, Status> getChangedFiles() {
            return changedFiles;
        }
    }

    /** The transform's outputs: a folder or a jar by input name under one root, as AGP lays them out. */
    static class Output implements TransformOutputProvider {
        private final File root;

        Output(File root) {
            this.root = root;
        }

        @Override
        public void deleteAll() throws IOException {
            FileUtils.deleteDirectory(root);
        }

        @Override
        public File getContentLocation(String name, Set<QualifiedContent.ContentType> types, Set<? super QualifiedContent.Scope> scopes, Format format) {
            // A jar input gets a file named after it, a directory input a folder; File drops the
            // trailing slash.
            return new File(root, format == Format.JAR ? name : name + "/");
        }
    }

    /** Builds the sample, instruments it, changes one class and instruments again incrementally. */
    public static void main(String[] args) throws Exception {
        // Gradle's in-process services keep threads alive, so the run ends with an explicit exit
        try {
            // On failure the exit code is 1.
            run();
        } catch (Throwable failure) {
            failure.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    private static void run() throws Exception {
        File sample = new File("sample").getAbsoluteFile();
        File build = new File(sample, "app/build");
        // The earlier output is deleted so the full run starts from a clean build folder.
        FileUtils.deleteDirectory(build);
        agentJar(new File("stubs/agent"), AGENT);
        // Compiled to where AGP's debug javac task puts its classes.
        File classes = compile(new File(sample, "app/src/main/java"), new File(build, "intermediates/javac/debug/classes"), OKHTTP, OKIO);

        SampleBuild sampleBuild = new SampleBuild(sample).evaluate();
        sampleBuild.runActions("printVariantAffiliation");

        // null changes means a full run, with every jar ADDED.
        sampleBuild.runTransform("debug", classes, null, AGENT, OKHTTP, OKIO);
        System.out.println("Instrumented classes: " + sampleBuild.transformOutput("debug"));

        // Recompiles one source into the same class folder; it needs only the platform jar.
        compile(new File(sample, "app/src/main/java/com/example/sample/ItemClickListener.java"), classes);
        File changed = new File(classes, "com/example/sample/ItemClickListener.class");
        // Only the recompiled class is reported CHANGED; the state stored by the full run covers
        // the rest.
        sampleBuild.runTransform("debug", classes, Collections.singletonMap(changed, Status.CHANGED), AGENT, OKHTTP, OKIO);
        System.out.println("Incremental run re-instrumented " + changed.getName());

        File manifest = sampleBuild.runManifestActions("debug", new File(sample, "app/src/main/AndroidManifest.xml"));
        System.out.println("Instrumented manifest: " + manifest);
    }
}

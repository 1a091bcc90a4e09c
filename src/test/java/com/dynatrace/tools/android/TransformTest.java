/*
 * Instruments the sample app's debug variant once, with the agent, OkHttp and Okio jars on the
 * class path. The tests check the instrumented classes by the calls Builds.calls lists, and check
 * the agent configuration written into the output agent jar. The @BeforeClass method sets the
 * build and a copy of its output in static fields inside a class-wide folder, so every test reads
 * the same result. Tests that transform again reuse the same evaluated build with per-test
 * folders: incremental runs, release runs and class paths that must fail.
 */
package com.dynatrace.tools.android;

import static com.dynatrace.tools.android.Builds.assertFails;
import static com.dynatrace.tools.android.Builds.calls;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.build.api.transform.Status;

import java.io.File;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarFile;

import org.apache.commons.io.FileUtils;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;

/** The sample's own build: the transform of the debug variant with every sensor turned on, and its manifest. */
public class TransformTest {
    @ClassRule
    public static TemporaryFolder shared = new TemporaryFolder();
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Set once in instrumentSample and shared by all tests; several tests call runTransform on it
     * again.
     */
    private static SampleBuild build;
    private static File input;
    /**
     * Root of the copied debug output: the agent jar sits here and the instrumented classes sit
     * under classes/.
     */
    private static File instrumented;
    /**
     * The sample package inside that copy, against which output(String) resolves class names.
     */
    private static File output;

    @BeforeClass
    public static void instrumentSample() throws Exception {
        File dir = shared.newFolder("sample");
        // Skips every file or folder named build or local.properties at any depth, so leftovers of
        // an earlier sample build are not copied in.
        FileUtils.copyDirectory(new File("sample"), dir, file -> !file.getName().equals("build") && !file.getName().equals("local.properties"));
        input = Builds.sampleClasses(shared);
        build = new SampleBuild(dir).evaluate();
        build.runTransform("debug", input, null, SampleBuild.AGENT, SampleBuild.OKHTTP, SampleBuild.OKIO);
        // kept apart from the later runs of the tests below
        instrumented = shared.newFolder("instrumented");
        FileUtils.copyDirectory(build.transformOutput("debug"), instrumented);
        output = new File(instrumented, "classes/com/example/sample");
    }

    /**
     * Maps a simple or nested binary name to its class file; for example,
     * MainActivity$ClickListener becomes com/example/sample/MainActivity$ClickListener.class under
     * the copy.
     */
    private static File output(String className) {
        return new File(output, className + ".class");
    }

    @Test
    public void userActionsInListenerClassesAndLambdas() throws Exception {
        assertTrue(calls(output("MainActivity$ClickListener")).contains("com/dynatrace/android/callback/Callback.onClick_ENTER\n"));
        assertTrue(calls(output("ItemClickListener")).contains("com/dynatrace/android/callback/Callback.onItemClick_ENTER\n"));
        String activity = calls(output("MainActivity"));
        assertTrue(activity.contains("com/dynatrace/android/callback/Callback.onOptionsItemSelected_ENTER\n"));
        // the lambda's body is wrapped in a method that reports the click first
        assertTrue(activity.contains("Callback.onClick_ENTER\ncom/example/sample/MainActivity.lambda$onCreate$0\n"));

        // a lambda in an interface still links once wrapped
        File source = tmp.newFile("Clicks.java");
        Files.write(source.toPath(), ("package com.example;\npublic interface Clicks {\n"
                + "static android.view.View.OnClickListener listener() { return view -> { }; } }").getBytes());
        // Compiles the interface on its own and transforms it into the live debug output, which is
        // why the other tests read from the copy.
        build.runTransform("debug", SampleBuild.compile(source, tmp.newFolder()), null, SampleBuild.AGENT);
        File clicks = build.transformOutput("debug");
        assertTrue(calls(new File(clicks, "classes/com/example/Clicks.class")).contains("Callback.onClick_ENTER\n"));
        // Calling listener() links the wrapped lambda against the transformed class and agent jar,
        // so a wrapper that fails to link makes this call throw.
        Builds.callStatic("com.example.Clicks", "listener", new File(clicks, "classes"), new File(clicks, SampleBuild.AGENT.getName()));
    }

    @Test
    public void webRequestsOfEachLibrary() throws Exception {
        String calls = calls(output("WebRequests"));
        // The calls come from three client libraries, and passing each one as the assertion
        // message names the missing call on failure.
        for (String call : new String[] {"Callback.openConnection", "Callback.getResponseCode", "Callback.getInputStream",
                "OkCallback.execute", "OkCallback.enqueue", "HttpClientCallback.newInstance", "HttpClientCallback.execute"}) {
            assertTrue(call, calls.contains("com/dynatrace/android/callback/" + call + "\n"));
        }
        // The anonymous OkHttp callback class gets an onResponse entry hook of its own.
        assertTrue(calls(output("WebRequests$1")).contains("com/dynatrace/android/callback/OkCallback.onResponse_ENTER\n"));
    }

    @Test
    public void lifecycleAddsMissingCallbacksToActivities() throws Exception {
        ClassNode activity = Builds.read(output("MainActivity"));
        // findFirst().get() throws if MainActivity has no onStart, which also fails the test.
        MethodNode onStart = activity.methods.stream().filter(method -> method.name.equals("onStart")).findFirst().get();
        // The exact list allows nothing but the Callback hook followed by the super call.
        assertEquals("com/dynatrace/android/callback/Callback.onStart\nandroid/app/Activity.onStart\n", calls(onStart));
    }

    @Test
    public void webViewAndCookies() throws Exception {
        // methods.get(1) is the second method in class-file order. The expected list puts
        // restoreCookies right after removeAllCookie and instrumentWebView right before loadUrl.
        assertEquals("android/webkit/CookieManager.getInstance\nandroid/webkit/CookieManager.removeAllCookie\n"
                        + "com/dynatrace/android/agent/Dynatrace.restoreCookies\n"
                        + "com/dynatrace/android/agent/Dynatrace.instrumentWebView\nandroid/webkit/WebView.loadUrl\n",
                calls(Builds.read(output("WebViewUser")).methods.get(1)));
    }

    @Test
    public void location() throws Exception {
        assertTrue(calls(output("LocationTracker")).contains("com/dynatrace/android/agent/Dynatrace.setGpsLocation\n"));
    }

    @Test
    public void excludedClassesStayAsCompiled() throws Exception {
        // Classes in the legacy package must pass through byte for byte.
        assertArrayEquals(Files.readAllBytes(new File(input, "com/example/sample/legacy/LegacyClickListener.class").toPath()),
                Files.readAllBytes(output("legacy/LegacyClickListener").toPath()));
    }

    @Test
    public void agentConfigurationFromTheBuildScript() throws Exception {
        // Read from the agent jar of the shared debug output; the values match the sample's build
        // script, including a grace time of 800 and one monitored domain.
        Object configuration = Builds.configuration(new File(instrumented, SampleBuild.AGENT.getName()));
        assertEquals("sample-application-id", configuration.getClass().getField("applicationId").get(configuration));
        assertEquals("https://beacon.example.com/mbeacon", configuration.getClass().getField("beaconUrl").get(configuration));
        Object preset = configuration.getClass().getField("preset").get(configuration);
        assertEquals(800, preset.getClass().getMethod("getGraceTime").invoke(preset));
        assertArrayEquals(new String[] {".example.com"}, (String[]) preset.getClass().getMethod("getMonitoredDomains").invoke(preset));
        assertEquals(true, preset.getClass().getMethod("getHybridApp").invoke(preset));
    }

    @Test
    public void classPathWithoutTheAgentOfThisVersion() throws Exception {
        // No agent jar at all among the inputs.
        assertFails("OneAgent SDK missing", () -> build.runTransform("debug", input, null, SampleBuild.OKHTTP, SampleBuild.OKIO));

        File otherVersion = tmp.newFolder("other/com/dynatrace/android/agent");
        // A jar whose Version reports 8.203.1.1002 is listed ahead of the matching agent jar, and
        // the transform still fails, naming both versions.
        Files.write(new File(otherVersion, "Version.java").toPath(), ("package com.dynatrace.android.agent;\n"
                + "public final class Version { public static String getFullVersion() { return \"8.203.1.1002\"; } }").getBytes());
        File otherJar = SampleBuild.agentJar(new File(tmp.getRoot(), "other"), tmp.newFile("other.jar"));
        assertFails("OneAgent SDK version 8.203.1.1002 does not match Dynatrace Android Gradle plugin version 8.203.1.1003",
                () -> build.runTransform("debug", input, null, otherJar, SampleBuild.AGENT));

        // A class in the com.compuware.android.app package is rejected even with the current agent
        // jar also present.
        File legacy = tmp.newFolder("legacy/com/compuware/android/app");
        Files.write(new File(legacy, "Activity.java").toPath(), "package com.compuware.android.app;\npublic class Activity {}".getBytes());
        File legacyJar = SampleBuild.agentJar(new File(tmp.getRoot(), "legacy"), tmp.newFile("legacy.jar"));
        assertFails("Invalid agent version detected", () -> build.runTransform("debug", input, null, legacyJar, SampleBuild.AGENT));
    }

    @Test
    public void incrementalRunsFollowChangesAndFallBackToAFullRun() throws Exception {
        File classes = Builds.sampleClasses(tmp);
        // A full release run first gives the incremental runs an output to work on.
        build.runTransform("release", classes, null, SampleBuild.AGENT);
        File out = new File(build.transformOutput("release"), "classes/com/example/sample");

        File changed = new File(classes, "com/example/sample/ItemClickListener.class");
        // Deleting the changed class's output proves that the next run writes it again.
        new File(out, "ItemClickListener.class").delete();
        File removed = new File(classes, "com/example/sample/LocationTracker.class");
        removed.delete();
        // Only the changed and removed classes are listed; WebViewUser is not, so its earlier
        // output must stay in place.
        build.runTransform("release", classes, map(changed, Status.CHANGED, removed, Status.REMOVED), SampleBuild.AGENT);
        assertTrue(calls(new File(out, "ItemClickListener.class")).contains("Callback.onItemClick_ENTER"));
        assertFalse(new File(out, "LocationTracker.class").exists());
        assertTrue(new File(out, "WebViewUser.class").exists());

        // a stored state that does not fit the inputs: the transform starts anew
        File state = new File(build.app.getTasks().getByName("transformClassesWithDynatraceTransformerForRelease").getTemporaryDir(), "transform.ser");
        // Three bytes that cannot be a stored state, plus an empty Stale.class that no input
        // produced. The full run must remove the stale file and rewrite WebViewUser and the agent
        // jar, although only one class is listed as changed.
        Files.write(state.toPath(), new byte[] {1, 2, 3});
        File stale = new File(out, "Stale.class");
        Files.write(stale.toPath(), new byte[0]);
        build.runTransform("release", classes, map(changed, Status.CHANGED), SampleBuild.AGENT);
        assertFalse(stale.exists());
        assertTrue(calls(new File(out, "WebViewUser.class")).contains("Dynatrace.restoreCookies"));
        assertTrue(new JarFile(new File(build.transformOutput("release"), SampleBuild.AGENT.getName())).size() > 0);
    }

    /**
     * Builds the change map from alternating File and Status arguments; for example, (a, CHANGED,
     * b, REMOVED) gives two entries. An odd count throws ArrayIndexOutOfBoundsException, a wrong
     * type throws ClassCastException, and a repeated file keeps its last status.
     */
    private static Map<File, Status> map(Object... entries) {
        Map<File, Status> map = new HashMap<>();
        for (int i = 0; i < entries.length; i += 2) {
            map.put((File) entries[i], (Status) entries[i + 1]);
        }
        return map;
    }

    @Test
    public void manifestGetsTheApplicationClassUnlessItNamesOne() throws Exception {
        // The sample's manifest must come out naming the Dynatrace application class.
        File manifest = build.runManifestActions("debug", new File("sample/app/src/main/AndroidManifest.xml"));
        assertTrue(new String(Files.readAllBytes(manifest.toPath())).contains("android:name=\"com.dynatrace.android.app.Application\""));

        File named = tmp.newFile("AndroidManifest.xml");
        String own = "<manifest xmlns:android=\"http://schemas.android.com/apk/res/android\" package=\"a.b\">"
                + "<application android:name=\"a.b.App\"/></manifest>";
        Files.write(named.toPath(), own.getBytes());
        // A manifest that already names its own application class comes back identical to what was
        // written.
        assertEquals(own, new String(Files.readAllBytes(build.runManifestActions("debug", named).toPath())));
    }
}

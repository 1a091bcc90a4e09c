/*
 * Checks the version parsing and the incremental-state bookkeeping without running any build. A
 * tracker remembers the ordered list of rules for each class. A group keeps one tracker for each
 * input and writes them to a file, and a later incremental run is checked only against what an
 * earlier store() wrote.
 */
package com.dynatrace.tools.android;

import static com.dynatrace.tools.android.Builds.assertFails;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dynatrace.android.instrumentation.IncrementalStateVerifier;
import com.dynatrace.android.instrumentation.InvalidIncrementalStateException;

import java.io.File;
import java.util.Arrays;
import java.util.List;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** The version rules and the incremental state that the plugin's jobs rest on. */
public class RulesTest {
    /**
     * The tracker compares whole lists, so the order of these rules matters, as the reversed list
     * below shows.
     */
    private static final List<String> RULES = Arrays.asList("UserActionTransformer", "LifecycleTransformer");

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void androidGradlePluginVersions() {
        // A full major.minor.patch, with an optional suffix, maps to a known version; 4.1 without
        // a patch and the unlisted 7.0.0 both give VUNKNOWN, while 3.0.1, below 3.1, throws.
        assertEquals(AGPVersion.V4_1, AGPVersion.determineAGPVersion("4.1.3"));
        assertEquals(AGPVersion.V3_1, AGPVersion.determineAGPVersion("3.1.0-alpha01"));
        assertEquals(AGPVersion.VUNKNOWN, AGPVersion.determineAGPVersion("7.0.0"));
        assertEquals(AGPVersion.VUNKNOWN, AGPVersion.determineAGPVersion("4.1"));
        assertFails("Make sure to use version 3.1 or above", () -> AGPVersion.determineAGPVersion("3.0.1"));
        // isEither is true only when the version is among its arguments, so it is false when given
        // none.
        assertTrue(AGPVersion.V3_4.isEither(AGPVersion.V3_3, AGPVersion.V3_4));
        assertFalse(AGPVersion.V4_0.isEither());
    }

    @Test
    public void pluginVersionParts() {
        // The full version is the four parts joined by dots.
        assertEquals(Version.getFullVersion(), Version.getMajor() + "." + Version.getMinor() + "." + Version.getRevision() + "." + Version.getBuildNumber());
    }

    @Test
    public void trackerAcceptsOnlyTheRulesItStored() {
        IncrementalStateTracker tracker = new IncrementalStateTracker();
        // An untracked class fails verify, yet verifyJarChanged accepts it.
        assertFalse(tracker.verify("a.B", RULES));
        assertTrue(tracker.verifyJarChanged("a.B", RULES));
        tracker.trackNewClass("a.B", RULES);
        assertTrue(tracker.verify("a.B", RULES));
        assertFalse(tracker.verify("a.B", Arrays.asList("LifecycleTransformer", "UserActionTransformer")));
        // removeClass reports whether the class was tracked, so removing it a second time returns
        // false.
        assertTrue(tracker.removeClass("a.B"));
        assertFalse(tracker.removeClass("a.B"));
    }

    @Test
    public void groupStoresWhatAFullRunTrackedAndChecksTheNextRunAgainstIt() throws Exception {
        String file = new File(tmp.getRoot(), "state/transform.ser").getPath();
        // In a full run, verify records each class it sees, which the incremental run below relies
        // on.
        IncrementalStateTrackerGroup full = IncrementalStateTrackerGroup.create(file, false);
        full.getVerifier("classes", false).verify("a.B", RULES);
        full.getJarVerifier("lib.jar", false).verify("c.D", RULES);
        // store() writes every tracker to the file, creating the state directory that did not
        // exist yet.
        full.store();

        IncrementalStateTrackerGroup next = IncrementalStateTrackerGroup.create(file, true);
        IncrementalStateVerifier classes = next.getVerifier("classes", true);
        assertTrue(classes.verify("a.B", RULES));
        // A class the full run never stored fails verification in the incremental run.
        assertFalse(classes.verify("a.New", RULES));
        // A directory input unknown to the stored state makes the incremental state invalid.
        assertInvalid(() -> next.getVerifier("other", true));
        // a changed jar may bring new classes; its state is tracked anew
        assertTrue(next.getJarVerifier("lib.jar", true).verify("c.New", RULES));
        // Both removals report success once, and the store below persists them.
        assertTrue(next.removeClass("classes", "a.B"));
        assertTrue(next.removeGroup("lib.jar"));
        assertFalse(next.removeGroup("lib.jar"));
        next.store();

        IncrementalStateTrackerGroup last = IncrementalStateTrackerGroup.create(file, true);
        // After those removals, a.B is no longer known, and asking for lib.jar's verifier is
        // invalid.
        assertFalse(last.getVerifier("classes", true).verify("a.B", RULES));
        assertInvalid(() -> last.getJarVerifier("lib.jar", true));
    }

    @Test
    public void incrementalRunWithoutStoredStateIsInvalid() {
        // An incremental run needs a stored file, so create() fails when the file is missing.
        assertInvalid(() -> IncrementalStateTrackerGroup.create(new File(tmp.getRoot(), "missing.ser").getPath(), true));
    }

    private static void assertInvalid(Builds.Step step) {
        // Only InvalidIncrementalStateException passes; any other exception, or finishing
        // normally, fails the test.
        try {
            step.run();
        } catch (InvalidIncrementalStateException expected) {
            return;
        } catch (Exception other) {
            throw new AssertionError(other);
        }
        throw new AssertionError("the incremental state must be invalid");
    }
}

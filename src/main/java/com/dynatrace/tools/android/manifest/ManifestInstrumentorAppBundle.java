/*
 * Instruments two manifests for an app bundle task: the one under the regular manifest output
 * directory and the one under the bundle manifest output directory. Both directories are fetched
 * through Utils.getValue. The regular one arrives as a Provider<Directory>, while the type of the
 * bundle one depends on the Android Gradle plugin version. Any failure while locating either
 * directory stops the build before a manifest is touched. The two manifests are then processed one
 * after the other by the same processor.
 */
package com.dynatrace.tools.android.manifest;

import com.dynatrace.tools.android.AGPVersion;
import com.dynatrace.tools.android.util.Utils;

import java.io.File;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Task;
import org.gradle.api.file.Directory;
import org.gradle.api.file.DirectoryProperty;
import org.gradle.api.provider.Provider;

public class ManifestInstrumentorAppBundle extends ManifestInstrumentorBase implements Action<Task>
{
    private static final String GET_BUNDLE_MANIFEST_OUTPUT_DIRECTORY = "getBundleManifestOutputDirectory";
    private static final String GET_MANIFEST_OUTPUT_DIRECTORY = "getManifestOutputDirectory";

    private AndroidManifestProcessor processor;
    /**
     * Decides which type the bundle directory getter is expected to return.
     */
    private AGPVersion pluginVersion;

    public ManifestInstrumentorAppBundle(String subVariantName, AGPVersion pluginVersion, boolean failsOnWarning)
    {
        super(subVariantName);
        this.pluginVersion = pluginVersion;
        this.processor = new AndroidManifestProcessor(failsOnWarning);
    }

    @Override
    public void execute(Task task)
    {
        File newManifestDirectory;
        File bundleManifestDirectory;
        try
        {
            Provider<Directory> directory = Utils.getValue(task, GET_MANIFEST_OUTPUT_DIRECTORY);
            newManifestDirectory = directory.get().getAsFile();

            // For versions 3.3 to 3.5 the getter yields a plain File. For any other version it
            // yields a DirectoryProperty that has to be unwrapped.
            if (this.pluginVersion.isEither(AGPVersion.V3_3, AGPVersion.V3_4, AGPVersion.V3_5))
            {
                bundleManifestDirectory = Utils.getValue(task, GET_BUNDLE_MANIFEST_OUTPUT_DIRECTORY);
            } else
            {
                DirectoryProperty manifestDirectory = Utils.getValue(task, GET_BUNDLE_MANIFEST_OUTPUT_DIRECTORY);
                // If the property has no value, get() throws. That exception is caught below and
                // reported as a missing manifest location.
                bundleManifestDirectory = manifestDirectory.getAsFile().get();
            }
        } catch (Exception e)
        {
            logger.error(FAILED_FINDING_MANIFEST);
            throw new GradleException(FAILED_FINDING_MANIFEST, e);
        }

        // If this call throws because failsOnWarning is set, the bundle manifest below is not
        // processed.
        this.processor.instrumentManifest(selectManifestFile(newManifestDirectory));
        this.processor.instrumentManifest(selectManifestFile(bundleManifestDirectory));
    }
}

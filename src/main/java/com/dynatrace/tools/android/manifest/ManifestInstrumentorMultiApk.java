/*
 * A Gradle task action for multi-APK builds. It fetches the multi-APK manifest output directory
 * from the task, unwraps it from a DirectoryProperty and instruments the AndroidManifest.xml
 * inside it. A failure to find the directory logs an error and always ends the build, whatever
 * failsOnWarning says. Only the later manifest processing honours that flag.
 */
package com.dynatrace.tools.android.manifest;

import com.dynatrace.tools.android.util.Utils;

import java.io.File;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Task;
import org.gradle.api.file.DirectoryProperty;

public class ManifestInstrumentorMultiApk extends ManifestInstrumentorBase implements Action<Task>
{
    private static final String GET_MULTI_APK_MANIFEST_OUTPUT_DIRECTORY = "getMultiApkManifestOutputDirectory";
    private AndroidManifestProcessor processor;

    public ManifestInstrumentorMultiApk(String subVariantName, boolean failsOnWarning)
    {
        super(subVariantName);
        this.processor = new AndroidManifestProcessor(failsOnWarning);
    }

    @Override
    public void execute(Task task)
    {
        File newManifestDirectory;
        try
        {
            DirectoryProperty directory = Utils.getValue(task, GET_MULTI_APK_MANIFEST_OUTPUT_DIRECTORY);
            // get() throws when the property has no value. That exception lands in the catch below
            // and becomes the fatal missing-manifest error.
            newManifestDirectory = directory.getAsFile().get();
        } catch (Exception e)
        {
            logger.error(FAILED_FINDING_MANIFEST);
            throw new GradleException(FAILED_FINDING_MANIFEST, e);
        }

        this.processor.instrumentManifest(selectManifestFile(newManifestDirectory));
    }
}

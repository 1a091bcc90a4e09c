/*
 * Shared base for the manifest instrumentors. It holds the sub-variant name, the common error
 * message and logger, and resolves where AndroidManifest.xml sits inside a task's output
 * directory.
 */
package com.dynatrace.tools.android.manifest;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class ManifestInstrumentorBase
{

    protected static final String FAILED_FINDING_MANIFEST = "Failed to determine the location of the AndroidManifest.xml file. Cannot add the Dynatrace Application class to the Android Manifest";
    protected static final String ANDROID_MANIFEST_XML = "AndroidManifest.xml";
    protected static final Logger logger = LoggerFactory.getLogger("ManifestInstrumentor");

    private String subVariantName;

    public ManifestInstrumentorBase(String subVariantName)
    {
        this.subVariantName = subVariantName;
    }

    /**
     * A null or empty sub-variant gives directory/AndroidManifest.xml. A sub-variant such as "abc"
     * gives directory/abc/AndroidManifest.xml. The file is not checked for existence here.
     */
    protected File selectManifestFile(File directory)
    {
        String manifestFile = ANDROID_MANIFEST_XML;
        if (subVariantName != null && !subVariantName.isEmpty())
        {
            manifestFile = subVariantName + File.separator + manifestFile;
        }
        return new File(directory, manifestFile);
    }
}

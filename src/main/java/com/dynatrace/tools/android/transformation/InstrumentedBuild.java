/*
 * A BuildHandler that runs every class through the Instrumentor and keeps an
 * IncrementalStateTrackerGroup in step with the build. Removal listeners drop a single class, or a
 * whole jar's group, from the tracker. Transformers ask the tracker for a verifier, saying whether
 * the input is CHANGED, and pass it to the instrumentor together with the class bytes. Single
 * files and jar entries share transformContent and differ only in how bytes are read and written,
 * so both get the same error mapping. Jars are rebuilt entry by entry and keep only their class
 * entries.
 */
package com.dynatrace.tools.android.transformation;

import com.android.build.api.transform.Status;
import com.android.build.api.transform.TransformException;
import com.dynatrace.android.instrumentation.IncrementalStateVerifier;
import com.dynatrace.android.instrumentation.Instrumentor;
import com.dynatrace.android.instrumentation.InvalidIncrementalStateException;
import com.dynatrace.tools.android.IncrementalStateTrackerGroup;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;

import org.apache.commons.io.IOUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class InstrumentedBuild implements BuildHandler
{

    private static final Logger logger = LoggerFactory.getLogger("InstrumentedBuild");

    private Instrumentor instrumentor;
    private IncrementalStateTrackerGroup tracker;

    public InstrumentedBuild(Instrumentor instrumentor, IncrementalStateTrackerGroup tracker)
    {
        this.instrumentor = instrumentor;
        this.tracker = tracker;
    }

    @Override
    public Consumer<String> getFileRemovedListener(String dirName)
    {
        // The directory input name serves as the tracker group, and className is dotted, such as
        // "com.a.B".
        return (className) -> tracker.removeClass(dirName, className);
    }

    @Override
    public FileTransformer getFileTransformer(String name, Status status)
    {
        // The verifier is fetched from the tracker each time a file is transformed, not when this
        // transformer is created.
        return (input, output, className) -> transformFile(input, output, className, tracker.getVerifier(name, status == Status.CHANGED));
    }

    private void transformFile(Path input, Path output, String className, IncrementalStateVerifier verifier) throws InvalidIncrementalStateException, TransformException, IOException
    {
        // The whole class file is read into memory, and Files.write creates or truncates the
        // output.
        transformContent(() -> Files.readAllBytes(input), (content) -> Files.write(output, content), className, verifier);
    }

    private void transformContent(BytesReader reader, BytesWriter writer, String className, IncrementalStateVerifier verifier) throws InvalidIncrementalStateException, TransformException
    {
        try
        {
            // If instrument throws, the writer is never called, so nothing is written for this
            // class.
            byte[] outputContent = instrumentor.instrument(className, reader.read(), verifier);
            writer.write(outputContent);
        } catch (InvalidIncrementalStateException exception)
        {
            // Rethrown unchanged, so the catch-all for Throwable below does not wrap it in a
            // TransformException.
            throw exception;
        } catch (UnsupportedClassVersionError error)
        {
            throw new TransformException("Unable to instrument class " + className
                    + " because it was compiled with a higher Java version than the one used for this build."
                    + " Please adapt your JRE accordingly to "
                    + "https://docs.example/android-gradle-plugin-overview#requirements", error);
        } catch (IOException exception)
        {
            throw new TransformException("Unable to instrument class " + className, exception);
        } catch (Throwable throwable)
        {
            throw new TransformException("Unable to instrument class " + className + ". Please open a support ticket", throwable);
        }
    }

    @Override
    public Consumer<Path> getJarRemovedListener(String name)
    {
        // The jar path is ignored. The whole tracker group keyed by the input name is dropped.
        return (jarFile) -> tracker.removeGroup(name);
    }

    @Override
    public JarTransformer getJarTransformer(String name, Status status)
    {
        // One verifier is fetched per jar and shared by all of its entries.
        return (jarFile, output) -> transformJar(jarFile, output, tracker.getJarVerifier(name, status == Status.CHANGED));
    }

    private void transformJar(Path jarFile, Path output, IncrementalStateVerifier verifier) throws IOException, InvalidIncrementalStateException, TransformException
    {
        // The output jar is created or truncated. Resources close in reverse order: the input jar,
        // then the jar stream, then the file stream.
        try (FileOutputStream fos = new FileOutputStream(output.toFile());
             JarOutputStream jos = new JarOutputStream(fos);
             JarFile jar = new JarFile(jarFile.toFile());)
        {

            Enumeration<JarEntry> entries = jar.entries();
            while (entries.hasMoreElements())
            {
                JarEntry entry = entries.nextElement();

                if (entry == null)
                {
                    continue;
                }

                // Directory entries and non-class entries are not copied, so the output jar holds
                // class files only.
                if (entry.isDirectory())
                {
                    logger.debug("Ignore directory " + entry.getName());
                    continue;
                }

                if (!entry.getName().endsWith(".class"))
                {
                    logger.debug("Ignore non class file " + entry.getName());
                    continue;
                }

                logger.debug("Store jar entry " + entry.getName());
                // Only the entry name is carried over; the other attributes of the source entry
                // are not copied.
                jos.putNextEntry(new JarEntry(entry.getName()));

                try (InputStream is = jar.getInputStream(entry);)
                {
                    String className = BuildArtifactTransformer.convertFileNameToClassName(entry.getName());
                    // jos::write writes into the entry opened above. If transformContent throws,
                    // closeEntry is skipped and try-with-resources closes the streams.
                    transformContent(() -> IOUtils.toByteArray(is), jos::write, className, verifier);
                }

                jos.closeEntry();
            }
        }
    }

    /**
     * Needed because the java.util.function types cannot throw IOException, while file and jar
     * reads can.
     */
    interface BytesReader
    {
        byte[] read() throws IOException;
    }

    interface BytesWriter
    {
        void write(byte[] content) throws IOException;
    }
}

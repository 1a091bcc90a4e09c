/*
 * Parses an Android manifest with external entity resolution turned off. If the first application
 * element has no android:name attribute, it sets that attribute to the Dynatrace Application class
 * and writes the document back over the same file. An existing android:name is never changed. A
 * null file, a parse failure and a write failure all go through logWarning, which logs the problem
 * and, when the instance was built with failsOnWarning, also throws a GradleException that stops
 * the build.
 */
package com.dynatrace.tools.android.manifest;

import java.io.File;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.gradle.api.GradleException;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class AndroidManifestProcessor {

	private static final Logger logger = LoggerFactory.getLogger("AndroidManifestProcessor");

	private static final String DT_APPLICATION_CLASS = "com.dynatrace.android.app.Application";
	private static final String KEY_ANDROID_APPLICATION = "android:name";

	/**
	 * When true, every warning from this processor aborts the build instead of only being logged.
	 */
	private boolean failsOnWarning;

	public AndroidManifestProcessor(boolean failsOnWarning) {
		this.failsOnWarning = failsOnWarning;
	}

	public void instrumentManifest(File manifest) {
		if (manifest == null) {
			logWarning("The AndroidManifest file is null", null);
			return;
		}

		logger.debug("Verifying Android manifest at " + manifest.getAbsolutePath());

		Document doc;
		try {
			DocumentBuilderFactory docBuilderFactory = DocumentBuilderFactory.newInstance();
			// do not resolve external entities while parsing the manifest
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			docBuilderFactory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			// Entity references stay as reference nodes rather than being replaced by their text,
			// so the manifest is written back without them being expanded.
			docBuilderFactory.setExpandEntityReferences(false);
			DocumentBuilder docBuilder = docBuilderFactory.newDocumentBuilder();
			doc = docBuilder.parse(manifest);
		} catch (Exception e) {
			logWarning("Failed to verify the AndroidManifest file at " + manifest.getAbsolutePath(), e);
			return;
		}

		Node application = doc.getElementsByTagName("application").item(0);
		NamedNodeMap attributes = application.getAttributes();
		Node nameAttribute = attributes.getNamedItem(KEY_ANDROID_APPLICATION);

		if (nameAttribute == null) {
			// No application class => just add the Dynatrace Application class
			logger.info("Inserting the Dynatrace Application class into the Android manifest");

			((Element) application).setAttribute(KEY_ANDROID_APPLICATION, DT_APPLICATION_CLASS);

			try {
				Transformer xmlTransformer = TransformerFactory.newInstance().newTransformer();
				xmlTransformer.setOutputProperty(OutputKeys.INDENT, "yes");
				xmlTransformer.setOutputProperty(OutputKeys.METHOD, "xml");
				DOMSource source = new DOMSource(doc);
				// The target is the same file that was parsed. Parsing has already finished, so
				// overwriting it is fine, and indentation may differ from the original layout.
				StreamResult result = new StreamResult(manifest);
				xmlTransformer.transform(source, result);
			} catch (TransformerException e) {
				logWarning("Failed to write modified manifest file at " + manifest.getAbsolutePath(), e);
			}
		}

	}

	/**
	 * A null exception logs only the message. With failsOnWarning set, the same message and cause
	 * are thrown after logging.
	 */
	private void logWarning(String message, Exception e) {
		logger.warn(message, e);

		if (failsOnWarning) {
			throw new GradleException(message, e);
		}
	}
}

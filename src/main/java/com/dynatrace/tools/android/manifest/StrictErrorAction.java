package com.dynatrace.tools.android.manifest;

import org.gradle.api.Action;
import org.gradle.api.GradleException;
import org.gradle.api.Task;

/**
 * Error message to point on buildTypes/flavor mismatch (when manifest is absent).
 */
public class StrictErrorAction implements Action<Task> {

	/**
	 * Gets variant name: 'debug', 'amazon-release', etc
	 */
	private String variantName;

	public StrictErrorAction(String variantName) {
		this.variantName = variantName;
	}


	/**
	 * Always fails the task it is attached to; it does no work of its own.
	 */
	@Override
	public void execute(Task task) {
		throw new GradleException(
			"Variant '" + variantName + "' has no matching configuration");
	}
}

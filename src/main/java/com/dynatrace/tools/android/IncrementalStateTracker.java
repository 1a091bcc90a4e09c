/*
 * Records, per class name, the list of instrumentation rules applied to it. It compares a class's
 * current rules against that record to decide whether an incremental result still holds, and the
 * map is serialized between builds.
 */
package com.dynatrace.tools.android;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class IncrementalStateTracker implements Serializable {
	/**
	 * Static, so the logger is not part of the serialized state.
	 */
	private static final Logger logger = LoggerFactory.getLogger(IncrementalStateTracker.class.getSimpleName());

	private Map<String, List<String>> incrementalState = new HashMap<>();

	public boolean removeClass(String clazz) {
		List<String> oldValues = incrementalState.remove(clazz);
		if (oldValues == null) return false;
		logger.debug("Remove incremental state for class " + clazz);
		return true;
	}

	public boolean trackNewClass(String clazz, List<String> appliedInstrumentationRules) {
		logger.debug("Add incremental state for class " + clazz);
		incrementalState.put(clazz, appliedInstrumentationRules);
		return true;
	}

	public boolean verify(String clazz, List<String> appliedInstrumentationRules) {
		return verify(clazz, appliedInstrumentationRules, false);
	}

	public boolean verifyJarChanged(String clazz, List<String> appliedInstrumentationRules) {
		return verify(clazz, appliedInstrumentationRules, true);
	}

	/**
	 * Unknown classes count as unmodified only when acceptNewClasses is true; known ones need an
	 * equal list, order included, so prev [A, B] against cur [B, A] returns false.
	 */
	public boolean verify(String clazz, List<String> appliedInstrumentationRules, boolean acceptNewClasses) {
		List<String> prevTransformers = incrementalState.get(clazz);
		final boolean unmodified;
		if (prevTransformers == null) {
			unmodified = acceptNewClasses;
		} else {
			unmodified = appliedInstrumentationRules.equals(prevTransformers);
		}

		// The message is built only when debug logging is on.
		if (!unmodified && logger.isDebugEnabled()) {
			logger.debug("cancel incremental transformation because of class {}", clazz);
			StringBuilder sb = new StringBuilder();
			sb.append("prev state: ");
			if (prevTransformers != null) {
				prevTransformers.forEach(sb::append);
			}
			sb.append("\n");
			sb.append("cur state: ");
			appliedInstrumentationRules.forEach(sb::append);
			logger.debug(sb.toString());
		}
		return unmodified;
	}

	/**
	 * Returns the live map, not a copy.
	 */
	public Map<String, List<String>> getIncrementalState() {
		return incrementalState;
	}
}

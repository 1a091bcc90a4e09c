package com.dynatrace.tools.android;

import com.dynatrace.android.instrumentation.IncrementalStateVerifier;
import com.dynatrace.android.instrumentation.InvalidIncrementalStateException;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one tracker per artifact group and writes them back only when something changed.
 */
public class IncrementalStateTrackerGroup {
	private static final Logger logger = LoggerFactory.getLogger(IncrementalStateTrackerGroup.class.getSimpleName());
	private Map<String, IncrementalStateTracker> incrementalState;
	// indicates whether the incremental state has been modified and has to be stored
	private boolean modifiedIncrementalState;
	private File fileSerialization;

	IncrementalStateTrackerGroup(Map<String, IncrementalStateTracker> incrementalState, boolean modifiedIncrementalState, File fileSerialization) {
		this.incrementalState = incrementalState;
		this.modifiedIncrementalState = modifiedIncrementalState;
		this.fileSerialization = fileSerialization;
	}

	public static IncrementalStateTrackerGroup create(String fileName, boolean isIncremental) throws InvalidIncrementalStateException {
		if (isIncremental) {
			try {
				return createFromIncrementalState(fileName);
			} catch (Exception e) {
				logger.debug("invalid incremental state file", e);
				throw new InvalidIncrementalStateException();
			}
		} else {
			return createFromNonIncrementalState(fileName);
		}
	}

	private static IncrementalStateTrackerGroup createFromNonIncrementalState(String fileName) {
		File fileSerialization = new File(fileName);
		if (fileSerialization.exists()) {
			fileSerialization.delete();
		}
		// Starts as modified so the fresh state is always written, even if empty.
		return new IncrementalStateTrackerGroup(new HashMap<>(), true, fileSerialization);
	}

	private static IncrementalStateTrackerGroup createFromIncrementalState(String fileName) throws IOException {
		File fileSerialization = new File(fileName);
		Map<String, IncrementalStateTracker> incrementalState = IncrementalStateUtil.readIncrementalState(fileSerialization);
		logger.debug("state: " + incrementalState);
		return new IncrementalStateTrackerGroup(incrementalState, false, fileSerialization);
	}

	public void store() throws IOException {
		if (modifiedIncrementalState) {
			IncrementalStateUtil.storeIncrementalState(fileSerialization, incrementalState);
			logger.debug("state: " + incrementalState);
		}
	}

	/**
	 * Remove the class with the name <code>clazz</code>
	 * <p>
	 * @param clazz class name
	 * @return true if the class was part of the incremental state
	 */
	public boolean removeClass(String artifact, String clazz) {
		IncrementalStateTracker oldValues = incrementalState.get(artifact);
		if (oldValues != null && oldValues.removeClass(clazz)) {
			modifiedIncrementalState = true;
			return true;
		}
		return false;
	}

	/**
	 * Returns false without marking changes when the group was unknown.
	 */
	public boolean removeGroup(String artifact) {
		IncrementalStateTracker oldValues = incrementalState.remove(artifact);
		if (oldValues == null) return false;
		logger.debug("Remove incremental state for group" + artifact);
		modifiedIncrementalState = true;
		return true;
	}

	/**
	 * Get the verifier which should be used for the group <code>artifact</code>
	 *
	 * @param artifact
	 * @param isIncremental indicates whether an incremental verifier should be provided
	 * @return the verifier
	 * @throws InvalidIncrementalStateException in the case that an incremental verifier is requested, but no
	 *         information is available for the group
	 */
	public IncrementalStateVerifier getVerifier(String artifact, boolean isIncremental) throws InvalidIncrementalStateException {
		IncrementalStateTracker tracker = incrementalState.get(artifact);
		if (isIncremental) {
			// An unknown group during an incremental build means the state cannot be trusted.
			if (tracker == null) throw new InvalidIncrementalStateException();
			return tracker::verify;
		} else {
			if (tracker == null) {
				tracker = new IncrementalStateTracker();
				incrementalState.put(artifact, tracker);
			}
			// Marked modified because the tracker records every class it is given.
			modifiedIncrementalState = true;
			return tracker::trackNewClass;
		}
	}

	/**
	 * Get the verifier/tracker which should be used for the archive with the group name <code>artifact</code>
	 * <p>
	 * In contrast to the default verifier, this tracker allows new classes in case of an incremental build
	 *
	 * @param artifact
	 * @param isIncremental indicates whether an incremental verifier should be provided
	 * @return the verifier
	 * @throws InvalidIncrementalStateException in the case that an incremental verifier is requested, but no
	 *         information is available for the group
	 */
	public IncrementalStateVerifier getJarVerifier(String artifact, boolean isIncremental) throws InvalidIncrementalStateException {
		if (!isIncremental) {
			return getVerifier(artifact, false);
		}

		// create a new tracker because there could be now more classes (new tracker would accept classes and
		// old tracker would return false)
		IncrementalStateTracker tmpTracker = new IncrementalStateTracker();
		// The old tracker checks classes while the new one records them, so the stored state ends
		// up with only the current classes.
		IncrementalStateTracker tracker = incrementalState.put(artifact, tmpTracker);
		if (tracker == null) throw new InvalidIncrementalStateException();
		modifiedIncrementalState = true;

		IncrementalStateVerifier verifier = tracker::verifyJarChanged;
		return verifier.andThen(tmpTracker::trackNewClass);
	}

}

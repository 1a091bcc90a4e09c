/*
 * Saves one state object to a file with Java serialization and reads it back. The type read back
 * is whatever type the caller stored.
 */
package com.dynatrace.tools.android;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class IncrementalStateUtil {
  private static final Logger logger = LoggerFactory.getLogger("IncrementalStateUtil");

  private IncrementalStateUtil() {}

  /**
   * A missing file throws FileNotFoundException up front. A class missing from the stream is
   * rethrown as a plain IOException. The cast to T is unchecked, so a type mismatch only shows up
   * where the caller uses the result.
   */
  public static <T> T readIncrementalState(File fileSerialization) throws IOException {
    if (!fileSerialization.exists()) {
      throw new FileNotFoundException(
          "Unable to find incremental state storage " + fileSerialization.getAbsolutePath());
    }

    try (FileInputStream fis = new FileInputStream(fileSerialization);
        ObjectInputStream ois = new ObjectInputStream(fis)) {

      try {
        @SuppressWarnings("unchecked")
        T state = (T) ois.readObject();
        return state;
      } catch (ClassNotFoundException e) {
        throw new IOException("can't read incremental state information");
      }
    }
  }

  public static <T> void storeIncrementalState(File fileSerialization, T incrementalState)
      throws IOException {
    logger.debug("Store incremental state into file " + fileSerialization.getAbsolutePath());

    // A first write creates the parent directories. A later write deletes the old file first, so
    // the stream replaces the content rather than appending.
    if (!fileSerialization.exists()) {
      fileSerialization.getParentFile().mkdirs();
      fileSerialization.createNewFile();
    } else {
      fileSerialization.delete();
    }

    try (FileOutputStream fos = new FileOutputStream(fileSerialization);
        ObjectOutputStream oos = new ObjectOutputStream(fos)) {
      oos.writeObject(incrementalState);
      oos.flush();
    }
  }
}

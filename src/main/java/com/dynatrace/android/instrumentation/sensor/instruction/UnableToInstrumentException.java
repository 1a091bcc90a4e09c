/*
 * Unchecked exception raised when a method cannot be rewritten, for example when the local slots
 * run out. It has the usual four RuntimeException constructor forms.
 */
package com.dynatrace.android.instrumentation.sensor.instruction;

public class UnableToInstrumentException extends RuntimeException {
  public UnableToInstrumentException() {
    super();
  }

  public UnableToInstrumentException(String message) {
    super(message);
  }

  public UnableToInstrumentException(String message, Throwable cause) {
    super(message, cause);
  }

  public UnableToInstrumentException(Throwable cause) {
    super(cause);
  }
}

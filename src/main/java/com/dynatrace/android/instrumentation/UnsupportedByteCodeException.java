/*
 * Unchecked exception with a message and an optional cause, so callers need not declare it.
 */
package com.dynatrace.android.instrumentation;

public class UnsupportedByteCodeException extends RuntimeException {
    public UnsupportedByteCodeException(String errorMsg) {
        super(errorMsg);
    }

    public UnsupportedByteCodeException(String errorMsg, Throwable throwable) {
        super(errorMsg, throwable);
    }
}

/*
 * Checked exception that carries only a caller-supplied message.
 */
package com.dynatrace.android.instrumentation;

public class UnknownLambdaTagException extends Exception {
    public UnknownLambdaTagException(String errorMsg) {
        super(errorMsg);
    }
}

package com.dynatrace.android.instrumentation;

/**
 * This Exception is thrown by the {@link Instrumentor} if the incremental
 * build state is changed or inconsistent
 */
public class InvalidIncrementalStateException extends Exception { }

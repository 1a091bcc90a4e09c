/*
 * Holds class names used during instrumentation, in dotted form, and the reserved JVM method names
 * for constructors and static initializers.
 */
package com.dynatrace.android.instrumentation.util;

public class Constants {
	public static String CALLBACK_DYNATRACE = "com.dynatrace.android.callback.Callback";
	public static String OKCALLBACK_DYNATRACE = "com.dynatrace.android.callback.OkCallback";
	public static String APACHE_CALLBACK_DYNATRACE = "com.dynatrace.android.callback.HttpClientCallback";

	public static String DYNATRACE = "com.dynatrace.android.agent.Dynatrace";

	/**
	 * Utils.generateConstructorCall uses this as the method name of every constructor call it
	 * builds.
	 */
	public static final String CONSTRUCTOR_NAME = "<init>";
	public static final String STATIC_CONSTRUCTOR_NAME = "<clinit>";

}

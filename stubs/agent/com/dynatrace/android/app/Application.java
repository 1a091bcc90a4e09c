// Stand-in for the agent library's Application class, which the plugin names in the manifest.
package com.dynatrace.android.app;

public class Application extends android.app.Application {
}

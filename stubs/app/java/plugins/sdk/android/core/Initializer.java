// Stand-in for the crash-reporting SDK's initializer, which is not served: it keeps what it is given.
package plugins.sdk.android.core;

import android.content.Context;

public class Initializer {
	public static Context context;
	public static Module[] modules;

	public static void initialize(Context context, Module[] modules) {
		Initializer.context = context.getApplicationContext();
		Initializer.modules = modules;
	}
}

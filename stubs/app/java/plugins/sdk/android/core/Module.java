// Stand-in for the crash-reporting SDK's module type, which is not served.
package plugins.sdk.android.core;

public class Module {
}

// Stand-in for the crash-reporting SDK's decoder factory, which is not served; it is a Module itself.
package imaging.kit.core.decoder;

import plugins.sdk.android.core.Module;

public class DecoderFactory extends Module {
}

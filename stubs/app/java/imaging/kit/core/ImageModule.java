// Stand-in for the crash-reporting SDK's image module, which is not served: it keeps its parts.
package imaging.kit.core;

import imaging.kit.core.cache.CacheFactory;
import imaging.kit.core.decoder.DecoderFactory;
import imaging.kit.core.options.ImageOptions;

import plugins.sdk.android.core.Module;

public class ImageModule extends Module {
	public final DecoderFactory decoderFactory;
	public final CacheFactory cacheFactory;
	public final ImageOptions options;

	public ImageModule(DecoderFactory decoderFactory, CacheFactory cacheFactory, ImageOptions options) {
		this.decoderFactory = decoderFactory;
		this.cacheFactory = cacheFactory;
		this.options = options;
	}
}

// Stand-in for the crash-reporting SDK's image options, which is not served: it keeps its values.
package imaging.kit.core.options;

public class ImageOptions {
	public final float scale;
	public final Object config;
	public final boolean enabled;

	public ImageOptions(float scale, Object config, boolean enabled) {
		this.scale = scale;
		this.config = config;
		this.enabled = enabled;
	}
}

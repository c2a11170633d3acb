// Stand-in for the crash-reporting SDK's cache factory, which is not served.
package imaging.kit.core.cache;

public class CacheFactory {
}

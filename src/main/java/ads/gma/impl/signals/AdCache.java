/*
 * Keeps the shared placement map in a ConcurrentHashMap, so SDK callbacks can add entries while
 * other threads read it.
 */
package ads.gma.impl.signals;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class AdCache {
    /**
     * Placement id to its cached ad; filled by the signal collector, read by loadAd and showAd.
     */
    public final Map<String, CachedAd> ads = new ConcurrentHashMap<>();
}

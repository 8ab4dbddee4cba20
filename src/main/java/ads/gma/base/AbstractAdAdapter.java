/*
 * Holds the state that concrete ad adapters share: settings from the constructor, a signal
 * collector that subclasses assign, an ad configuration, and a per-placement configuration map.
 */
package ads.gma.base;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ads.gma.base.model.AdConfig;
import ads.gma.base.signals.SignalCollector;

public abstract class AbstractAdAdapter implements AdRequestHandler {

    public AdSettings settings;
    public SignalCollector signalCollector;
    public AdConfig adConfig;
    /**
     * A ConcurrentHashMap lets several threads read and write it, but it rejects null keys and
     * null values.
     */
    public Map<String, AdConfig> adsByPlacement = new ConcurrentHashMap<>();

    public AbstractAdAdapter(AdSettings settings) {
        this.settings = settings;
    }
}

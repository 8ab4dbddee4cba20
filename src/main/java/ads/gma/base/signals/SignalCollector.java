/*
 * Gathers ad signals for matching placement ids and ad formats and reports the result to the
 * handler.
 */
package ads.gma.base.signals;

import android.content.Context;

import com.unity3d.services.ads.gmascar.handlers.SignalsHandler;

public interface SignalCollector {
    void collectSignals(Context context, String[] placement_ids, String[] adformats, SignalsHandler callback);
}

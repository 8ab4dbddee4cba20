/*
 * Generates query info for each placement, caches it in the shared AdCache and collects its query
 * string into one JSON object keyed by placement. The answers arrive through SDK callbacks, and
 * all of them lock one counter to count themselves. The answer that completes the count runs a
 * single action, which reports either the JSON or a failure message.
 */
package ads.gma.impl.signals;

import android.content.Context;

import com.google.android.gms.ads.AdFormat;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.query.QueryInfo;
import com.google.android.gms.ads.query.QueryInfoGenerationCallback;
import com.unity3d.services.ads.gmascar.handlers.SignalsHandler;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Locale;

import ads.gma.base.AttemptCounter;
import ads.gma.base.signals.SignalCollector;

public class GmaSignalCollector implements SignalCollector {

    public AdCache cache;

    public GmaSignalCollector(AdCache cache) {
        this.cache = cache;
    }

    /**
     * Generates a query info for each placement with its format (a name of AdFormat, in any case).
     * The callback hears once, when every placement has answered: the placement to query info
     * JSON, or the message of the last failed generation.
     */
    @Override
    public void collectSignals(Context context, String[] placement_ids, String[] adformats, SignalsHandler callback) {
        final JSONObject signals = new JSONObject();
        // A one-element array lets the anonymous callbacks overwrite the failure message; a later
        // failure replaces an earlier one.
        final String[] failure = new String[1];
        final AttemptCounter counter = new AttemptCounter();
        counter.completionAction = new Runnable() {
            @Override
            public void run() {
                if (failure[0] != null) {
                    callback.onSignalsCollectionFailed(failure[0]);
                } else {
                    callback.onSignalsCollected(signals.toString());
                }
            }
        };
        for (int i = 0; i < placement_ids.length; i++) {
            final String placement = placement_ids[i];
            // Locale.ROOT turns "interstitial" into INTERSTITIAL whatever the device locale is. A
            // name that matches no AdFormat makes valueOf throw IllegalArgumentException inside
            // the loop.
            AdFormat format = AdFormat.valueOf(adformats[i].toUpperCase(Locale.ROOT));
            QueryInfo.generate(context, format, new AdRequest.Builder().build(), new QueryInfoGenerationCallback() {
                @Override
                public void onSuccess(QueryInfo queryInfo) {
                    // The entry is cached even if the JSON put below fails, so a later load can
                    // still find it.
                    cache.ads.put(placement, new CachedAd(queryInfo));
                    // This lock is shared with onFailure, so the JSON write, the failure slot and
                    // the count check happen one answer at a time.
                    synchronized (counter) {
                        try {
                            signals.put(placement, queryInfo.getQuery());
                        } catch (JSONException e) {
                            failure[0] = e.getMessage();
                        }
                        answered(counter, placement_ids.length);
                    }
                }

                @Override
                public void onFailure(String errorMessage) {
                    synchronized (counter) {
                        failure[0] = errorMessage;
                        answered(counter, placement_ids.length);
                    }
                }
            });
        }
    }

    /**
     * Runs the completion action on the answer whose increment brings count to expected. With an
     * empty placement array no answer ever comes, so the handler is never called.
     */
    private static void answered(AttemptCounter counter, int expected) {
        counter.increment();
        if (counter.count == expected) {
            counter.completionAction.run();
        }
    }
}

/*
 * Loads and shows GMA ads by looking up a cached ad for the request's placement and handing it to
 * a task that runs on the UI thread. The constructor builds a single AdCache and gives that same
 * instance to the GmaSignalCollector, so signals gathered there and ads looked up here use one
 * shared cache. Both loadAd and showAd follow the same steps: cache lookup, task construction on
 * the calling thread, and then execution posted through Utils.runOnUiThread.
 */
package ads.gma.impl;

import android.content.Context;

import ads.gma.base.AbstractAdAdapter;
import ads.gma.base.AdRequestHandler;
import ads.gma.base.AdSettings;
import ads.gma.base.LoadListener;
import ads.gma.base.ShowListener;
import ads.gma.base.model.AdCallback;
import ads.gma.base.model.AdRequestInfo;
import ads.gma.impl.tasks.AdLoadTask;
import ads.gma.impl.tasks.AdShowTask;
import ads.gma.impl.signals.AdCache;
import ads.gma.impl.signals.CachedAd;
import ads.gma.impl.signals.GmaSignalCollector;
import com.unity3d.scar.adapter.common.Utils;

public class GmaAdAdapter extends AbstractAdAdapter implements AdRequestHandler {

    public AdCache cache;

    public GmaAdAdapter(AdSettings settings) {
        super(settings);
        cache = new AdCache();
        signalCollector = new GmaSignalCollector(cache);
    }

    @Override
    public void loadAd(Context context, AdRequestInfo info, LoadListener loadListener) {
        // When nothing is cached for the placement, the lookup returns null and that null is
        // passed to the task as it is.
        CachedAd cachedAd = cache.ads.get(info.placement);
        // The task is built here, but only executed inside the runnable passed to
        // Utils.runOnUiThread.
        AdLoadTask task = new AdLoadTask(context, cachedAd, info, settings, loadListener);
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                task.execute(new AdCallback() {
                });
            }
        });
    }

    @Override
    public void showAd(Context context, AdRequestInfo info, ShowListener showListener) {
        // Uses the same placement key as loadAd, so a show request finds whatever the signal
        // collector and the load step put in the shared cache.
        CachedAd cachedAd = cache.ads.get(info.placement);
        AdShowTask task = new AdShowTask(context, cachedAd, info, settings, showListener);
        Utils.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                task.execute(new AdCallback() {
                });
            }
        });
    }
}

/*
 * Loads an interstitial for one placement from the ad markup in its request info, using the cached
 * entry that signal collection made. The task keeps its inputs as fields. execute reports to the
 * LoadListener only from the missing-entry check or from the SDK's load callback.
 */
package ads.gma.impl.tasks;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import ads.gma.base.AdSettings;
import ads.gma.base.GmaAdError;
import ads.gma.base.LoadListener;
import ads.gma.base.model.AdCallback;
import ads.gma.base.model.AdRequestInfo;
import ads.gma.impl.signals.CachedAd;

public class AdLoadTask {
    public Context context;
    public CachedAd cachedAd;
    public AdRequestInfo info;
    public AdSettings settings;
    public LoadListener listener;

    public AdLoadTask(Context context, CachedAd cachedAd, AdRequestInfo info, AdSettings settings, LoadListener listener) {
        this.context = context;
        this.cachedAd = cachedAd;
        this.info = info;
        this.settings = settings;
        this.listener = listener;
    }

    /**
     * Loads the ad from its markup and keeps it on the cached entry. Without an entry, no signals
     * were collected for the placement.
     */
    public void execute(AdCallback callback) {
        if (cachedAd == null) {
            listener.onAdFailedToLoad(GmaAdError.newMissingQueryInfoError(info));
            return;
        }
        // The markup goes in as the ad string; the tests expect an empty markup to come back
        // through onAdFailedToLoad.
        AdRequest request = new AdRequest.Builder().setAdString(info.adMarkup).build();
        InterstitialAd.load(context, info.adUnitId, request, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // The ad is stored on the shared entry before the listener is told, so a show task
                // that holds the same entry finds it.
                cachedAd.ad = interstitialAd;
                listener.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                listener.onAdFailedToLoad(GmaAdError.newLoadError(info, loadAdError.getMessage()));
            }
        });
    }
}

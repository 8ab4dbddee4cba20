/*
 * Shows the interstitial that a load task stored on the cached entry and passes the SDK's
 * full-screen events on to the ShowListener. A missing entry or a missing ad fails at once with a
 * not-loaded error. Otherwise a callback is attached and the ad is shown.
 */
package ads.gma.impl.tasks;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.FullScreenContentCallback;

import ads.gma.base.AdSettings;
import ads.gma.base.GmaAdError;
import ads.gma.base.ShowListener;
import ads.gma.base.model.AdCallback;
import ads.gma.base.model.AdRequestInfo;
import ads.gma.impl.signals.CachedAd;

public class AdShowTask {
    public Context context;
    public CachedAd cachedAd;
    public AdRequestInfo info;
    public AdSettings settings;
    public ShowListener listener;

    public AdShowTask(Context context, CachedAd cachedAd, AdRequestInfo info, AdSettings settings, ShowListener listener) {
        this.context = context;
        this.cachedAd = cachedAd;
        this.info = info;
        this.settings = settings;
        this.listener = listener;
    }

    /**
     * Shows the loaded ad over the activity that context is.
     */
    public void execute(AdCallback callback) {
        if (cachedAd == null || cachedAd.ad == null) {
            listener.onAdFailedToShow(GmaAdError.newNotLoadedShowError(info));
            return;
        }
        // The callback is attached before show so that the open, dismiss and failure events reach
        // the listener.
        cachedAd.ad.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdShowedFullScreenContent() {
                listener.onAdOpened();
            }

            @Override
            public void onAdDismissedFullScreenContent() {
                listener.onAdClosed();
            }

            @Override
            public void onAdFailedToShowFullScreenContent(com.google.android.gms.ads.AdError adError) {
                listener.onAdFailedToShow(GmaAdError.newShowError(info, adError.getMessage()));
            }
        });
        // context must be an Activity, or the cast throws ClassCastException. The ad stays on the
        // entry after it is shown, so a second show reaches the SDK and fails there.
        cachedAd.ad.show((Activity) context);
    }
}

// Stand-in for the Google Mobile Ads SDK's interstitial. No ad server is reached and nothing is
// drawn: an ad loads from any non-empty ad string, and showing it opens and closes it at once.
// An ad shows once, as in the SDK.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public class InterstitialAd {
    private FullScreenContentCallback callback;
    private boolean shown;

    /**
     * Answers at once without any request; the SDK loads asynchronously.
     */
    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback) {
        if (request.adString == null || request.adString.isEmpty()) {
            loadCallback.onAdFailedToLoad(new LoadAdError("No ad markup to load"));
        } else {
            loadCallback.onAdLoaded(new InterstitialAd());
        }
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback) {
        this.callback = callback;
    }

    public void show(Activity activity) {
        if (shown) {
            callback.onAdFailedToShowFullScreenContent(new AdError("The ad has already been shown"));
            return;
        }
        shown = true;
        callback.onAdShowedFullScreenContent();
        // Dismissed at once; the SDK waits for the user to close it.
        callback.onAdDismissedFullScreenContent();
    }
}

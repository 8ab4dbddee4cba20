// Stand-in for the IronSource mediation ad SDK. No ad network is reached here: every load and
// show fails and is reported to the interstitial listener.
package com.ironsource.mediationsdk;

import android.app.Activity;

import com.ironsource.mediationsdk.logger.IronSourceError;
import com.ironsource.mediationsdk.sdk.InterstitialListener;

public class IronSource {

    public enum AD_UNIT { INTERSTITIAL }

    public static InterstitialListener listener;

    public static void setInterstitialListener(InterstitialListener interstitialListener) {
        listener = interstitialListener;
    }

    public static void init(Activity activity, String appKey, AD_UNIT... adUnits) {
    }

    public static void onResume(Activity activity) {
    }

    public static void onPause(Activity activity) {
    }

    public static boolean isInterstitialReady() {
        return false;
    }

    /**
     * Always fails at once on the caller's thread; the SDK loads asynchronously and can report a
     * ready ad.
     */
    public static void loadInterstitial() {
        if (listener != null) {
            listener.onInterstitialAdLoadFailed(new IronSourceError(509, "No ad network is reached"));
        }
    }

    public static void showInterstitial() {
        if (listener != null) {
            listener.onInterstitialAdShowFailed(new IronSourceError(509, "No ad to show"));
        }
    }
}

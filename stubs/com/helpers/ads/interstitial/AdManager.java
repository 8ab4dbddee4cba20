// Stand-in for the client of the app's own house-ad network. There is no house-ad server here, so
// a request fails at once and no ad becomes ready.
package com.helpers.ads.interstitial;

import android.content.Context;
import android.net.Uri;

public class AdManager {
    public static final int STATE_IDLE = 1, STATE_LOADING = 2, STATE_READY = 3, STATE_FAILED = 4;

    public AdListener listener;
    public int state = STATE_IDLE;
    public int shownCount;
    public Context context;
    public String placementId;
    public boolean resumed;
    public boolean pendingRequest;

    public AdManager(Context context, String placementId) {
        this.context = context;
        this.placementId = placementId;
    }

    public boolean isBusy() {
        return state == STATE_LOADING;
    }

    public boolean isReady() {
        return state == STATE_READY;
    }

    /* A request made while the activity is not resumed waits for runPendingRequest. */
    public void requestAd() {
        if (!resumed) {
            pendingRequest = true;
            return;
        }
        // No server answers, so the request fails at once.
        state = STATE_FAILED;
    }

    public void runPendingRequest() {
        requestAd();
    }

    /* Nothing is ever ready, so there is nothing to show. */
    public void show() {
    }

    public void setShownCount(int shownCount) {
        this.shownCount = shownCount;
    }

    public String buildReportRequest(String event, String appPackage, String adPackage, String placementId, int version) {
        return new Uri.Builder()
                .appendQueryParameter("event", event)
                .appendQueryParameter("app", appPackage)
                .appendQueryParameter("ad", adPackage)
                .appendQueryParameter("placement", placementId)
                .appendQueryParameter("v", String.valueOf(version))
                .build().getEncodedQuery();
    }
}

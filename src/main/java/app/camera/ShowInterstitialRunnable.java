/*
 * Shows an interstitial ad for the activity that owns the given loading-timeout task, then hides
 * its loading view.
 */
package app.camera;

import android.view.View;

import com.ironsource.mediationsdk.IronSource;
import com.drarilia.thermalcamerafilter.MainActivity;
import com.drarilia.thermalcamerafilter.R;
import com.helpers.ads.interstitial.AdManager;

public final class ShowInterstitialRunnable implements Runnable {
    public final MainActivity.LoadingTimeoutTask timeoutTask;

    public ShowInterstitialRunnable(final MainActivity.LoadingTimeoutTask timeoutTask) {
        this.timeoutTask = timeoutTask;
    }

    @Override
    public final void run() {
        MainActivity mainActivity = timeoutTask.getMainActivity();
        // An IronSource interstitial takes priority. The activity's own interstitialManager is
        // used only when IronSource has none ready, and only if that manager exists and reports
        // ready. If neither is ready, no ad is shown.
        if (IronSource.isInterstitialReady()) {
            IronSource.showInterstitial();
        } else {
            AdManager adManager = mainActivity.interstitialManager;
            if (adManager != null && adManager.isReady()) {
                mainActivity.interstitialManager.show();
            }
        }
        // In any case, make sure the loading view is hidden
        mainActivity.findViewById(R.id.loading_view).setVisibility(View.GONE);
    }
}

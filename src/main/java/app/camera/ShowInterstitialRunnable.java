package app.camera;

import android.view.View;

import com.ironsource.mediationsdk.IronSource;
import com.drarilia.thermalcamerafilter.MainActivity;
import com.drarilia.thermalcamerafilter.R;
import com.helpers.ads.interstitial.AdManager;

import java.util.Objects;

public final class ShowInterstitialRunnable implements Runnable {
    public final MainActivity.LoadingTimeoutTask holder;

    public ShowInterstitialRunnable(final MainActivity.LoadingTimeoutTask holder) {
        this.holder = holder;
    }

    @Override
    public final void run() {
        final MainActivity.LoadingTimeoutTask holder = this.holder;
        // Fails fast with NullPointerException before any ad is shown or the view is touched.
        Objects.requireNonNull(holder);

        MainActivity mainActivity = holder.getMainActivity();
        // IronSource is tried first. The app's own interstitial manager is only a fallback, used
        // only when it exists and reports ready.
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

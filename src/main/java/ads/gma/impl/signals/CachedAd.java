/*
 * Pairs a placement's query info with its interstitial, which the load task sets on the same
 * object later.
 */
package ads.gma.impl.signals;

import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.query.QueryInfo;

public class CachedAd {
    public final QueryInfo queryInfo;
    /**
     * Null until the ad is loaded.
     */
    public InterstitialAd ad;

    public CachedAd(QueryInfo queryInfo) {
        this.queryInfo = queryInfo;
    }
}

/*
 * Receives the outcome of an ad load: loaded, or failed with an AdError.
 */
package ads.gma.base;

public interface LoadListener {
    void onAdLoaded();
    void onAdFailedToLoad(AdError error);
}

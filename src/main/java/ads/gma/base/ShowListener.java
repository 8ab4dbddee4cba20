/*
 * Receives what happens when an ad is shown: opened, closed, or failed with an error.
 */
package ads.gma.base;

public interface ShowListener {
    void onAdOpened();
    void onAdClosed();
    void onAdFailedToShow(AdError error);
}

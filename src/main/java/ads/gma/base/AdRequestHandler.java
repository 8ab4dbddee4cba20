/*
 * Defines the two calls an ad adapter must handle: loading an ad and showing it.
 */
package ads.gma.base;

import android.content.Context;

import ads.gma.base.model.AdRequestInfo;

public interface AdRequestHandler {
    void loadAd(Context context, AdRequestInfo info, LoadListener loadListener);
    void showAd(Context context, AdRequestInfo info, ShowListener showListener);
}

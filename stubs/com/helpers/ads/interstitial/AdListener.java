// Stand-in for the house-ad network client's listener: the activity that the manager reports to.
package com.helpers.ads.interstitial;

public interface AdListener {
}

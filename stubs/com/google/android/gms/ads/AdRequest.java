// Stand-in for the Google Mobile Ads SDK's ad request: it carries the ad string (markup) to load.
package com.google.android.gms.ads;

public class AdRequest {
    public final String adString;

    AdRequest(String adString) {
        this.adString = adString;
    }

    public static class Builder {
        private String adString;

        public Builder setAdString(String adString) {
            this.adString = adString;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(adString);
        }
    }
}

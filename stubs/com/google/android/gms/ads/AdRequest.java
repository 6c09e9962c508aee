// Stand-in for Google Mobile Ads (play-services-ads): no ad network here; an ad request carries
// nothing.
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {}

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}

// Stand-in for Google Mobile Ads (play-services-ads): no ad network here; a native ad with a
// headline.
package com.google.android.gms.ads.nativead;

public class NativeAd {
    /** Made by the AdLoader stand-in. */
    public NativeAd() {}

    public String getHeadline() {
        return "Stand-in ad";
    }

    /** Nothing to release. */
    public void destroy() {}

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }
}

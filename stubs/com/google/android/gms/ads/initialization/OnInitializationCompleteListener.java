// Stand-in for Google Mobile Ads (play-services-ads): no ad network here; the initialization
// callback.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener {
    void onInitializationComplete(InitializationStatus initializationStatus);
}

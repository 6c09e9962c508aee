// Stand-in for Google Mobile Ads (play-services-ads): no ad network here; initialization always
// completes.
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

import standin.Ads;
import standin.MainLooper;

public class MobileAds {
    private MobileAds() {}

    /** Completes asynchronously on the main looper. */
    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        if (listener == null) return;
        MainLooper.post(() -> listener.onInitializationComplete(new InitializationStatus() {}));
    }
}

// Stand-in for Google Mobile Ads (play-services-ads): no ad network here; the status of an
// initialization (no adapters).
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}

// Stand-in: what the Google Mobile Ads stand-ins share. There is no ad network here: a request with
// a non-empty ad unit id gets an ad, one with an empty id fails; every answer comes asynchronously
// on the main looper.
package standin;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;

public final class Ads {
    private static final String DOMAIN = "com.google.android.gms.ads";

    private Ads() {}

    /** Why a request for the ad unit id gets no ad, or null when it gets one. */
    public static LoadAdError loadError(String adUnitId) {
        if (adUnitId != null && !adUnitId.isEmpty()) return null;
        return new LoadAdError(1, "Invalid request: empty ad unit id", DOMAIN);
    }

    /** Why a full-screen ad shown before cannot be shown again. */
    public static AdError alreadyShown() {
        return new AdError(1, "The ad has already been shown", DOMAIN);
    }

    /** On the main looper: showed, impression, dismissed; or failed to show when shown before. */
    public static void showFullScreen(FullScreenContentCallback callback, boolean again) {
        MainLooper.post(() -> {
            if (callback == null) return;
            if (again) {
                callback.onAdFailedToShowFullScreenContent(alreadyShown());
                return;
            }
            callback.onAdShowedFullScreenContent();
            callback.onAdImpression();
            callback.onAdDismissedFullScreenContent();
        });
    }
}

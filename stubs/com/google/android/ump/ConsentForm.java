// Stand-in for Google's User Messaging Platform (UMP consent SDK): no consent service here; the
// consent form, which the user answers by consenting.
package com.google.android.ump;

import android.app.Activity;

import standin.Consent;
import standin.MainLooper;

public class ConsentForm {
    ConsentForm() {}

    /** The user consents: the status becomes OBTAINED, then the dismissed listener runs on the main looper. */
    public void show(Activity activity, OnConsentFormDismissedListener onDismissed) {
        MainLooper.post(() -> {
            Consent.obtained();
            onDismissed.onConsentFormDismissed(null);
        });
    }

    public interface OnConsentFormDismissedListener {
        void onConsentFormDismissed(FormError formError);
    }
}

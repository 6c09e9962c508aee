// Stand-in for Google's User Messaging Platform (UMP consent SDK): no consent service here; the
// consent status of the app's user, kept in standin.Consent: REQUIRED with a form available until
// the form records the consent, then OBTAINED.
package com.google.android.ump;

import android.app.Activity;

import standin.Consent;
import standin.MainLooper;

public class ConsentInformation {
    ConsentInformation() {}

    /** Answers success on the main looper. */
    public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                         OnConsentInfoUpdateSuccessListener onSuccess,
                                         OnConsentInfoUpdateFailureListener onFailure) {
        MainLooper.post(onSuccess::onConsentInfoUpdateSuccess);
    }

    public boolean isConsentFormAvailable() {
        return true;
    }

    public int getConsentStatus() {
        return Consent.status();
    }

    public static final class ConsentStatus {
        public static final int UNKNOWN = 0;
        public static final int NOT_REQUIRED = 1;
        public static final int REQUIRED = 2;
        public static final int OBTAINED = 3;

        private ConsentStatus() {}
    }

    public interface OnConsentInfoUpdateSuccessListener {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener {
        void onConsentInfoUpdateFailure(FormError formError);
    }
}

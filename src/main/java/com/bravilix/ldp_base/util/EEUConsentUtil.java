/*
 * Runs the User Messaging Platform consent flow. checkEEUConsent refreshes the consent information
 * and, when a form is available, loadEEUConsentForm loads it and shows it while consent is
 * required. A dismissal that does not leave the status as obtained loads and shows the form again.
 * Failures are only logged. Both methods cast the context to Activity, so they must be given one.
 */
package com.bravilix.ldp_base.util;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.ump.ConsentForm;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

public class EEUConsentUtil {

    // This is an app specific tag. Used to log
    private static final String TAG = "EEUConsentUtil.java";


    /**
     * A null consentInformation is replaced by the platform instance for this context, so callers
     * may pass null.
     */
    public static void checkEEUConsent(Context context, ConsentInformation consentInformation) {
        // Set tag for under age of consent. false means users are not under
        // age of consent.
        ConsentRequestParameters params = new ConsentRequestParameters
                .Builder()
                .setTagForUnderAgeOfConsent(false)
                .build();

        if (consentInformation == null) {
            consentInformation = UserMessagingPlatform.getConsentInformation(context);
        }

        // The parameter is reassigned above, so the anonymous listener captures this final copy.
        final ConsentInformation finalConsentInformation = consentInformation;

        consentInformation.requestConsentInfoUpdate(
                (Activity) context,
                params,
                new ConsentInformation.OnConsentInfoUpdateSuccessListener() {
                    @Override
                    public void onConsentInfoUpdateSuccess() {
                        // The consent information state was updated.
                        // You are now ready to check if a form is available.
                        if (finalConsentInformation.isConsentFormAvailable()) {
                            // Loading starts only after the update succeeds, because form
                            // availability is known only then.
                            loadEEUConsentForm(context, finalConsentInformation);
                        } else {
                            Log.e(TAG, "EEA consent form unavailable");
                        }
                    }
                },
                new ConsentInformation.OnConsentInfoUpdateFailureListener() {
                    @Override
                    public void onConsentInfoUpdateFailure(FormError formError) {
                        // Handle the error.
                        Log.e(TAG, "Consent info update failure");
                        Log.e(TAG, formError.getMessage());
                    }
                });
    }

    /**
     * Each call loads a new form instance; a form that has already been shown is not reused for a
     * repeat.
     */
    public static void loadEEUConsentForm(Context context, ConsentInformation consentInformation) {
        UserMessagingPlatform.loadConsentForm(
                context,
                new UserMessagingPlatform.OnConsentFormLoadSuccessListener() {
                    @Override
                    public void onConsentFormLoadSuccess(ConsentForm consentForm) {
                        // The form is shown only when the status is required; any other status
                        // just logs.
                        if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED) {
                            consentForm.show((Activity) context,
                                    new ConsentForm.OnConsentFormDismissedListener() {
                                        @Override
                                        public void onConsentFormDismissed(FormError formError) {
                                            if (consentInformation.getConsentStatus() == ConsentInformation.ConsentStatus.OBTAINED) {
                                                Log.e(TAG, "EEU consent success");
                                            } else {
                                                Log.e(TAG, "EEU consent appears to be dismissed");
                                                // Reloads and shows the form again, so the prompt
                                                // repeats until consent is obtained or the status
                                                // stops being required.
                                                loadEEUConsentForm(context, consentInformation);
                                            }
                                        }
                                    }
                            );
                        } else {
                            Log.e(TAG, "EEU consent not required");
                        }
                    }
                },
                new UserMessagingPlatform.OnConsentFormLoadFailureListener() {
                    @Override
                    public void onConsentFormLoadFailure(FormError formError) {
                        // Handle the error
                        Log.e(TAG, "EEA consent form load failure");
                        // A load failure is logged and the flow ends there, with no retry.
                        Log.e(TAG, formError.getMessage());
                    }
                }
        );
    }

}

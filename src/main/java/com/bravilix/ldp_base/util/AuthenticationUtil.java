package com.bravilix.ldp_base.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.auth.api.signin.GoogleSignIn;
import com.google.android.gms.auth.api.signin.GoogleSignInClient;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.editprofile.EditProfileActivity;
import com.bravilix.ldp_base.firebasecommunication.FirebaseCommunication;
import com.bravilix.ldp_base.random.WaitingActivity;

import java.util.Arrays;

import org.json.JSONArray;

/**
 * Login, staff and profile-completion checks and sign-out, plus country-blacklist and
 * advertising-id helpers backed by shared preferences.
 */
public class AuthenticationUtil {
    private static final String TAG = "AuthenticationUtil";

    /**
     * Checks if the app is the admin package and the current user id is equal to the admin id.
     * @param context
     * @return boolean
     */
    public static boolean isAdmin(Context context) {
        // Both the package name and the current user id must match the admin resources. Under any
        // other package this is always false.
        return context.getPackageName() != null && context.getPackageName().equals(context.getString(R.string.admin_package_name)) && context.getString(R.string.admin_user_id).equals(
                FirebaseCommunication.getCurrentUserId());
    }

    /**
     * Checks if the given user is the service account, which is the same as bot account
     * @param context
     * @return boolean
     */
    public static boolean isServiceAccountUser(Context context, String userId) {
        // A null or empty id never matches the bot account.
        return !Utilities.isEmptyNS(userId) && userId.equals(context.getString(
                R.string.bot_user_id));
    }

    /**
     * Checks if the current user is either admin or bot.
     * @param context
     * @return boolean
     */
    public static boolean isStaff(Context context) {
        return isAdmin(context) || isServiceAccountUser(context, FirebaseCommunication.getCurrentUserId());
    }

    /**
     * Check if the provided user is a staff account, which is admin or bot.
     * @param context
     * @return boolean
     */
    public static boolean isStaff(Context context, String userId) {
        // Unlike isStaff(Context), this matches the admin id regardless of package name.
        return !Utilities.isEmptyNS(userId) && (
                context.getString(R.string.admin_user_id).equals(userId)
                || userId.equals(context.getString(R.string.bot_user_id))
        );
    }


    /**
     * Checks whether the user is logged in.  Returns false if it is not.
     * @return boolean
     */
    public static boolean isLoggedIn(Context context) {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        if(user == null) return false;
        // The result depends only on the cached user. reload() is asynchronous, so a failed reload
        // is handled later. It shows the error, signs out of Google only, and finishes the
        // activity stack when the context is an activity.
        user.reload().addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(Exception e) {
                String errorMessage = e.getMessage();
                Toast.makeText(context, errorMessage, Toast.LENGTH_SHORT).show();
                Log.e(TAG, context.getString(R.string.authentication_error));
                Log.e(TAG, context.getString(R.string.you_are_currently_not_signed_in_please_relaunch_the_app)
                        + errorMessage);
                logoutGoogle(context);
                if(context instanceof Activity) {
                    ((Activity) context).finishAffinity();
                }
            }
        });

        return user != null;
    }

    /**
     * Runs the runnable if logged in.  If not shows a toast and returns.
     * @param r - Runnable
     */
    public static void runIfLoggedIn(Context context, Runnable r) {
        if(!isLoggedIn(context)) {
            Toast.makeText(context, R.string.you_must_login_before_you_can_take_this_action,  Toast.LENGTH_SHORT).show();
        }
        else {
            r.run();
        }
    }

    /**
     * Run the action if the user is the admin or the profile is complete.
     * @param context - Context of the caller.
     * @param action - Runnable.  Runs the action if the user passes authentication conditions.
     * @param pbLoading - For hiding loading spinner if failed authentication.  Optional.
     */
    public static void runIfProfileComplete(Context context, Runnable action, View pbLoading) {

        // Order matters. Login is checked first, and an admin skips the profile-completion check.
        if(!isLoggedIn(context)) {
            Toast.makeText(context, R.string.you_must_login_before_you_can_take_this_action,  Toast.LENGTH_SHORT).show();
            if(pbLoading != null) pbLoading.setVisibility(View.GONE);
        }
        else if(isAdmin(context)) { // If is admin
            action.run();
            // The spinner is hidden here for admins. On the complete-profile path it is left for
            // the action to manage.
            if(pbLoading != null) pbLoading.setVisibility(View.GONE);
        }
        else if(Utilities.isSharedPrefProfileComplete(context)) {
            action.run();
        }
        else {
            // Profile not completed
            String dialogTitle = context.getString(R.string.profile_incomplete);
            String dialogText = context.getString(R.string.you_must_complete_your_profile_before_you_can_take_this_action_alternative);

            Runnable positive = new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent(context, EditProfileActivity.class);
                    i.putExtra("user_id", FirebaseCommunication.getCurrentUserId());
                    context.startActivity(i);
                    // Finish profile creation
                }
            };
            Runnable negative = new Runnable() {
                @Override
                public void run() {
                    Intent i = new Intent(context, WaitingActivity.class);
                    context.startActivity(i);
                }
            };
            // Only the "Update" button has an action, which opens EditProfileActivity. "Later" is
            // given null.
            DialogUtil.showDialogPositiveNegative(context, dialogTitle, dialogText, context.getString(R.string.update), context.getString(R.string.later), false, positive, null);
            if(pbLoading != null) pbLoading.setVisibility(View.GONE);
        }
    }

    /**
     * Logouts from the google.
     * @param context
     */
    public static void logoutGoogle(Context context) {
        GoogleSignInClient mGoogleSignInClient = GoogleSignIn.getClient(context, new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN).build());
        mGoogleSignInClient.signOut();
    }

    /**
     * Logs out from Firebase and Google.  Does not exit activity.
     * @param context - context of the caller.
     */
    public static void logoutAll(Context context) {
        FirebaseAuth.getInstance().signOut();
        logoutGoogle(context);
    }

    /**
     * Checks whether the user is accessing from one of blacklisted countries.
     * @param context
     * @return boolean
     */
    public static boolean isConnectedFromBlacklistedCountry(Context context) {
        // With no stored list, the default "[]" gives false. Malformed JSON is caught and also
        // gives false.
        String code = Utilities.getUserCountryCode(context);

        SharedPrefUtil sharedPrefUtil = new SharedPrefUtil(context);
        String jsonArrStr = sharedPrefUtil.getString("blacklisted_countries", "[]");
        try {
            JSONArray blacklistedArr = new JSONArray(jsonArrStr);
            String[] listOfBlacklistedCountries = new String[blacklistedArr.length()];
            for (int i = 0, l = blacklistedArr.length(); i < l; i++) {
                listOfBlacklistedCountries[i] = blacklistedArr.getString(i);
            }
            // The user's code is lower-cased but the stored entries are not, so the list must hold
            // lower-case codes to match.
            return !Utilities.isEmptyNS(code) && Arrays.asList(listOfBlacklistedCountries).contains(code.toLowerCase());
        }
        catch(Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Read ad id data and save to shared preference.
     * @param context
     */
    public static void saveAdId(Context context) {
        // getAdvertisingIdInfo blocks, so it runs off the main thread. Any exception is only
        // logged and the previously stored id is kept. A null info stores a null id.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    // Retrieve Google AD ID
                    AdvertisingIdClient.Info idInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    String advertId = idInfo != null ? idInfo.getId():null;
                    Log.e(TAG, "AdId: " + advertId);
                    // save to shared preference
                    SharedPrefUtil sharedPrefUtil = new SharedPrefUtil(context);
                    sharedPrefUtil.setString("advertising_id", advertId);
                }
                catch(Exception e) {
                    Log.e(TAG, "Error fetching AdID");
                }
            }
        });
    }

    /**
     * Get the advertising id value from sharedPreference
     * @param context
     * @return String - Advertising Id
     */
    public static String getAdId(Context context) {
        SharedPrefUtil sharedPrefUtil = new SharedPrefUtil(context);
        // Returns "" until saveAdId has stored a value.
        String advertisingId = sharedPrefUtil.getString("advertising_id", "");
        return advertisingId;
    }

    /**
     * Check if gender saved in the shared preferences have been female.
     * @param context
     * @return boolean - true if saved in shared preference gender have been female.
     */
    public static boolean isFemale(Context context) {
        SharedPrefUtil sharedPrefUtil = new SharedPrefUtil(context);
        String gender = sharedPrefUtil.getString("user_gender", "");
        // A missing gender reads as "", which does not equal the resource value, so the result is
        // false.
        return context.getString(R.string.hard_coded_gender_female).equals(gender);
    }
}

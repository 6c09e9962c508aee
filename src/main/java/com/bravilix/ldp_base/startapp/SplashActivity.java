/*
 * Starts the app by fetching and activating remote config, copying selected values into
 * SharedPreferences and checking whether an update is forced. It then checks storage permission
 * before opening LoginActivity. The steps are asynchronous: fetch completes, then activate, then
 * initializeRemoteConfigVars and ForceUpdateChecker, then a delayed permission check. A failed
 * fetch skips straight to the permission check, without copying values or checking for updates.
 * runApp finishes this activity, so it does not stay under LoginActivity.
 */
package com.bravilix.ldp_base.startapp;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.exceptionhandler.ExceptionHandler;
import com.bravilix.ldp_base.util.AuthenticationUtil;
import com.bravilix.ldp_base.util.DialogUtil;
import com.bravilix.ldp_base.util.SharedPrefUtil;

import java.util.concurrent.TimeUnit;

// Activity for launching the application; checks for read/write permissions & initializes shared preference values
// to be used throughout the app
public class SplashActivity extends AppCompatActivity {

    public static final String TAG = "SplashActivity";

    /**
     * Tags the permission request so onRequestPermissionsResult can match its result. Its only
     * requirement is to differ from other request codes used in this activity.
     */
    private static final int EXTERNAL_STORAGE_REQUEST_CODE = 1985;
    /**
     * grantResults follows this order, so index 0 in onRequestPermissionsResult is the result for
     * READ_EXTERNAL_STORAGE.
     */
    private static String[] PERMISSIONS_STORAGE = {
            Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This sets the process-wide uncaught-exception handler; LoginActivity replaces it with
        // its own when it starts.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(SplashActivity.this));

        setContentView(R.layout.activity_splash);

        final FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        // cacheExpiration is 1hr (in seconds).
        long cacheExpiration = TimeUnit.HOURS.toSeconds(1);

        // The ad ID is saved before the config fetch and does not depend on its outcome.
        AuthenticationUtil.saveAdId(SplashActivity.this);

        // With fetch(long), values cached less than cacheExpiration seconds ago (3600 here) are
        // reused without a network request.
        mFirebaseRemoteConfig.fetch(cacheExpiration)
            .addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    if (task.isSuccessful()) {
                        // Fetched values reach getString and the other getters only after
                        // activate. The callback ignores the Boolean result, so the app continues
                        // whether or not activation changed anything.
                        mFirebaseRemoteConfig.activate()
                            .addOnCompleteListener(new OnCompleteListener<Boolean>() {
                                @Override
                                public void onComplete(@NonNull Task<Boolean> task) {
                                    // Initialize remote config variables in SharedPreferences
                                    initializeRemoteConfigVars();

                                    // When an update is forced, the dialog's buttons are the only
                                    // way forward; the permission check and LoginActivity are not
                                    // reached.
                                    boolean updateNeeded = ForceUpdateChecker.isUpdateMandatory(SplashActivity.this);
                                    if (updateNeeded) {
                                        ForceUpdateChecker.forceUpdate(SplashActivity.this);
                                    } else {
                                        // Handler() binds to the current thread's looper, so the
                                        // runnable runs on the main thread 1200 ms later. By then
                                        // the user may have left the screen, which
                                        // checkPermissionAndStartApp checks for.
                                        new Handler().postDelayed(new Runnable() {
                                            @Override
                                            public void run() {
                                                // This method will be executed once the timer is over
                                                checkPermissionAndStartApp();
                                            }
                                        },1200); // Prolong splash screen a tiny bit
                                    }
                                }
                            });
                    } else {
                        // A failed fetch continues at once, with no delay and no update check.
                        // SharedPreferences keeps whatever values it held before.
                        checkPermissionAndStartApp();
                    }

                }
            });
    }

    // Initialize & save remote config variables to SharedPreferences
    private void initializeRemoteConfigVars() {
        // This must run after activate, or the getters return older or default values.
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();

        String ad_unit_id_banner = mFirebaseRemoteConfig.getString("ad_unit_id_banner");
        String ad_unit_id_interstitial = mFirebaseRemoteConfig.getString("ad_unit_id_interstitial");
        String ad_unit_id_native = mFirebaseRemoteConfig.getString("ad_unit_id_native");
        String ad_unit_id_app_open = mFirebaseRemoteConfig.getString("ad_unit_id_app_open");
        String ad_unit_id_rewarded = mFirebaseRemoteConfig.getString("ad_unit_id_rewarded");

        // getLong is cast to int, so values outside the int range are truncated.
        int new_user_free_coins = (int) mFirebaseRemoteConfig.getLong("new_user_free_coins");
        int reward_coin_increment = (int) mFirebaseRemoteConfig.getLong("reward_coin_increment");
        boolean do_women_pay = mFirebaseRemoteConfig.getBoolean("do_women_pay");
        boolean do_men_pay = mFirebaseRemoteConfig.getBoolean("do_men_pay");

        String blacklisted_countries = mFirebaseRemoteConfig.getString("blacklisted_countries");

        SharedPrefUtil pref = new SharedPrefUtil(SplashActivity.this);
        // The stored keys use ad_type_ prefixes rather than the ad_unit_id_ config names, so code
        // reading these preferences must use the ad_type_ keys.
        pref.setString("ad_type_banner", ad_unit_id_banner);
        pref.setString("ad_type_banner", ad_unit_id_banner);
        pref.setString("ad_type_interstitial", ad_unit_id_interstitial);
        pref.setString("ad_type_native", ad_unit_id_native);
        pref.setString("ad_type_app_open", ad_unit_id_app_open);
        pref.setString("ad_type_rewarded", ad_unit_id_rewarded);

        pref.setInt("new_user_free_coins", new_user_free_coins);
        pref.setInt("reward_coin_increment", reward_coin_increment);
        pref.setBoolean("do_women_pay", do_women_pay);
        pref.setBoolean("do_men_pay", do_men_pay);

        // The blacklist is stored as the raw config string, in whatever format the config holds.
        pref.setString("blacklisted_countries", blacklisted_countries);
    }

    // Check if user has allowed write permission; if not, ask for it.
    private void checkPermissionAndStartApp() {
        // The user left (back) or the screen was recreated (rotation): nothing more to start here.
        if (isFinishing() || isDestroyed()) return;
        // Only WRITE_EXTERNAL_STORAGE decides whether to ask; both permissions are requested
        // together when it is missing.
        int permissionWrite = ContextCompat.checkSelfPermission(SplashActivity.this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);

        if (permissionWrite == PackageManager.PERMISSION_GRANTED) {
            runApp();
        } else {
            requestPermissions(PERMISSIONS_STORAGE, EXTERNAL_STORAGE_REQUEST_CODE);
        }
    }

    // Start login activity
    private void runApp() {
        // Navigate to the next activity
        Intent intent = new Intent(SplashActivity.this, LoginActivity.class);
        startActivity(intent);
        // Finishing stops the back key on the login screen from returning to the splash.
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        switch (requestCode) {
            case EXTERNAL_STORAGE_REQUEST_CODE:
                // An empty grantResults array, which Android returns when the request is
                // interrupted, is handled as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    runApp();
                } else {
                    // After a denial the user chooses: Settings opens this app's system settings
                    // page and closes the app, while Run app continues without the permission.
                    DialogUtil.showDialogPositiveNegative(SplashActivity.this, getString(R.string.storage_permission_denied), getString(R.string.you_cannot_use_this_app_properly_unless_the_necessary_permissions_are_granted), getString(R.string.settings), getString(R.string.run_app), false,
                        new Runnable() {
                            @Override
                            public void run() {
                                Intent i = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
                                i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                                // The "package" URI with this app's package name makes the
                                // settings page open on this app's details.
                                i.setData(Uri.fromParts("package", getPackageName(), null));
                                startActivity(i);
                                finish();
                            }
                        },
                        new Runnable() {
                            @Override
                            public void run() {
                                runApp();
                            }
                        });
                }
                break;
        }
    }
}

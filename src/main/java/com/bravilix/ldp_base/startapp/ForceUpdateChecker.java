/*
 * Decides from remote config whether the installed build must be updated. If it must, it shows a
 * dialog that cannot be cancelled, which either opens a store link or finishes the calling
 * activity. isUpdateMandatory reads a flag and a minimum version code, then compares that code
 * with the installed versionCode from getAppVersionCode. forceUpdate reads the store URL and wires
 * the dialog buttons to redirectToStore or to finish. Both public methods read the shared
 * FirebaseRemoteConfig singleton, so they see whatever values were last activated. The Context
 * given to forceUpdate must be an Activity, because both buttons cast it.
 */
package com.bravilix.ldp_base.startapp;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.firebase.remoteconfig.FirebaseRemoteConfig;
import com.bravilix.ldp_base.R;

// Checks remote config for a mandatory update and sends the user to the store if one is required
public class ForceUpdateChecker {

    private static final String TAG = "ForceUpdateChecker";

    /**
     * Returns true only when force_update_required is exactly "true" and the installed version
     * code is strictly below the configured code. For example, a config code of "42" with
     * installed code 41 gives true, while installed code 42 gives false.
     */
    public static boolean isUpdateMandatory(Context context) {
        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        String force_update_required = mFirebaseRemoteConfig.getString("force_update_required");

        boolean flag;
        // The comparison is case-sensitive, so "TRUE" or "True" leaves the flag false and no
        // update is forced.
        if (!TextUtils.isEmpty(force_update_required) && force_update_required.equals("true")) {
            flag = true;
        } else {
            flag = false;
        }

        if (flag) {
            String force_update_current_versioncode = mFirebaseRemoteConfig.getString("force_update_current_version_code");
            int verCode;
            if (!TextUtils.isEmpty(force_update_current_versioncode)) {
                // The config string must be a plain integer; Integer.valueOf throws
                // NumberFormatException otherwise, and nothing here catches it. An empty string
                // becomes 0, and then no installed code of 0 or more counts as older.
                verCode = Integer.valueOf(force_update_current_versioncode);
            } else {
                verCode = 0;
            }

            return getAppVersionCode(context) < verCode;
        }
        return false;
    }

    public static void forceUpdate(final Context context) {
        String title = "Critical Update Available";
        final String store_url;

        FirebaseRemoteConfig mFirebaseRemoteConfig = FirebaseRemoteConfig.getInstance();
        if (mFirebaseRemoteConfig.getString("force_update_store_url") != null) {
            store_url = mFirebaseRemoteConfig.getString("force_update_store_url");
        } else {
            store_url =  context.getString(R.string.store_address);
        }

        // setCancelable(false) stops the back key and outside taps from closing the dialog, so the
        // user must press Update or Not Now.
        new MaterialAlertDialogBuilder(context)
                .setTitle(title)
                .setMessage("You are required to update to the latest version in order to continue using this app.")
                .setPositiveButton("Update", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        redirectToStore(context, store_url);
                    }
                })
                .setNegativeButton("Not Now", new DialogInterface.OnClickListener() {
                    // The cast requires that forceUpdate was called with an Activity; Not Now
                    // closes it instead of letting the user continue.
                    public void onClick(DialogInterface dialog, int which) {
                        ((Activity) context).finish();
                    }
                })
                .setCancelable(false)
                .show();
    }

    /**
     * Opens store_url with ACTION_VIEW in a new task, then finishes the calling Activity. If no
     * installed app can handle the URI, startActivity throws ActivityNotFoundException.
     */
    private static void redirectToStore(Context context, String store_url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(store_url));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        ((Activity) context).finish();
    }

    /**
     * Strips letters and hyphens from versionName, so "1.2.3-beta" becomes "1.2.3". If the package
     * lookup fails, it logs the error and returns "".
     */
    private static String getAppVersion(Context context) {
        String result = "";
        try {
            result = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
            result = result.replaceAll("[a-zA-Z]|-", "");
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        return result;
    }

    /**
     * Returns the installed versionCode, or 0 when the package lookup fails. In isUpdateMandatory
     * a 0 counts as older than any positive required code, so a failed lookup with a required code
     * of 5 forces the update.
     */
    private static int getAppVersionCode(Context context) {
        int versionCode = 0;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            Log.e(TAG, e.getMessage());
        }
        return versionCode;
    }
}

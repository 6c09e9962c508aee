// Stand-in for Firebase Remote Config (com.google.firebase.remoteconfig): serves standin.RemoteConfigParameters
// (the shipped parameters.json, as tests may change it). Missing keys give "", 0 and false. Only what the app calls.
package com.google.firebase.remoteconfig;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.regex.Pattern;

import standin.RemoteConfigParameters;

public class FirebaseRemoteConfig {
    private static final FirebaseRemoteConfig instance = new FirebaseRemoteConfig();
    private static final Pattern TRUE = Pattern.compile("^(1|true|t|yes|y|on)$", Pattern.CASE_INSENSITIVE);

    private FirebaseRemoteConfig() {}

    @NonNull
    public static FirebaseRemoteConfig getInstance() { return instance; }

    /** Succeeds: the parameters are local. */
    @NonNull
    public Task<Void> fetch(long minimumFetchIntervalInSeconds) { return completed(null); }

    /** Succeeds; every read sees the current parameters. */
    @NonNull
    public Task<Boolean> activate() { return completed(true); }

    @NonNull
    public String getString(@NonNull String key) {
        String value = RemoteConfigParameters.get(key);
        return value == null ? "" : value;
    }

    public long getLong(@NonNull String key) {
        try {
            return Long.parseLong(getString(key).trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean getBoolean(@NonNull String key) {
        return TRUE.matcher(getString(key).trim()).matches();
    }

    private static <T> Task<T> completed(T result) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        new Handler(Looper.getMainLooper()).post(() -> source.setResult(result));
        return source.getTask();
    }
}

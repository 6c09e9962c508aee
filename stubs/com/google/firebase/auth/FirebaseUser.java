// Stand-in for Firebase Auth: the signed-in account of standin.Store. Its fields are cached at sign-in and
// refreshed by reload(), as in Firebase (so isEmailVerified changes only after reload()).
package com.google.firebase.auth;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import standin.Store;
import standin.MainLooper;

public class FirebaseUser {
    private final String uid;
    private String email, displayName, photoUrl, provider;
    private boolean emailVerified;

    FirebaseUser(Map<String, Object> account) {
        synchronized (Store.class) {
            uid = (String) account.get("uid");
            copy(account);
        }
    }

    private void copy(Map<String, Object> account) {
        email = (String) account.get("email");
        displayName = (String) account.get("displayName");
        photoUrl = (String) account.get("photoUrl");
        provider = (String) account.get("provider");
        emailVerified = Boolean.TRUE.equals(account.get("emailVerified"));
    }

    @NonNull
    public String getUid() { return uid; }

    /**
     * Always false in this stub, unlike Firebase, which gives true for a user signed in
     * anonymously.
     */
    public boolean isAnonymous() { return false; }

    @Nullable
    public synchronized String getDisplayName() { return displayName; }

    @Nullable
    public synchronized String getEmail() { return email; }

    @Nullable
    public synchronized Uri getPhotoUrl() { return photoUrl == null ? null : Uri.parse(photoUrl); }

    public synchronized boolean isEmailVerified() { return emailVerified; }

    @NonNull
    public synchronized List<? extends UserInfo> getProviderData() {
        String id = provider;
        return Collections.singletonList((UserInfo) () -> id);
    }

    private Map<String, Object> account() throws Exception {
        Map<String, Object> account = Store.accountByUid(uid);
        if (account == null) throw new Exception(FirebaseAuth.NO_USER);
        return account;
    }

    /** Sets (or, with null, clears) the display name and photo the request names. */
    public Task<Void> updateProfile(@NonNull UserProfileChangeRequest request) {
        return MainLooper.later(() -> {
            Map<String, Object> account = account();
            synchronized (Store.class) {
                if (request.setsDisplayName) account.put("displayName", request.displayName);
                if (request.setsPhotoUri) account.put("photoUrl", request.photoUri == null ? null : request.photoUri.toString());
                synchronized (this) { copy(account); }
            }
            return null;
        });
    }

    /**
     * Never asks for a recent sign-in in this stub, unlike Firebase, which can fail with
     * FirebaseAuthRecentLoginRequiredException; here only a password under 6 characters fails.
     */
    public Task<Void> updatePassword(@NonNull String password) {
        return MainLooper.later(() -> {
            Map<String, Object> account = account();
            if (password.length() < 6) throw new Exception("The given password is invalid. [ Password should be at least 6 characters ]");
            synchronized (Store.class) { account.put("password", password); }
            return null;
        });
    }

    /** Logged as Store.log("verification_email", email); standin.AuthMail.clickVerificationLink completes it. */
    public Task<Void> sendEmailVerification() {
        return MainLooper.later(() -> {
            Map<String, Object> account = account();
            Object address;
            synchronized (Store.class) {
                account.put("verificationPending", true);
                address = account.get("email");
            }
            Store.log("verification_email", address);
            return null;
        });
    }

    public Task<Void> reload() {
        return MainLooper.later(() -> {
            Map<String, Object> account = account();
            synchronized (Store.class) {
                synchronized (this) { copy(account); }
            }
            return null;
        });
    }

    /** Deletes the account and signs it out. */
    public Task<Void> delete() {
        return MainLooper.later(() -> {
            Map<String, Object> account = account();
            synchronized (Store.class) { Store.removeAccount((String) account.get("email")); }
            return null; // getCurrentUser() is null from now on: its account is gone
        });
    }
}

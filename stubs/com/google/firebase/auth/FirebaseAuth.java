// Stand-in for Firebase Auth (com.google.firebase.auth): a plain sign-in service over the accounts of standin.Store.
// An account is a map: uid, email, password, provider ("password" / "google.com"), displayName, photoUrl,
// emailVerified, verificationPending (see standin.AuthMail). Only what the app calls.
package com.google.firebase.auth;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.Store;
import standin.MainLooper;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();
    static final String NO_USER = "There is no user record corresponding to this identifier. The user may have been deleted.";

    private FirebaseUser currentUser;

    private FirebaseAuth() {}

    /**
     * Needs no FirebaseApp, unlike the library, whose getInstance() throws IllegalStateException
     * when the default FirebaseApp has not been initialized.
     */
    public static FirebaseAuth getInstance() { return instance; }

    /** The signed-in user; null when signed out or when the account is no longer in the store. */
    @Nullable
    public synchronized FirebaseUser getCurrentUser() {
        if (currentUser != null && Store.accountByUid(currentUser.getUid()) == null) currentUser = null;
        return currentUser;
    }

    public synchronized void signOut() { currentUser = null; }

    synchronized void signIn(Map<String, Object> account) { currentUser = new FirebaseUser(account); }

    public Task<AuthResult> signInWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        checkNotEmpty(email);
        checkNotEmpty(password);
        return MainLooper.later(() -> {
            Map<String, Object> account = Store.account(email);
            // Failures here and in the methods below are plain Exceptions carrying the library's
            // messages, unlike Firebase Auth, which fails with FirebaseAuthException subclasses
            // such as invalid-user, invalid-credentials, user-collision or weak-password
            // exceptions.
            if (account == null) throw new Exception(NO_USER);
            synchronized (Store.class) {
                if (!password.equals(account.get("password")))
                    throw new Exception("The password is invalid or the user does not have a password.");
            }
            signIn(account);
            return new AuthResult() {};
        });
    }

    /** Creates an unverified e-mail account and signs it in. */
    public Task<AuthResult> createUserWithEmailAndPassword(@NonNull String email, @NonNull String password) {
        checkNotEmpty(email);
        checkNotEmpty(password);
        return MainLooper.later(() -> {
            if (!email.matches("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")) throw new Exception("The email address is badly formatted.");
            if (password.length() < 6) throw new Exception("The given password is invalid. [ Password should be at least 6 characters ]");
            Map<String, Object> account;
            synchronized (Store.class) {
                if (Store.account(email) != null) throw new Exception("The email address is already in use by another account.");
                account = newAccount(email, EmailAuthProvider.PROVIDER_ID, null, false);
                account.put("password", password);
                Store.putAccount(email, account);
            }
            signIn(account);
            return new AuthResult() {};
        });
    }

    /**
     * Google: the id token must be one the Google sign-in stand-in registered (Store.putGoogleToken); the account of
     * its address is found, or created verified with provider "google.com". Facebook has no stand-in and fails.
     */
    public Task<AuthResult> signInWithCredential(@NonNull AuthCredential credential) {
        return MainLooper.later(() -> {
            if (!GoogleAuthProvider.PROVIDER_ID.equals(credential.provider))
                throw new Exception("Sign-in with " + credential.provider + " is not available.");
            Map<String, Object> google = credential.token == null ? null : Store.googleToken(credential.token);
            if (google == null || google.get("email") == null)
                throw new Exception("The supplied auth credential is malformed or has expired.");
            String email = (String) google.get("email");
            Map<String, Object> account;
            synchronized (Store.class) {
                account = Store.account(email);
                if (account == null) {
                    account = newAccount(email, GoogleAuthProvider.PROVIDER_ID, (String) google.get("displayName"), true);
                    account.put("googleId", google.get("id"));
                    Store.putAccount(email, account);
                } else if (!GoogleAuthProvider.PROVIDER_ID.equals(account.get("provider"))) {
                    throw new Exception("An account already exists with the same email address but different sign-in credentials.");
                }
            }
            signIn(account);
            return new AuthResult() {};
        });
    }

    /** ["password"] or ["google.com"] for a known address, [] otherwise. */
    public Task<SignInMethodQueryResult> fetchSignInMethodsForEmail(@NonNull String email) {
        checkNotEmpty(email);
        return MainLooper.later(() -> {
            Store.online();
            Map<String, Object> account = Store.account(email);
            List<String> methods = new ArrayList<>();
            if (account != null) {
                // Gives at most one method, because an account here holds a single provider,
                // whereas Firebase lists every provider linked to the address.
                synchronized (Store.class) { methods.add((String) account.get("provider")); }
            }
            List<String> result = Collections.unmodifiableList(methods);
            return () -> result;
        });
    }

    /** Logged as Store.log("password_reset_email", email); an unknown address fails. */
    public Task<Void> sendPasswordResetEmail(@NonNull String email) {
        checkNotEmpty(email);
        return MainLooper.later(() -> {
            Map<String, Object> account = Store.account(email);
            if (account == null) throw new Exception(NO_USER);
            Object address;
            synchronized (Store.class) { address = account.get("email"); }
            Store.log("password_reset_email", address);
            return null;
        });
    }

    private static void checkNotEmpty(String s) {
        if (s == null || s.isEmpty()) throw new IllegalArgumentException("Given String is empty or null");
    }

    private static Map<String, Object> newAccount(String email, String provider, String displayName, boolean verified) {
        Map<String, Object> account = new LinkedHashMap<>();
        account.put("uid", newUid());
        account.put("email", email.toLowerCase()); // Firebase keeps addresses lower-cased
        account.put("provider", provider);
        account.put("displayName", displayName);
        account.put("photoUrl", null);
        account.put("emailVerified", verified);
        account.put("verificationPending", false);
        return account;
    }

    /** 28 letters and digits, not in use. */
    private static String newUid() {
        while (true) {
            StringBuilder id = new StringBuilder();
            for (int i = 0; i < 28; i++) id.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
            if (Store.accountByUid(id.toString()) == null) return id.toString();
        }
    }
}

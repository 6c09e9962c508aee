// Stand-in for Google Sign-In's GoogleSignIn (play-services-auth, which needs Google's account
// service). GoogleSignInOptions and GoogleSignInAccount are served (play-services-base); the
// account chooser is answered by a test with standin.GoogleAccounts.chooserResult().
package com.google.android.gms.auth.api.signin;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import standin.GoogleAccounts;

public final class GoogleSignIn {
    /** Status code of a sign-in the user cancelled (the chooser answered without an account). */
    private static final int SIGN_IN_CANCELLED = 12501;

    private GoogleSignIn() {}

    public static GoogleSignInClient getClient(Context context, GoogleSignInOptions options) {
        return new GoogleSignInClient();
    }

    /** The account the chooser answered with, or a failed task (ApiException 12501) when it holds none. */
    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        String email = data == null ? null : data.getStringExtra(GoogleAccounts.EXTRA_EMAIL);
        if (email == null) return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        return Tasks.forResult(new Account(data.getStringExtra(GoogleAccounts.EXTRA_ID), email,
                data.getStringExtra(GoogleAccounts.EXTRA_ID_TOKEN)));
    }

    /**
     * The served GoogleSignInAccount, its own fields left empty: the getters the app calls answer
     * what the chooser returned.
     */
    private static final class Account extends GoogleSignInAccount {
        private final String id, email, idToken;

        Account(String id, String email, String idToken) {
            super(3, "", "", "", "", null, "", 0L, "", new ArrayList<>(), "", "");
            this.id = id;
            this.email = email;
            this.idToken = idToken;
        }

        @Override public String getId() { return id; }
        @Override public String getEmail() { return email; }
        @Override public String getIdToken() { return idToken; }
    }
}

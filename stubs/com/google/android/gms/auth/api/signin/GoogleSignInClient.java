// Stand-in for Google Sign-In's GoogleSignInClient (play-services-auth, which needs Google's
// account service). The sign-in intent opens no chooser: a test answers it with
// standin.GoogleAccounts.chooserResult().
package com.google.android.gms.auth.api.signin;

import android.content.Intent;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import standin.GoogleAccounts;

public class GoogleSignInClient {
    GoogleSignInClient() {}

    public Intent getSignInIntent() {
        return new Intent(GoogleAccounts.ACTION_SIGN_IN);
    }

    public Task<Void> signOut() {
        return Tasks.forResult(null);
    }
}

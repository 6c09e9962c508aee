// Stand-in for Firebase Auth: the e-mail/password provider's id.
package com.google.firebase.auth;

public class EmailAuthProvider {
    public static final String PROVIDER_ID = "password";

    private EmailAuthProvider() {}
}

// Stand-in for Firebase Auth: the failure of a sensitive operation after an old sign-in (the stand-in never raises it).
package com.google.firebase.auth;

public class FirebaseAuthRecentLoginRequiredException extends Exception {
    public FirebaseAuthRecentLoginRequiredException(String code, String message) {
        super(message);
    }
}

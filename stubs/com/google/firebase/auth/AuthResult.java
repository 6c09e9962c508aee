// Stand-in for Firebase Auth: the result of a sign-in (the app only waits for it; the user is getCurrentUser()).
package com.google.firebase.auth;

public interface AuthResult {
}

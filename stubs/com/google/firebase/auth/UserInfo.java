// Stand-in for Firebase Auth: one provider of the signed-in user.
package com.google.firebase.auth;

public interface UserInfo {
    String getProviderId();
}

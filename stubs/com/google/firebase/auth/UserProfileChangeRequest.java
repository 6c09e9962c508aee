// Stand-in for Firebase Auth: a change of display name and/or photo (a null value set on the builder clears it).
package com.google.firebase.auth;

import android.net.Uri;

import androidx.annotation.Nullable;

/**
 * Has no public getters in this stub, unlike Firebase, whose request offers getDisplayName() and
 * getPhotoUri().
 */
public class UserProfileChangeRequest {
    final String displayName;
    final Uri photoUri;
    final boolean setsDisplayName, setsPhotoUri;

    private UserProfileChangeRequest(Builder b) {
        displayName = b.displayName;
        photoUri = b.photoUri;
        setsDisplayName = b.setsDisplayName;
        setsPhotoUri = b.setsPhotoUri;
    }

    public static class Builder {
        private String displayName;
        private Uri photoUri;
        private boolean setsDisplayName, setsPhotoUri;

        public Builder setDisplayName(@Nullable String displayName) {
            this.displayName = displayName;
            setsDisplayName = true;
            return this;
        }

        public Builder setPhotoUri(@Nullable Uri photoUri) {
            this.photoUri = photoUri;
            setsPhotoUri = true;
            return this;
        }

        public UserProfileChangeRequest build() { return new UserProfileChangeRequest(this); }
    }
}

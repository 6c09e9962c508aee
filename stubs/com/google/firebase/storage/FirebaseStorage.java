// Stand-in for Firebase Storage (com.google.firebase.storage): files kept in standin.Store by path.
// Only what the app calls.
package com.google.firebase.storage;

import android.content.Context;


public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();

    private FirebaseStorage() {}

    public static FirebaseStorage getInstance() { return instance; }

    public StorageReference getReference() { return new StorageReference(""); }

    /** The running application (for content: Uris and the cache dir), or null outside an Android runtime. */
    static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception | LinkageError e) {
            return null;
        }
    }
}

// Stand-in for Firebase Realtime Database (com.google.firebase.database): reads the tree of standin.Store,
// which the backend stand-in writes. Only what the app calls.
package com.google.firebase.database;

public class FirebaseDatabase {
    private static final FirebaseDatabase instance = new FirebaseDatabase();

    private FirebaseDatabase() {}

    public static FirebaseDatabase getInstance() { return instance; }

    public DatabaseReference getReference(String path) {
        return new DatabaseReference(DatabaseReference.normalize(path));
    }
}

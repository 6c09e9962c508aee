// Stand-in for Firebase Firestore (com.google.firebase.firestore): reads standin.Store, the in-memory
// store the backend stand-in writes. Only what the app calls.
package com.google.firebase.firestore;


import java.security.SecureRandom;

public class FirebaseFirestore {
    private static final FirebaseFirestore instance = new FirebaseFirestore();
    private static final String ID_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
    private static final SecureRandom random = new SecureRandom();

    private FirebaseFirestore() {}

    public static FirebaseFirestore getInstance() { return instance; }

    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(Paths.check(collectionPath, 1));
    }

    /** An auto id: 20 letters and digits. */
    static String autoId() {
        StringBuilder id = new StringBuilder();
        for (int i = 0; i < 20; i++) id.append(ID_CHARS.charAt(random.nextInt(ID_CHARS.length())));
        return id.toString();
    }
}

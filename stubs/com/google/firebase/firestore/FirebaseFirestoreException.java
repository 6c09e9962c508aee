// Stand-in for Firebase Firestore: the error a snapshot listener may receive (the stand-in never fails one).
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
    FirebaseFirestoreException(String message) {
        super(message);
    }
}

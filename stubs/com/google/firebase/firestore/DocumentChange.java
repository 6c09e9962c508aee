// Stand-in for Firebase Firestore: one change between two results of a listened query.
package com.google.firebase.firestore;

public class DocumentChange {
    public enum Type { ADDED, MODIFIED, REMOVED }

    private final Type type;

    DocumentChange(Type type) {
        this.type = type;
    }

    public Type getType() { return type; }
}

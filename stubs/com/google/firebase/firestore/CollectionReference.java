// Stand-in for Firebase Firestore: a collection of standin.Store (documents under the path).
package com.google.firebase.firestore;

public class CollectionReference extends Query {
    CollectionReference(String path) {
        super(path);
    }

    public DocumentReference document(String documentPath) {
        if (documentPath == null) throw new NullPointerException("Provided document path must not be null.");
        return new DocumentReference(Paths.check(path + "/" + documentPath, 0));
    }

    /** A reference with a new auto id; nothing is written. */
    public DocumentReference document() {
        return new DocumentReference(path + "/" + FirebaseFirestore.autoId());
    }
}

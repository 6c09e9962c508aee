// Stand-in for Firebase Firestore: a document of standin.Store.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;

import standin.Store;
import standin.MainLooper;

public class DocumentReference {
    private final String path;

    DocumentReference(String path) {
        this.path = path;
    }

    public String getId() { return path.substring(path.lastIndexOf('/') + 1); }

    public CollectionReference collection(String collectionPath) {
        if (collectionPath == null) throw new NullPointerException("Provided collection path must not be null.");
        return new CollectionReference(Paths.check(path + "/" + collectionPath, 1));
    }

    /** The document as it is in the store when the task completes; exists() is false when it is absent. */
    public Task<DocumentSnapshot> get() {
        return MainLooper.later(() -> {
            Store.online();
            return new DocumentSnapshot(getId(), Store.document(path));
        });
    }
}

// Stand-in for Firebase Firestore: the result of a query over standin.Store.
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

public class QuerySnapshot implements Iterable<QueryDocumentSnapshot> {
    final List<QueryDocumentSnapshot> documents;
    private final List<DocumentChange> changes;

    QuerySnapshot(List<QueryDocumentSnapshot> documents, List<DocumentChange> changes) {
        this.documents = Collections.unmodifiableList(documents);
        this.changes = Collections.unmodifiableList(changes);
    }

    public int size() { return documents.size(); }

    public List<DocumentSnapshot> getDocuments() { return new ArrayList<DocumentSnapshot>(documents); }

    public List<DocumentChange> getDocumentChanges() { return changes; }

    /**
     * Unlike Firestore, which returns the snapshot's own metadata, this builds a new
     * SnapshotMetadata on every call.
     */
    public SnapshotMetadata getMetadata() { return new SnapshotMetadata(); }

    @Override
    public Iterator<QueryDocumentSnapshot> iterator() { return documents.iterator(); }
}

// Stand-in for Firebase Firestore: snapshot metadata. The app writes nothing locally, so no write is ever pending.
package com.google.firebase.firestore;

public class SnapshotMetadata {
    SnapshotMetadata() {}

    public boolean hasPendingWrites() { return false; }
}

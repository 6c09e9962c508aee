// Stand-in for Firebase Realtime Database: a node of the standin.Store tree. Listeners fire on the main looper:
// at once (also when the node is absent) and, for value listeners, again each time the node's value changes.
package com.google.firebase.database;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;

import standin.Store;
import standin.MainLooper;

public class DatabaseReference {
    /** The live value listeners of all references. */
    private static final List<Registration> registrations = new CopyOnWriteArrayList<>();

    private final String path;

    DatabaseReference(String path) {
        this.path = path;
    }

    /** Without outer or doubled slashes; "" is the root (so child("") is the same node, as in Firebase). */
    static String normalize(String path) {
        return path == null ? "" : path.replaceAll("/+", "/").replaceAll("^/|/$", "");
    }

    public DatabaseReference child(String pathString) {
        String p = normalize(pathString);
        return new DatabaseReference(path.isEmpty() ? p : p.isEmpty() ? path : path + "/" + p);
    }

    public void addListenerForSingleValueEvent(ValueEventListener listener) {
        MainLooper.post(() -> listener.onDataChange(snapshot()));
    }

    public ValueEventListener addValueEventListener(ValueEventListener listener) {
        Registration r = new Registration(listener);
        registrations.add(r);
        Store.addListener(r);
        r.schedule();
        return listener;
    }

    public void removeEventListener(ValueEventListener listener) {
        for (Registration r : new ArrayList<>(registrations)) {
            if (r.listener == listener && r.path().equals(path)) {
                r.removed = true;
                registrations.remove(r);
                Store.removeListener(r);
            }
        }
    }

    private DataSnapshot snapshot() {
        return new DataSnapshot(path.isEmpty() ? null : path.substring(path.lastIndexOf('/') + 1), DataSnapshot.copy(path));
    }

    private final class Registration implements Consumer<String> {
        final ValueEventListener listener;
        private final AtomicBoolean scheduled = new AtomicBoolean();
        volatile boolean removed;
        private boolean fired;
        private Object last;

        Registration(ValueEventListener listener) { this.listener = listener; }

        String path() { return path; }

        @Override
        public void accept(String changedPath) {
            String p = normalize(changedPath);
            if (path.isEmpty() || p.equals(path) || p.startsWith(path + "/") || path.startsWith(p + "/")) schedule();
        }

        void schedule() {
            if (!removed && scheduled.compareAndSet(false, true)) MainLooper.post(this::refresh);
        }

        private void refresh() {
            scheduled.set(false);
            if (removed) return;
            DataSnapshot s = snapshot();
            if (fired && Objects.equals(last, s.getValue())) return;
            fired = true;
            last = s.getValue();
            listener.onDataChange(s);
        }
    }
}

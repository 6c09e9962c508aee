// Stand-in for Firebase Storage (com.google.firebase.storage): files kept in standin.Store by path.
// Only what the app calls.
package com.google.firebase.storage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Callable;

public class FirebaseStorage {
    private static final FirebaseStorage instance = new FirebaseStorage();

    private FirebaseStorage() {}

    public static FirebaseStorage getInstance() { return instance; }

    public StorageReference getReference() { return new StorageReference(""); }

    static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    /** Runs the work later on the main looper, as a server round trip would, and completes the task with it. */
    static <T> Task<T> later(Callable<T> work) {
        TaskCompletionSource<T> source = new TaskCompletionSource<>();
        post(() -> {
            try {
                source.setResult(work.call());
            } catch (Exception e) {
                source.setException(e);
            }
        });
        return source.getTask();
    }

    /** The running application (for content: Uris and the cache dir), or null outside an Android runtime. */
    static Context application() {
        try {
            return (Context) Class.forName("android.app.ActivityThread").getMethod("currentApplication").invoke(null);
        } catch (Exception | LinkageError e) {
            return null;
        }
    }
}

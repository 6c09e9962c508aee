// Stand-in for Firebase Firestore (com.google.firebase.firestore): reads standin.Store, the in-memory
// store the backend stand-in writes. Only what the app calls.
package com.google.firebase.firestore;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.security.SecureRandom;
import java.util.concurrent.Callable;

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
}

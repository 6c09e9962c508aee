// Stand-in for Firebase Storage: a transfer run in 64 KiB steps on the main looper, reporting progress,
// that can be paused, resumed and cancelled; a Task of its result (TaskCompletionSource inside).
package com.google.firebase.storage;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import standin.MainLooper;

public abstract class StorageTask<ResultT> extends Task<ResultT> {
    private static final int STEP = 64 * 1024;

    private final TaskCompletionSource<ResultT> source = new TaskCompletionSource<>();
    private final Task<ResultT> task = source.getTask();
    private final List<OnProgressListener<? super ResultT>> progressListeners = new CopyOnWriteArrayList<>();
    private byte[] bytes;
    private long done;
    private boolean paused, canceled, scheduled;

    StorageTask() {
        schedule();
    }

    /** The bytes to transfer (read on the first step). */
    abstract byte[] begin() throws Exception;

    /** Stores the transferred bytes (after the last step). */
    abstract void end(byte[] bytes) throws Exception;

    abstract ResultT snapshot(long bytesTransferred, long totalByteCount);

    /** What an upload's or a download's snapshot tells: the bytes moved so far, of how many. */
    public static class ProgressSnapshot {
        private final long bytesTransferred, totalByteCount;

        ProgressSnapshot(long bytesTransferred, long totalByteCount) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred() { return bytesTransferred; }

        public long getTotalByteCount() { return totalByteCount; }
    }

    private void schedule() {
        if (scheduled) return;
        scheduled = true;
        // Every step runs on the main looper, so begin and end do their file and Uri I/O on the
        // main thread, unlike Firebase Storage, which transfers on background threads.
        MainLooper.post(this::step);
    }

    private void step() {
        scheduled = false;
        if (paused || task.isComplete()) return;
        try {
            if (bytes == null) bytes = begin();
            done = Math.min(bytes.length, done + STEP);
            for (OnProgressListener<? super ResultT> l : progressListeners) l.onProgress(snapshot(done, bytes.length));
            if (done < bytes.length) {
                schedule();
                return;
            }
            end(bytes);
            source.trySetResult(snapshot(done, bytes.length));
        } catch (Exception e) {
            source.trySetException(e);
        }
    }

    public boolean pause() {
        if (paused || task.isComplete()) return false;
        paused = true;
        return true;
    }

    public boolean resume() {
        if (!paused || task.isComplete()) return false;
        paused = false;
        schedule();
        return true;
    }

    /** Stops the transfer; the task fails with "The operation was cancelled." and nothing is stored. */
    public boolean cancel() {
        if (task.isComplete()) return false;
        canceled = true;
        // Firebase fails a cancelled task with a StorageException; this uses a plain Exception
        // with the same message, so a cast of getException() to StorageException fails here.
        source.trySetException(new Exception("The operation was cancelled."));
        return true;
    }

    public StorageTask<ResultT> addOnProgressListener(@NonNull OnProgressListener<? super ResultT> listener) {
        progressListeners.add(listener);
        return this;
    }

    @NonNull
    @Override
    public StorageTask<ResultT> addOnCompleteListener(@NonNull OnCompleteListener<ResultT> listener) {
        task.addOnCompleteListener(listener);
        return this;
    }

    @NonNull
    @Override
    public StorageTask<ResultT> addOnCompleteListener(@NonNull Activity activity, @NonNull OnCompleteListener<ResultT> listener) {
        task.addOnCompleteListener(activity, listener);
        return this;
    }

    @NonNull
    @Override
    public StorageTask<ResultT> addOnCompleteListener(@NonNull Executor executor, @NonNull OnCompleteListener<ResultT> listener) {
        task.addOnCompleteListener(executor, listener);
        return this;
    }

    @NonNull
    @Override
    public StorageTask<ResultT> addOnCanceledListener(@NonNull OnCanceledListener listener) {
        task.addOnCompleteListener(t -> { if (canceled) listener.onCanceled(); });
        return this;
    }

    @NonNull
    @Override
    public StorageTask<ResultT> addOnSuccessListener(@NonNull OnSuccessListener<? super ResultT> listener) {
        task.addOnSuccessListener(listener);
        return this;
    }

    @NonNull
    @Override
    public StorageTask<ResultT> addOnSuccessListener(@NonNull Activity activity, @NonNull OnSuccessListener<? super ResultT> listener) {
        task.addOnSuccessListener(activity, listener);
        return this;
    }

    @NonNull
    @Override
    public StorageTask<ResultT> addOnSuccessListener(@NonNull Executor executor, @NonNull OnSuccessListener<? super ResultT> listener) {
        task.addOnSuccessListener(executor, listener);
        return this;
    }

    @NonNull
    @Override
    public StorageTask<ResultT> addOnFailureListener(@NonNull OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }

    @NonNull
    @Override
    public StorageTask<ResultT> addOnFailureListener(@NonNull Activity activity, @NonNull OnFailureListener listener) {
        task.addOnFailureListener(activity, listener);
        return this;
    }

    @NonNull
    @Override
    public StorageTask<ResultT> addOnFailureListener(@NonNull Executor executor, @NonNull OnFailureListener listener) {
        task.addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public Exception getException() { return task.getException(); }

    @Override
    public ResultT getResult() { return task.getResult(); }

    @Override
    public <X extends Throwable> ResultT getResult(@NonNull Class<X> exceptionType) throws X {
        return task.getResult(exceptionType);
    }

    @Override
    public boolean isCanceled() { return canceled; }

    @Override
    public boolean isComplete() { return task.isComplete(); }

    @Override
    public boolean isSuccessful() { return task.isSuccessful(); }
}

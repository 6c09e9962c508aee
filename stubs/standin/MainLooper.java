// Stand-in support: how the stand-ins answer, on the app's main looper, as a server or a Play
// service round trip would.
package standin;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.concurrent.Callable;

public final class MainLooper {
    private MainLooper() {}

    public static void post(Runnable r) { new Handler(Looper.getMainLooper()).post(r); }

    /** Runs the work later on the main looper and completes the task with it. */
    public static <T> Task<T> later(Callable<T> work) {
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

package com.bravilix.ldp_base.exceptionhandler;

import android.app.Activity;
import android.util.Log;

/**
 * The uncaught exception handler every screen installs as the process default. It logs the crash
 * with the screen it was installed by, then hands the exception on to the handler that was in
 * place before the first ExceptionHandler (the system's), which ends the process as usual.
 */
public class ExceptionHandler implements Thread.UncaughtExceptionHandler {
    private static final String TAG = "ExceptionHandler";

    private final String activityName;
    private final Thread.UncaughtExceptionHandler previousHandler;

    public ExceptionHandler(Activity activity) {
        this.activityName = activity.getClass().getSimpleName();
        Thread.UncaughtExceptionHandler current = Thread.getDefaultUncaughtExceptionHandler();
        // Each screen installs a new handler. Take over the one that the replaced handler hands on
        // to, so handlers never chain through every screen opened before.
        if (current instanceof ExceptionHandler) {
            current = ((ExceptionHandler) current).previousHandler;
        }
        this.previousHandler = current;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable throwable) {
        Log.e(TAG, "Uncaught exception on thread " + thread.getName() + " in " + activityName, throwable);
        if (previousHandler != null) {
            previousHandler.uncaughtException(thread, throwable);
        }
    }
}

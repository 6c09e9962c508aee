package com.bravilix.ldp_base;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;


import com.bravilix.ldp_base.nodejscomm.ServerAPI;
import com.bravilix.ldp_base.nodejscomm.ServerEnvironment;
import com.bravilix.ldp_base.objects.User;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.time.Duration;
import java.util.Arrays;
import java.util.Calendar;
import java.util.function.BooleanSupplier;

import standin.AuthMail;
import standin.Backend;
import standin.Consent;
import standin.GoogleAccounts;
import standin.RemoteConfigParameters;
import standin.Store;

/** What the job tests share: the backend stand-in started once, an empty store, signed-in users, and waiting for answers. */
public final class TestSupport {
    private TestSupport() {}

    /**
     * The host's part, then a clean slate: starts the backend (once, before the app's first request)
     * and empties every stand-in.
     */
    public static void reset() {
        Backend.start();
        Store.clear();
        RemoteConfigParameters.reset();
        Consent.reset();
        GoogleAccounts.clear();
        FirebaseAuth.getInstance().signOut();
    }

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Idles the main looper until the condition holds: the backend answers on its own threads. */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
    }

    /** Idles until the backend has been asked n times in all at this endpoint. */
    public static void waitForRequests(String endpoint, int n) {
        waitFor(() -> Store.logged("request:" + endpoint).size() >= n);
    }

    /** Idles until the app has had n answers in all (success or error) from the backend at this endpoint. */
    public static void waitForAnswers(String endpoint, long n) {
        waitFor(() -> answers(endpoint) >= n);
    }

    public static long answers(String endpoint) {
        String url = ServerEnvironment.ROOT_API_URL + endpoint;
        return ShadowLog.getLogsForTag("JSONInterface").stream()
                .filter(l -> l.msg.startsWith("Volley response to " + url + ": ") || l.msg.equals("Volley API error response from: " + url)).count();
    }

    public static <T> T await(Task<T> task) {
        waitFor(task::isComplete);
        return task.getResult();
    }

    /**
     * Registers a user as the app's registration does: a verified e-mail account, signed in, and a
     * complete profile sent through the app's update-profile. Returns the uid; the user stays signed in.
     */
    public static String signUp(String name, String gender, int birthYear) {
        String email = name.toLowerCase() + "@mail.test";
        FirebaseAuth auth = FirebaseAuth.getInstance();
        await(auth.createUserWithEmailAndPassword(email, "secret12"));
        await(auth.getCurrentUser().sendEmailVerification());
        AuthMail.clickVerificationLink(email);
        await(auth.getCurrentUser().reload());
        String uid = auth.getCurrentUser().getUid();
        User user = new User(email, uid, name);
        user.setUserGender(gender);
        user.setUserMood("Hi, I am " + name);
        user.setUserIntro("I like walks, books and meeting people from other countries.");
        user.setUserLocationCode("us");
        Calendar birth = Calendar.getInstance();
        birth.set(birthYear, Calendar.MARCH, 3);
        user.setUserBirthDate(birth.getTime());
        user.setUserGenderPreference(Arrays.asList(context().getString(R.string.hard_coded_gender_pref_men),
                context().getString(R.string.hard_coded_gender_pref_women)));
        user.setUserIsComplete(true);
        int before = Store.logged("request:update-profile").size();
        ServerAPI.updateProfile(context(), user, true, null, null);
        waitFor(() -> Store.logged("request:update-profile").size() > before && Store.document("Users/" + uid) != null);
        return uid;
    }

    /** Signs an existing test user in again. */
    public static void signIn(String name) {
        await(FirebaseAuth.getInstance().signInWithEmailAndPassword(name.toLowerCase() + "@mail.test", "secret12"));
    }

    /** A finger held on the view past the long-press timeout, then lifted. */
    public static void longPress(View v) {
        long down = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ViewConfiguration.getLongPressTimeout() + 100));
        v.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The screen the activity started last, or null. */
    public static Class<?> nextStarted(Activity activity) {
        android.content.Intent i = shadowOf(activity).getNextStartedActivity();
        return i == null || i.getComponent() == null ? null : forName(i.getComponent().getClassName());
    }

    private static Class<?> forName(String name) {
        try { return Class.forName(name); } catch (ClassNotFoundException e) { throw new RuntimeException(e); }
    }
}

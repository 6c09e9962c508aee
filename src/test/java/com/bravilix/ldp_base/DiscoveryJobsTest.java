package com.bravilix.ldp_base;

import static com.bravilix.ldp_base.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.bravilix.ldp_base.fragment_picks.PicksFragment;
import com.bravilix.ldp_base.startapp.SplashActivity;
import com.bravilix.ldp_base.util.SharedPrefUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.Store;

/** Discovery jobs (issue 10): D1 Picks, D2 card actions, D3 Meet, D4 Preferences, D5 Match. */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryJobsTest {
    private final Map<String, String> ids = new HashMap<>();
    private final Map<String, String> genders = new HashMap<>();

    @Before
    public void setUp() {
        reset();
        // The app's start: SplashActivity copies the Remote Config parameters (both genders pay).
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).create();
        waitFor(() -> new SharedPrefUtil(context()).getBoolean("do_men_pay", false));
        splash.destroy();
    }

    // ---- D1 ----

    @Test
    public void picksShowsOneCardPerUserInQueryOrderKeepsTheCursorPausesAndStartsOver() {
        List<String> order = seedWomen("Beth", "Cara", "Dana", "Emma", "Fay", "Gina", "Hope");
        seed("Adam", "male", 1990, "us");
        seed("Carl", "male", 1991, "us"); // same gender: never shown
        LandingPageActivity home = home("Adam");
        PicksFragment picks = tab(home, PicksFragment.class);
        View timer = picks.getView().findViewById(R.id.llTimer);
        for (int i = 0; i < order.size(); i++) {
            assertEquals(name(order.get(i)), shownCard(picks).getText(R.id.tvUserName));
            assertEquals(i == 5, timer.getVisibility() == View.VISIBLE);
            if (i == 5) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
                picks.getView().findViewById(R.id.btnDismiss).performClick();
            }
            if (i > 0) assertEquals(order.get(i), prefs().getString("picks_cursor", ""));
            if (i < order.size() - 1) click(shownCard(picks).view, R.id.fabNo);
        }
        waitForRequests("fs-dismiss-profile", order.size() - 1);
        // At the end: start over from the first card.
        click(shownCard(picks).view, R.id.fabNo);
        button(latestDialog(), AlertDialog.BUTTON_POSITIVE).performClick();
        assertEquals(name(order.get(0)), shownCard(picks).getText(R.id.tvUserName));
        // A new Picks tab resumes after the saved cursor.
        assertEquals(order.get(0), prefs().getString("picks_cursor", ""));
        assertEquals(name(order.get(1)), shownCard(tab(home("Adam"), PicksFragment.class)).getText(R.id.tvUserName));
    }

    // ---- helpers ----

    /** Registers a user through the backend's update-profile, from a phone in that country. */
    private String seed(String name, String gender, int birthYear, String country) {
        TelephonyManager tm = (TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE);
        shadowOf(tm).setSimCountryIso(country);
        String uid = signUp(name, context().getString(gender.equals("male") ? R.string.hard_coded_gender_male : R.string.hard_coded_gender_female), birthYear);
        ids.put(name, uid);
        genders.put(name, gender);
        return uid;
    }

    /** Women born 1995, 1996, ...; returned in the Picks order (all scores 0: ties by id, descending). */
    private List<String> seedWomen(String... names) {
        List<String> uids = new ArrayList<>();
        for (int i = 0; i < names.length; i++) uids.add(seed(names[i], "female", 1995 + i, "us"));
        uids.sort(Comparator.reverseOrder());
        return uids;
    }

    private String name(String uid) {
        for (Map.Entry<String, String> e : ids.entrySet()) if (e.getValue().equals(uid)) return e.getKey();
        return null;
    }

    /** Signs in and opens the home screen; the gender the registration saved is in the preferences. */
    private LandingPageActivity home(String name) {
        signIn(name);
        new SharedPrefUtil(context()).setString("user_gender", genders.get(name));
        LandingPageActivity home = Robolectric.buildActivity(LandingPageActivity.class).setup().get();
        waitFor(() -> Store.value("Coins/" + ids.get(name)) != null);
        return home;
    }

    private static SharedPrefUtil prefs() {
        return new SharedPrefUtil(context());
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T tab(LandingPageActivity home, Class<T> type) {
        Fragment[] found = new Fragment[1];
        waitFor(() -> {
            for (Fragment f : home.getSupportFragmentManager().getFragments())
                if (type.isInstance(f) && f.getView() != null) found[0] = f;
            return found[0] != null;
        });
        return (T) found[0];
    }

    /** The card the Picks pager shows, once its user document has loaded. */
    private static Card shownCard(PicksFragment picks) {
        ViewPager2 pager = picks.getView().findViewById(R.id.vpPost);
        Fragment[] card = new Fragment[1];
        waitFor(() -> {
            card[0] = picks.getChildFragmentManager().findFragmentByTag("f" + pager.getCurrentItem());
            return card[0] != null && card[0].getView() != null
                    && card[0].getView().findViewById(R.id.fabNo).hasOnClickListeners();
        });
        return new Card(card[0].getView());
    }

    private static final class Card {
        final View view;
        Card(View view) { this.view = view; }
        String getText(int id) { return ((TextView) view.findViewById(id)).getText().toString(); }
    }

    private static void click(View parent, int id) {
        parent.findViewById(id).performClick();
        waitFor(() -> true);
    }

    private static Dialog latestDialog() {
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    private static View button(Dialog dialog, int which) {
        return ((AlertDialog) dialog).getButton(which);
    }

    /** Every text the dialog shows, joined. */
    private static String texts(View view) {
        if (view instanceof TextView) return ((TextView) view).getText() + "\n";
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) sb.append(texts(((ViewGroup) view).getChildAt(i)));
        return sb.toString();
    }
}

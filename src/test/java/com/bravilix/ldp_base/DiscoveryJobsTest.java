/*
 * Robolectric tests that drive the app's discovery screens (the Picks, Meet and Match tabs of
 * LandingPageActivity, and PreferenceActivity) against the backend behind Store and its HTTP
 * endpoints. Users are registered with seed, and the ids map keeps each uid by display name. A
 * test signs in, opens the home screen with home, and finds a tab with tab. It then clicks real
 * views and polls with waitFor until backend documents, shared preferences, dialogs or list
 * contents reach the expected state. State is read through Store paths such as Coins/uid and
 * Interactions/owner/Matches/partner, and through reflection where a value is held in a private
 * field. Setting Store.offline to true makes network calls fail, which the paging and
 * quiet-failure tests rely on.
 */
package com.bravilix.ldp_base;

import static com.bravilix.ldp_base.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import androidx.viewpager2.widget.ViewPager2;

import com.bravilix.ldp_base.fragment_match.MatchFragment;
import com.bravilix.ldp_base.fragment_meet.MeetFragment;
import com.bravilix.ldp_base.fragment_picks.PicksFragment;
import com.bravilix.ldp_base.nodejscomm.ServerEnvironment;
import com.bravilix.ldp_base.objects.*;
import com.bravilix.ldp_base.preference.PreferenceActivity;
import com.bravilix.ldp_base.profile.ProfileActivity;
import com.bravilix.ldp_base.report.ReportActivity;
import com.bravilix.ldp_base.startapp.SplashActivity;
import com.bravilix.ldp_base.util.*;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.slider.RangeSlider;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.*;

import standin.Store;

/**
 * Discovery jobs (issue 10): D1 Picks, D2 card actions, D3 Meet, D4 Preferences, D5 Match, each on
 * the real LandingPageActivity tab. Other users register through the backend's update-profile.
 */
@RunWith(RobolectricTestRunner.class)
public class DiscoveryJobsTest {
    /**
     * Maps each seeded display name to the uid that signUp returned. name() reverses it by a
     * linear search, so names must be unique within a test. JUnit builds a new instance for each
     * test, so the map starts empty every time.
     */
    private final Map<String, String> ids = new HashMap<>();

    /**
     * Runs before every test: reset first, then one splash start so the Remote Config values are
     * in the preferences before any test screen opens.
     */
    @Before
    public void setUp() {
        reset();
        // The app's start: SplashActivity copies the Remote Config parameters (both genders pay).
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).create();
        // The splash is destroyed only after do_men_pay turns true, so the copy has finished. The
        // no-credit tests depend on men paying.
        waitFor(() -> prefs().getBoolean("do_men_pay", false));
        splash.destroy();
    }

    /**
     * Seven women and two men. Only the women are shown to Adam. Each card is dismissed in turn,
     * the last one leads to the start-over dialog, and a fresh tab resumes from the stored cursor.
     */
    @Test
    public void picksCardsFollowTheQueryKeepTheCursorPauseAndStartOver() {
        List<String> order = seedWomen("Beth", "Cara", "Dana", "Emma", "Fay", "Gina", "Hope");
        seed("Adam", "male", 1990, "us");
        seed("Carl", "male", 1991, "us"); // same gender: never shown
        PicksFragment picks = tab(home("Adam"), PicksFragment.class);
        View timer = picks.getView().findViewById(R.id.llTimer);
        // Walks the cards in seed order and checks that the shown name matches the expected uid.
        for (int i = 0; i < order.size(); i++) {
            assertEquals(name(order.get(i)), text(card(picks), R.id.tvUserName));
            // The timer bar is visible on the sixth card (i == 5) and on no other card.
            assertEquals(i == 5, timer.getVisibility() == View.VISIBLE);
            if (i == 5) {
                // Advances the main looper 11 seconds before its dismiss button is pressed.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(11));
                click(picks.getView(), R.id.btnDismiss);
            }
            // From the second card on, picks_cursor holds the uid of the card on screen. The first
            // card is not checked here.
            if (i > 0) assertEquals(order.get(i), prefs().getString("picks_cursor", ""));
            // Dismisses every card but the last. With 7 cards that gives 6 dismissals, which is
            // the request count awaited below.
            if (i < order.size() - 1) click(card(picks), R.id.fabNo); // D2 dismiss
        }
        waitForRequests("fs-dismiss-profile", order.size() - 1);
        // The first logged dismissal request names the first card's uid, so requests are logged in
        // the order they were sent.
        assertTrue(Store.logged("request:fs-dismiss-profile").get(0).toString().contains(order.get(0)));
        // Dismissing the last card raises a dialog. Confirming it goes back to the first card and
        // resets the cursor to that card's uid.
        click(card(picks), R.id.fabNo);
        ok(); // at the end: start over
        assertEquals(name(order.get(0)), text(card(picks), R.id.tvUserName));
        assertEquals(order.get(0), prefs().getString("picks_cursor", ""));
        // A new Picks tab resumes after the saved cursor.
        assertEquals(name(order.get(1)), text(card(tab(home("Adam"), PicksFragment.class)), R.id.tvUserName));
    }

    /**
     * A heart on the first card and a hello on the second. Each one costs a credit and writes a
     * match document under both users.
     */
    @Test
    public void likeAndHelloWriteBothMatchesAndSpendACreditEach() {
        List<String> order = seedWomen("Beth", "Cara", "Dana");
        String adam = seed("Adam", "male", 1990, "us");
        PicksFragment picks = tab(home("Adam"), PicksFragment.class);
        waitFor(() -> prefs().getInt("credit_count", 0) == 30); // claim-new-user-credits
        for (int i = 0; i < 2; i++) {
            String her = order.get(i);
            // Iteration 0 presses the heart (a like), iteration 1 the hi button (a hello).
            click(card(picks), i == 0 ? R.id.ivHeart : R.id.ivHi);
            // The balance starts at 30, so it falls to 29 after the like and to 28 after the
            // hello.
            long left = 29 - i;
            waitFor(() -> coins(adam) == left);
            // matchIsHello is true only for the hello. The partner's copy of the match names Adam
            // as sender, so both sides were written.
            assertEquals(i == 1, match(adam, her).get("matchIsHello"));
            assertEquals(adam, match(her, adam).get("matchSenderId"));
            // Confirms the dialog shown after sending. The pager then moves on to the next woman.
            ok();
            assertEquals(name(order.get(i + 1)), text(card(picks), R.id.tvUserName));
        }
    }

    /**
     * Two gates: zero coins with men paying shows no_more_credits, and a profile marked incomplete
     * shows profile_incomplete. Neither may send anything.
     */
    @Test
    public void likeWithoutCreditsOrCompleteProfileOnlyShowsItsDialog() {
        seedWomen("Beth");
        String adam = seed("Adam", "male", 1990, "us");
        Store.setValue("Coins/" + adam, 0L); // all credits spent; not a member; men pay
        LandingPageActivity home = home("Adam");
        PicksFragment picks = tab(home, PicksFragment.class);
        click(card(picks), R.id.ivHeart);
        waitFor(() -> dialogShows(R.string.no_more_credits));
        Utilities.setSharedPrefProfileComplete(home, false);
        click(card(picks), R.id.ivHi);
        waitFor(() -> dialogShows(R.string.profile_incomplete));
        // No write-match-v2 request was logged and Adam has no match documents, so both dialogs
        // stopped the action before the backend.
        assertTrue(Store.logged("request:write-match-v2").isEmpty());
        assertTrue(Store.collection("Interactions/" + adam + "/Matches").isEmpty());
    }

    /**
     * Blocking twice, then report and profile navigation from the same card view.
     */
    @Test
    public void cardBlocksOnceReportsAndOpensTheProfile() {
        String beth = seedWomen("Beth").get(0);
        String adam = seed("Adam", "male", 1990, "us");
        LandingPageActivity home = home("Adam");
        View card = card(tab(home, PicksFragment.class));
        // Each block is confirmed and its request is awaited. The count reaches 1, then 2, so the
        // second press still sends a request.
        for (int i = 1; i <= 2; i++) {
            click(card, R.id.ivBlock);
            ok();
            waitForRequests("block-user", i);
        }
        // After the second block request the app shows already_blocked, and the Blocks entry is
        // true.
        waitFor(() -> dialogShows(R.string.already_blocked));
        assertEquals(true, Store.value("Blocks/" + adam + "/" + beth));
        click(card, R.id.ivReport);
        // Report opens ReportActivity for the card's user as a Profile object. The profile button
        // opens ProfileActivity for the same uid.
        assertStarted(home, ReportActivity.class, "report_object_id", beth, "report_object_type", "Profile");
        click(card, R.id.fabProfile);
        assertStarted(home, ProfileActivity.class, "profile_user_id", beth);
    }

    /**
     * Meet tab: sorted first page, a failing second page that is retried, pull to refresh, opening
     * a card, and a reload after the preferences return RESULT_OK.
     */
    @Test
    public void meetSortsPagesRefreshesOpensAndReloadsAfterPreferences() throws Exception {
        List<String> women = new ArrayList<>();
        // Eleven women born 1980 through 1990. Reversed, the list runs youngest first, which is
        // the order sorting by userBirthDate produces here.
        for (int i = 0; i < 11; i++) women.add(seed("Ann" + i, "female", 1980 + i, "us"));
        Collections.reverse(women); // youngest first
        seed("Adam", "male", 1990, "us");
        prefs().setString("pref_sort_by_field", "userBirthDate");
        LandingPageActivity home = home("Adam");
        MeetFragment meet = tab(home, MeetFragment.class);
        // The first page holds 10 users, so the eleventh, the oldest, needs a second page.
        waitFor(() -> meetIds(meet).size() == 10);
        assertEquals(women.subList(0, 10), meetIds(meet));
        RecyclerView grid = meet.getView().findViewById(R.id.rvList);
        // Without network the next page fails: its spinner goes and the next scroll asks again.
        Store.offline = true;
        // A large scroll reaches the list end and asks for the next page while offline, which
        // brings the server error dialog.
        grid.scrollBy(0, 100000);
        waitFor(() -> dialogShows(R.string.server_connection_error));
        assertEquals(View.GONE, meet.getView().findViewById(R.id.pbLoadingEndlessScroller).getVisibility());
        Store.offline = false;
        // Scrolling back a little and down again triggers the end-of-list check anew. The loop
        // repeats until the eleventh user arrives.
        waitFor(() -> { grid.scrollBy(0, -100); grid.scrollBy(0, 100000); return meetIds(meet).size() == 11; });
        assertEquals(women, meetIds(meet));
        // Pull to refresh brings a newly registered user.
        String zoe = seed("Zoe", "female", 2004, "us");
        // seed signed in as the new user, so Adam is signed in again before the refresh.
        signInAs("Adam");
        // SwipeRefreshLayout keeps its listener in the private field mListener. Calling onRefresh
        // on it runs the app's refresh without a swipe gesture.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(meet.getView().findViewById(R.id.srlList))).onRefresh();
        // The new user, born 2004, is the youngest, so she heads the refreshed list.
        waitFor(() -> !meetIds(meet).isEmpty() && meetIds(meet).get(0).equals(zoe));
        grid.scrollToPosition(0);
        waitFor(() -> grid.findViewHolderForAdapterPosition(0) != null);
        // The first row must be laid out before its holder exists. Clicking its card opens her
        // profile.
        click(grid.findViewHolderForAdapterPosition(0).itemView, R.id.llUserCard);
        assertStarted(home, ProfileActivity.class, "profile_user_id", zoe);
        // The FAB opens the preferences; their RESULT_OK reloads the grid, here shuffled.
        click(meet.getView(), R.id.fabPreferences);
        // Reads the started-for-result intent, which is needed later to deliver the result back to
        // it.
        Intent preferences = shadowOf(home).getNextStartedActivityForResult().intent;
        assertEquals(PreferenceActivity.class.getName(), preferences.getComponent().getClassName());
        // The sort field is changed before RESULT_OK comes back. The reload then shows the
        // shuffling_profiles toast.
        prefs().setString("pref_sort_by_field", "userId");
        shadowOf(home).receiveResult(preferences, Activity.RESULT_OK, new Intent());
        waitFor(() -> home.getString(R.string.shuffling_profiles).equals(ShadowToast.getTextOfLatestToast()));
        // Twelve users in all (the eleven plus the refreshed one). The order is shuffled, so the
        // lists are compared as sets.
        waitFor(() -> { grid.scrollBy(0, 100000); return meetIds(meet).size() == 12; });
        women.add(zoe);
        assertEquals(new HashSet<>(women), new HashSet<>(meetIds(meet)));
    }

    /**
     * Fills every PreferenceActivity control, submits, checks the saved preferences, then checks
     * that Meet returns only users within the 20–40 age range, female and in the US.
     */
    @Test
    public void preferencesAreSavedAndTheQueryReturnsOnlyWhoFits() {
        String beth = seed("Beth", "female", 1995, "us");
        seed("Cara", "female", 1970, "us"); // too old
        seed("Dana", "female", 1996, "ca"); // elsewhere
        String emma = seed("Emma", "female", 1990, "us");
        seed("Adam", "male", 1990, "us");
        signInAs("Adam");
        PreferenceActivity screen = Robolectric.buildActivity(PreferenceActivity.class).setup().get();
        ((Spinner) screen.findViewById(R.id.spinnerSortBy)).setSelection(
                ListOptions.getBrowseSortOptions(screen).indexOf(screen.getString(R.string.sort_option_age)));
        Spinner location = screen.findViewById(R.id.spinnerLocation);
        location.setSelection(((ArrayAdapter<String>) location.getAdapter()).getPosition(Utilities.getCountryDisplayName(screen, "US")));
        // Lets the spinner selection callbacks run before the other controls are set.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        ((RangeSlider) screen.findViewById(R.id.rsAgePref)).setValues(20f, 40f);
        ((RadioGroup) screen.findViewById(R.id.rgGenderPref)).check(R.id.rbWomen);
        ((CheckBox) screen.findViewById(R.id.cbIncludeIncompleteProfiles)).setChecked(true);
        // Submit finishes the screen with RESULT_OK and writes each preference.
        click(screen.getWindow().getDecorView(), R.id.btnSubmit);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        assertEquals(Arrays.asList("female", "us", "userBirthDate"), Arrays.asList(prefs().getString("pref_gender", ""),
                prefs().getString("pref_location_code", ""), prefs().getString("pref_sort_by_field", "")));
        assertEquals(20, prefs().getInt("pref_age_lower_bound", 0));
        assertEquals(40, prefs().getInt("pref_age_upper_bound", 0));
        assertTrue(prefs().getBoolean("pref_include_incomplete_profiles", false));
        MeetFragment meet = tab(home("Adam"), MeetFragment.class);
        waitFor(() -> !meetIds(meet).isEmpty());
        // Cara fails the age range and Dana the country. The two remaining users come back with
        // the one born in 1995 before the one born in 1990.
        assertEquals(Arrays.asList(beth, emma), meetIds(meet));
    }

    /**
     * Likes arriving before and during an open Match tab, the unread badge, reading on open, and
     * accepting with a heart.
     */
    @Test
    public void matchTabShowsLikesLiveCountsUnreadOpensAndAccepts() throws Exception {
        String beth = seed("Beth", "female", 1995, "us");
        String cara = seed("Cara", "female", 1996, "us");
        String adam = seed("Adam", "male", 1990, "us");
        like("Beth", "Adam", false, "Beth");
        LandingPageActivity home = home("Adam");
        MatchFragment match = tab(home, MatchFragment.class);
        // The badge counts unread likes. One like exists before the tab opens.
        waitFor(() -> row(match, "Beth") != null && badge(home) == 1);
        // This hello is written while the tab is open, so the row and a badge of 2 must arrive
        // live.
        like("Cara", "Adam", true, "Cara"); // while the tab is open
        waitFor(() -> row(match, "Cara") != null && badge(home) == 2);
        click(row(match, "Cara"), R.id.llMatch);
        assertStarted(home, ProfileActivity.class, "profile_user_id", cara);
        // Opening the row marks the match read, and the badge drops to 1.
        waitFor(() -> Boolean.TRUE.equals(match(adam, cara).get("matchIsRead")));
        assertEquals(1, badge(home));
        waitFor(() -> prefs().getInt("credit_count", 0) == 30);
        // A heart on a received like accepts it. It costs one credit, removes the row and sets
        // matchIsMatched in both documents.
        click(row(match, "Beth"), R.id.ivHeart);
        ok();
        waitFor(() -> coins(adam) == 29 && row(match, "Beth") == null);
        assertEquals(true, match(adam, beth).get("matchIsMatched"));
        assertEquals(true, match(beth, adam).get("matchIsMatched"));
    }

    /**
     * With zero coins an accept is gated. The row menu's report, block and dismiss actions work,
     * and a sender with no name can only be deleted.
     */
    @Test
    public void matchMenuAndPaidGateAndAGoneSendersRowOffersDeletion() throws Exception {
        String beth = seed("Beth", "female", 1995, "us");
        String cara = seed("Cara", "female", 1996, "us");
        String dana = seed("Dana", "female", 1997, "us");
        String adam = seed("Adam", "male", 1990, "us");
        like("Beth", "Adam", false, "Beth");
        like("Cara", "Adam", false, "Cara");
        // A null sender name makes the row show the app's default_user_name.
        like("Dana", "Adam", false, null); // a sender the app knows no name of
        Store.setValue("Coins/" + adam, 0L);
        LandingPageActivity home = home("Adam");
        MatchFragment match = tab(home, MatchFragment.class);
        String unknown = home.getString(R.string.default_user_name);
        waitFor(() -> row(match, "Beth") != null && row(match, "Cara") != null && row(match, unknown) != null);
        click(row(match, "Beth"), R.id.ivHeart);
        ok();
        waitFor(() -> dialogShows(R.string.no_more_credits));
        // The three logged requests are the three likes posted by like(). The gated heart added
        // none.
        assertEquals(3, Store.logged("request:write-match-v2").size());
        // A long press opens the same choose_action menu and starts no profile screen.
        TestSupport.longPress(row(match, "Beth").findViewById(R.id.llMatch)); // the same menu, and no profile behind it
        assertTrue(dialogShows(R.string.choose_action));
        assertNotEquals(ProfileActivity.class, nextStarted(home));
        latestDialog().dismiss();
        more(match, "Beth", 0);
        assertStarted(home, ReportActivity.class, "report_object_id", beth, "report_object_type", "Profile");
        more(match, "Beth", 1);
        ok();
        waitFor(() -> Boolean.TRUE.equals(Store.value("Blocks/" + adam + "/" + beth)));
        // Dismissing the second row deletes Adam's match document with that user and removes the
        // row.
        more(match, "Cara", 2);
        ok();
        waitFor(() -> match(adam, cara) == null && row(match, "Cara") == null);
        // A heart on the nameless sender's row shows invalid_user. Confirming it deletes that
        // match and its row.
        click(row(match, unknown), R.id.ivHeart);
        assertTrue(dialogShows(R.string.invalid_user));
        ok();
        waitFor(() -> match(adam, dana) == null && row(match, unknown) == null);
    }

    /**
     * The second Match page fails while offline and loads once back online.
     */
    @Test
    public void matchPageThatFailsIsAskedForAgain() throws Exception {
        // The first like sent is the oldest. It falls outside the first page and shows only when
        // the second page loads.
        List<String> women = Arrays.asList("Fay", "Beth", "Cara", "Dana", "Emma", "Gina"); // Fay's like is the oldest
        for (String her : women) seed(her, "female", 1995, "us");
        seed("Adam", "male", 1990, "us");
        for (String her : women) like(her, "Adam", false, her);
        MatchFragment match = tab(home("Adam"), MatchFragment.class);
        RecyclerView list = match.getView().findViewById(R.id.rvLikesYou);
        // The first page has five likes and one ad slot, six items in total.
        waitFor(() -> list.getAdapter().getItemCount() == 6); // the first page and its ad slot
        Store.offline = true;
        list.scrollBy(0, 100000);
        // The failure toast is matched by its prefix: the prompt formatted with an empty argument.
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith(context().getString(R.string.failed_to_load_match_list_prompt, "")));
        assertEquals(View.GONE, match.getView().findViewById(R.id.pbLoadingEndlessScrollerLike).getVisibility());
        Store.offline = false;
        // Repeats the back-and-down scroll until the oldest like's row appears.
        waitFor(() -> { list.scrollBy(0, -100); list.scrollBy(0, 100000); return row(match, "Fay") != null; });
    }

    /**
     * Passes if nothing throws when a tab's failing list answer arrives after the tab has been
     * removed.
     */
    @Test
    public void leavingATabBeforeItsListFailsIsQuiet() {
        seedWomen("Beth");
        seed("Adam", "male", 1990, "us");
        LandingPageActivity home = home("Adam");
        Store.offline = true;
        for (Fragment tab : new Fragment[] {new PicksFragment(), new MeetFragment(), new MatchFragment()}) {
            // The tab asks for its list as it opens; the user leaves before the answer (a failure) comes.
            home.getSupportFragmentManager().beginTransaction().add(android.R.id.content, tab).commitNow();
            home.getSupportFragmentManager().beginTransaction().remove(tab).commitNow();
            // Lets the failing answer be delivered to the detached fragment.
            waitFor(() -> true);
        }
    }

    /**
     * A holder is shown as an ad slot, then rebound to a user row. When that ad fails, the user
     * row must stay visible and keep its entry in the data.
     */
    @Test
    public void anAdSlotWhoseAdFailsTakesNoRowItsHolderNowShows() throws Exception {
        String beth = seed("Beth", "female", 1995, "us");
        String adam = seed("Adam", "male", 1990, "us");
        like("Beth", "Adam", false, "Beth");
        LandingPageActivity home = home("Adam");
        MatchFragment match = tab(home, MatchFragment.class);
        MeetFragment meet = tab(home, MeetFragment.class);
        waitFor(() -> row(match, "Beth") != null && meetIds(meet).contains(beth));
        // An empty ad_type_native makes every later ad load fail.
        prefs().setString("ad_type_native", ""); // from now on no ad loads
        RecyclerView matchList = match.getView().findViewById(R.id.rvLikesYou);
        for (RecyclerView list : new RecyclerView[] {matchList, meet.getView().findViewById(R.id.rvList)}) {
            // As in a scroll, Beth's holder shows an ad slot and is rebound to Beth before that ad fails.
            RecyclerView.ViewHolder holder = list.findViewHolderForAdapterPosition(0);
            // The list's last position is an ad slot. Binding it and then position 0 to the same
            // holder mimics a recycled view.
            list.getAdapter().bindViewHolder(holder, list.getAdapter().getItemCount() - 1);
            list.getAdapter().bindViewHolder(holder, 0);
            waitFor(() -> true);
            assertEquals(View.VISIBLE, holder.itemView.findViewById(list == matchList ? R.id.llMatchWrapper : R.id.llUserCard).getVisibility());
        }
        // The like is still in MatchFragment's model under its bilateral id, and the user is still
        // in the Meet list.
        assertNotNull(match.getMatchModel(Utilities.getBilatId(beth, adam)));
        assertTrue(meetIds(meet).contains(beth));
    }

    /** Registers a user (gender "male"/"female") through update-profile, from a phone in that country. */
    private String seed(String name, String gender, int birthYear, String country) {
        // The SIM country is set before signUp, so the registration takes that country.
        shadowOf((TelephonyManager) context().getSystemService(Context.TELEPHONY_SERVICE)).setSimCountryIso(country);
        String uid = signUp(name, gender, birthYear);
        // seed waits for the app to mark the profile complete, which follows its update-profile
        // answer. Only then is the name recorded.
        waitFor(() -> Utilities.isSharedPrefProfileComplete(context())); // the app's answer to update-profile
        ids.put(name, uid);
        return uid;
    }

    /** Women born 1995, 1996, ...; returned in the Picks order (all scores 0: ties by id, descending). */
    private List<String> seedWomen(String... names) {
        List<String> uids = new ArrayList<>();
        for (int i = 0; i < names.length; i++) uids.add(seed(names[i], "female", 1995 + i, "us"));
        // Sorts the uids descending, matching Picks' tie-break by id when all scores are 0. The
        // result is uids, not names.
        uids.sort(Comparator.reverseOrder());
        return uids;
    }

    private String name(String uid) {
        // Returns null for a uid that was not seeded in this test.
        for (Map.Entry<String, String> e : ids.entrySet()) if (e.getValue().equals(uid)) return e.getKey();
        return null;
    }

    /** Signs in; the preferences hold the gender that user's registration saved. */
    private void signInAs(String name) {
        signIn(name);
        // Copies the gender saved in the user's Users document into the user_gender preference.
        prefs().setString("user_gender", (String) Store.document("Users/" + ids.get(name)).get("userGender"));
    }

    private LandingPageActivity home(String name) {
        signInAs(name);
        // setup() runs the activity through create, start and resume.
        LandingPageActivity home = Robolectric.buildActivity(LandingPageActivity.class).setup().get();
        // Returns only once the user's Coins entry exists, so coin reads and writes after this see
        // the backend's value.
        waitFor(() -> Store.value("Coins/" + ids.get(name)) != null);
        return home;
    }

    private static SharedPrefUtil prefs() {
        // A new SharedPrefUtil over the app context on every call, so reads see whatever the app
        // last wrote.
        return new SharedPrefUtil(context());
    }

    private static Map<String, Object> match(String owner, String partner) {
        // Returns the owner's copy of the match with that partner, or whatever Store gives for a
        // missing document. Tests compare it with null.
        return Store.document("Interactions/" + owner + "/Matches/" + partner);
    }

    private static long coins(String uid) {
        Object v = Store.value("Coins/" + uid);
        // -1 for a missing or non-numeric value, so waits for 29 or similar never pass on absence.
        return v instanceof Number ? ((Number) v).longValue() : -1;
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T tab(LandingPageActivity home, Class<T> type) {
        // A one-element array lets the lambda record its find. The last matching fragment whose
        // view exists wins.
        Fragment[] found = new Fragment[1];
        waitFor(() -> {
            for (Fragment f : home.getSupportFragmentManager().getFragments())
                if (type.isInstance(f) && f.getView() != null) found[0] = f;
            return found[0] != null;
        });
        return (T) found[0];
    }

    /** The view of the card the Picks pager shows, once its user document has loaded. */
    private static View card(PicksFragment picks) {
        ViewPager2 pager = picks.getView().findViewById(R.id.vpPost);
        View[] card = new View[1];
        waitFor(() -> {
            // ViewPager2's FragmentStateAdapter tags each page fragment "f" plus its item id,
            // which equals the position here.
            Fragment f = picks.getChildFragmentManager().findFragmentByTag("f" + pager.getCurrentItem());
            card[0] = f == null ? null : f.getView();
            // The dismiss button gets its listener only once the card's user has loaded, so this
            // waits for a bound card, not just a view.
            return card[0] != null && card[0].findViewById(R.id.fabNo).hasOnClickListeners();
        });
        return card[0];
    }

    @SuppressWarnings("unchecked")
    private static List<String> meetIds(MeetFragment meet) {
        List<String> out = new ArrayList<>();
        try {
            // Reads MeetFragment's private userCardModelList. Entries without a user id are left
            // out.
            Field f = MeetFragment.class.getDeclaredField("userCardModelList");
            f.setAccessible(true);
            for (User u : (List<User>) f.get(meet)) if (u.getUserId() != null) out.add(u.getUserId());
        } catch (ReflectiveOperationException e) {
            // A missing or renamed field fails the test as an assertion.
            throw new AssertionError(e);
        }
        return out;
    }

    /** Another user's like or hello as their app sends it: write-match-v2 on the backend. */
    private void like(String from, String to, boolean hello, String senderName) throws Exception {
        // Builds the match the sender's app would send: bilateral id, sender, receiver, hello
        // flag, and a summary for each side. A null senderName yields a nameless sender.
        MatchModel m = new MatchModel(Utilities.getBilatId(ids.get(from), ids.get(to)), ids.get(from), ids.get(to), hello,
                from.toLowerCase() + "@mail.test", to.toLowerCase() + "@mail.test",
                new UserSimple(senderName, null, null, "us", 30, "female"), new UserSimple(to, null, null, "us", 35, "male"));
        JSONObject body = new JSONObject().put("jsonObjectMatch", m.toJSONObject()).put("senderId", ids.get(from));
        // Posted straight to the backend's write-like endpoint, bypassing the signed-in app. A
        // status other than 200 fails the test.
        HttpURLConnection c = (HttpURLConnection) new URL(ServerEnvironment.WRITE_LIKE_API_URL_V2).openConnection();
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "application/json");
        c.getOutputStream().write(body.toString().getBytes(StandardCharsets.UTF_8));
        assertEquals(200, c.getResponseCode());
    }

    /** The Match row showing that name, or null. */
    private static View row(MatchFragment match, String name) {
        RecyclerView list = match.getView().findViewById(R.id.rvLikesYou);
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only laid-out children with a visible llMatch are scanned. Ad rows and rows off
            // screen give null.
            if (row.findViewById(R.id.llMatch).getVisibility() == View.VISIBLE && name.equals(text(row, R.id.tvPartnerName))) return row;
        }
        return null;
    }

    private static int badge(LandingPageActivity home) {
        // Tab index 3 carries the Match badge. An absent or hidden badge counts as 0.
        BadgeDrawable badge = ((TabLayout) home.findViewById(R.id.tabMain)).getTabAt(3).getBadge();
        return badge == null || !badge.isVisible() ? 0 : badge.getNumber();
    }

    /** The row's more menu: 0 report, 1 block, 2 dismiss. */
    private static void more(MatchFragment match, String name, int which) {
        click(row(match, name), R.id.ivMore);
        ((AlertDialog) latestDialog()).getListView().performItemClick(null, which, which);
        waitFor(() -> true);
    }

    private static void assertStarted(LandingPageActivity home, Class<?> screen, String... extras) {
        // Consumes the next started intent. Extras come as key, value pairs and are compared as
        // strings.
        Intent intent = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        for (int i = 0; i < extras.length; i += 2) assertEquals(extras[i + 1], intent.getStringExtra(extras[i]));
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    private static void click(View parent, int id) {
        // Every click is followed by an always-true waitFor, so work posted by the click runs
        // before the next check.
        parent.findViewById(id).performClick();
        waitFor(() -> true);
    }

    private static Dialog latestDialog() {
        // Waits until the most recent dialog is showing, then returns it.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        return ShadowDialog.getLatestDialog();
    }

    /** Presses the positive button of the dialog on screen. */
    private static void ok() {
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);
    }

    private static boolean dialogShows(int title) {
        Dialog d = ShadowDialog.getLatestDialog();
        // Reads the AppCompat alert title view. getText is a CharSequence, hence contentEquals. No
        // showing dialog means false.
        TextView shown = d == null || !d.isShowing() ? null : d.findViewById(androidx.appcompat.R.id.alertTitle);
        return shown != null && context().getString(title).contentEquals(shown.getText());
    }
}

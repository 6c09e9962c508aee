/*
 * Checks LandingPageActivity under Robolectric: the landing shell with its tabs, drawer header,
 * credits, unread badges and consent, then each drawer entry, the launch popup that alternates a
 * notice with a rate prompt, and the crash handler. Every test resets shared state, seeds users,
 * documents and preferences through TestSupport and Store, and then opens the activity. It polls
 * with waitFor until asynchronous loads show on screen. Dialogs are driven through latest() and
 * click(), which both read the dialog ShadowDialog recorded last, so a click always targets the
 * dialog shown most recently. Started screens are read from the activity's shadow.
 */
package com.bravilix.ldp_base;

import static com.bravilix.ldp_base.TestSupport.context;
import static com.bravilix.ldp_base.TestSupport.nextStarted;
import static com.bravilix.ldp_base.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;

import com.bravilix.ldp_base.chat.ChatActivity;
import com.bravilix.ldp_base.editprofile.EditProfileActivity;
import com.bravilix.ldp_base.fragment_chat_previews.ChatPreviewFragment;
import com.bravilix.ldp_base.fragment_match.MatchFragment;
import com.bravilix.ldp_base.fragment_meet.MeetFragment;
import com.bravilix.ldp_base.fragment_picks.PicksFragment;
import com.bravilix.ldp_base.fragment_post.PostFragment;
import com.bravilix.ldp_base.membership.RulesActivity;
import com.bravilix.ldp_base.membership.SubscriptionActivity;
import com.bravilix.ldp_base.password.ChangePasswordActivity;
import com.bravilix.ldp_base.profile.ProfileActivity;
import com.bravilix.ldp_base.report.ReportActivity;
import com.bravilix.ldp_base.startapp.LoginActivity;
import com.bravilix.ldp_base.util.SharedPrefUtil;
import com.bravilix.ldp_base.verification.VerificationActivity;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.tabs.TabLayout;
import com.google.android.ump.ConsentInformation;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.Consent;
import standin.RemoteConfigParameters;
import standin.Store;

/** Home jobs (issue 9): H1 landing shell, H2 drawer menu, H3 launch popup, O5 crash handler. */
@RunWith(RobolectricTestRunner.class)
public class HomeJobsTest {

    @Before
    public void setUp() {
        // Each test seeds its own users and data, so the shared TestSupport state is reset before
        // every test to keep one test's data out of the next.
        TestSupport.reset();
    }

    @Test
    public void landingShellShowsTabsHeaderCreditsBadgesAndConsent() {
        // signUp returns the new user's uid, which is then the key for the coin value, the
        // matches, the alerts and the user document.
        String uid = TestSupport.signUp("Alice", "male", 1992);
        // The pay flag for men is set because this user signed up as male; the test then expects
        // the credits row in the drawer header to be visible.
        new SharedPrefUtil(context()).setBoolean("do_men_pay", true);
        // Twelve coins are expected to show in the header as "12 credits".
        Store.setValue("Coins/" + uid, 12L);
        // Two unread matches and one read match: the Match tab (index 3) is expected to carry a
        // badge of 2, so read matches are not counted.
        match(uid, "bob", false);
        match(uid, "carl", false);
        match(uid, "dan", true);
        // Unread counts of 3 and 4 in two chat rooms add up to the badge of 7 expected on the Chat
        // tab (index 4).
        chat(uid, "room-bob", 3);
        chat(uid, "room-eve", 4);
        // Encodes a real 8x8 PNG so the header photo can decode to a BitmapDrawable; the user
        // document refers to it only by file name, which is looked up under user_images/.
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        Store.putFile("user_images/alice.png", png.toByteArray());
        Store.mergeDocument("Users/" + uid, Collections.singletonMap("userPhoto", "alice.png"));

        LandingPageActivity activity = open();
        View header = header(activity);
        TextView name = header.findViewById(R.id.tvUserName);
        TextView credits = header.findViewById(R.id.tvCoinCount);
        ImageView photo = header.findViewById(R.id.ivUserPhoto);
        TabLayout tabs = activity.findViewById(R.id.tabMain);
        // All five conditions must hold in the same poll, because the name, credits, badges and
        // photo each arrive asynchronously and in no fixed order.
        waitFor(() -> "Alice".equals(name.getText().toString()) && credits.getText().toString().equals("12 credits")
                && badge(tabs, 3) == 2 && badge(tabs, 4) == 7 && photo.getDrawable() instanceof BitmapDrawable);
        assertEquals(View.VISIBLE, header.findViewById(R.id.llCoins).getVisibility());

        // The tab order fixed here is what gives badge() its meaning: index 3 is Match and index 4
        // is Chat.
        String[] titles = {"Picks", "Meet", "Post", "Match", "Chat"};
        assertEquals(5, tabs.getTabCount());
        for (int i = 0; i < 5; i++) assertEquals(titles[i], tabs.getTabAt(i).getText().toString());
        // Only checks that each of the five tab fragments is attached to the support fragment
        // manager, not their order or position.
        List<Class<?>> fragments = new ArrayList<>();
        for (Fragment f : activity.getSupportFragmentManager().getFragments()) fragments.add(f.getClass());
        for (Class<?> c : new Class<?>[]{PicksFragment.class, MeetFragment.class, PostFragment.class, MatchFragment.class, ChatPreviewFragment.class})
            assertTrue(c + " missing", fragments.contains(c));

        // Consent: the form showed and the status is now OBTAINED; a second visit shows no form.
        assertEquals(ConsentInformation.ConsentStatus.OBTAINED, Consent.status());
        // Consent logs are counted by exact message, so a form shown twice would make this count
        // 2.
        assertEquals(1, consentLogs("EEU consent success"));
        // A second landing visit must log "not required" once and leave the success count at 1,
        // which shows the form is not shown again once consent is OBTAINED.
        open();
        waitFor(() -> consentLogs("EEU consent not required") == 1);
        assertEquals(1, consentLogs("EEU consent success"));
    }

    @Test
    public void newUserClaimsCreditsAndSignedOutUserGoesToLogin() {
        // The free-coin parameter is set before sign-up and before the landing page opens, so the
        // claim made on first landing uses 25.
        RemoteConfigParameters.set("new_user_free_coins", "25");
        String uid = TestSupport.signUp("Bella", "female", 1995);
        LandingPageActivity activity = open();
        TextView credits = header(activity).findViewById(R.id.tvCoinCount);
        // Waits for exactly one claim request, then checks that the header and the stored coin
        // value both read 25.
        TestSupport.waitForRequests("claim-new-user-credits", 1);
        waitFor(() -> credits.getText().toString().equals("25 credits"));
        assertEquals(25L, Store.value("Coins/" + uid));

        // With no signed-in user, the landing page is expected to start LoginActivity and finish
        // itself instead of showing the shell.
        FirebaseAuth.getInstance().signOut();
        LandingPageActivity gated = open();
        assertSame(LoginActivity.class, nextStarted(gated));
        assertTrue(gated.isFinishing());
    }

    @Test
    public void drawerItemsOpenTheirScreens() {
        String uid = TestSupport.signUp("Carla", "female", 1990);
        LandingPageActivity activity = open();
        Menu menu = menu(activity);
        // The search entry is hidden for an ordinary account; it appears only for the bot account
        // in staffSearchesUserById.
        assertFalse(menu.findItem(R.id.mnuSearchUser).isVisible());
        // Each row pairs a drawer item id with the activity class that tapping it must start.
        Object[][] screens = {
                {R.id.mnuProfile, EditProfileActivity.class}, {R.id.mnuPassword, ChangePasswordActivity.class},
                {R.id.mnuAbout, AboutActivity.class}, {R.id.mnuSubscribe, SubscriptionActivity.class},
                {R.id.mnuRules, RulesActivity.class}, {R.id.mnuVerification, VerificationActivity.class},
                {R.id.mnuTranslation, TranslationSettingActivity.class}, {R.id.mnuVersionHistory, VersionHistoryActivity.class},
                {R.id.mnuReport, ReportActivity.class}};
        for (Object[] s : screens) {
            // performIdentifierAction runs the item as a tap would; flag 0 requests no special
            // handling.
            menu.performIdentifierAction((Integer) s[0], 0);
            // peekNextStartedActivity reads the intent without taking it off the queue, so
            // nextStarted can still check its class afterwards.
            Intent intent = shadowOf(activity).peekNextStartedActivity();
            assertSame(s[1], nextStarted(activity));
            // Only the edit-profile screen is checked for the user_id extra, which must be the
            // signed-in uid.
            if (s[1] == EditProfileActivity.class) assertEquals(uid, intent.getStringExtra("user_id"));
        }
        // Each row pairs a link item with the string resource holding its URL; the expected intent
        // is an ACTION_VIEW whose data is that URL.
        Object[][] links = {
                {R.id.mnuTerms, R.string.url_terms}, {R.id.mnuPrivacy, R.string.url_privacy},
                {R.id.mnuCommunityGuidelines, R.string.url_community_guidelines}, {R.id.mnuDatingSafetyTips, R.string.url_dating_safety_tips}};
        for (Object[] l : links) {
            menu.performIdentifierAction((Integer) l[0], 0);
            // getNextStartedActivity consumes the intent here, so the next link's check does not
            // see this one.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, intent.getAction());
            assertEquals(context().getString((Integer) l[1]), intent.getDataString());
        }

        // Logout asks for confirmation first; only the positive button signs out, opens Login and
        // finishes the landing page.
        menu.performIdentifierAction(R.id.mnuLogout, 0);
        click(AlertDialog.BUTTON_POSITIVE);
        assertNull(FirebaseAuth.getInstance().getCurrentUser());
        assertSame(LoginActivity.class, nextStarted(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void unsubscribeDeletesAccountAndProfile() {
        String uid = TestSupport.signUp("Dora", "female", 1991);
        LandingPageActivity activity = open();
        // Unsubscribing also asks for confirmation; confirming sends one delete-profile request.
        menu(activity).performIdentifierAction(R.id.mnuUnsubscribe, 0);
        click(AlertDialog.BUTTON_POSITIVE);
        TestSupport.waitForRequests("delete-profile", 1);
        // The success dialog's title is the signal that deletion finished, so the assertions below
        // run only after the request completed.
        waitFor(() -> activity.getString(R.string.successfully_unsubscribed).equals(title(latest())));
        assertNull(Store.document("Users/" + uid));
        assertNull(Store.account("dora@mail.test"));
        // The logged request body must contain the uid, which ties the deletion to this user.
        assertTrue(Store.logged("request:delete-profile").get(0).toString().contains(uid));
        // A second positive click dismisses the success dialog, which leads to Login.
        click(AlertDialog.BUTTON_POSITIVE);
        assertSame(LoginActivity.class, nextStarted(activity));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void staffSearchesUserById() {
        // The account is created with the uid from the bot_user_id resource, and the test expects
        // the search entry to become visible for that account only after a wait.
        String bot = context().getString(R.string.bot_user_id);
        Store.putAccount("bot@mail.test", map("uid", bot, "email", "bot@mail.test", "password", "secret12",
                "provider", "password", "emailVerified", true));
        TestSupport.signIn("Bot");
        LandingPageActivity activity = open();
        Menu menu = menu(activity);
        waitFor(() -> menu.findItem(R.id.mnuSearchUser).isVisible());
        menu.performIdentifierAction(R.id.mnuSearchUser, 0);
        ((EditText) ((ViewGroup) latest().findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("  someUser42 ");
        click(AlertDialog.BUTTON_POSITIVE);
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        assertSame(ProfileActivity.class, nextStarted(activity));
        assertEquals("someUser42", intent.getStringExtra("profile_user_id"));
    }

    @Test
    public void launchPopupNoticeThenRatePrompt() {
        TestSupport.signUp("Emma", "female", 1993);
        SharedPreferences prefs = prefs();
        // Launches one and two each show the important notice and raise pref_rate_counter to the
        // launch number.
        for (int launch = 1; launch <= 2; launch++) {
            open();
            assertEquals(context().getString(R.string.important_notice), title(latest()));
            assertEquals(launch, prefs.getInt("pref_rate_counter", 0));
        }
        // On the third launch the counter has reached 2, so "welcome back" is shown and the
        // counter is reset to 0.
        LandingPageActivity third = open();
        assertEquals(context().getString(R.string.welcome_back), title(latest()));
        assertEquals(0, prefs.getInt("pref_rate_counter", -1));
        // Positive on "welcome back" leads to the rate prompt; has_rated stays false until that
        // prompt is accepted too.
        click(AlertDialog.BUTTON_POSITIVE);
        assertEquals(context().getString(R.string.rate_datepal), title(latest()));
        assertFalse(prefs.getBoolean("has_rated", false));
        click(AlertDialog.BUTTON_POSITIVE);
        assertTrue(prefs.getBoolean("has_rated", false));
        Intent store = shadowOf(third).getNextStartedActivity();
        // Accepting the rate prompt opens the store page built from the package_name resource.
        assertEquals("market://details?id=" + context().getString(R.string.package_name), store.getDataString());

        // Rated: only the notice from now on, and the counter keeps rising past 2.
        prefs.edit().putInt("pref_rate_counter", 2).commit();
        open();
        assertEquals(context().getString(R.string.important_notice), title(latest()));
        assertEquals(3, prefs.getInt("pref_rate_counter", 0));
    }

    @Test
    public void launchPopupNoOffersChatWithBot() {
        String uid = TestSupport.signUp("Fiona", "female", 1994);
        // A counter of 2 makes this open the third launch, so "welcome back" is shown first.
        prefs().edit().putInt("pref_rate_counter", 2).commit();
        LandingPageActivity activity = open();
        // Declining still sets has_rated, so the rate prompt is not offered again, and it leads to
        // "tell us more".
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(prefs().getBoolean("has_rated", false));
        assertEquals(context().getString(R.string.tell_us_more), title(latest()));
        click(AlertDialog.BUTTON_POSITIVE);
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        assertSame(ChatActivity.class, nextStarted(activity));
        assertEquals(uid, intent.getStringExtra("user_id"));
        // Accepting opens a chat between the signed-in user and the bot id from resources.
        assertEquals(context().getString(R.string.bot_user_id), intent.getStringExtra("partner_id"));
    }

    @Test
    public void crashHandlerLogsAndHandsOn() throws Exception {
        // The previous default handler is saved and restored in finally, so the recording handler
        // set below cannot leak into other tests.
        Thread.UncaughtExceptionHandler original = Thread.getDefaultUncaughtExceptionHandler();
        List<Throwable> handedOn = new ArrayList<>();
        // The lambda stands for the handler that was in place before the app's screens installed
        // theirs; it records each throwable passed on to it.
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> handedOn.add(e));
        try {
            open();                                                           // signed out: installs it, then Login
            Robolectric.buildActivity(AboutActivity.class).setup();           // a second screen installs another
            RuntimeException crash = new IllegalStateException("boom");
            // The crash is thrown on a separate named thread, so it reaches the default uncaught
            // handler rather than failing the test thread.
            Thread thread = new Thread(() -> { throw crash; }, "worker");
            thread.start();
            // join makes the handler run to completion before the assertions read handedOn and the
            // logs.
            thread.join();
            // Exactly one hand-on is expected even though two screens installed a handler, so
            // installing again must not make the earlier handler run twice.
            assertEquals(1, handedOn.size());
            assertSame(crash, handedOn.get(0));
            // The first log under the ExceptionHandler tag must carry the same throwable and name
            // the thread in its message.
            ShadowLog.LogItem logged = ShadowLog.getLogsForTag("ExceptionHandler").get(0);
            assertSame(crash, logged.throwable);
            assertTrue(logged.msg.contains("worker"));
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(original);
        }
    }

    // ---- helpers ----

    private static LandingPageActivity open() {
        // setup takes the activity through create, start and resume.
        LandingPageActivity activity = Robolectric.buildActivity(LandingPageActivity.class).setup().get();
        // A condition that is already true gives waitFor a single pass, used to let queued work
        // run before the activity is returned.
        waitFor(() -> true);
        return activity;
    }

    private static void match(String me, String from, boolean read) {
        // The document id is the sender's id, and matchId joins sender and recipient with an
        // underscore; the read flag decides whether the match counts toward the Match badge.
        Store.setDocument("Interactions/" + me + "/Matches/" + from, map("matchId", from + "_" + me, "matchSenderId", from,
                "matchRecipientId", me, "matchSenderName", from, "matchIsMatched", false, "matchIsHello", false,
                "matchIsRead", read, "matchEventTime", new Date()));
    }

    private static void chat(String me, String room, long unread) {
        // substring(5) drops the five-character "room-" prefix, so a room id "room-xyz" gives
        // partner id and name "xyz"; unreadCount feeds the Chat badge.
        Store.setDocument("Alerts/" + me + "/Alert_Chats/" + room, map("chatroomId", room, "partnerId", room.substring(5),
                "partnerName", room.substring(5), "lastMessage", "hello from " + room, "lastMessageType", "message_type_text",
                "lastMessageTime", new Date(), "unreadCount", unread));
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Arguments are read as key/value pairs; an odd count throws
        // ArrayIndexOutOfBoundsException, a non-String key throws ClassCastException, and a
        // repeated key keeps its last value while LinkedHashMap keeps first-insertion order.
        for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    private static View header(LandingPageActivity a) {
        // Header index 0 is the only header read here; it holds the name, credits row and photo
        // views.
        return ((NavigationView) a.findViewById(R.id.nvBrowse)).getHeaderView(0);
    }

    private static Menu menu(LandingPageActivity a) {
        return ((NavigationView) a.findViewById(R.id.nvBrowse)).getMenu();
    }

    private static SharedPreferences prefs() {
        // Mode 0 is MODE_PRIVATE; the file name comes from a resource, so it matches the
        // preferences the app writes.
        return context().getSharedPreferences(context().getString(R.string.shared_preference_name), 0);
    }

    private static int badge(TabLayout tabs, int index) {
        BadgeDrawable b = tabs.getTabAt(index).getBadge();
        // A missing or hidden badge counts as 0, so a tab with nothing unread compares equal to 0
        // rather than failing on null.
        return b == null || !b.isVisible() ? 0 : b.getNumber();
    }

    private static long consentLogs(String message) {
        // Counts exact message matches under that log tag; a message that merely contains the text
        // is not counted.
        return ShadowLog.getLogsForTag("EEUConsentUtil.java").stream().filter(l -> message.equals(l.msg)).count();
    }

    private static AlertDialog latest() {
        // Returns the last dialog Robolectric recorded, even if it has since been dismissed, or
        // null if none was shown.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String title(AlertDialog dialog) {
        TextView t = dialog.findViewById(androidx.appcompat.R.id.alertTitle);
        // Returns null when the dialog has no title view, so title comparisons fail through
        // assertEquals rather than a NullPointerException.
        return t == null ? null : t.getText().toString();
    }

    private static void click(int button) {
        // The latest dialog must have the requested button, or getButton returns null here;
        // waitFor then lets the click's effects run.
        latest().getButton(button).performClick();
        waitFor(() -> true);
    }
}

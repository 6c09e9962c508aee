/*
 * Tests the membership features: the plan prices and an unpaid subscription attempt, the landing
 * page's check that clears a stale membership, the rules screen and credits earned from a rewarded
 * ad, the paid gate in BillingUtil.runOnPaid, and which ads a non-member or a member sees. Each
 * test resets shared state, writes preferences through config() and seeds users with
 * TestSupport.signUp and Store. It then reads the screens, the latest dialog and the Store request
 * log. The public helpers are also usable from other tests; press and idle advance the main
 * looper's simulated clock, so posted clicks and delayed callbacks run.
 */
package com.bravilix.ldp_base;

import static com.bravilix.ldp_base.TestSupport.nextStarted;
import static com.bravilix.ldp_base.TestSupport.signUp;
import static com.bravilix.ldp_base.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilix.ldp_base.fragment_meet.MeetFragment;
import com.bravilix.ldp_base.membership.RulesActivity;
import com.bravilix.ldp_base.objects.RewardedAdObject;
import com.bravilix.ldp_base.membership.SubscriptionActivity;
import com.bravilix.ldp_base.profile.ProfileActivity;
import com.bravilix.ldp_base.util.AdsUtil;
import com.bravilix.ldp_base.util.BillingUtil;
import com.bravilix.ldp_base.util.SharedPrefUtil;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdView;
import com.google.android.material.navigation.NavigationView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Collections;

import standin.RemoteConfigParameters;
import standin.Store;

/** Issue 14, jobs M1-M4 (the paid purchase: com.android.billingclient.api.PaidMembershipTest). */
@RunWith(RobolectricTestRunner.class)
public class MembershipJobsTest {
    /** Another user's profile: banner, interstitial on back, app-open ad, the like button. */
    public static Intent profile(String userId) {
        // ProfileActivity is opened for the user passed under the profile_user_id extra.
        return new Intent(TestSupport.context(), ProfileActivity.class).putExtra("profile_user_id", userId);
    }

    @Before
    public void setUp() {
        // Each test seeds its own users and preferences, so the shared TestSupport state is reset
        // before every test.
        TestSupport.reset();
    }

    /** Preferences as SplashActivity stores the parameters: both genders pay (ad unit ids: the dummy id). */
    public static void config(Object... keysAndValues) {
        // Both pay flags are written before the pairs, so a pair such as "do_women_pay", false
        // overrides them.
        SharedPrefUtil prefs = new SharedPrefUtil(TestSupport.context());
        prefs.setBoolean("do_women_pay", true);
        prefs.setBoolean("do_men_pay", true);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            // Values are dispatched by type: Boolean and Integer go to their setters and anything
            // else is cast to String, so a Long value throws ClassCastException.
            if (v instanceof Boolean) prefs.setBoolean((String) keysAndValues[i], (Boolean) v);
            else if (v instanceof Integer) prefs.setInt((String) keysAndValues[i], (Integer) v);
            else prefs.setString((String) keysAndValues[i], (String) v);
        }
    }

    public static String text(Activity a, int id) {
        // The id must name a TextView present in the activity, or this throws instead of returning
        // text.
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    public static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The dialog hands a button click on through the main looper. */
    public static void press(int which) {
        dialog().getButton(which).performClick();
        // idle(0) runs tasks that are already due without advancing the clock, which is where the
        // dialog delivers the click.
        idle(0);
    }

    public static boolean isMember() {
        // Reads the same is_member flag config() writes; false when it was never set.
        return new SharedPrefUtil(TestSupport.context()).getBoolean("is_member", false);
    }

    public static void idle(long ms) {
        // idleFor advances the main looper's clock by ms and runs each task that falls due on the
        // way.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // ---- M1 ----

    @Test
    public void subscriptionShowsThePlansAndAnUnpaidFlowGrantsNothing() {
        signUp("Mia", "female", 1995);
        config();
        SubscriptionActivity a = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        // The long plan's total is the last price filled, so waiting on it means the whole
        // catalogue has loaded.
        waitFor(() -> text(a, R.id.tvSubscriptionLongPriceTotal).length() > 0);
        // catalogue: gold-1mo 9.99/P1M, gold-3mo 23.97/P3M, gold-6mo 35.94/P6M (USD)
        assertEquals("$10\n/mo", text(a, R.id.tvSubscriptionShortPrice));
        assertEquals("$8\n/mo", text(a, R.id.tvSubscriptionMediumPrice));
        assertEquals("Total $24", text(a, R.id.tvSubscriptionMediumPriceTotal));
        assertEquals("$6\n/mo", text(a, R.id.tvSubscriptionLongPrice));
        assertEquals("Total $36", text(a, R.id.tvSubscriptionLongPriceTotal));
        assertEquals("$10/mo", text(a, R.id.tvSubscriptionLongPriceOriginal));
        assertTrue(text(a, R.id.tvSubscriptionMediumPriceSaving).contains("Save 20%"));
        assertTrue(text(a, R.id.tvSubscriptionLongPriceSaving).contains("Save 40%"));

        // Selecting the long plan must leave its saving label visible.
        a.findViewById(R.id.mcvSubscriptionLong).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvSubscriptionLongPriceSaving).getVisibility());
        a.findViewById(R.id.btnSubscribe).performClick();
        // 500 ms of simulated time lets the purchase flow start and come back cancelled before the
        // checks.
        idle(500);
        // the flow is launched (no "Invalid selection" toast) and cancelled: no membership, the screen stays
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(isMember());
        assertFalse(a.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
        // A cancelled flow must send no set-premier-member request and show no dialog.
        assertTrue(Store.logged("request:set-premier-member").isEmpty());
    }

    @Test
    public void landingPageMembershipCheckStoresNotMember() {
        String uid = signUp("Leo", "male", 1990);
        // a membership remembered from before, with no purchase behind it any more
        config("is_member", true);
        Store.mergeDocument("Users/" + uid, Collections.singletonMap("userIsPremier", true));
        // With no purchase behind the stored flag, the landing page is expected to clear
        // is_member, write userIsPremier false, and log a request carrying isPremierMember false.
        LandingPageActivity a = Robolectric.buildActivity(LandingPageActivity.class).setup().get();
        idle(200);
        waitFor(() -> !isMember() && Boolean.FALSE.equals(Store.document("Users/" + uid).get("userIsPremier")));
        assertTrue(((String) Store.logged("request:set-premier-member").get(0)).contains("\"isPremierMember\":false"));
        View header = ((NavigationView) a.findViewById(R.id.nvBrowse)).getHeaderView(0);
        // Once membership is cleared, the header shows the credits row and hides the premier row.
        waitFor(() -> header.findViewById(R.id.llCoins).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, header.findViewById(R.id.llPremier).getVisibility());
    }

    // ---- M2 ----

    @Test
    public void rulesShowTheCreditsAndAWatchedAdEarnsMore() {
        String uid = signUp("Liam", "male", 1992);
        // The reward increment is set both in preferences and in remote config, so the test holds
        // whichever of the two the screen reads.
        config("new_user_free_coins", 25, "reward_coin_increment", 3);
        RemoteConfigParameters.set("reward_coin_increment", "3");
        // Five stored coins plus the reward of 3 give the 8 expected after one watched ad, in the
        // text, in Store and in the credit_count preference.
        Store.setValue("Coins/" + uid, 5L);
        RulesActivity a = Robolectric.buildActivity(RulesActivity.class).setup().get();
        waitFor(() -> text(a, R.id.tvCoinCount).equals("You have 5 credits left"));
        assertEquals("As a new user, you are awarded 25 credits to start.", text(a, R.id.tvNewUserRule));
        assertEquals("You can earn 3 credits every time you watch a rewarded ad.", text(a, R.id.tvRewardRule));
        assertEquals(View.GONE, a.findViewById(R.id.pbLoading).getVisibility());

        a.findViewById(R.id.btnWatchAd).performClick();
        waitFor(() -> text(a, R.id.tvCoinCount).equals("You have 8 credits left"));
        assertEquals(8L, Store.value("Coins/" + uid));
        assertEquals(8, new SharedPrefUtil(a).getInt("credit_count", 0));
        assertTrue(((String) Store.logged("request:reward-credit").get(0)).contains(uid));

        // The rules screen also leads to the subscription screen.
        a.findViewById(R.id.btnSubscribe).performClick();
        assertEquals(SubscriptionActivity.class, nextStarted(a));
    }

    // ---- M3 ----

    /** Taps like on the user's profile: the like goes through BillingUtil.runOnPaid. */
    private static ProfileActivity like(String partnerId) {
        // The count before the tap lets the wait tell a new like request apart from earlier ones.
        int before = Store.logged("request:write-match-v2").size();
        // The dialog shown before the tap is kept so that a new prompt is detected as a different
        // object; the wait ends on either outcome, a like request or a new dialog.
        Dialog shown = ShadowDialog.getLatestDialog();
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, profile(partnerId)).setup().get();
        waitFor(() -> text(p, R.id.tvUserName).length() > 0);
        p.findViewById(R.id.ivLike).performClick();
        waitFor(() -> Store.logged("request:write-match-v2").size() > before || ShadowDialog.getLatestDialog() != shown);
        return p;
    }

    private static int likes() {
        return Store.logged("request:write-match-v2").size();
    }

    @Test
    public void thePaidGateRunsTheActionForCreditsMembersAndExemptGenders() {
        String ann = signUp("Ann", "male", 1994), ben = signUp("Ben", "male", 1993), cal = signUp("Cal", "male", 1992);
        signUp("Eve", "female", 1996);
        // the gender registration stored; both genders pay
        config("user_gender", "female", "credit_count", 3);
        // Each like targets a different user, so each case that passes the gate adds exactly one
        // write-match-v2 request: 1 with credits, 2 as a member with no credits, and 3 when women
        // no longer pay.
        like(ann);
        waitFor(() -> likes() >= 1);
        assertEquals("credits > 0", 1, likes());
        SharedPrefUtil prefs = new SharedPrefUtil(TestSupport.context());
        prefs.setInt("credit_count", 0);
        prefs.setBoolean("is_member", true);
        like(ben);
        waitFor(() -> likes() >= 2);
        assertEquals("member", 2, likes());
        prefs.setBoolean("is_member", false);
        prefs.setBoolean("do_women_pay", false);
        like(cal);
        waitFor(() -> likes() >= 3);
        assertEquals("women do not pay", 3, likes());
    }

    @Test
    public void withoutCreditsTheGatePromptsInsteadOfRunning() {
        String ann = signUp("Ann", "male", 1994);
        signUp("Eve", "female", 1996);
        // With 0 credits, no membership and women paying, the gate shows a prompt with Subscribe,
        // Rules and Cancel instead of running the like.
        config("user_gender", "female", "credit_count", 0);
        ProfileActivity p = like(ann);
        AlertDialog d = dialog();
        assertEquals("Subscribe", d.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Rules", d.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        assertEquals("Cancel", d.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
        press(DialogInterface.BUTTON_NEUTRAL);
        assertEquals(RulesActivity.class, nextStarted(p));

        // Each tap shows a fresh prompt, so the wait needs a dialog object different from the
        // first one.
        p.findViewById(R.id.ivLike).performClick();
        waitFor(() -> dialog() != d && dialog().isShowing());
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals(SubscriptionActivity.class, nextStarted(p));

        p.findViewById(R.id.ivLike).performClick();
        waitFor(() -> dialog().isShowing());
        // Cancel must hide the loading view again and send no like.
        press(DialogInterface.BUTTON_NEGATIVE);
        idle(100);
        assertEquals(View.GONE, p.findViewById(R.id.pbLoading).getVisibility());
        assertEquals(0, likes());

        // with a loaded rewarded ad (ChatActivity passes one) the neutral button watches it: a credit is earned
        RewardedAdObject rewarded = new RewardedAdObject();
        // The rewarded ad is loaded into its holder first; the 100 ms idle lets the load callback
        // finish before the gate checks it.
        AdsUtil.loadRewarded(p, AdsUtil.getAdUnitId(p, "ad_type_rewarded"), rewarded, null);
        idle(100);
        boolean[] ran = {false};
        // With a loaded ad the neutral button reads "Watch ad"; watching logs one reward-credit
        // request, while the gated action itself still does not run.
        BillingUtil.runOnPaid(p, () -> ran[0] = true, rewarded, null);
        assertEquals("Watch ad", dialog().getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        press(DialogInterface.BUTTON_NEUTRAL);
        waitFor(() -> Store.logged("request:reward-credit").size() == 1);
        assertFalse(ran[0]);
    }

    // ---- M4 ----

    private static long lastInterstitial() {
        // Reads the time of the last interstitial from the ldp_base_prefs file; 0 means none was
        // ever shown.
        return TestSupport.context().getSharedPreferences("ldp_base_prefs", 0).getLong("last_interstitial_showed", 0);
    }

    /** Opens the profile, leaves and returns, goes back: the app-open ad before/after the return, the banner. */
    private static Object[] visitProfile(String partnerId) throws ReflectiveOperationException {
        // The private appOpenAd field is declared on AppOpenAdActivity, and reading it from a
        // ProfileActivity works because ProfileActivity is used as an instance of that class.
        Field ad = AppOpenAdActivity.class.getDeclaredField("appOpenAd");
        ad.setAccessible(true);
        ActivityController<ProfileActivity> c = Robolectric.buildActivity(ProfileActivity.class, profile(partnerId)).setup();
        waitFor(() -> text(c.get(), R.id.tvUserName).length() > 0);
        Object loaded = ad.get(c.get());
        // pause, stop, restart, start, resume acts out leaving the screen and coming back, when
        // the app-open ad is expected to show and the next one to load.
        c.pause().stop().restart().start().resume();
        idle(100);
        // Holds the ad before the return, the ad after the return and the banner container; all
        // are read before back is pressed.
        Object[] out = {loaded, ad.get(c.get()), c.get().findViewById(R.id.clBanner)};
        // Back is where the interstitial is expected, subject to the five-minute gap.
        c.get().onBackPressed();
        idle(100);
        return out;
    }

    @Test
    public void aNonMemberSeesBannerInterstitialNativeRowsAndAppOpenAds() throws Exception {
        String ann = signUp("Ann", "female", 1994), bea = signUp("Bea", "female", 1995);
        signUp("Max", "male", 1990);
        config();
        // The start time bounds the interstitial timestamp from below, so a value left over from
        // before this test fails the check.
        long start = System.currentTimeMillis();
        Object[] first = visitProfile(ann);
        ViewGroup banner = (ViewGroup) first[2];
        assertTrue("banner", banner.getVisibility() == View.VISIBLE && banner.getChildAt(0) instanceof AdView);
        assertNotNull("app-open ad loaded", first[0]);
        assertTrue("app-open ad shown on return, the next one loaded", first[1] != null && first[1] != first[0]);
        long shown = lastInterstitial();
        assertTrue("interstitial on back", shown >= start && shown <= System.currentTimeMillis());

        visitProfile(bea);
        // A second visit within five minutes must leave the stored timestamp unchanged.
        assertEquals("none again within five minutes", shown, lastInterstitial());
        // Backdating by 6 * 60 * 1000 = 360000 ms puts the last interstitial past the five-minute
        // gap.
        TestSupport.context().getSharedPreferences("ldp_base_prefs", 0).edit()
                .putLong("last_interstitial_showed", System.currentTimeMillis() - 6 * 60 * 1000).commit();
        long later = System.currentTimeMillis();
        visitProfile(ann);
        assertTrue("again after six minutes", lastInterstitial() >= later);

        // native ad rows: the Meet tab lists Ann and Bea, then an ad row
        LandingPageActivity l = Robolectric.buildActivity(LandingPageActivity.class).setup().get();
        RecyclerView[] list = {null};
        waitFor(() -> {
            // The fragment is searched on every poll because its view may not exist yet on the
            // first checks.
            for (Fragment f : l.getSupportFragmentManager().getFragments())
                if (f instanceof MeetFragment) list[0] = f.getView().findViewById(R.id.rvList);
            return list[0] != null && list[0].getAdapter().getItemCount() >= 3;
        });
        // Idling lets the list lay out, since findViewHolderForAdapterPosition returns null for
        // rows that are not bound.
        idle(100);
        String rows = "";
        for (int i = 0; i < 3; i++) {
            View row = list[0].findViewHolderForAdapterPosition(i).itemView;
            TemplateView adRow = row.findViewById(R.id.templateViewUserCard);
            // An ad row is read from the template's first child; a user row is read from its name
            // field.
            rows += (adRow.getVisibility() == View.VISIBLE ? ((TextView) adRow.getChildAt(0)).getText()
                    : ((TextView) row.findViewById(R.id.tvUserName)).getText()) + ";";
        }
        assertTrue(rows, rows.equals("Ann;Bea;Stand-in ad;") || rows.equals("Bea;Ann;Stand-in ad;"));
    }

    /** Back on one profile twice, six minutes apart: each back shows an interstitial that was not shown before. */
    @Test
    public void aLaterInterstitialOnTheSameScreenIsANewAd() {
        String ann = signUp("Ann", "female", 1994);
        signUp("Max", "male", 1990);
        config();
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, profile(ann)).setup().get();
        waitFor(() -> text(p, R.id.tvUserName).length() > 0);
        // Backdating before each back makes both presses pass the five-minute gap on the same
        // screen.
        for (int i = 0; i < 2; i++) {
            TestSupport.context().getSharedPreferences("ldp_base_prefs", 0).edit()
                    .putLong("last_interstitial_showed", System.currentTimeMillis() - 6 * 60 * 1000).commit();
            p.onBackPressed();
            idle(100);
        }
        // No failed show and two dismissals under the "TAG" log tag mean each back showed a new
        // ad.
        assertEquals(0, ShadowLog.getLogsForTag("TAG").stream().filter(l -> l.msg.equals("The ad failed to show.")).count());
        assertEquals(2, ShadowLog.getLogsForTag("TAG").stream().filter(l -> l.msg.equals("The ad was dismissed.")).count());
    }

    @Test
    public void aMemberSeesNoBannerInterstitialOrAppOpenAd() throws Exception {
        String ann = signUp("Ann", "female", 1994);
        signUp("Max", "male", 1990);
        config("is_member", true);
        Object[] visit = visitProfile(ann);
        // A member's banner container stays empty, no app-open ad is loaded before or after the
        // return, and the interstitial time is never written.
        assertEquals(0, ((ViewGroup) visit[2]).getChildCount());
        assertNull(visit[0]);
        assertNull(visit[1]);
        assertEquals(0, lastInterstitial());
    }
}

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
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilix.ldp_base.membership.RulesActivity;
import com.bravilix.ldp_base.membership.SubscriptionActivity;
import com.bravilix.ldp_base.profile.ProfileActivity;
import com.bravilix.ldp_base.util.SharedPrefUtil;
import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import standin.RemoteConfigParameters;
import standin.Store;

/** Issue 14: membership, credit and ad jobs M1-M4 (the paid purchase is in billingclient's PaidMembershipTest). */
@RunWith(RobolectricTestRunner.class)
public class MembershipJobsTest {
    @Before
    public void setUp() {
        TestSupport.reset();
    }

    /** The parameters as SplashActivity copies them into the preferences: both genders pay. */
    static void config(Object... keysAndValues) {
        SharedPrefUtil prefs = new SharedPrefUtil(TestSupport.context());
        prefs.setBoolean("do_women_pay", true);
        prefs.setBoolean("do_men_pay", true);
        prefs.setString("ad_type_banner", RemoteConfigParameters.get("ad_unit_id_banner"));
        prefs.setString("ad_type_interstitial", RemoteConfigParameters.get("ad_unit_id_interstitial"));
        prefs.setString("ad_type_native", RemoteConfigParameters.get("ad_unit_id_native"));
        prefs.setString("ad_type_app_open", RemoteConfigParameters.get("ad_unit_id_app_open"));
        prefs.setString("ad_type_rewarded", RemoteConfigParameters.get("ad_unit_id_rewarded"));
        for (int i = 0; i < keysAndValues.length; i += 2) {
            Object v = keysAndValues[i + 1];
            if (v instanceof Boolean) prefs.setBoolean((String) keysAndValues[i], (Boolean) v);
            else if (v instanceof Integer) prefs.setInt((String) keysAndValues[i], (Integer) v);
            else prefs.setString((String) keysAndValues[i], (String) v);
        }
    }

    static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static boolean isMember() {
        return new SharedPrefUtil(TestSupport.context()).getBoolean("is_member", false);
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    // ---- M1 ----

    @Test
    public void subscriptionShowsThePlansAndAnUnpaidFlowGrantsNothing() {
        signUp("Mia", "female", 1995);
        config();
        SubscriptionActivity a = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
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
        assertNull(ShadowDialog.getLatestDialog());

        a.findViewById(R.id.mcvSubscriptionLong).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.tvSubscriptionLongPriceSaving).getVisibility());
        a.findViewById(R.id.btnSubscribe).performClick();
        idle(500);
        // the flow was cancelled: no toast about the selection, no membership, the screen stays
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(isMember());
        assertFalse(a.isFinishing());
        assertNull(ShadowDialog.getLatestDialog());
        assertTrue(Store.logged("request:set-premier-member").isEmpty());
    }

    @Test
    public void landingPageMembershipCheckStoresNotMember() {
        String uid = signUp("Leo", "male", 1990);
        // a membership remembered from before, with no purchase behind it any more
        config("is_member", true);
        Store.mergeDocument("Users/" + uid, java.util.Collections.singletonMap("userIsPremier", true));
        LandingPageActivity a = Robolectric.buildActivity(LandingPageActivity.class).setup().get();
        idle(200);
        waitFor(() -> !isMember() && Boolean.FALSE.equals(Store.document("Users/" + uid).get("userIsPremier")));
        assertTrue(((String) Store.logged("request:set-premier-member").get(0)).contains("\"isPremierMember\":false"));
        View header = ((com.google.android.material.navigation.NavigationView) a.findViewById(R.id.nvBrowse)).getHeaderView(0);
        waitFor(() -> header.findViewById(R.id.llCoins).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, header.findViewById(R.id.llPremier).getVisibility());
    }

    // ---- M2 ----

    @Test
    public void rulesShowTheCreditsAndAWatchedAdEarnsMore() {
        String uid = signUp("Liam", "male", 1992);
        config("new_user_free_coins", 25, "reward_coin_increment", 3);
        RemoteConfigParameters.set("reward_coin_increment", "3");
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

        a.findViewById(R.id.btnSubscribe).performClick();
        assertEquals(SubscriptionActivity.class, nextStarted(a));
    }

    @Test
    public void watchingBeforeAnAdHasLoadedEarnsNothing() {
        signUp("Noah", "male", 1991);
        // an absent ad unit parameter is stored as "" by SplashActivity: the rewarded ad never loads
        config("ad_type_rewarded", "");
        RulesActivity a = Robolectric.buildActivity(RulesActivity.class).setup().get();
        waitFor(() -> text(a, R.id.tvCoinCount).length() > 0);
        a.findViewById(R.id.btnWatchAd).performClick();
        idle(500);
        assertEquals("Ad has not been loaded yet - please try again in a moment", ShadowToast.getTextOfLatestToast());
        assertTrue(Store.logged("request:reward-credit").isEmpty());
    }
}

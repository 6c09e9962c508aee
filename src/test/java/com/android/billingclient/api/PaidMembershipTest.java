package com.android.billingclient.api;

import static com.bravilix.ldp_base.MembershipJobsTest.config;
import static com.bravilix.ldp_base.MembershipJobsTest.dialog;
import static com.bravilix.ldp_base.MembershipJobsTest.idle;
import static com.bravilix.ldp_base.MembershipJobsTest.isMember;
import static com.bravilix.ldp_base.MembershipJobsTest.press;
import static com.bravilix.ldp_base.MembershipJobsTest.profile;
import static com.bravilix.ldp_base.MembershipJobsTest.text;
import static com.bravilix.ldp_base.TestSupport.signUp;
import static com.bravilix.ldp_base.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.bravilix.ldp_base.LandingPageActivity;
import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.TestSupport;
import com.bravilix.ldp_base.membership.SubscriptionActivity;
import com.bravilix.ldp_base.profile.ProfileActivity;
import com.google.android.material.navigation.NavigationView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.Store;

/** Issue 14, M1 paid: only this test code makes the billing stand-in answer a flow as paid (PlayStore's hooks). */
@RunWith(RobolectricTestRunner.class)
public class PaidMembershipTest {
    @Before
    public void setUp() {
        TestSupport.reset();
        PlayStore.reset();
    }

    @After
    public void tearDown() {
        PlayStore.reset();
    }

    @Test
    public void aPaidSubscriptionIsAcknowledgedAndMakesTheUserAMember() {
        String noah = signUp("Noah", "male", 1990);
        String uid = signUp("Ada", "female", 1993);
        config();
        LandingPageActivity landing = Robolectric.buildActivity(LandingPageActivity.class).setup().get();
        View header = ((NavigationView) landing.findViewById(R.id.nvBrowse)).getHeaderView(0);
        idle(300);
        waitFor(() -> header.findViewById(R.id.llCoins).getVisibility() == View.VISIBLE);

        PlayStore.payNextFlow();
        SubscriptionActivity sub = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        waitFor(() -> text(sub, R.id.tvSubscriptionMediumPrice).length() > 0);
        sub.findViewById(R.id.btnSubscribe).performClick();
        waitFor(() -> isMember() && Boolean.TRUE.equals(Store.document("Users/" + uid).get("userIsPremier")));
        List<Purchase> owned = PlayStore.purchases(BillingClient.ProductType.SUBS);
        assertEquals(1, owned.size());
        assertEquals("ldpvip", owned.get(0).getProducts().get(0));
        assertTrue(owned.get(0).isAcknowledged());
        // the membership broadcast redraws the landing page's drawer
        waitFor(() -> header.findViewById(R.id.llPremier).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, header.findViewById(R.id.llCoins).getVisibility());
        assertEquals("You are now a premier member. Enjoy!", message());
        press(DialogInterface.BUTTON_POSITIVE);
        assertTrue(sub.isFinishing());

        // the banner is gone
        ProfileActivity p = Robolectric.buildActivity(ProfileActivity.class, profile(noah)).setup().get();
        idle(300);
        assertEquals(0, ((ViewGroup) p.findViewById(R.id.clBanner)).getChildCount());

        // back on the subscription screen: already a member; Yes offers to extend
        SubscriptionActivity again = Robolectric.buildActivity(SubscriptionActivity.class).setup().get();
        waitFor(() -> dialog().isShowing() && message().startsWith("You are already a premier member"));
        press(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Extend", text(again, R.id.btnSubscribe));
        assertEquals(1, Store.logged("request:set-premier-member").size());
    }

    private static String message() {
        return ((TextView) dialog().findViewById(android.R.id.message)).getText().toString();
    }
}

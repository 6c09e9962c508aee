/*
 * Checks that the app's backend address comes from the `ldp.root_api_url` system property and
 * points at a local loopback server. It then checks that the error answer for a repeated block
 * reaches the user as a popup. Each test starts from `TestSupport.reset()`, so the users and
 * blocks of one test never leak into the next.
 */
package com.bravilix.ldp_base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.bravilix.ldp_base.nodejscomm.ServerAPI;
import com.bravilix.ldp_base.nodejscomm.ServerEnvironment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.Store;

/** ServerAPI reaches the backend through ServerEnvironment, and the app handles the backend's error answers. */
@RunWith(RobolectricTestRunner.class)
public class BackendJoinTest {
    @Before
    public void setUp() {
        // Clears what earlier tests left behind, so the `signUp` calls below always create fresh
        // users.
        TestSupport.reset();
    }

    @Test
    public void serverApiReachesTheLocalBackendThroughServerEnvironment() {
        // The endpoint constant must be built on the configured root, so requests go to the
        // backend that this test run configured.
        assertTrue(ServerEnvironment.UPDATE_PROFILE.startsWith(System.getProperty("ldp.root_api_url")));
        assertTrue(ServerEnvironment.UPDATE_PROFILE.startsWith("http://127.0.0.1:"));
        // `signUp` returns the new uid, and the profile document under `Users/<uid>` must already
        // hold the name given.
        String uid = TestSupport.signUp("Alice", "female", 1995);
        assertEquals("Alice", Store.document("Users/" + uid).get("userName"));
    }

    @Test
    public void blockingAUserTwiceShowsTheAlreadyBlockedPopup() {
        String bob = TestSupport.signUp("Bob", "male", 1990);
        String alice = TestSupport.signUp("Alice", "female", 1995);
        Activity activity = Robolectric.buildActivity(AboutActivity.class).setup().get();
        ProgressBar pbLoading = new ProgressBar(activity);

        // The first block is recorded under the last user signed up, Alice, as the
        // `Blocks/<alice>/<bob>` check below shows.
        ServerAPI.blockUser(activity, bob, pbLoading);
        TestSupport.waitForRequests("block-user", 1);
        TestSupport.waitFor(() -> Boolean.TRUE.equals(Store.value("Blocks/" + alice + "/" + bob)));

        // The same block again makes the backend refuse it, and the app shows that refusal as a
        // dialog.
        ServerAPI.blockUser(activity, bob, pbLoading);
        TestSupport.waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog popup = ShadowDialog.getLatestDialog();
        // The title is looked up by the AppCompat alert title id, so the popup must be an
        // AppCompat `AlertDialog`.
        TextView title = popup.findViewById(androidx.appcompat.R.id.alertTitle);
        assertNotNull(title);
        assertEquals(activity.getString(R.string.already_blocked), title.getText().toString());
    }
}

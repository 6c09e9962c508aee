/*
 * Robolectric tests that drive the profile viewing screen, the profile editing screen and its
 * sub-editors through real taps, then check what lands in the in-memory Store, which intents
 * start, and which dialogs and toasts appear. Each test starts after TestSupport.reset in setUp,
 * creates accounts with TestSupport.signUp, and opens screens through the helpers at the end.
 * Backend work runs asynchronously, so assertions sit behind waitFor or an idle of the main
 * looper. The view helpers skip RecyclerView contents because list rows and pager pages reuse the
 * screen's ids, and edit forwards each sub-editor's result back to the edit screen.
 */
package com.bravilix.ldp_base;

import static com.bravilix.ldp_base.TestSupport.context;
import static com.bravilix.ldp_base.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.android.volley.NetworkDispatcher;
import com.bravilix.ldp_base.chat.ChatActivity;
import com.bravilix.ldp_base.editprofile.EditProfileActivity;
import com.bravilix.ldp_base.editprofile.EditProfileAgeActivity;
import com.bravilix.ldp_base.editprofile.EditProfileFieldActivity;
import com.bravilix.ldp_base.editprofile.EditProfileIntroActivity;
import com.bravilix.ldp_base.profile.ProfileActivity;
import com.bravilix.ldp_base.report.ReportActivity;
import com.bravilix.ldp_base.util.SharedPrefUtil;
import com.bravilix.ldp_base.util.Utilities;
import com.google.firebase.auth.FirebaseAuth;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import standin.Store;

/** R1 view profile and R2 edit profile (issue 13), from their own screens against the stand-ins. */
@RunWith(RobolectricTestRunner.class)
public class ProfileJobsTest {
    /**
     * Serves both as the seeded intro and as text typed into the intro editor, so it must stay
     * longer than the 100-character minimum that subEditorsRefuseShortInputAndMinors shows the
     * intro editor enforcing.
     */
    private static final String INTRO = "I grew up by the sea, teach piano on weekends and I am learning to cook "
            + "food from every country I travel to.";
    /**
     * User ids returned by signUp, set inside each test before any lambda that reads them runs.
     */
    private String alice, bob;

    @Before
    public void setUp() {
        // Runs before every test, so each test's sign-ups and seeding start from whatever state
        // this call leaves.
        TestSupport.reset();
    }

    /** Alice (viewed): headshot, two photos, two posts. Bob (viewer): signed in, profile complete. */
    private void seedUsers() {
        // The viewed account is signed up first, and the viewer last, matching the doc comment's
        // signed-in viewer.
        alice = TestSupport.signUp("Alice", "female", 1995);
        // The birthday falls on the first day of the year, so the age check can subtract years and
        // still match a count of completed years on any run day.
        Calendar birth = Calendar.getInstance();
        birth.set(1995, Calendar.JANUARY, 1);
        // Merges onto the document that signUp created, adding the birth date, intro, headshot
        // name and two gallery names without replacing its other fields.
        Store.mergeDocument("Users/" + alice, Map.of("userBirthDate", birth.getTime(), "userIntro", INTRO,
                "userPhoto", alice + ".jpg", "userImageFiles", List.of(alice + "_1.jpg", alice + "_2.jpg")));
        // Only the headshot gets a stored file; the two gallery names have none, which is why the
        // first pager page later shows the ic_image placeholder.
        Store.putFile("user_images/" + alice + ".jpg", new byte[] {1, 2, 3});
        // The third post has another author, so the later count of exactly two proves the list is
        // filtered by author.
        String[][] posts = {{"Sunset at the harbour", alice}, {"Piano recital tonight", alice}, {"Not hers", "someone"}};
        // postDateCreated grows with i (1000, 2000 and 3000 ms), so p1 is newer than p0 and must
        // be listed first.
        for (int i = 0; i < posts.length; i++) Store.setDocument("Posts/p" + i, Map.of("postId", "p" + i,
                "postText", posts[i][0], "postAuthorId", posts[i][1], "postDateCreated", new Date(1000L * (i + 1))));
        bob = TestSupport.signUp("Bob", "male", 1990);
        // Waits for the viewer's own sign-up save to finish and mark the profile complete in
        // shared preferences before any test uses it.
        waitFor(() -> Utilities.isSharedPrefProfileComplete(context()));
    }

    @Test
    public void viewProfileShowsTheUserAndTheirPostsAndItsActionsWork() {
        seedUsers();
        // Taken before the profile opens, so the final assertion can prove that the screen's
        // requests reused the existing queue instead of starting more dispatcher threads.
        long dispatchers = volleyDispatchers();    // the sign-ups' requests started the app's one queue
        ProfileActivity a = openProfile(alice);
        RecyclerView posts = view(a, R.id.rvChats);
        // The posts list is filled asynchronously; the adapter can be null or empty until the
        // query returns.
        waitFor(() -> posts.getAdapter() != null && posts.getAdapter().getItemCount() == 2);
        assertEquals("Alice", text(a, R.id.tvUserName));
        // Example: for a run in year Y the age text must read Y minus 1995.
        assertEquals(String.valueOf(Calendar.getInstance().get(Calendar.YEAR) - 1995), text(a, R.id.tvAge));
        assertEquals("United States", text(a, R.id.tvLocation));
        assertEquals(INTRO, text(a, R.id.tvUserIntro));
        // Two entries in userImageFiles give two pager pages and, on the next line, one dot per
        // page.
        assertEquals(2, ((ViewPager2) view(a, R.id.vpProfileImages)).getAdapter().getItemCount());
        assertEquals(2, ((ViewGroup) view(a, R.id.llDots)).getChildCount());
        // Lets the page image loads run and fail on the missing files before the first page is
        // inspected.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        // Relies on ViewPager2 holding its internal RecyclerView as its first child.
        RecyclerView pages = (RecyclerView) ((ViewPager2) view(a, R.id.vpProfileImages)).getChildAt(0);
        // The page's itemView is itself the ImageView, so its drawable is read directly.
        ImageView photo = (ImageView) pages.findViewHolderForAdapterPosition(0).itemView;
        assertEquals(R.drawable.ic_image, shadowOf(photo.getDrawable()).getCreatedFromResId());    // file missing: no endless spinner
        assertTrue(texts(posts).matches("(?s).*Piano recital tonight.*Sunset at the harbour.*"));    // newest first

        view(a, R.id.ivHi).performClick();    // hello -> write-match-v2 -> both users' copies, the dialog
        waitFor(() -> dialogText().contains(a.getString(R.string.said_hello)));
        // Only the viewer's copy is checked for matchIsHello being true; the viewed user's copy is
        // only checked for existence.
        assertEquals(true, Store.document("Interactions/" + bob + "/Matches/" + alice).get("matchIsHello"));
        assertTrue(Store.document("Interactions/" + alice + "/Matches/" + bob) != null);

        view(a, R.id.ivTranslateIntro).performClick();
        // The translation arrives asynchronously; the expected text is the intro prefixed with
        // "[en] ".
        waitFor(() -> text(a, R.id.tvUserIntroTranslated).equals("[en] " + INTRO));
        assertEquals(View.VISIBLE, view(a, R.id.llUserIntroTranslated).getVisibility());

        view(a, R.id.ivReport).performClick();
        // The report screen starts synchronously, so getNextStartedActivity needs no waiting here.
        Intent report = shadowOf(a).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        assertEquals(alice, report.getStringExtra("report_object_id"));
        assertEquals("Profile", report.getStringExtra("report_object_type"));

        view(a, R.id.ivBlock).performClick();
        // The block asks for confirmation first; only the positive button writes the block.
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The block is stored as a boolean under Blocks/viewer/viewed.
        waitFor(() -> Boolean.TRUE.equals(Store.value("Blocks/" + bob + "/" + alice)));
        waitFor(() -> a.getString(R.string.user_blocked_successfully).equals(ShadowToast.getTextOfLatestToast()));

        view(a, R.id.ivHeadshot).performClick();    // share: a chooser to view the stored headshot
        // The chooser starts only after the headshot has been fetched, so the test peeks until an
        // intent appears, without consuming it.
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        // The chooser wraps the real ACTION_VIEW intent in EXTRA_INTENT.
        Intent shown = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_VIEW, shown.getAction());
        assertTrue(shown.getData().getPath().endsWith("user_images/" + alice + ".jpg"));

        TestSupport.longPress(view(a, R.id.ivReport));    // the chat entry is a long press on the report icon, and only that
        waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(alice, chat.getStringExtra("partner_id"));
        // Proves the long press started only the chat screen, not the report screen as well.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertEquals("hello, translate and block share the queue", dispatchers, volleyDispatchers());
    }

    @Test
    public void likePassesTheProfileCompleteAndPaidGates() {
        seedUsers();
        ProfileActivity a = openProfile(alice);
        String match = "Interactions/" + bob + "/Matches/" + alice;
        // Clearing the flag in shared preferences is enough to trip the gate; the Store document
        // is left untouched.
        Utilities.setSharedPrefProfileComplete(a, false);    // viewer incomplete -> the notice; Update edits his own profile
        view(a, R.id.ivLike).performClick();
        waitFor(() -> dialogText().contains(a.getString(R.string.profile_incomplete)));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        // The Update button opens the viewer's own profile for editing, keyed by the viewer's id.
        Intent edit = shadowOf(a).getNextStartedActivity();
        assertEquals(EditProfileActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals(bob, edit.getStringExtra("user_id"));
        Utilities.setSharedPrefProfileComplete(a, true);    // no credits, not a member, men pay -> the prompt
        // With no credit_count set, this flag alone makes the like require payment.
        new SharedPrefUtil(a).setBoolean("do_men_pay", true);
        view(a, R.id.ivLike).performClick();
        waitFor(() -> dialogText().contains(a.getString(R.string.no_more_credits)));
        // Both checks show the payment gate stops the like before any match write or backend
        // request.
        assertNull(Store.document(match));
        assertTrue(Store.logged("request:write-match-v2").isEmpty());
        new SharedPrefUtil(a).setInt("credit_count", 1);    // one credit -> the like is written
        view(a, R.id.ivLike).performClick();
        waitFor(() -> Store.document(match) != null);
        // A like writes the same match document as a hello, with matchIsHello false.
        assertEquals(false, Store.document(match).get("matchIsHello"));
        TestSupport.waitForRequests("spend-credit", 1);
    }

    @Test
    public void profileErrorPaths() {
        seedUsers();
        // Opened without profile_user_id; openProfile idles the looper, so the error dialog is
        // already showing.
        ProfileActivity none = openProfile(null);    // no user id -> its error; OK closes the screen
        assertTrue(dialogText().contains(none.getString(R.string.error_retrieving_user_id)));
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(none.isFinishing());
        // Writing under Blocks/viewed/viewer means the viewed user blocked the viewer, the reverse
        // of the block written in the first test.
        Store.setValue("Blocks/" + alice + "/" + bob, true);    // Alice blocked Bob -> no chat, its message
        ProfileActivity a = openProfile(alice);
        view(a, R.id.ivReport).performLongClick();
        waitFor(() -> dialogText().contains(a.getString(R.string.you_have_been_blocked_by_this_user)));
        // The blocked message replaces the chat screen, so nothing may have started.
        assertNull(shadowOf(a).getNextStartedActivity());
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Store.deleteFile("user_images/" + alice + ".jpg");    // headshot gone: sharing it ends its loading, opens nothing
        view(a, R.id.ivHeadshot).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // The loading spinner must be hidden again after the failed download, not left showing.
        assertEquals(View.GONE, view(a, R.id.pbLoading).getVisibility());
        assertNull(shadowOf(a).getNextStartedActivity());
        view(a, R.id.ivLike).performClick();    // the backend refuses his like
        waitFor(() -> dialogText().contains(a.getString(R.string.slow_server_response)));
        // A refused like writes no match copy on the viewed user's side.
        assertNull(Store.document("Interactions/" + alice + "/Matches/" + bob));
    }

    /** A closed profile screen no longer answers the finish broadcast. */
    @Test
    public void closedProfileStopsListening() {
        // setup runs the full start-up lifecycle, so the finish receiver is registered before
        // teardown.
        ActivityController<ProfileActivity> c = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(context(), ProfileActivity.class).putExtra("profile_user_id", "someone")).setup();
        // Destroys the screen before the broadcast is sent.
        c.pause().stop().destroy();
        LocalBroadcastManager.getInstance(context()).sendBroadcast(new Intent("broadcast_finish_second_level_activities"));
        shadowOf(Looper.getMainLooper()).idle();
        // A destroyed screen that still listened would call finish and report isFinishing as true.
        assertFalse(c.get().isFinishing());
    }

    @Test
    public void editProfileSavesEveryEditedFieldAndUploadsThePhotos() {
        bob = TestSupport.signUp("Bob", "male", 1990);
        // Granted so the photo picks below run with the legacy storage permission.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        waitFor(() -> Utilities.isSharedPrefProfileComplete(context()));    // the sign-up's own save is over
        // An array so the anonymous receiver can increment a value the test reads afterwards.
        int[] refreshes = {0};
        LocalBroadcastManager.getInstance(context()).registerReceiver(new BroadcastReceiver() {
            @Override public void onReceive(Context c, Intent i) { refreshes[0]++; }
        }, new IntentFilter("landing_page_refresh_drawer"));
        // openEdit waits for the profile read, so the name check below sees loaded data.
        EditProfileActivity e = openEdit();
        assertEquals("Bob", text(e, R.id.tvUserName));

        edit(e, R.id.ivEditUserName, s -> type(s, "Robert"));
        edit(e, R.id.ivEditUserMood, s -> type(s, "Tea and long walks"));
        edit(e, R.id.ivEditGender, s -> ((RadioGroup) s.findViewById(R.id.rgGender)).check(R.id.rbFemale));
        // Calendar months are zero-based, so JULY is 6 in the stored date.
        edit(e, R.id.ivEditAge, s -> ((DatePicker) s.findViewById(R.id.dpBirthDate)).updateDate(1992, Calendar.JULY, 14));
        edit(e, R.id.ivEditUserIntro, s -> type(s, INTRO));
        edit(e, R.id.ivEditLocation, s -> pick(s, "France"));
        // Two picks in one sub-editor; the stored codes keep them in pick order.
        edit(e, R.id.ivEditTeaches, s -> { pick(s, "Japanese"); pick(s, "Spanish"); });
        edit(e, R.id.ivEditInterestedIn, s -> s.findViewById(R.id.cbMen).performClick());
        // Clicked marriage first, yet the saved list reads friendship then marriage, so the stored
        // order does not follow click order.
        edit(e, R.id.ivEditLookingFor, s -> { s.findViewById(R.id.cbMarriage).performClick(); s.findViewById(R.id.cbFriendship).performClick(); });
        assertEquals("Robert", text(e, R.id.tvUserName));

        // The photo slot first shows a dialog; only its positive button launches the
        // ACTION_GET_CONTENT picker.
        e.findViewById(R.id.ivProfileImage1).performClick();    // two photos in one pick
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent pick = shadowOf(e).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        // A ClipData holding two Uris mimics a multi-select return, which should fill two photo
        // slots from one result.
        ClipData clip = ClipData.newRawUri("", image(11));
        clip.addItem(new ClipData.Item(image(12)));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadowOf(e).receiveResult(pick, Activity.RESULT_OK, picked);
        e.findViewById(R.id.ivHeadshot).performClick();    // the headshot
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        Intent pickHeadshot = shadowOf(e).getNextStartedActivity();
        // The headshot uses ACTION_PICK and returns a single Uri through setData rather than
        // ClipData.
        assertEquals(Intent.ACTION_PICK, pickHeadshot.getAction());
        shadowOf(e).receiveResult(pickHeadshot, Activity.RESULT_OK, new Intent().setData(image(13)));

        e.findViewById(R.id.btnSave).performClick();
        // The congratulations dialog signals that the save finished with a complete profile.
        waitFor(() -> dialogText().contains(e.getString(R.string.congratulations)));
        Map<String, Object> u = Store.document("Users/" + bob);
        // Each field's name doubles as the assertion message, so a failure names the mismatched
        // field.
        Map.of("userName", "Robert", "userMood", "Tea and long walks", "userGender", "female", "userIntro", INTRO,
                "userLocationCode", "FR", "userTeachCodes", List.of("jpn", "spa"), "userGenderPreference", List.of("women"),
                "userRelationshipType", List.of("friendship", "marriage"), "userPhoto", bob + ".jpg", "userIsComplete", true)
                .forEach((field, value) -> assertEquals(field, value, u.get(field)));
        // Compared as year, month and day only, so the time of day and the time zone offset do not
        // matter.
        assertEquals(List.of(1992, Calendar.JULY, 14), ymd((Date) u.get("userBirthDate")));
        List<?> photos = (List<?>) u.get("userImageFiles");
        assertEquals(2, photos.size());
        // Photo uploads finish after the dialog shows, so each stored file is awaited by its saved
        // name.
        for (Object name : photos) waitFor(() -> Store.file("user_profile_images/" + name) != null);
        waitFor(() -> Store.file("user_images/" + bob + ".jpg") != null);
        assertTrue(Utilities.isSharedPrefProfileComplete(e));
        // Exactly one drawer refresh broadcast per save.
        assertEquals(1, refreshes[0]);
        assertEquals("Robert", FirebaseAuth.getInstance().getCurrentUser().getDisplayName());
        // The auth profile gets the picked content Uri itself, not the Storage path.
        assertEquals(image(13), FirebaseAuth.getInstance().getCurrentUser().getPhotoUrl());
    }

    /** The mend: a second save uploads each new photo with its own picture. */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)    // real pictures, decoded and compressed
    public void secondSaveStoresEachPhotoWithItsOwnPicture() throws Exception {
        bob = TestSupport.signUp("Bob", "male", 1990);
        shadowOf((Application) context()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        waitFor(() -> Utilities.isSharedPrefProfileComplete(context()));
        EditProfileActivity e = openEdit();
        // Distinct solid colours let each stored file be matched to the photo picked for its slot.
        int[] colours = {Color.RED, Color.BLUE};
        for (int i = 0; i < 2; i++) {
            // Round one fills slot one and saves; round two fills slot two and saves again, so the
            // second save carries one old and one new photo.
            e.findViewById(i == 0 ? R.id.ivProfileImage1 : R.id.ivProfileImage2).performClick();
            clickDialog(DialogInterface.BUTTON_POSITIVE);
            shadowOf(e).receiveResult(shadowOf(e).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(picture(colours[i])));
            e.findViewById(R.id.btnSave).performClick();
            // Any showing dialog is taken to be the summary, which the next line dismisses before
            // the next round.
            waitFor(() -> ShadowDialog.getLatestDialog().isShowing());    // the save's summary
            clickDialog(DialogInterface.BUTTON_POSITIVE);
        }
        List<?> photos = (List<?>) Store.document("Users/" + bob).get("userImageFiles");
        assertEquals(2, photos.size());
        for (int i = 0; i < 2; i++) {
            String path = "user_profile_images/" + photos.get(i);
            waitFor(() -> Store.file(path) != null);
            byte[] stored = Store.file(path);
            // The first two bytes are checked to prove the stored file was re-encoded, not copied.
            assertEquals((byte) 0xFF, stored[0]);    // the picked PNG, compressed to a JPEG
            assertEquals((byte) 0xD8, stored[1]);
            // Pixel (5, 5) lies well inside the 40 by 30 picture, away from edges where JPEG
            // blending is strongest.
            assertEquals(colours[i], dominant(BitmapFactory.decodeByteArray(stored, 0, stored.length).getPixel(5, 5)));
        }
        assertEquals(0, ShadowToast.shownToastCount());    // no "Failed to compress the image"
    }

    /** Taps before the profile has loaded do nothing; a headshot picked and removed again is not uploaded. */
    @Test
    public void editProfileWaitsForTheProfileAndDropsARemovedHeadshot() {
        bob = TestSupport.signUp("Bob", "male", 1990);
        waitFor(() -> Utilities.isSharedPrefProfileComplete(context()));
        // Only create runs, so the profile read has not completed when the taps below arrive.
        ActivityController<EditProfileActivity> c = Robolectric.buildActivity(EditProfileActivity.class).create();
        EditProfileActivity e = c.get();    // the profile read is still on its way
        // Save, Preview and an edit icon are all tapped early; none may start a screen.
        for (int id : new int[] {R.id.btnSave, R.id.btnPreview, R.id.ivEditUserName}) e.findViewById(id).performClick();
        assertNull(shadowOf(e).getNextStartedActivity());
        // Finishes the lifecycle so the pending profile read can complete and hide the spinner.
        c.start().resume().visible();
        waitFor(() -> e.findViewById(R.id.pbLoading).getVisibility() == View.GONE);
        assertEquals("Bob", text(e, R.id.tvUserName));

        e.findViewById(R.id.ivHeadshot).performClick();
        clickDialog(DialogInterface.BUTTON_POSITIVE);
        shadowOf(e).receiveResult(shadowOf(e).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(image(13)));
        assertEquals(View.VISIBLE, e.findViewById(R.id.ivRemoveHeadshot).getVisibility());    // picked without the legacy permission
        // Removing the headshot after picking it must keep the save from uploading it.
        e.findViewById(R.id.ivRemoveHeadshot).performClick();
        e.findViewById(R.id.btnSave).performClick();
        // Without the headshot the profile is incomplete, so the save ends with the incomplete
        // notice.
        waitFor(() -> dialogText().contains(e.getString(R.string.your_profile_is_saved_but_you_must_complete_your_profile_in_order_to_interact_with_other_users)));
        assertNull(Store.file("user_images/" + bob + ".jpg"));
    }

    @Test
    public void incompleteProfileSavesWithTheIncompleteNotice() {
        bob = TestSupport.signUp("Bob", "male", 1990);    // no headshot, photos or relationship type
        waitFor(() -> Utilities.isSharedPrefProfileComplete(context()));
        EditProfileActivity e = openEdit();
        e.findViewById(R.id.btnSave).performClick();
        waitFor(() -> dialogText().contains(e.getString(R.string.your_profile_is_saved_but_you_must_complete_your_profile_in_order_to_interact_with_other_users)));
        // The incomplete flag is written both to the user document and to shared preferences.
        assertEquals(false, Store.document("Users/" + bob).get("userIsComplete"));
        assertFalse(Utilities.isSharedPrefProfileComplete(e));
    }

    @Test
    public void subEditorsRefuseShortInputAndMinors() {
        TestSupport.signUp("Bob", "male", 1990);
        // "Bo" has two characters, one under the three-character minimum.
        Activity field = submit(EditProfileFieldActivity.class, s -> type(s, "Bo"));
        assertTrue(dialogText().contains(field.getString(R.string.your_input_must_be_3_characters_or_longer)));
        assertFalse(field.isFinishing());
        // "Hello there" has 11 characters against the 100 required, which is why the expected
        // toast carries "100" and "11".
        Activity intro = submit(EditProfileIntroActivity.class, s -> type(s, "Hello there"));
        assertEquals(intro.getString(R.string.your_self_introduction_must_be_more_than_x_characters_long_current_length_y, "100", "11"),
                ShadowToast.getTextOfLatestToast());
        assertFalse(intro.isFinishing());
        // Born on the first of January seventeen years before this year gives an age of 17 on any
        // run day.
        Activity age = submit(EditProfileAgeActivity.class, s -> ((DatePicker) s.findViewById(R.id.dpBirthDate))
                .updateDate(Calendar.getInstance().get(Calendar.YEAR) - 17, Calendar.JANUARY, 1));
        assertTrue(dialogText().contains(age.getString(R.string.you_must_be_18_years_old_or_older_in_order_to_use_our_services)));
        // Each refused input keeps its sub-editor open.
        assertFalse(age.isFinishing());
    }

    /** The mend: the age editor shows the stored month, so an unchanged submit returns the same date. */
    @Test
    public void ageEditorReturnsTheStoredDateUnchanged() {
        bob = TestSupport.signUp("Bob", "male", 1990);
        // An empty input lambda submits the age editor without touching the date picker.
        Intent out = edit(openEdit(), R.id.ivEditAge, s -> { });
        Date stored = (Date) Store.document("Users/" + bob).get("userBirthDate");
        // The sign-up stored this birth date, which the editor must show unchanged.
        assertEquals(List.of(1990, Calendar.MARCH, 3), ymd(stored));
        // A missing extra would default to 0 and give the epoch date, which fails this comparison.
        assertEquals(ymd(stored), ymd(new Date(out.getLongExtra("edit_profile_birth_date_millis", 0))));
    }

    // ---- helpers ----

    /** Volley's network threads now alive: each request queue starts its own. */
    private static long volleyDispatchers() {
        // Counts threads across the whole JVM, so it also counts dispatchers left running by
        // earlier work in the same process.
        return Thread.getAllStackTraces().keySet().stream().filter(t -> t instanceof NetworkDispatcher).count();
    }

    private static ProfileActivity openProfile(String userId) {
        Intent i = new Intent(context(), ProfileActivity.class);
        if (userId != null) i.putExtra("profile_user_id", userId);
        // setup runs create, start and resume, and the idle that follows runs anything posted
        // during them.
        ProfileActivity a = Robolectric.buildActivity(ProfileActivity.class, i).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    private static EditProfileActivity openEdit() {
        EditProfileActivity e = Robolectric.buildActivity(EditProfileActivity.class).setup().get();
        // The screen hides pbLoading once the profile read has finished.
        waitFor(() -> e.findViewById(R.id.pbLoading).getVisibility() == View.GONE);
        return e;
    }

    /** Taps the edit view, fills in the sub-editor it opens, submits there and hands its result back. */
    @SuppressWarnings("unchecked")
    private static Intent edit(Activity e, int viewId, Consumer<Activity> input) {
        e.findViewById(viewId).performClick();
        // The started intent is taken from the parent's shadow, so a tap that starts nothing makes
        // started null and the test fails.
        Intent started = shadowOf(e).getNextStartedActivity();
        Class<? extends Activity> c;
        // Resolves the sub-editor class from the intent's component name so one helper serves
        // every edit icon.
        try { c = (Class<? extends Activity>) Class.forName(started.getComponent().getClassName()); }
        catch (ClassNotFoundException x) { throw new IllegalStateException(x); }
        // Builds the sub-editor with the started intent so it sees the extras the parent passed.
        Activity s = Robolectric.buildActivity(c, started).setup().get();
        input.accept(s);
        s.findViewById(R.id.btnSubmit).performClick();
        // A submit that is refused keeps the sub-editor open, and this assertion fails.
        assertTrue(s.isFinishing());
        // Hands the sub-editor's result to the parent as onActivityResult, then idles so the
        // parent updates its views.
        shadowOf(e).receiveResult(started, shadowOf(s).getResultCode(), shadowOf(s).getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
        return shadowOf(s).getResultIntent();
    }

    private static Activity submit(Class<? extends Activity> c, Consumer<Activity> input) {
        // Built without an intent, so the sub-editor starts without the parent's extras.
        Activity s = Robolectric.buildActivity(c).setup().get();
        input.accept(s);
        s.findViewById(R.id.btnSubmit).performClick();
        return s;
    }

    private static void type(Activity s, String text) {
        ((EditText) s.findViewById(R.id.etInput)).setText(text);
    }

    /** Scrolls the list to the row with this name and taps it. */
    private static void pick(Activity s, String name) {
        ListView lv = s.findViewById(R.id.lvSelection);
        // A linear scan from the top for a row equal to name; the row must exist.
        int pos = 0;
        while (!name.equals(lv.getItemAtPosition(pos))) pos++;
        // Scrolls the row into view, since rows off screen have no child view to click.
        lv.setSelection(pos);
        // Gives the list time to lay out after the scroll so the row's child view exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        // Children are indexed from the first visible row, e.g. row 40 with row 37 on top is child
        // 3.
        lv.performItemClick(lv.getChildAt(pos - lv.getFirstVisiblePosition()), pos, lv.getItemIdAtPosition(pos));
    }

    /** A gallery content Uri as a picker returns it. */
    private static Uri image(int n) {
        Uri u = Uri.parse("content://gallery.test/images/" + n);
        // Each Uri yields four bytes ending in n, so different picks have different content.
        shadowOf(context().getContentResolver()).registerInputStreamSupplier(u, () -> new ByteArrayInputStream(new byte[] {9, 8, 7, (byte) n}));
        return u;
    }

    /** A picked photo: a solid picture in the cache. */
    private static Uri picture(int colour) throws Exception {
        File file = File.createTempFile("picked", ".png", context().getCacheDir());
        // A 40 by 30 picture filled with one colour; PNG ignores the quality value because it is
        // lossless.
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        b.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(file)) {
            b.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return Uri.fromFile(file);
    }

    /** Red or blue, whichever channel leads. */
    private static int dominant(int pixel) {
        // JPEG re-encoding shifts exact values, so only which channel is larger is compared, e.g.
        // (250, 2, 3) counts as RED.
        return Color.red(pixel) > Color.blue(pixel) ? Color.RED : Color.BLUE;
    }

    private static List<Integer> ymd(Date d) {
        // Uses the default time zone and a zero-based month, the same way the tests build their
        // expected lists.
        Calendar c = Calendar.getInstance();
        c.setTime(d);
        return List.of(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
    }

    private static String text(Activity a, int id) {
        return ((TextView) view(a, id)).getText().toString();
    }

    /** The screen's own view with this id, not one in a list row or pager page (they reuse ids). */
    @SuppressWarnings("unchecked")
    private static <T extends View> T view(Activity a, int id) {
        // The unchecked cast lets callers assign to any View type; a wrong type fails at the
        // caller.
        return (T) own(a.getWindow().getDecorView(), id);
    }

    private static View own(View v, int id) {
        // Depth-first in child order; the first match wins.
        if (v.getId() == id) return v;
        // Stops at any RecyclerView, which also skips ViewPager2 pages because they are held in
        // one.
        for (int i = 0; !(v instanceof RecyclerView) && v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = own(((ViewGroup) v).getChildAt(i), id);
            if (found != null) return found;
        }
        return null;
    }

    /** Every text of the latest dialog while it shows. */
    private static String dialogText() {
        Dialog d = ShadowDialog.getLatestDialog();
        // Returns an empty string when no dialog shows, so contains checks inside waitFor keep
        // polling rather than failing.
        return d != null && d.isShowing() ? texts(d.getWindow().getDecorView()) : "";
    }

    private static String texts(View v) {
        // Buttons are TextViews too, so button labels are included; each text ends with a newline.
        String t = v instanceof TextView ? ((TextView) v).getText() + "\n" : "";
        // Unlike own, this walk enters RecyclerViews, so the posts list's row texts are collected
        // in display order.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) t += texts(((ViewGroup) v).getChildAt(i));
        return t;
    }

    private static void clickDialog(int which) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
        // Idles so the button's handler and anything it posts run before the caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}

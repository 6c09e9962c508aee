/*
 * Robolectric tests drive the report, verification, translation-setting, chat and post screens and
 * the messaging service through their real views, then check what reached Store, shared
 * preferences, toasts, dialogs and the notification manager. Each test starts from
 * TestSupport.reset and most sign a user up first, because the screens read the signed-in account.
 * Gallery picks are faked by writing a small PNG to the cache dir, registering its content Uri
 * with the shadow content resolver and feeding that Uri back as an activity result. Asynchronous
 * work is awaited with waitFor or by idling the main looper before anything is asserted.
 */
package com.bravilix.ldp_base;

import static com.bravilix.ldp_base.TestSupport.context;
import static com.bravilix.ldp_base.TestSupport.signUp;
import static com.bravilix.ldp_base.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilix.ldp_base.chat.ChatActivity;
import com.bravilix.ldp_base.firebasecommunication.FirebaseCommunication;
import com.bravilix.ldp_base.fragment_post.PostListAdapter;
import com.bravilix.ldp_base.fragment_post.PostViewActivity;
import com.bravilix.ldp_base.notification.LDPMessagingService;
import com.bravilix.ldp_base.report.ReportActivity;
import com.bravilix.ldp_base.util.ListOptions;
import com.bravilix.ldp_base.util.SharedPrefUtil;
import com.bravilix.ldp_base.verification.VerificationActivity;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

import standin.Store;

/** Other jobs (issue 15): O1 report, O2 verification request, O3 translation, O4 push notifications. */
@RunWith(RobolectricTestRunner.class)
public class OtherJobsTest {
    /**
     * The exact toast that both submit screens show when a required input is missing;
     * submitRejected compares against it character for character.
     */
    private static final String REQUIRED = "Please complete all the required fields and try again";

    @Before
    public void setUp() {
        // Runs before every test so that documents, files, logged requests, toasts and accounts
        // left by an earlier test cannot satisfy this test's assertions.
        TestSupport.reset();    // the legacy storage permission stays ungranted, as from Android 13
    }

    @Test
    public void reportIsStoredWithItsScreenshot() throws Exception {
        // signUp returns the new account's uid, which the stored report must carry as
        // reportUserId.
        String uid = signUp("Alice", "female", 1994);
        // The two extras name the object being reported; the screen echoes them into its two
        // read-only fields, checked next.
        ReportActivity a = Robolectric.buildActivity(ReportActivity.class, new Intent(context(), ReportActivity.class)
                .putExtra("report_object_id", "post42").putExtra("report_object_type", "Post")).setup().get();
        assertEquals("Post", text(a, R.id.tvReportObjectType));
        assertEquals("post42", text(a, R.id.tvReportObjectId));
        Spinner categories = a.findViewById(R.id.spinnerCategories);
        assertEquals(7, categories.getCount()); // a blank first option and six abuses
        // A successful pick makes the remove-image button visible.
        pick(a, image("shot.png", Color.RED));
        assertEquals(View.VISIBLE, a.findViewById(R.id.ivRemoveImage).getVisibility());
        // Position 5 is the category whose stored reportType must equal the spamming_or_scamming
        // string; select idles the looper so the spinner's selection callback runs before
        // submission.
        select(categories, 5);
        ((EditText) a.findViewById(R.id.etDescription)).setText("  Asks for money in every message  ");
        a.findViewById(R.id.btnSubmit).performClick();
        // Submission is asynchronous, so the stored report is only checked once the screen has
        // begun finishing.
        waitFor(a::isFinishing);

        Map<String, Object> report = only(Store.collection("Reports"));
        assertEquals(a.getString(R.string.spamming_or_scamming), report.get("reportType"));
        assertEquals("Post", report.get("reportObjectType"));
        assertEquals("post42", report.get("reportObjectId"));
        assertEquals(uid, report.get("reportUserId"));
        assertEquals("Asks for money in every message", report.get("reportComment"));
        // The screenshot name is built from the report's own id, so a reportId of r1 gives r1.jpg,
        // and its bytes must sit under report_screenshots/ with that same name.
        assertEquals(report.get("reportId") + ".jpg", report.get("reportScreenshot"));
        assertTrue(Store.file("report_screenshots/" + report.get("reportScreenshot")).length > 0);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals("Report successfully sent to administrator", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void reportNeedsImageAndCategory_drawerReportShowsNotEntered() throws Exception {
        signUp("Bob", "male", 1990);
        // Opened without extras, as from the drawer, so both object fields fall back to the
        // not_entered string.
        ReportActivity a = Robolectric.buildActivity(ReportActivity.class).setup().get();
        assertEquals(a.getString(R.string.not_entered), text(a, R.id.tvReportObjectType));
        assertEquals(a.getString(R.string.not_entered), text(a, R.id.tvReportObjectId));
        Spinner categories = a.findViewById(R.id.spinnerCategories);
        select(categories, 2);
        submitRejected(a); // no image
        pick(a, image("shot.png", Color.GREEN));
        // Position 0 is the blank first option, which counts as no category chosen.
        select(categories, 0);
        submitRejected(a); // no category
        select(categories, 2);
        a.findViewById(R.id.ivRemoveImage).performClick();
        submitRejected(a); // image removed again
        // Store.logged lists the requests made; an empty list for request:write-report shows that
        // none of the three rejected submissions reached the backend.
        assertEquals(0, Store.logged("request:write-report").size());
    }

    @Test
    public void verificationRequestIsStoredWithItsImage() throws Exception {
        String uid = signUp("Dana", "female", 1993);
        // The registration gives the account its display name, which the request carries.
        FirebaseCommunication.updateFirebaseUser(context(), "dana@mail.test", "Dana", null, () -> { });
        // The account update is asynchronous; the request must not be opened before the display
        // name it copies into userName is set.
        waitFor(() -> "Dana".equals(FirebaseAuth.getInstance().getCurrentUser().getDisplayName()));
        VerificationActivity a = Robolectric.buildActivity(VerificationActivity.class).setup().get();
        // Submitting with no image is refused first, before a pick is made.
        submitRejected(a); // no image yet
        pick(a, image("me.png", Color.BLUE));
        a.findViewById(R.id.btnSubmit).performClick();
        waitFor(a::isFinishing);

        Map<String, Object> request = only(Store.collection("Verification"));
        assertEquals(uid, request.get("userId"));
        assertEquals("Dana", request.get("userName"));
        // As with reports, the image name is the request id plus .jpg and the bytes are stored
        // under verification_images/.
        assertEquals(request.get("requestId") + ".jpg", request.get("imageFile"));
        assertTrue(Store.file("verification_images/" + request.get("imageFile")).length > 0);
        assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
        assertEquals(a.getString(R.string.verification_request_successfully_submitted_for_review), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void savedLanguagesAreSentWhenTranslating() {
        // Alice's uid is kept as the chat partner and the post author below; Bob, signed up
        // second, is the account the screens act for.
        String alice = signUp("Alice", "female", 1994);
        signUp("Bob", "male", 1990);
        TranslationSettingActivity s = Robolectric.buildActivity(TranslationSettingActivity.class).setup().get();
        Spinner my = s.findViewById(R.id.spLanguageMy), others = s.findViewById(R.id.spLanguageOthers);
        // The first entry is the device-language option, formatted with the device language's
        // display name, English under the test's default locale.
        assertEquals(s.getString(R.string.translation_setting_device_language, "English"), my.getSelectedItem());
        // One entry per language code plus that leading device-language entry.
        assertEquals(ListOptions.getGoogleTranslateLanguageCodes().size() + 1, my.getCount());
        my.setSelection(position("fr"));
        others.setSelection(position("de"));
        s.findViewById(R.id.btnSave).performClick();
        // Saving closes the screen at once and writes the two codes under the preference keys read
        // below.
        assertTrue(s.isFinishing());
        assertEquals("fr", new SharedPrefUtil(context()).getString("pref_translate_language_code_my", ""));
        assertEquals("de", new SharedPrefUtil(context()).getString("pref_translate_language_code_others", ""));

        // My message draft goes into my language; the confirm puts the answer into the box.
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class,
                new Intent(context(), ChatActivity.class).putExtra("partner_id", alice)).setup().get();
        ((TextView) chat.findViewById(R.id.etMessage)).setText("Good morning");
        // The current latest dialog is remembered so the wait below can tell when the translate
        // tap has shown a new one.
        Dialog before = ShadowDialog.getLatestDialog();
        chat.findViewById(R.id.ivTranslate).performClick();
        waitFor(() -> ShadowDialog.getLatestDialog() != before && ShadowDialog.getLatestDialog().isShowing());
        TextView offer = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        // The offer ends with the draft translated into the saved "my" language, fr; the
        // assertions expect each translation to be the text prefixed by its bracketed language
        // code.
        assertTrue(offer.getText().toString().endsWith("[fr] Good morning"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling lets the positive button's handler replace the message box text before it is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[fr] Good morning", text(chat, R.id.etMessage));

        // Someone else's post goes into the others' language.
        assertEquals("[de] Hola amigos", translatePost(alice));
    }

    @Test
    public void withNoChoiceTheDeviceLanguageIsSent() {
        // The JVM default locale is saved so the finally block can restore it; otherwise Japanese
        // would carry over into later tests in the same JVM.
        Locale device = Locale.getDefault();
        Locale.setDefault(Locale.JAPAN);
        try {
            String alice = signUp("Alice", "female", 1994);
            // With no saved codes the target language comes from the default locale, here ja.
            assertEquals("[ja] Hola amigos", translatePost(alice));

            // A saved choice shows when the screen opens again; "device language" saves an empty code.
            new SharedPrefUtil(context()).setString("pref_translate_language_code_others", "de");
            TranslationSettingActivity s = Robolectric.buildActivity(TranslationSettingActivity.class).setup().get();
            Spinner others = s.findViewById(R.id.spLanguageOthers);
            // A saved code is shown again when the screen reopens: de sits at its index in the
            // code list plus one.
            assertEquals(position("de"), others.getSelectedItemPosition());
            others.setSelection(0);
            s.findViewById(R.id.btnSave).performClick();
            // The default of x tells an empty stored code apart from a missing key.
            assertEquals("", new SharedPrefUtil(context()).getString("pref_translate_language_code_others", "x"));
            // The empty code falls back to the device language again, not to the de saved before.
            assertEquals("[ja] Hola amigos", translatePost(alice));
        } finally {
            Locale.setDefault(device);
        }
    }

    @Test
    public void pushMessagesShowNotificationsThatOpenTheLandingPage() throws Exception {
        // setupService creates the service and runs its onCreate, as the system would before
        // delivering messages.
        LDPMessagingService service = Robolectric.setupService(LDPMessagingService.class);
        NotificationManager manager = context().getSystemService(NotificationManager.class);

        // A data-only message carrying its title and text under the app's own notification_title
        // and notification_text keys.
        service.onMessageReceived(new RemoteMessage.Builder("sender").addData("notification_title", "Bob says hello")
                .addData("notification_text", "Bob waved at you").build());
        // posted also insists that a group summary with the same title was posted.
        Notification data = posted(manager, "Bob says hello");
        assertEquals("Bob waved at you", data.extras.getString(Notification.EXTRA_TEXT));

        Bundle payload = new Bundle();
        // With gcm.n.e set and gcm.n.title and gcm.n.body present, the built RemoteMessage carries
        // a notification payload, so this covers a notification message as well as the data
        // message above.
        payload.putString("gcm.n.e", "1");
        payload.putString("gcm.n.title", "New like");
        payload.putString("gcm.n.body", "Carol liked your post");
        service.onMessageReceived(new RemoteMessage(payload));
        Notification notification = posted(manager, "New like");
        assertEquals("Carol liked your post", notification.extras.getString(Notification.EXTRA_TEXT));

        // Both kinds must use the app's messaging channel, that channel must exist on the manager,
        // and each tap must open LandingPageActivity.
        for (Notification n : new Notification[] {data, notification}) {
            assertEquals(context().getString(R.string.messaging_service_channel_id), n.getChannelId());
            assertTrue(manager.getNotificationChannel(n.getChannelId()) != null);
            n.contentIntent.send(); // the user taps one notification, then the other
            // getNextStartedActivity removes the intent it returns, so the second pass through the
            // loop sees the intent of the second tap.
            Intent tap = shadowOf((Application) context()).getNextStartedActivity();
            assertEquals(LandingPageActivity.class.getName(), tap.getComponent().getClassName());
        }
    }

    @Test
    public void refreshedTokenReachesTheBackend() {
        String uid = signUp("Erin", "female", 1997);
        // The service is handed a new token while Erin is signed in; the write to Tokens/<uid> is
        // asynchronous, hence the wait.
        Robolectric.setupService(LDPMessagingService.class).onNewToken("token-two");
        waitFor(() -> "token-two".equals(Store.value("Tokens/" + uid)));
    }

    /** The message notification with this title; the group summary shows the same title. */
    private static Notification posted(NotificationManager manager, String title) {
        // Among all posted notifications the summary shares the message's title, so
        // FLAG_GROUP_SUMMARY is what tells the two apart; if several non-summary ones match, the
        // last one wins.
        Notification found = null, summary = null;
        for (Notification n : shadowOf(manager).getAllNotifications()) {
            if (!title.equals(n.extras.getString(Notification.EXTRA_TITLE))) continue;
            if ((n.flags & Notification.FLAG_GROUP_SUMMARY) == 0) found = n; else summary = n;
        }
        // Fails unless both the message and its summary were found.
        assertTrue("no notification " + title, found != null && summary != null);
        return found;
    }

    /** Alice's post, opened on its own screen and translated there; returns the text shown. */
    private static String translatePost(String author) {
        // Seeds post p1 with the given author and the Spanish text whose translation the caller
        // reads back.
        Store.setDocument("Posts/p1", Map.of("postId", "p1", "postAuthorId", author, "postAuthorName", "Alice",
                "postText", "Hola amigos", "postDateCreated", new Date(), "postUsersWhoLiked", new ArrayList<>()));
        PostViewActivity v = Robolectric.buildActivity(PostViewActivity.class,
                new Intent(context(), PostViewActivity.class).putExtra("post_id", "p1")).setup().get();
        RecyclerView rv = v.findViewById(R.id.rvPost);
        // The adapter is attached and filled asynchronously, so the wait covers a bound holder for
        // the single row, not just the item count.
        waitFor(() -> rv.getAdapter() != null && rv.getAdapter().getItemCount() == 1 && rv.findViewHolderForAdapterPosition(0) != null);
        PostListAdapter.PostViewHolder row = (PostListAdapter.PostViewHolder) rv.findViewHolderForAdapterPosition(0);
        row.ivTranslatePost.performClick();
        // The translated text view only becomes visible once the translation has arrived.
        waitFor(() -> row.tvPostDescriptionTranslated.getVisibility() == View.VISIBLE);
        return row.tvPostDescriptionTranslated.getText().toString();
    }

    private static int position(String code) {
        // indexOf gives -1 for a code not in the list, so such a code maps to position 0, the
        // device-language entry; fr at index 3 would map to 4.
        return ListOptions.getGoogleTranslateLanguageCodes().indexOf(code) + 1;
    }

    /** A small real PNG in the app's cache dir, served as the gallery's content Uri. */
    private static Uri image(String name, int color) throws Exception {
        // An 8 by 8 bitmap filled with one colour; PNG is lossless, so the quality of 100 has no
        // effect.
        Bitmap bitmap = Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        File file = new File(context().getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // The Uri only names the file; the shadow resolver answers every open of it from the
        // supplier, which opens a fresh stream each time so the screen can read the image more
        // than once.
        Uri uri = Uri.parse("content://com.android.providers.media.documents/document/" + name);
        shadowOf(context().getContentResolver()).registerInputStreamSupplier(uri, () -> {
            // The supplier cannot throw a checked exception, so the IOException is rethrown
            // unchecked.
            try { return new FileInputStream(file); } catch (IOException e) { throw new RuntimeException(e); }
        });
        return uri;
    }

    /** Taps the image square and answers the gallery pick the screen launches. */
    private static void pick(Activity a, Uri uri) {
        a.findViewById(R.id.ivPostImage).performClick();
        // If the tap started nothing for a result, launched is null and the next line throws.
        ShadowActivity.IntentForResult launched = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, launched.intent.getAction());
        // Delivers the picked Uri to the screen's result handling, as the gallery would.
        shadowOf(a).receiveResult(launched.intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private static void select(Spinner spinner, int position) {
        spinner.setSelection(position);
        // Idling runs the spinner's pending selection callback, so the screen sees the new choice
        // before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void submitRejected(Activity a) {
        // Clearing earlier toasts means the assertion below can only pass on a toast raised by
        // this click.
        ShadowToast.reset();
        a.findViewById(R.id.btnSubmit).performClick();
        assertEquals(REQUIRED, ShadowToast.getTextOfLatestToast());
        // A rejected submission leaves the screen open.
        assertFalse(a.isFinishing());
    }

    private static Map<String, Object> only(Map<String, Map<String, Object>> collection) {
        // The collection maps document ids to fields and must hold exactly one document, whose
        // fields are returned.
        assertEquals(1, collection.size());
        return collection.values().iterator().next();
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}

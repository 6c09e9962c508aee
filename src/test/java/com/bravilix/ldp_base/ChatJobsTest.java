/*
 * Drives the chat screens of the app in Robolectric: the landing page's chat tab, `ChatActivity`
 * and `WaitingActivity`. The backend's data is read and seeded through `Store`. Each test signs
 * users in with `as`, seeds documents, clicks through the views and then waits with `waitFor` or
 * `waitForAnswers`, because the answers come back asynchronously. Rows and dialogs are flattened
 * by `text` into `;`-separated strings and checked with regexes in `assertRow`. The signed-in user
 * is shared state: `as` and `say` switch it, so after any `say` a test must sign the right user in
 * again before acting.
 */
package com.bravilix.ldp_base;

import static com.bravilix.ldp_base.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.bravilix.ldp_base.chat.ChatActivity;
import com.bravilix.ldp_base.objects.User;
import com.bravilix.ldp_base.random.WaitingActivity;
import com.bravilix.ldp_base.report.ReportActivity;
import com.bravilix.ldp_base.util.SharedPrefUtil;
import com.bravilix.ldp_base.util.Utilities;
import com.google.android.material.badge.BadgeDrawable;
import com.google.android.material.tabs.TabLayout;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.firestore.FirebaseFirestore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import standin.Store;

/** Issue 11: the chat jobs C1 (Chat tab), C2 (conversation), C3 (random chat). */
@RunWith(RobolectricTestRunner.class)
public class ChatJobsTest {
    /**
     * Short name for the positive button that confirms most of the app's dialogs.
     */
    private static final int YES = AlertDialog.BUTTON_POSITIVE;
    /**
     * Uids of the two users that `setUp` creates for every test.
     */
    private String alice, bob;

    @Before
    public void setUp() {
        // Must run first, because the permission grant and the sign-ups below go into the freshly
        // reset state.
        reset();
        // The microphone only: from Android 13 the legacy storage permissions are never granted.
        shadowOf((Application) context()).grantPermissions(Manifest.permission.RECORD_AUDIO);
        // Genders are passed as the app's own string resources, so they match the values the app
        // compares against.
        alice = signUp("Alice", str(R.string.hard_coded_gender_female), 1996);
        bob = signUp("Bob", str(R.string.hard_coded_gender_male), 1994);
        // As the splash screen copies them from Remote Config (parameters.json): men and women pay
        prefs().setBoolean("do_men_pay", true);
        prefs().setBoolean("do_women_pay", true);
    }

    /** C1: previews newest first with name, time, last message, unread; live reorder; badge; open; delete. */
    @Test
    public void chatTab() {
        // A third user, so the tab has two partners to order.
        String carol = signUp("Carol", str(R.string.hard_coded_gender_female), 1998);
        say("Bob", alice, "Hi Alice");
        say("Carol", alice, "Hello from Carol");
        // Alice is signed in last, so the landing page opens as her.
        as("Alice", 5);
        LandingPageActivity home = Robolectric.buildActivity(LandingPageActivity.class).setup().get();
        // The Post tab's list has the same id
        RecyclerView rv = home.getSupportFragmentManager().findFragmentByTag("f4").getView().findViewById(R.id.rvChats);
        waitFor(() -> rv.getAdapter().getItemCount() == 3); // two chats and the page's native ad row
        // The leading `;` comes from `assertRow`, and the second field is the time text of any
        // length. Carol wrote last, so her row is at the top, with one unread message.
        assertRow(rv, 0, ";Carol;[^;]+;Hello from Carol;1;");
        assertRow(rv, 1, ";Bob;[^;]+;Hi Alice;1;");
        // Two previews with one unread each give a badge of 1 + 1 = 2.
        assertEquals(2, chatBadge(home));

        say("Bob", alice, "Are you there?");
        as("Alice", 5);
        // Bob's new message moves his preview to the top, so the test waits for the live reorder.
        waitFor(() -> rowText(rv, 0).startsWith("Bob;"));
        assertRow(rv, 0, ";Bob;[^;]+;Are you there\\?;2;");
        assertRow(rv, 1, ";Carol;[^;]+;Hello from Carol;1;");
        // Bob now has 2 unread and Carol 1, so the badge shows 2 + 1 = 3.
        assertEquals(3, chatBadge(home)); // the code sums the unread counts

        row(rv, 0).findViewById(R.id.llChatPreview).performClick();
        // Robolectric only records the started intent, so the chat is built from it by hand.
        Intent open = shadowOf(home).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(bob, open.getStringExtra("partner_id"));
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, open).setup();
        // Bob's two messages, "Hi Alice" and "Are you there?".
        waitFor(() -> ((RecyclerView) chat.get().findViewById(R.id.rvMessages)).getAdapter().getItemCount() == 2);
        chat.pause().stop().destroy();
        // Leaving the chat resets Bob's unread count, so his row no longer ends with a count. The
        // badge then holds only Carol's 1.
        waitFor(() -> rowText(rv, 0).endsWith("there?;"));
        assertEquals(1, chatBadge(home));

        // The long click on Carol's row asks to delete the chat, and `YES` confirms it.
        row(rv, 1).findViewById(R.id.llChatPreview).performLongClick();
        clickDialog(YES);
        // The preview must be gone from `Store`, and the list must shrink to Bob's row plus the ad
        // row.
        waitFor(() -> preview(alice, Utilities.getBilatId(alice, carol)) == null && rv.getAdapter().getItemCount() == 2);
        assertRow(rv, 0, ";Bob;.*");
        // Badge 0: Bob's count was reset and Carol's preview was deleted.
        assertEquals(0, chatBadge(home));
    }

    /** C1: a page that fails to load (offline) is asked for again by the next scroll to the bottom. */
    @Test
    public void chatTabPagesAfterAFailedPage() {
        // Seven previews, with times one minute apart, so `room7` is the newest.
        for (int i = 1; i <= 7; i++)
            Store.setDocument("Alerts/" + alice + "/Alert_Chats/room" + i, kv("chatroomId", "room" + i, "partnerId", "user" + i,
                    "partnerName", "User " + i, "lastMessage", "Hi " + i, "lastMessageType", "message_type_text",
                    "lastMessageTime", new Date(1700000000000L + i * 60000L), "unreadCount", 0L));
        as("Alice", 5);
        LandingPageActivity home = Robolectric.buildActivity(LandingPageActivity.class).setup().get();
        RecyclerView rv = home.getSupportFragmentManager().findFragmentByTag("f4").getView().findViewById(R.id.rvChats);
        // Six rows means five previews, users 7 to 3 newest first, plus one ad row.
        waitFor(() -> rv.getAdapter().getItemCount() == 6); // the first page and its native ad row
        // While offline, scrolling to the last row asks for the next page, which fails and shows
        // the toast.
        Store.offline = true;
        row(rv, 5);
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Failed to load the chat list"));
        Store.offline = false;
        // The list is scrolled back to the top and then to the bottom again, so a new reach of the
        // bottom asks for the failed page again.
        row(rv, 0);
        row(rv, 5);
        // The second page holds the two remaining previews plus its ad row: 6 + 2 + 1 = 9.
        waitFor(() -> rv.getAdapter().getItemCount() == 9); // the second page and its ad row
        // Row 6 is the first row of the second page, so it is User 2, the sixth newest.
        assertRow(rv, 6, ";User 2;.*");
    }

    /** C2: paged history, send (write-message, both previews, spend-credit), a live message, unread reset on leaving. */
    @Test
    public void conversation() {
        String room = Utilities.getBilatId(alice, bob);
        // 35 messages at minutes 1 to 35. Even minutes are from Alice and odd ones from Bob.
        for (int i = 1; i <= 35; i++) storeMessage(room, i % 2 == 0 ? alice : bob, "m" + i, i);
        // Bob starts with 3 credits, so one paid send leaves 2.
        as("Bob", 3);
        ActivityController<ChatActivity> c = openChat(alice);
        ChatActivity a = c.get();
        RecyclerView rv = a.findViewById(R.id.rvMessages);
        // Only the newest 30 messages load first, and m35 is at the bottom.
        waitFor(() -> rv.getAdapter().getItemCount() == 30);
        assertEquals("Alice", ((TextView) a.findViewById(R.id.tvActionBarHeading)).getText().toString());
        assertRow(rv, 29, ".*;m35;.*");
        // Scrolling to the top fetches the 5 older messages, which brings m1 to row 0.
        rv.scrollToPosition(0);
        waitFor(() -> rv.getAdapter().getItemCount() == 35);
        assertRow(rv, 0, ".*;m1;.*");

        send(a, "Hello Alice");
        // Waits both for the new row and for the spend-credit to take Bob from 3 to 2 credits.
        waitFor(() -> rv.getAdapter().getItemCount() == 36 && Long.valueOf(2).equals(Store.value("Coins/" + bob)));
        assertRow(rv, 35, ".*;Hello Alice;.*");
        // The sender's own preview shows 0 unread, and the partner's shows 1.
        assertEquals(kv("partnerName", "Alice", "lastMessage", "Hello Alice", "unreadCount", 0L), pick(preview(bob, room)));
        assertEquals(kv("partnerName", "Bob", "lastMessage", "Hello Alice", "unreadCount", 1L), pick(preview(alice, room)));

        // `say` signs Alice in and sends from her own chat, while Bob's screen stays open and must
        // get the message live.
        say("Alice", bob, "Hi Bob");
        waitFor(() -> rv.getAdapter().getItemCount() == 37);
        assertRow(rv, 36, ".*;Hi Bob;.*");
        // Bob's count stays 1 while his screen is open, because it is only reset on leaving.
        assertEquals(1L, preview(bob, room).get("unreadCount"));
        // Bob is signed in again, so the reset on leaving is made under his account.
        as("Bob", 2);
        c.pause().stop().destroy();
        waitFor(() -> Long.valueOf(0).equals(preview(bob, room).get("unreadCount")));
    }

    /** C2: history that fails to load (offline) is reported; a signed-out user is told so and the chat closes. */
    @Test
    public void chatThatCannotLoad() {
        // Seeds one message, so there is history to fail on.
        storeMessage(Utilities.getBilatId(alice, bob), alice, "Hi Bob", 1);
        as("Bob", 5);
        Store.offline = true;
        Intent open = new Intent(context(), ChatActivity.class).putExtra("partner_id", alice);
        Robolectric.buildActivity(ChatActivity.class, open).setup();
        waitFor(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("Failed to load the messages"));
        Store.offline = false;

        // With no signed-in user, the chat shows the not-logged-on dialog, and confirming it
        // finishes the activity.
        FirebaseAuth.getInstance().signOut();
        ChatActivity a = Robolectric.buildActivity(ChatActivity.class, open).setup().get();
        assertTrue(dialogText().contains(str(R.string.user_is_not_logged_on)));
        clickDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(a.isFinishing());
    }

    /** C2: no credits -> the prompt; a member, an exempt user, a staff partner spend no credit; empty text is not sent. */
    @Test
    public void paidGate() {
        // Bob is male with 0 credits, and `setUp` made men pay.
        as("Bob", 0);
        ChatActivity a = openChat(alice).get();
        // Whitespace-only text is clicked directly rather than through `send`, because it gets no
        // backend answer and `send` would wait for one.
        type(a, "   ");
        a.findViewById(R.id.ivSend).performClick();
        type(a, "No credits");
        a.findViewById(R.id.ivSend).performClick();
        // With 0 credits the text is held back and the no-more-credits prompt opens, and
        // `BUTTON_NEGATIVE` closes it.
        assertTrue(dialogText().startsWith(str(R.string.no_more_credits)));
        clickDialog(AlertDialog.BUTTON_NEGATIVE);

        // Both the member send and the exempt send go through with 0 credits.
        prefs().setBoolean("is_member", true);
        send(a, "As a member");
        prefs().setBoolean("is_member", false);
        prefs().setBoolean("do_men_pay", false);
        send(a, "Exempt");
        prefs().setBoolean("do_men_pay", true);
        // The bot user needs a profile document, so that `openChat` sees its heading fill.
        String bot = str(R.string.bot_user_id);
        Store.setDocument("Users/" + bot, kv("userId", bot, "userName", "LDP Team"));
        // Credits are set to 5 before the last two sends. The chat with the bot costs nothing, so
        // only "Paid" spends: 5 - 1 = 4.
        as("Bob", 5);
        send(openChat(bot).get(), "Hi team");
        send(a, "Paid");
        waitFor(() -> Long.valueOf(4).equals(Store.value("Coins/" + bob)));
        // The four sends are member, exempt, bot and paid. The blank text and the unpaid text were
        // never sent.
        assertEquals(4, Store.logged("request:write-message").size());
        assertEquals(1, Store.logged("request:spend-credit").size());
    }

    /** C2: a received image downloads; a picked image and a voice note are uploaded and their messages point at them. */
    @Test
    public void files() throws Exception {
        String room = Utilities.getBilatId(alice, bob);
        // Puts a 4-byte file into storage for the image message to point at.
        Store.putFile("message_images/pic1.jpg", new byte[] {1, 2, 3, 4});
        storeMessage(room, alice, "pic1.jpg", 1);
        // Message `msg1`, from minute 1, is turned into an image whose text is the file name.
        Store.mergeDocument("Conversations/" + room + "/Messages/msg1", kv("messageType", "message_type_image"));
        as("Bob", 5);
        ChatActivity a = openChat(alice).get();
        RecyclerView rv = a.findViewById(R.id.rvMessages);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        new File(Environment.getExternalStorageDirectory(), "Download").mkdirs(); // as on a device
        row(rv, 0).findViewById(R.id.llMessage).performClick();
        File saved = new File(Environment.getExternalStorageDirectory(), "Download/pic1.jpg");
        // The download is done when the saved file holds all 4 bytes.
        waitFor(() -> saved.length() == 4);
        waitFor(() -> a.findViewById(com.google.android.material.R.id.snackbar_action) != null);
        a.findViewById(com.google.android.material.R.id.snackbar_action).performClick(); // View
        // The started intent wraps the viewer intent in `EXTRA_INTENT`.
        Intent viewer = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        try (InputStream in = a.getContentResolver().openInputStream(viewer.getData())) {
            assertArrayEquals(new byte[] {1, 2, 3, 4}, in.readAllBytes()); // the viewer can read the saved file
        }

        File picked = new File(a.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            // A real 40×30 JPEG, so that the app can decode the picked image.
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        a.findViewById(R.id.ivAttachment).performClick();
        // The attachment dialog's gallery entry starts a pick request. The picked file's Uri is
        // then fed back as that request's result.
        ShadowDialog.getLatestDialog().findViewById(R.id.llGallery).performClick();
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The message text names the uploaded file, which must exist under `message_images/`.
        Map<String, Object> image = sent("Conversations/" + room, "message_type_image", bob);
        assertNotNull(Store.file("message_images/" + image.get("messageText")));

        View mic = a.findViewById(R.id.ivMic);
        // Pressing the mic starts the recording, and the release below ends it.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        long down = System.currentTimeMillis(); // the app times the hold on the wall clock
        waitFor(() -> System.currentTimeMillis() - down > 1100);
        File recording = new File(a.getFilesDir(), "LDPAudioRecording.3gp"); // what the microphone recorded
        Files.write(recording.toPath(), new byte[] {9, 8, 7, 6, 5});
        // Registers a duration of 2000 ms for the recording's Uri, so the app reads it as the
        // audio length.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(a, Uri.fromFile(recording)),
                MediaMetadataRetriever.METADATA_KEY_DURATION, "2000");
        // The event times here do not matter, since the app measures the hold on the wall clock.
        mic.dispatchTouchEvent(MotionEvent.obtain(0, 1200, MotionEvent.ACTION_UP, 0, 0, 0));
        // Confirms the dialog, so the voice note is sent.
        clickDialog(YES);
        Map<String, Object> voice = sent("Conversations/" + room, "message_type_audio", bob);
        // The duration is stored as a `Long`, so the expected value is `2000L`.
        assertEquals(2000L, voice.get("messageAudioDuration"));
        assertArrayEquals(new byte[] {9, 8, 7, 6, 5}, Store.file("message_audios/" + voice.get("messageText")));
    }

    /** C2: the reply popup, translate, and the menu's report and block. */
    @Test
    public void replyTranslateReportBlock() {
        String room = Utilities.getBilatId(alice, bob);
        storeMessage(room, alice, "How are you?", 1);
        as("Bob", 5);
        ChatActivity a = openChat(alice).get();
        RecyclerView rv = a.findViewById(R.id.rvMessages);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        // A user's long press offers only two items, so a Delete entry would change the count.
        AlertDialog options = longPress(rv, 0);
        assertEquals(2, options.getListView().getCount()); // Reply, Copy: no Delete for users
        // Item 0 is Reply, which opens the reply bar naming the author.
        options.getListView().performItemClick(null, 0, 0);
        assertEquals("Reply to Alice", ((TextView) a.findViewById(R.id.tvSendMessageReplyToUserName)).getText().toString());
        send(a, "Fine, thanks");
        // The reply points at `msg1`, the id that `storeMessage` gave minute 1.
        assertEquals("msg1", sent("Conversations/" + room, "message_type_text", bob).get("messageReplyToId"));
        assertEquals(View.GONE, a.findViewById(R.id.llSendChatReplyTo).getVisibility());
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
        // The reply row shows the quoted text before the reply text.
        assertRow(rv, 1, ".*How are you\\?;Fine, thanks;.*");

        // Sets the user's own translate language to `fr`.
        prefs().setString("pref_translate_language_code_my", "fr");
        type(a, "Good morning");
        a.findViewById(R.id.ivTranslate).performClick();
        // Waits for a dialog other than the earlier options dialog, which is the translate result.
        waitFor(() -> ShadowDialog.getLatestDialog() != options);
        assertTrue(dialogText().contains("[fr] Good morning"));
        // Accepting the translation puts it into the message box.
        clickDialog(YES);
        assertEquals("[fr] Good morning", ((TextView) a.findViewById(R.id.etMessage)).getText().toString());

        shadowOf(a).clickMenuItem(R.id.mnuReport);
        Intent report = shadowOf(a).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        // A report of the chat carries the room id and the type "Chat".
        assertEquals(room, report.getStringExtra("report_object_id"));
        assertEquals("Chat", report.getStringExtra("report_object_type"));
        shadowOf(a).clickMenuItem(R.id.mnuBlock);
        clickDialog(YES);
        // Confirming the block records it under `Blocks/<bob>/<alice>`.
        waitFor(() -> Boolean.TRUE.equals(Store.value("Blocks/" + bob + "/" + alice)));
        as("Alice", 5);    // the backend refuses her message from her open chat
        send(openChat(bob).get(), "Still there?");
        // Still the two messages from before, so Alice's message after the block was not stored.
        assertEquals(2, Store.collection("Conversations/" + room + "/Messages").size());
    }

    /** C2: an admin deletes a message (delete-message). */
    @Test
    public void adminDeletesMessage() throws Exception {
        // The admin uid comes from the app's resources, and the room is built from it the same way
        // as for users.
        String admin = str(R.string.admin_user_id);
        String room = Utilities.getBilatId(admin, alice);
        storeMessage(room, alice, "spam", 1);
        storeMessage(room, alice, "hello", 2);
        // Puts a password account with the admin's uid into `Store`, so that `signIn` can sign in
        // as the admin.
        Store.putAccount("admin@mail.test", kv("uid", admin, "email", "admin@mail.test", "password", "secret12",
                "provider", "password", "displayName", "Admin", "emailVerified", true, "verificationPending", false));
        signIn("Admin");
        ChatActivity a = openChat(alice).get();
        // The admin app is this code under the admin package name
        Field base = ContextWrapper.class.getDeclaredField("mBase");
        base.setAccessible(true);
        base.set(a, new ContextWrapper((Context) base.get(a)) {
            @Override public String getPackageName() { return str(R.string.admin_package_name); }
        });
        RecyclerView rv = a.findViewById(R.id.rvMessages);
        waitFor(() -> rv.getAdapter().getItemCount() == 2);
        AlertDialog options = longPress(rv, 0);
        // The admin gets a third item, Delete, at position 2.
        assertEquals(3, options.getListView().getCount());
        options.getListView().performItemClick(null, 2, 2);
        clickDialog(YES);
        // The list drops to one row, and `msg1` ("spam") is removed from `Store`.
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        assertNull(Store.document("Conversations/" + room + "/Messages/msg1"));
        assertRow(rv, 0, ".*;hello;.*");
    }

    /** C3: queue, pair with the oldest eligible waiter, one random chatroom, Random_Chats, partner left, cancel. */
    @Test
    public void randomChat() {
        String carol = signUp("Carol", str(R.string.hard_coded_gender_female), 1998);
        as("Alice", 5);
        WaitingActivity waitA = waiting();
        // Alice's entry is answered before Carol queues, so Alice is the oldest waiter.
        waitForAnswers("enter-random-queue", 1); // Alice watches her entry before Carol signs in
        as("Carol", 5);
        // Carol's last partner was Alice, so Carol cannot be paired with her and stays queued.
        prefs().setString("previous_random_partner", alice); // Carol skips her last partner and queues
        WaitingActivity waitC = waiting();
        waitForAnswers("enter-random-queue", 2);

        as("Bob", 5);
        // An empty previous partner lets Bob pair with anyone, so he takes the oldest eligible
        // waiter, Alice.
        prefs().setString("previous_random_partner", "");
        WaitingActivity waitB = waiting();
        waitFor(() -> waitA.isFinishing() && waitB.isFinishing());
        Intent first = shadowOf(waitB).getNextStartedActivity(), second = shadowOf(waitA).getNextStartedActivity();
        // The two intents are told apart by their `user_id` extra instead of trusting which screen
        // started which.
        Intent chatB = bob.equals(first.getStringExtra("user_id")) ? first : second, chatA = chatB == first ? second : first;
        String room = chatA.getStringExtra("chatroom_id");
        assertEquals(room, chatB.getStringExtra("chatroom_id"));
        assertEquals(alice, chatB.getStringExtra("partner_id"));
        assertEquals(bob, chatA.getStringExtra("partner_id"));
        // Carol stays in the queue, unmatched.
        assertEquals(Boolean.FALSE, Store.document("Random/" + carol).get("randomerIsMatched"));

        ActivityController<ChatActivity> cb = Robolectric.buildActivity(ChatActivity.class, chatB).setup();
        // The subheading shows the room id once the random chat has loaded.
        waitFor(() -> ((TextView) cb.get().findViewById(R.id.tvActionBarSubheading)).getText().toString().equals(room));
        send(cb.get(), "Hello stranger");
        // Random chats store their messages under `Random_Chats`, not `Conversations`.
        sent("Random_Chats/" + room, "message_type_text", bob);
        // Bob's back press opens the leave dialog, which is kept and clicked later.
        cb.get().onBackPressed();
        AlertDialog leave = (AlertDialog) ShadowDialog.getLatestDialog();

        as("Alice", 5);
        ChatActivity a = Robolectric.buildActivity(ChatActivity.class, chatA).setup().get();
        RecyclerView rv = a.findViewById(R.id.rvMessages);
        waitFor(() -> rv.getAdapter().getItemCount() == 1);
        assertRow(rv, 0, ".*;Hello stranger;.*");
        leave.getButton(AlertDialog.BUTTON_NEUTRAL).performClick(); // Bob: Exit
        // After Bob exits, Alice's queue document is removed and a new dialog opens for her.
        waitFor(() -> Store.document("Random/" + alice) == null && ShadowDialog.getLatestDialog() != leave);
        assertTrue(dialogText().startsWith(str(R.string.partner_has_left)));
        // The random room's messages are deleted when the partner leaves.
        assertTrue(Store.collection("Random_Chats/" + room + "/Messages").isEmpty());
        clickDialog(YES);
        // Confirming the partner-left dialog sends Alice back to the waiting screen.
        assertEquals(WaitingActivity.class, nextStarted(a));

        as("Carol", 5);
        // The back press does not leave the waiting screen, and only Cancel does.
        waitC.onBackPressed(); // blocked
        assertFalse(waitC.isFinishing());
        waitC.findViewById(R.id.btnCancel).performClick();
        assertTrue(waitC.isFinishing());
        // Cancelling removes Carol's queue document.
        waitFor(() -> Store.document("Random/" + carol) == null);
    }

    /** C3: cancelling before the queue lookup or the queue entry has answered leaves her out of the queue and opens no chat later. */
    @Test
    public void randomChatCancelledWhilePending() {
        as("Alice", 5);
        Intent intent = new Intent(context(), WaitingActivity.class);
        // The activity is only created, so the test can cancel before any answer is handled.
        WaitingActivity lookup = Robolectric.buildActivity(WaitingActivity.class, intent).create().get();
        lookup.findViewById(R.id.btnCancel).performClick(); // the lookup has not answered yet
        waitForAnswers("delete-random-queue", 1);
        // Waits until every enter-random-queue request sent so far has its answer, so a late entry
        // would already be visible.
        waitFor(() -> answers("enter-random-queue") == Store.logged("request:enter-random-queue").size());
        assertNull(Store.document("Random/" + alice));

        WaitingActivity queueing = Robolectric.buildActivity(WaitingActivity.class, intent).create().get();
        // Lets the lookup answer be handled, so the app sends enter-random-queue before the
        // cancel.
        shadowOf(Looper.getMainLooper()).idle(); // the lookup answers, the app sends enter-random-queue
        queueing.findViewById(R.id.btnCancel).performClick(); // enter-random-queue is sent, its answer not yet had
        waitForAnswers("delete-random-queue", 2);
        waitForAnswers("enter-random-queue", 1);
        // A fresh screen after the two cancels must queue normally.
        WaitingActivity waitA = waiting(); // she tries again
        waitForAnswers("enter-random-queue", 2);
        as("Bob", 5);
        WaitingActivity waitB = waiting();
        waitFor(() -> waitA.isFinishing() && waitB.isFinishing());
        // Counts `ChatActivity` starts while `nextStarted` keeps returning that class. Two, one
        // per matched user, means neither cancelled screen opened a chat.
        int chats = 0;
        while (nextStarted(waitA) == ChatActivity.class) chats++;
        assertEquals(2, chats); // hers and Bob's, none from a cancelled screen
    }

    // ---- helpers ----

    private static String str(int id) {
        return context().getString(id);
    }

    private static SharedPrefUtil prefs() {
        // A new wrapper on each call, over the app context's preferences.
        return new SharedPrefUtil(context());
    }

    /** Signs the user in, caches the own profile as the landing page does, and sets the user's credits. */
    private static void as(String name, long credits) {
        // Must come first, because the uid below is read from the signed-in user.
        signIn(name);
        String uid = FirebaseAuth.getInstance().getCurrentUser().getUid();
        // Blocks until the profile document is read, then caches it the way the landing page does.
        User user = await(FirebaseFirestore.getInstance().collection("Users").document(uid).get()).toObject(User.class);
        prefs().saveSelfUserSimple(user);
        // Overwrites the credits, so each call sets the balance rather than adding to it.
        Store.setValue("Coins/" + uid, credits);
    }

    /** The user opens the chat with the partner, sends the text and leaves. */
    private static void say(String name, String partnerId, String text) {
        // Leaves `name` signed in afterwards, so callers sign the right user in again.
        as(name, 5);
        ActivityController<ChatActivity> c = openChat(partnerId);
        send(c.get(), text);
        // Destroying the screen runs the app's leave handling, such as the unread reset.
        c.pause().stop().destroy();
    }

    private static ActivityController<ChatActivity> openChat(String partnerId) {
        Intent i = new Intent(context(), ChatActivity.class).putExtra("partner_id", partnerId);
        // `setup()` runs the activity through create, start and resume.
        ActivityController<ChatActivity> c = Robolectric.buildActivity(ChatActivity.class, i).setup();
        TextView heading = c.get().findViewById(R.id.tvActionBarHeading);
        waitFor(() -> heading.getText().length() > 0); // the partner's profile has loaded
        return c;
    }

    private static WaitingActivity waiting() {
        // A fresh waiting screen, which starts a new queue attempt for the signed-in user.
        return Robolectric.buildActivity(WaitingActivity.class, new Intent(context(), WaitingActivity.class)).setup().get();
    }

    private static void type(ChatActivity a, String text) {
        ((TextView) a.findViewById(R.id.etMessage)).setText(text);
    }

    /** Sends the text and waits for the app to have the backend's answer (and to have spent a credit or not). */
    private static void send(ChatActivity a, String text) {
        // Counts answers from before the click, so only this send's answer ends the wait. Text
        // that gets no answer would hang here.
        long before = TestSupport.answers("write-message");
        type(a, text);
        a.findViewById(R.id.ivSend).performClick();
        TestSupport.waitForAnswers("write-message", before + 1);
    }

    private static Map<String, Object> preview(String uid, String room) {
        // Returns null when the preview does not exist, as after a delete.
        return Store.document("Alerts/" + uid + "/Alert_Chats/" + room);
    }

    private static Map<String, Object> pick(Map<String, Object> preview) {
        // Keeps only three fields, so the assertions ignore times and ids.
        return kv("partnerName", preview.get("partnerName"), "lastMessage", preview.get("lastMessage"), "unreadCount", preview.get("unreadCount"));
    }

    private static void storeMessage(String room, String sender, String text, int minute) {
        // The id is `msg` plus the minute, and the time is 1700000000000 + minute × 60000 ms;
        // minute 35 gives 1700002100000. The sender must have a `Users` document for the name
        // lookup.
        Store.setDocument("Conversations/" + room + "/Messages/msg" + minute, kv("messageId", "msg" + minute,
                "messageText", text, "messageSenderId", sender, "messageSenderName", Store.document("Users/" + sender).get("userName"),
                "messageType", "message_type_text", "messageTime", new Date(1700000000000L + minute * 60000L)));
    }

    /** Waits for the message of the type that the backend stored from the sender (stored ones are from 2023). */
    private static Map<String, Object> sent(String room, String type, String sender) {
        // A one-slot array, because the lambda cannot assign a local variable.
        Map<String, Object>[] found = new Map[1];
        waitFor(() -> {
            for (Map<String, Object> m : Store.collection(room + "/Messages").values())
                if (type.equals(m.get("messageType")) && sender.equals(m.get("messageSenderId"))
                        && ((Date) m.get("messageTime")).getTime() > 1710000000000L) found[0] = m;
            return found[0] != null;
        });
        return found[0];
    }

    private static int chatBadge(LandingPageActivity home) {
        BadgeDrawable badge = ((TabLayout) home.findViewById(R.id.tabMain)).getTabAt(4).getBadge();
        // A missing or hidden badge counts as 0.
        return badge == null || !badge.isVisible() ? 0 : badge.getNumber();
    }

    private static String dialogText() {
        // Flattens the latest dialog's whole window, title and message included.
        return text(ShadowDialog.getLatestDialog().getWindow().getDecorView());
    }

    private static void clickDialog(int button) {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(button).performClick();
        // Runs what the click posted to the main looper before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static AlertDialog longPress(RecyclerView rv, int position) {
        row(rv, position).findViewById(R.id.llMessage).performLongClick();
        // Returns the options dialog that the long press opened.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** The row's view at the position, once scrolled into view. */
    private static View row(RecyclerView rv, int position) {
        waitFor(() -> {
            // Scrolls again on each try, because the row may not be bound until a later layout
            // pass.
            rv.scrollToPosition(position);
            return rv.findViewHolderForAdapterPosition(position) != null;
        });
        return rv.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String rowText(RecyclerView rv, int position) {
        return text(row(rv, position));
    }

    /** The row's texts, each after a ';', match the pattern. */
    private static void assertRow(RecyclerView rv, int position, String regex) {
        String text = rowText(rv, position);
        // The leading `;` lets a regex start every field with `;`. For example, the texts Bob,
        // time T, Hi and 1 give ";Bob;T;Hi;1;", which matches ";Bob;[^;]+;Hi;1;".
        assertTrue("row " + position + ": " + text, (";" + text).matches(regex));
    }

    /** The visible texts, each followed by ';'. */
    private static String text(View v) {
        // A hidden view drops its whole subtree.
        if (v.getVisibility() != View.VISIBLE) return "";
        // Empty `TextView`s add nothing, so they leave no empty fields.
        String t = v instanceof TextView && ((TextView) v).getText().length() > 0 ? ((TextView) v).getText() + ";" : "";
        // Walks the children depth-first in child order, so the fields follow the layout order.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) t += text(((ViewGroup) v).getChildAt(i));
        return t;
    }

    private static Map<String, Object> kv(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Arguments are key-value pairs. An odd count throws at the last key, and a key that is
        // not a `String` fails the cast.
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }
}

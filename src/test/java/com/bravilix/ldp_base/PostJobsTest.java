/*
 * Robolectric tests for the post feed, post creation and the post view with its comments, each
 * opened from its own screen and driven through real views, list rows and dialogs. Posts and
 * comments are seeded into Store with fixed ages and like counts, so the expected page contents
 * and orders follow from those numbers. openFeed sets the shared landing, rv and feed fields,
 * which the row, tab and ids helpers then read, so it has to run first in any test that uses them.
 * Store.offline and deliberate view recycling check how failing or late asynchronous results are
 * handled.
 */
package com.bravilix.ldp_base;

import static com.bravilix.ldp_base.TestSupport.signUp;
import static com.bravilix.ldp_base.TestSupport.waitFor;
import static java.util.Arrays.asList;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.bravilix.ldp_base.fragment_post.CreatePostActivity;
import com.bravilix.ldp_base.fragment_post.PostFragment;
import com.bravilix.ldp_base.fragment_post.PostListAdapter;
import com.bravilix.ldp_base.fragment_post.PostViewActivity;
import com.bravilix.ldp_base.objects.Post;
import com.bravilix.ldp_base.report.ReportActivity;
import com.bravilix.ldp_base.util.SharedPrefUtil;
import com.bravilix.ldp_base.util.Utilities;
import com.google.android.material.tabs.TabLayout;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import standin.Store;

/** P1 feed, P2 create post, P3 post view and comments, each from its own screen. */
@RunWith(RobolectricTestRunner.class)
public class PostJobsTest {
    /**
     * Set by openFeed, together with rv and feed; they stay null until it runs.
     */
    private LandingPageActivity landing;
    /**
     * The post fragment's list; tab finds the fragment's other controls relative to it.
     */
    private RecyclerView rv;
    private PostListAdapter feed;

    @Before
    public void setUp() {
        // Clears the shared test state before each test so leftovers cannot satisfy this test's
        // assertions.
        TestSupport.reset();
    }

    @Test
    public void feedNewestFirstInPagesOfFiveWithAdRows_hotOrder_emptyRefreshStopsSpinner() throws Exception {
        signUp("Ann", "female", 1995);
        // Recent like counts for p1 to p7: 0, 5, 1, 6, 2, 4, 3. Sorted high to low they give p4,
        // p2, p6, p7, p5, p3, p1, which the hot order below relies on.
        int[] recentLikes = {0, 5, 1, 6, 2, 4, 3};
        // Post i is i minutes old, so p1 is the newest and p7 the oldest.
        for (int i = 1; i <= 7; i++) seedPost("p" + i, "bobUid", "Bob", "Post " + i, "", i, recentLikes[i - 1]);
        openFeed();
        // A page holds five posts followed by one ad row, which has no post id and shows as null
        // in ids.
        waitFor(() -> feed.getItemCount() == 6);
        assertEquals(asList("p1", "p2", "p3", "p4", "p5", null), ids());
        assertEquals("Post 1", text(row(0).tvPostDescription));
        assertEquals("Bob", text(row(0).tvUserName));

        // Reaching the ad row at the end of the first page loads the next page: p6, p7 and another
        // ad row, nine items in all.
        rv.scrollToPosition(5);
        waitFor(() -> feed.getItemCount() == 9);
        assertEquals(asList("p1", "p2", "p3", "p4", "p5", null, "p6", "p7", null), ids());
        // An ad row shows its ad template and hides the post snippet.
        assertEquals(View.VISIBLE, row(8).templateViewPost.getVisibility());
        assertEquals(View.GONE, row(8).llPostSnippet.getVisibility());

        tab(R.id.fabHot).performClick();
        assertEquals(landing.getString(R.string.showing_trending_posts), ShadowToast.getTextOfLatestToast());
        waitFor(() -> feed.getItemCount() == 6);
        // The first trending page keeps the five highest like counts, 6, 5, 4, 3 and 2; p3 with 1
        // and p1 with 0 would only come on a later page.
        assertEquals(asList("p4", "p2", "p6", "p7", "p5", null), ids());

        // With every post deleted, the refresh below gets an empty result.
        for (int i = 1; i <= 7; i++) Store.deleteDocument("Posts/p" + i);
        SwipeRefreshLayout srl = (SwipeRefreshLayout) tab(R.id.srlChatList);
        srl.setRefreshing(true); // what the pull gesture does before it calls the listener
        // The refresh listener is read through reflection from SwipeRefreshLayout's private
        // mListener field so it can be called as the pull gesture would call it.
        Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
        listener.setAccessible(true);
        ((SwipeRefreshLayout.OnRefreshListener) listener.get(srl)).onRefresh();
        waitFor(() -> tab(R.id.pbLoading).getVisibility() == View.GONE);
        assertEquals(0, feed.getItemCount());
        // An empty result shows the empty-list text and must also stop the refresh spinner.
        assertEquals(View.VISIBLE, tab(R.id.tvEmptyForumList).getVisibility());
        assertFalse(srl.isRefreshing());
    }

    @Test
    public void adRowFailingAfterItsHolderWasRecycledForAPost_leavesThePost() {
        signUp("Ann", "female", 1995);
        // Exactly five posts, so the first page ends with the ad row at position 5.
        for (int i = 1; i <= 5; i++) seedPost("p" + i, "bobUid", "Bob", "Post " + i, "", i, 0);
        new SharedPrefUtil(TestSupport.context()).setString("ad_type_native", ""); // ad loads fail
        openFeed();
        waitFor(() -> feed.getItemCount() == 6);
        // Scrolls in 60 pixel steps, at most 30 times, until the ad row at position 5 is laid out
        // and bound.
        for (int i = 0; i < 30 && rv.findViewHolderForAdapterPosition(5) == null; i++) rv.scrollBy(0, 60); // binds the ad row
        PostListAdapter.PostViewHolder ad = (PostListAdapter.PostViewHolder) rv.findViewHolderForAdapterPosition(5);
        // scrollUntilRebound does not idle, so the ad's holder is reused for a post row before the
        // failing ad load reports back.
        scrollUntilRebound(rv, ad, -60); // back up before the ad load fails
        // Idling now lets the ad failure callback run against a holder that shows a post.
        idle();
        assertEquals(asList("p1", "p2", "p3", "p4", "p5", null), ids());
        // The failure must not hide the wrapper of the post the holder now shows, and the list
        // itself is unchanged.
        assertEquals(View.VISIBLE, ad.llPostWrapper.getVisibility());
    }

    @Test
    public void pageThatFailsOfflineLoadsOnTheNextScroll_feedAndComments() {
        String bob = signUp("Bob", "male", 1990);
        signUp("Ann", "female", 1995);
        for (int i = 1; i <= 7; i++) seedPost("p" + i, bob, "Bob", "Post " + i, "", i, 0);
        openFeed();
        waitFor(() -> feed.getItemCount() == 6);
        // While Store.offline is set, Store calls fail, so the second page requested by the scroll
        // below fails and raises a toast.
        Store.offline = true;
        rv.scrollToPosition(5);
        waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        // A failed page load hides the endless-scroll spinner.
        assertEquals(View.GONE, tab(R.id.pbLoadingEndlessScroller).getVisibility());
        Store.offline = false;
        // Scrolling back to the top first means the next scroll to position 5 is a new scroll that
        // asks for the page again.
        row(0);
        rv.scrollToPosition(5);
        waitFor(() -> feed.getItemCount() == 9);

        // Comment i is 90 minus i minutes old, so c01 at 89 minutes is the oldest and c12 at 78
        // the newest, and oldest first gives Comment 1 to Comment 12 in order.
        for (int i = 1; i <= 12; i++) seedComment(String.format("c%02d", i), bob, "Comment " + i, 90 - i);
        PostViewActivity view = Robolectric.buildActivity(PostViewActivity.class, postIntent(PostViewActivity.class)).setup().get();
        RecyclerView rvList = view.findViewById(R.id.rvList);
        waitFor(() -> rvList.getAdapter().getItemCount() == 10);
        Store.offline = true;
        // Reaching the last loaded comment asks for the next page while offline, which fails.
        comment(rvList, 9);
        waitFor(() -> ShadowToast.getTextOfLatestToast().startsWith("Failed to load comments"));
        assertEquals(View.GONE, view.findViewById(R.id.pbLoadingEndlessScroller).getVisibility());
        Store.offline = false;
        // Scrolling away and back to the end retries the page once online; both remaining comments
        // then load.
        comment(rvList, 0);
        comment(rvList, 9);
        waitFor(() -> rvList.getAdapter().getItemCount() == 12);
    }

    @Test
    public void rowActions_like_translate_reportAndBlock_authorDeletes() {
        String bob = signUp("Bob", "male", 1990);
        String ann = signUp("Ann", "female", 1995);
        // Ann's post is one minute old and has an image; Bob's at two minutes comes after it, so
        // row 0 is p1, row 1 is p2 and row 2 the ad.
        seedPost("p1", ann, "Ann", "My photo", "p1.jpg", 1, 0);
        Store.putFile("post_images/p1.jpg", new byte[] {1, 2, 3});
        seedPost("p2", bob, "Bob", "Hola amigos", "", 2, 0);
        openFeed();
        waitFor(() -> feed.getItemCount() == 3);
        List<String> seen = new ArrayList<>();
        IntentFilter filter = new IntentFilter("broadcast_post_like_initiate");
        filter.addAction("broadcast_post_like_complete");
        // Records each like broadcast together with row 1's like spinner visibility at that
        // moment: shown on initiate, hidden on complete.
        LocalBroadcastManager.getInstance(landing).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent i) {
                View spinner = rv.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.pbPostLike);
                seen.add(i.getAction() + " " + i.getStringExtra("post_id") + " " + (spinner.getVisibility() == View.VISIBLE));
            }
        }, filter);
        row(1).ivLike.performClick();
        waitFor(() -> seen.size() == 2);
        assertEquals(asList("broadcast_post_like_initiate p2 true", "broadcast_post_like_complete p2 false"), seen);
        assertEquals(1L, Store.document("Posts/p2").get("postLikeCount"));
        // The like records Ann's uid, the account the screen acts for after she signed up last.
        assertEquals(asList(ann), Store.document("Posts/p2").get("postUsersWhoLiked"));
        assertEquals("1", text(row(1).tvLikeCount));
        row(1).ivTranslatePost.performClick();
        waitFor(() -> row(1).tvPostDescriptionTranslated.getVisibility() == View.VISIBLE);
        // With no saved language and an English default locale, the post is translated into en.
        assertEquals("[en] Hola amigos", text(row(1).tvPostDescriptionTranslated));

        row(1).ivMore.performClick();
        // Someone else's post offers only Report and Block, with no Delete.
        assertEquals(asList(landing.getString(R.string.report), landing.getString(R.string.block)), items());
        choose(landing.getString(R.string.report));
        Intent report = shadowOf(landing).getNextStartedActivity();
        assertEquals(ReportActivity.class.getName(), report.getComponent().getClassName());
        // The report screen gets the post id and the object type Post as extras.
        assertEquals(asList("p2", "Post"), asList(report.getStringExtra("report_object_id"), report.getStringExtra("report_object_type")));
        row(1).ivMore.performClick();
        choose(landing.getString(R.string.block));
        // Blocking asks for confirmation first.
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> landing.getString(R.string.user_blocked_successfully).equals(ShadowToast.getTextOfLatestToast()));
        // The block is stored as Blocks/<blocker>/<blocked>, here Ann blocking Bob.
        assertEquals(true, Store.value("Blocks/" + ann + "/" + bob));

        // Row 0 is Ann's own post, which offers Delete; confirming removes both the document and
        // its image file, leaving p2 and the ad row.
        row(0).ivMore.performClick();
        choose(landing.getString(R.string.delete));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(() -> asList("p2", null).equals(ids()));
        assertNull(Store.document("Posts/p1"));
        assertNull(Store.file("post_images/p1.jpg"));
    }

    @Test
    public void createPostWithImage_storedUploadedAndShownInTheFeed() {
        String ann = signUp("Ann", "female", 1995);
        openFeed();
        // Waits for the first, empty feed load to finish so it cannot overlap the reload after
        // posting.
        waitFor(() -> tab(R.id.pbLoading).getVisibility() == View.GONE);
        tab(R.id.fabCreate).performClick();
        Intent open = shadowOf(landing).getNextStartedActivity();
        // The create screen is built from the captured intent, so its result can later be handed
        // back to the landing screen against that same intent.
        CreatePostActivity create = Robolectric.buildActivity(CreatePostActivity.class, open).setup().get();
        create.findViewById(R.id.ivPostImage).performClick();    // no legacy storage permission from Android 13
        Intent pick = shadowOf(create).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A media documents Uri whose contents come from the supplier registered below.
        Uri picked = Uri.parse("content://com.android.providers.media.documents/document/image%3A7");
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        // A real 40 by 30 JPEG, so the screen has readable image bytes to upload.
        Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
        shadowOf(create.getContentResolver()).registerInputStreamSupplier(picked, () -> new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(create).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picked));
        ((EditText) create.findViewById(R.id.etDescription)).setText("Sunny day at the lake");
        create.findViewById(R.id.btnSubmit).performClick();
        waitFor(create::isFinishing);

        assertEquals(Activity.RESULT_OK, shadowOf(create).getResultCode());
        // The post id is generated by the app; the only stored post is taken.
        String id = Store.collection("Posts").keySet().iterator().next();
        Map<String, Object> post = Store.document("Posts/" + id);
        // The stored image name is the post id plus .jpg, and the upload sits under post_images/
        // with that name.
        assertEquals(asList("Sunny day at the lake", ann, "Ann", id + ".jpg"), asList(post.get("postText"),
                post.get("postAuthorId"), post.get("postAuthorName"), post.get("postImage")));
        assertNotNull(Store.file("post_images/" + id + ".jpg"));

        // Handing the result back to the landing screen makes the feed reload and show the new
        // post first, followed by an ad row.
        shadowOf(landing).receiveResult(open, Activity.RESULT_OK, shadowOf(create).getResultIntent());
        waitFor(() -> asList(id, null).equals(ids()));
        assertEquals("Sunny day at the lake", text(row(0).tvPostDescription));
        assertEquals(View.VISIBLE, row(0).clPostImage.getVisibility());
    }

    @Test
    public void createPost_textAlone_nothing_incompleteProfile() {
        signUp("Ann", "female", 1995);
        CreatePostActivity create = Robolectric.buildActivity(CreatePostActivity.class).setup().get();
        create.findViewById(R.id.btnSubmit).performClick();
        // An empty post, with neither image nor text, is refused with a toast before any write.
        assertEquals("You must upload a photo or enter a text", ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.etDescription)).setText("Just words");
        create.findViewById(R.id.btnSubmit).performClick();
        waitFor(create::isFinishing);
        assertEquals(1, Store.logged("request:write-post").size());
        Map<String, Object> post = Store.collection("Posts").values().iterator().next();
        // A text-only post stores an empty image name.
        assertEquals(asList("Just words", ""), asList(post.get("postText"), post.get("postImage")));

        // With the profile marked incomplete, the create button shows a dialog instead of opening
        // the create screen.
        Utilities.setSharedPrefProfileComplete(TestSupport.context(), false);
        openFeed();
        tab(R.id.fabCreate).performClick();
        assertEquals(landing.getString(R.string.you_must_complete_your_profile_before_you_can_take_this_action_alternative), message());
        assertNull(shadowOf(landing).getNextStartedActivity());
    }

    @Test
    public void postViewCommentsOldestFirstInPagesOfTen_sendComment() {
        String bob = signUp("Bob", "male", 1990);
        String ann = signUp("Ann", "female", 1995);
        seedPost("p1", bob, "Bob", "Who wants to talk?", "", 100, 0);
        // The stored count of 12 matches the seeded comments, so the comment sent below must raise
        // it to 13.
        Store.mergeDocument("Posts/p1", kv("postCommentCount", 12L));
        for (int i = 1; i <= 12; i++) seedComment(String.format("c%02d", i), bob, "Comment " + i, 90 - i);
        openFeed();
        // One post plus its ad row.
        waitFor(() -> feed.getItemCount() == 2);
        // Tapping the snippet opens the post view with the post's id as an extra.
        row(0).llPostSnippet.performClick();
        Intent open = shadowOf(landing).getNextStartedActivity();
        assertEquals("p1", open.getStringExtra("post_id"));
        PostViewActivity view = Robolectric.buildActivity(PostViewActivity.class, open).setup().get();
        RecyclerView rvPost = view.findViewById(R.id.rvPost), rvList = view.findViewById(R.id.rvList);
        // The post shows as a single row and comments arrive in a first page of ten.
        waitFor(() -> rvPost.getAdapter().getItemCount() == 1 && rvList.getAdapter().getItemCount() == 10);
        assertEquals("Comment 1", comment(rvList, 0));
        assertEquals("Comment 10", comment(rvList, 9));
        // Scrolling to position 9, the last loaded comment, fetches the remaining two.
        waitFor(() -> rvList.getAdapter().getItemCount() == 12);
        assertEquals("Comment 12", comment(rvList, 11));

        ((EditText) view.findViewById(R.id.etComment)).setText("Me! Hello Bob");
        view.findViewById(R.id.ivSend).performClick();
        // After sending, 13 comments are stored and the list is reloaded back to its first page of
        // ten.
        waitFor(() -> Store.collection("Post_Comments").size() == 13 && rvList.getAdapter().getItemCount() == 10);
        Map<String, Object> sent = null;
        for (Map<String, Object> c : Store.collection("Post_Comments").values()) if ("Me! Hello Bob".equals(c.get("commentText"))) sent = c;
        assertEquals(asList(ann, "p1"), asList(sent.get("commentAuthorId"), sent.get("commentPostId")));
        assertTrue(sent.get("commentTime") instanceof Date);
        assertEquals(13L, Store.document("Posts/p1").get("postCommentCount"));
        // A notification request naming Bob, the post's author, is logged.
        assertTrue(Store.logged("notification").get(0).toString().contains(bob));
        // The post row's comment count shows the new total.
        assertEquals("13", ((PostListAdapter.PostViewHolder) rvPost.findViewHolderForAdapterPosition(0)).tvCommentCount.getText().toString());
        // Scrolling to the end loads the rest, now three comments, with the new one last at
        // position 12.
        comment(rvList, 9);
        waitFor(() -> rvList.getAdapter().getItemCount() == 13);
        assertEquals("Me! Hello Bob", comment(rvList, 12));
    }

    @Test
    public void blockedUserCannotComment_translateComment_copyOnlyForNonAdmins() {
        String bob = signUp("Bob", "male", 1990);
        String ann = signUp("Ann", "female", 1995);
        seedPost("p1", bob, "Bob", "Private thoughts", "", 10, 0);
        seedComment("c1", bob, "Hola a todos", 5);
        // Bob has blocked Ann, so her comment on his post is refused with a dialog and no write
        // request is made.
        Store.setValue("Blocks/" + bob + "/" + ann, true);
        PostViewActivity view = Robolectric.buildActivity(PostViewActivity.class, postIntent(PostViewActivity.class)).setup().get();
        RecyclerView rvPost = view.findViewById(R.id.rvPost), rvList = view.findViewById(R.id.rvList);
        waitFor(() -> rvPost.getAdapter().getItemCount() == 1 && rvList.getAdapter().getItemCount() == 1);
        ((EditText) view.findViewById(R.id.etComment)).setText("Let me in");
        view.findViewById(R.id.ivSend).performClick();
        waitFor(() -> view.getString(R.string.you_have_been_blocked_by_this_user).equals(message()));
        assertEquals(0, Store.logged("request:write-comment").size());

        View row = rvList.findViewHolderForAdapterPosition(0).itemView;
        row.findViewById(R.id.ivTranslate).performClick();
        TextView translated = row.findViewById(R.id.tvCommentTranslated);
        waitFor(() -> translated.getVisibility() == View.VISIBLE);
        assertEquals("[en] Hola a todos", text(translated));
        // For a non-admin, long-clicking a comment offers only Copy.
        row.performLongClick();
        assertEquals(asList(view.getString(R.string.comment_option_copy)), items());
    }

    @Test
    public void commentTranslationShowsOnlyUnderItsComment_whenItsRowIsRecycled() {
        String bob = signUp("Bob", "male", 1990);
        signUp("Ann", "female", 1995);
        seedPost("p1", bob, "Bob", "Who wants to talk?", "", 100, 0);
        // Ten comments fill exactly one page.
        for (int i = 1; i <= 10; i++) seedComment(String.format("c%02d", i), bob, "Hola " + i, 90 - i);
        PostViewActivity view = Robolectric.buildActivity(PostViewActivity.class, postIntent(PostViewActivity.class)).setup().get();
        RecyclerView rvList = view.findViewById(R.id.rvList);
        waitFor(() -> rvList.getAdapter().getItemCount() == 10);
        RecyclerView.ViewHolder translated = rvList.findViewHolderForAdapterPosition(0);
        translated.itemView.findViewById(R.id.ivTranslate).performClick();
        waitFor(() -> translated.itemView.findViewById(R.id.tvCommentTranslated).getVisibility() == View.VISIBLE);
        // Once the translated holder is reused for another comment, the translation must no longer
        // show.
        scrollUntilRebound(rvList, translated, 60);
        assertEquals(View.GONE, translated.itemView.findViewById(R.id.tvCommentTranslated).getVisibility());

        // Scrolling back to the top binds a holder to the first comment again.
        comment(rvList, 0);
        RecyclerView.ViewHolder late = rvList.findViewHolderForAdapterPosition(0);
        late.itemView.findViewById(R.id.ivTranslate).performClick();
        // The holder is reused right after the tap, before the translation result comes back.
        scrollUntilRebound(rvList, late, 60); // before the translation arrives
        // Waits for the second TranslationAPI log entry, taken here as the sign that the late
        // translation has come back.
        waitFor(() -> ShadowLog.getLogsForTag("TranslationAPI").size() == 2);
        // The late result must neither show in nor leave a spinner on the row that now holds a
        // different comment.
        assertEquals(asList(View.GONE, View.GONE), asList(late.itemView.findViewById(R.id.tvCommentTranslated).getVisibility(),
                late.itemView.findViewById(R.id.pbTranslate).getVisibility()));
    }

    @Test
    public void postViewWithoutAPostId_showsAnErrorAndCloses() {
        signUp("Ann", "female", 1995);
        PostViewActivity view = Robolectric.buildActivity(PostViewActivity.class).setup().get();
        // Opened without a post_id extra, the screen shows an error dialog; confirming it closes
        // the screen.
        assertEquals("Error fetching forum ID from extra", message());
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(view::isFinishing);
    }

    @Test
    public void adminDeletesACommentAndThePost() {
        String bob = signUp("Bob", "male", 1990);
        seedPost("p1", bob, "Bob", "Rude post", "p1.jpg", 10, 0);
        Store.putFile("post_images/p1.jpg", new byte[] {1, 2, 3});
        Store.mergeDocument("Posts/p1", kv("postCommentCount", 2L));
        seedComment("c1", bob, "Fine words", 6);
        seedComment("c2", bob, "Rude words", 5);
        // The admin account's uid is the app's admin_user_id string.
        Store.putAccount("admin@mail.test", kv("uid", TestSupport.context().getString(R.string.admin_user_id),
                "email", "admin@mail.test", "password", "secret12", "provider", "password", "emailVerified", true));
        TestSupport.signIn("Admin");
        // AdminPostView is used so the admin checks see the admin package name.
        AdminPostView view = Robolectric.buildActivity(AdminPostView.class, postIntent(AdminPostView.class)).setup().get();
        RecyclerView rvPost = view.findViewById(R.id.rvPost), rvList = view.findViewById(R.id.rvList);
        waitFor(() -> rvPost.getAdapter().getItemCount() == 1 && rvList.getAdapter().getItemCount() == 2);

        // c1 is six minutes old and c2 five, so oldest first puts c2 at position 1; long-clicking
        // it as admin offers Delete.
        rvList.findViewHolderForAdapterPosition(1).itemView.performLongClick();
        choose(view.getString(R.string.comment_option_delete));
        waitFor(() -> Store.document("Post_Comments/c2") == null);
        assertNotNull(Store.document("Post_Comments/c1"));
        // Deleting one comment lowers the stored count from 2 to 1.
        assertEquals(1L, Store.document("Posts/p1").get("postCommentCount"));

        ((PostListAdapter.PostViewHolder) rvPost.findViewHolderForAdapterPosition(0)).ivMore.performClick();
        choose(view.getString(R.string.delete));
        dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor(view::isFinishing);
        // Deleting the post from its own screen ends with RESULT_OK and removes both the document
        // and its image.
        assertEquals(Activity.RESULT_OK, shadowOf(view).getResultCode());
        assertNull(Store.document("Posts/p1"));
        assertNull(Store.file("post_images/p1.jpg"));
    }

    /** The admin build: the same screen under the admin package name that AuthenticationUtil.isAdmin checks. */
    public static class AdminPostView extends PostViewActivity {
        @Override
        public String getPackageName() {
            // Returns the admin package name string in place of the real package name.
            return getString(R.string.admin_package_name);
        }
    }

    private void openFeed() {
        landing = Robolectric.buildActivity(LandingPageActivity.class).setup().get();
        ((TabLayout) landing.findViewById(R.id.tabMain)).getTabAt(2).select();
        idle();
        // rv is taken from the PostFragment's view; without one, rv keeps its old value and the
        // adapter cast below acts on it.
        for (Fragment f : landing.getSupportFragmentManager().getFragments())
            if (f instanceof PostFragment) rv = f.getView().findViewById(R.id.rvChats);
        feed = (PostListAdapter) rv.getAdapter();
    }

    private View tab(int id) {
        // The list's grandparent view is expected to hold the tab's other controls, such as the
        // buttons, progress bars, the refresh layout and the empty-list text.
        return ((View) rv.getParent().getParent()).findViewById(id);
    }

    private PostListAdapter.PostViewHolder row(int position) {
        // Scrolling and idling lay the row out; findViewHolderForAdapterPosition returns null for
        // a row that is not bound.
        rv.scrollToPosition(position);
        idle();
        return (PostListAdapter.PostViewHolder) rv.findViewHolderForAdapterPosition(position);
    }

    private List<String> ids() {
        List<String> ids = new ArrayList<>();
        // Ad rows have no post id and add null entries.
        for (Post p : feed.getListPosts()) ids.add(p.getPostId());
        return ids;
    }

    /** Scrolls by dy at a time, without idling, until the holder shows another row. */
    private static void scrollUntilRebound(RecyclerView list, RecyclerView.ViewHolder holder, int dy) {
        // A negative adapter position means the holder is between bindings, so the loop keeps
        // scrolling, for at most 30 steps, until it is bound to a different valid position; not
        // idling keeps pending callbacks waiting until after that reuse.
        int position = holder.getAdapterPosition();
        for (int i = 0; i < 30 && (holder.getAdapterPosition() < 0 || holder.getAdapterPosition() == position); i++) list.scrollBy(0, dy);
        assertNotEquals(position, holder.getAdapterPosition());
        assertTrue(holder.getAdapterPosition() >= 0);
    }

    private static String comment(RecyclerView rvList, int position) {
        // Scrolling to the last loaded comment also makes the list ask for the next page.
        rvList.scrollToPosition(position);
        idle();
        return text(rvList.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.tvComment));
    }

    private static Intent postIntent(Class<?> screen) {
        return new Intent(TestSupport.context(), screen).putExtra("post_id", "p1");
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(TextView view) {
        return view.getText().toString();
    }

    private static AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    private static String message() {
        // With no dialog, or one without a message view, the result is null, so a waitFor on
        // message keeps polling.
        TextView tv = dialog() == null ? null : dialog().findViewById(android.R.id.message);
        return tv == null ? null : text(tv);
    }

    private static List<String> items() {
        ListView list = dialog().getListView();
        List<String> items = new ArrayList<>();
        // Items are read as their adapter entries' strings, in list order.
        for (int i = 0; i < list.getAdapter().getCount(); i++) items.add(list.getAdapter().getItem(i).toString());
        return items;
    }

    private static void choose(String item) {
        ListView list = dialog().getListView();
        // An item that is not offered gives index -1, and the adapter lookup then fails.
        int i = items().indexOf(item);
        list.performItemClick(list.getAdapter().getView(i, null, list), i, i);
        // Idling runs the work the item click started before the caller asserts.
        idle();
    }

    private static void seedPost(String id, String authorId, String authorName, String text, String image, int minutesAgo, long recentLikes) {
        // minutesAgo is multiplied by a long constant so the offset is computed in long
        // arithmetic; 3 minutes gives 180000 milliseconds before now. recentLikeCount is stored as
        // a long, the value the trending order sorts on.
        Store.setDocument("Posts/" + id, kv("postId", id, "postAuthorId", authorId, "postAuthorName", authorName,
                "postAuthorGender", "male", "postAuthorAge", 30L, "postText", text, "postImage", image,
                "postDateCreated", new Date(System.currentTimeMillis() - minutesAgo * 60000L), "postLikeCount", 0L,
                "postCommentCount", 0L, "recentLikeCount", recentLikes, "postUsersWhoLiked", new ArrayList<>()));
    }

    /** A comment on post p1. */
    private static void seedComment(String id, String authorId, String text, int minutesAgo) {
        // All seeded comments belong to post p1 and carry Bob as author name, whatever uid is
        // passed.
        Store.setDocument("Post_Comments/" + id, kv("commentId", id, "commentPostId", "p1", "commentAuthorId", authorId,
                "commentAuthorName", "Bob", "commentAuthorGender", "male", "commentText", text,
                "commentTime", new Date(System.currentTimeMillis() - minutesAgo * 60000L)));
    }

    private static Map<String, Object> kv(Object... keysAndValues) {
        Map<String, Object> m = new LinkedHashMap<>();
        // Arguments are read as key and value pairs in order; a repeated key keeps its last value,
        // an odd count throws on the missing value, and LinkedHashMap keeps insertion order.
        for (int i = 0; i < keysAndValues.length; i += 2) m.put((String) keysAndValues[i], keysAndValues[i + 1]);
        return m;
    }
}

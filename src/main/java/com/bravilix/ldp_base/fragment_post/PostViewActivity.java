/*
 * Shows a single post read from the Firestore "Posts" collection, with a paged list of its
 * comments and a box for adding a new one. onCreate reads the "post_id" extra, wires one
 * RecyclerView holding just the post and another holding comments, then starts loadPost and
 * loadNextComments. Comments are fetched RECORD_PER_PAGE at a time, using dssCursor as a
 * startAfter cursor, and the loadingComments and hasReachedBottom flags gate the scroll listener.
 * A sent comment goes through a block check on the post author, then ServerAPI.writeComment, whose
 * callback bumps the counter on postList index 0 and reloads comments from the first page. Like
 * broadcasts registered in onCreate are unregistered in onDestroy.
 */
package com.bravilix.ldp_base.fragment_post;

import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.bravilix.ldp_base.AppOpenAdActivity;
import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.exceptionhandler.ExceptionHandler;
import com.bravilix.ldp_base.firebasecommunication.FirebaseCommunication;
import com.bravilix.ldp_base.nodejscomm.ServerAPI;
import com.bravilix.ldp_base.objects.Comment;
import com.bravilix.ldp_base.objects.InterstitialAdObject;
import com.bravilix.ldp_base.objects.Post;
import com.bravilix.ldp_base.objects.UserSimple;
import com.bravilix.ldp_base.util.AdsUtil;
import com.bravilix.ldp_base.util.DialogUtil;
import com.bravilix.ldp_base.util.SharedPrefUtil;
import com.bravilix.ldp_base.util.Utilities;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.google.GoogleEmojiProvider;

import java.util.ArrayList;
import java.util.List;

public class PostViewActivity extends AppOpenAdActivity {

    private static final int RECORD_PER_PAGE = 10; // Number of comments loaded per page
    private RecyclerView rvPost, rvList;
    private TextView tvEmptyCommentList;
    private View pbLoading, pbLoadingEndlessScroller;
    private ImageView ivSend, ivEmoji, ivCurrentUser;
    private EditText etComment;
    private ConstraintLayout clPostView;
    /**
     * loadingComments is set by the scroll listener while a page fetch is in flight and cleared
     * when it completes. hasReachedBottom turns true once a page returns fewer than
     * RECORD_PER_PAGE comments, after which scrolling stops asking for more.
     */
    private boolean loadingComments = false, hasReachedBottom = false;
    /**
     * Holds the last post read by loadPost and stays null until the first load succeeds;
     * ivSendComment reads the author id from it.
     */
    private Post post;
    private List<Post> postList = new ArrayList<>();
    private PostListAdapter postListAdapter;
    private List<Comment> listComments = new ArrayList<>();
    private CommentAdapter commentAdapter;
    private SwipeRefreshLayout srlPhotoPost;
    private BroadcastReceiver brPostLikeInitiate, brPostLikeComplete;
    /**
     * Last document of the most recent non-empty page. Null means the next query starts from the
     * first comment, which is why refreshComments resets it.
     */
    private DocumentSnapshot dssCursor;
    private InterstitialAdObject interstitialAdObject = new InterstitialAdObject();
    private EmojiPopup emojiPopup;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate and setContentView, so the emoji provider is in place
        // before the layout and the emoji popup are created.
        EmojiManager.install(new GoogleEmojiProvider());
        super.onCreate(savedInstanceState);
        // Replaces the default handler for uncaught exceptions on every thread in the process with
        // one bound to this activity.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        setContentView(R.layout.activity_post_view);
        flBanner = findViewById(R.id.clBanner);
        AdsUtil.showBannerAd(this, flBanner);
        String interstrialAdUnitId = AdsUtil.getAdUnitId(this, "ad_type_interstitial");
        // Loaded at startup so it can be shown later from onBackPressed.
        AdsUtil.loadInterstitial(this, interstrialAdUnitId, interstitialAdObject, null);
        // A missing extra and an empty id both end here, after the error popup. All later setup,
        // including adapters, listeners and receivers, is skipped.
        if (!getIntent().hasExtra("post_id") || getIntent().getStringExtra("post_id").isEmpty()) {
            DialogUtil.errorPopup(this, "Post ID not found", "Error fetching forum ID from extra", true);
            return;
        }
        final String postId = getIntent().getStringExtra("post_id");
        tvEmptyCommentList = findViewById(R.id.tvEmptyList);
        pbLoading = findViewById(R.id.pbLoading);
        pbLoading.setVisibility(View.VISIBLE);
        tvEmptyCommentList.setVisibility(View.VISIBLE);
        pbLoadingEndlessScroller = findViewById(R.id.pbLoadingEndlessScroller);
        rvPost = findViewById(R.id.rvPost);
        // Handed to PostListAdapter. When it runs, the activity returns RESULT_OK with an empty
        // intent and closes.
        Runnable refreshNewsFeedRunnable = new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent();
                setResult(RESULT_OK, intent);
                finish();
            }
        };
        srlPhotoPost = findViewById(R.id.srlPhotoPost);
        // The adapter is given postList itself, so the post appears when loadPost clears and
        // refills that list and then calls notifyDataSetChanged.
        postListAdapter = new PostListAdapter(this, postList, pbLoading, refreshNewsFeedRunnable, null);
        rvPost.setAdapter(postListAdapter);
        RecyclerView.LayoutManager layoutManagerDetail = new LinearLayoutManager(this);
        rvPost.setLayoutManager(layoutManagerDetail);
        rvList = findViewById(R.id.rvList);
        commentAdapter = new CommentAdapter(this, listComments, pbLoadingEndlessScroller);
        rvList.setAdapter(commentAdapter);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        rvList.setLayoutManager(layoutManager);
        rvList.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);
                // A fetch starts only if the list cannot scroll further down, the end has not been
                // reached, no fetch is running, and at least one full page is shown. For example,
                // with 7 comments loaded, bottom scrolls do nothing, since a first page that short
                // already means there are no more.
                if (!rvList.canScrollVertically(1) && !hasReachedBottom && !loadingComments && commentAdapter.getItemCount() >= RECORD_PER_PAGE) {

                    // Set before the query so repeated scroll events at the bottom don't start
                    // duplicate fetches; it is cleared in loadNextComments when the query completes.
                    loadingComments = true;
                    pbLoadingEndlessScroller.setVisibility(View.VISIBLE);
                    loadNextComments(postId);
                } else if (!rvList.canScrollVertically(1)) {
                } else {
                }
            }

        });

        //region Load Other User Comment Components
        ivCurrentUser = findViewById(R.id.ivCurrentUser);
        FirebaseCommunication.loadCurrentUserPhoto(this, ivCurrentUser, R.drawable.ic_person);
        ivEmoji = findViewById(R.id.ivEmoji);
        clPostView = findViewById(R.id.clPostView);
        etComment = findViewById(R.id.etComment);

        ivEmoji.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Built once, so a second tap closes the open popup.
                if (emojiPopup == null) {
                    emojiPopup = EmojiPopup.Builder.fromRootView(clPostView).build(etComment);
                }
                emojiPopup.toggle(); // Toggles visibility of the Popup.
            }
        });
        ivSend = findViewById(R.id.ivSend);
        ivSend.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                Runnable r = new Runnable() {
                    @Override public void run() {
                        ivSendComment(postId);
                    }
                };
                // Sending proceeds only once postList holds a post with a non-empty author id.
                // Before loadPost succeeds, taps are ignored without feedback. Otherwise the
                // author id and the send runnable are passed to
                // FirebaseCommunication.runIfNotBlocked.
                if (postList != null && postList.size() > 0 && postList.get(0) != null && postList.get(0).getPostAuthorId() != null && !postList.get(0).getPostAuthorId().isEmpty())
                    FirebaseCommunication.runIfNotBlocked(PostViewActivity.this, postList.get(0).getPostAuthorId(), r, pbLoading);
            }
        });
        srlPhotoPost.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                refreshPost(postId);
            }
        });
        //endregion
        brPostLikeInitiate = Utilities.getBrPostLikeInitiate(PostViewActivity.this, postListAdapter, rvPost);
        // The two receivers are built by Utilities around postListAdapter and rvPost and listen
        // for the like initiate and like complete broadcasts.
        LocalBroadcastManager.getInstance(this).registerReceiver(brPostLikeInitiate, new IntentFilter("broadcast_post_like_initiate"));
        brPostLikeComplete = Utilities.getBrPostLikeComplete(PostViewActivity.this, postListAdapter, rvPost);
        LocalBroadcastManager.getInstance(this).registerReceiver(brPostLikeComplete, new IntentFilter("broadcast_post_like_complete"));
        // Both requests start at once and finish independently, so comments may appear before the
        // post or after it.
        loadPost(postId);
        loadNextComments(postId);
    }

    /**
     * Input is trimmed first, so text of only whitespace gets the toast. The field is cleared
     * before the server write. The Comment combines a new push id, the current user id and the
     * cached self UserSimple from SharedPrefUtil.
     */
    private void ivSendComment(String postId) {
        String text = etComment.getText().toString().trim();
        if (text.equals("")) {
            Toast.makeText(this, "Please enter a text", Toast.LENGTH_SHORT).show();
            return;
        }
        etComment.setText("");
        String commentId = FirebaseCommunication.getPushId(), commentAuthorId = FirebaseCommunication.getCurrentUserId();
        SharedPrefUtil sharedPrefUtil = new SharedPrefUtil(this);
        UserSimple userSimple = sharedPrefUtil.loadSelfUserSimple();
        Comment comment = new Comment(commentId, text, postId, commentAuthorId, userSimple);
        Runnable onCommentWritten = new Runnable() {
            @Override
            public void run() {
                // The counter is raised locally rather than re-read, so a post showing 4 comments
                // shows 5. Only item 0 is redrawn.
                if (postList != null && postList.size() > 0) {
                    int currCommentCount = postList.get(0).getPostCommentCount();
                    int newCommentCount = currCommentCount + 1;
                    postList.get(0).setPostCommentCount(newCommentCount);
                    postListAdapter.notifyItemChanged(0);
                    pbLoading.setVisibility(View.GONE);
                }
                // Reloads from the first page so the new comment takes its place in commentTime
                // order among the others.
                refreshComments(postId);
            }
        };
        ServerAPI.writeComment(this, comment, post.getPostAuthorId(), pbLoading, onCommentWritten);
    }

    /**
     * Resets the cursor, the list and the end flag, so loadNextComments fetches page one again.
     * The empty-list text stays visible until a non-empty page hides it.
     */
    private void refreshComments(String postId) {
        pbLoadingEndlessScroller.setVisibility(View.VISIBLE);
        tvEmptyCommentList.setVisibility(View.VISIBLE);
        dssCursor = null;
        listComments.clear();
        commentAdapter.notifyDataSetChanged();
        hasReachedBottom = false;
        loadNextComments(postId);
    }

    /**
     * Triggered by swipe-to-refresh. loadPost's callback stops the refresh spinner.
     */
    private void refreshPost(String postId) {
        pbLoading.setVisibility(View.VISIBLE);
        // The list is emptied while the post reloads.
        postList.clear();
        postListAdapter.notifyDataSetChanged();
        loadPost(postId);
    }

    /**
     * Reads Posts/{postId} once. The progress view and the swipe refresh indicator are stopped
     * whatever the outcome, and a failure shows the task's exception in a toast.
     */
    public void loadPost(String postId) {
        final OnCompleteListener<DocumentSnapshot> taskCompleteListener = new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                pbLoading.setVisibility(View.GONE);
                srlPhotoPost.setRefreshing(false);
                if (task.isSuccessful() && task.getResult() != null) {
                    post = task.getResult().toObject(Post.class);
                    // postList holds just this post at index 0, also when an earlier load answers
                    // too; the send button and the comment counter read it from there.
                    postList.clear();
                    postList.add(post);
                    postListAdapter.notifyDataSetChanged();
                } else
                    Toast.makeText(PostViewActivity.this, "Failed to load post : " + task.getException(), Toast.LENGTH_LONG).show();
            }
        };
        FirebaseFirestore.getInstance().collection("Posts").document(postId)
                .get().addOnCompleteListener(taskCompleteListener);
    }

    /**
     * Queries "Post_Comments" for documents whose commentPostId matches, oldest commentTime first,
     * at most RECORD_PER_PAGE, starting after dssCursor when one is set. Each result is appended
     * and inserted into the adapter one item at a time.
     */
    public void loadNextComments(String postId) {
        final OnCompleteListener<QuerySnapshot> taskCompleteListener = new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                if (task.isSuccessful() && task.getResult() != null) {
                    pbLoadingEndlessScroller.setVisibility(View.GONE);
                    // Cleared on success as well as on failure, so that either outcome lets the
                    // scroll listener request again.
                    loadingComments = false;
                    int itemDocumentsSize = task.getResult().size();
                    if (itemDocumentsSize > 0) {
                        tvEmptyCommentList.setVisibility(View.GONE);
                        // With a full page of 10, the cursor becomes the 10th document, so the
                        // next startAfter query begins at the 11th.
                        dssCursor = task.getResult().getDocuments().get(itemDocumentsSize -1);
                        for (QueryDocumentSnapshot documentSnapshot : task.getResult()) {
                            Comment newComment = documentSnapshot.toObject(Comment.class);
                            listComments.add(newComment);
                            commentAdapter.notifyItemInserted(listComments.size() - 1);
                        }
                        // A short page marks the end. With 23 comments, the pages hold 10, 10 and
                        // 3, and the third sets hasReachedBottom.
                        if (itemDocumentsSize < RECORD_PER_PAGE) {
                            hasReachedBottom = true;
                        }
                    } else {
                        // Empty replies!
                        if (listComments.size() == 0) {
                            tvEmptyCommentList.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    // Scrolling to the bottom can ask for the page again.
                    pbLoadingEndlessScroller.setVisibility(View.GONE);
                    loadingComments = false;
                    Toast.makeText(PostViewActivity.this, "Failed to load comments : " + task.getException(), Toast.LENGTH_LONG).show();
                }
            }
        };
        Query query = FirebaseFirestore.getInstance().collection("Post_Comments")
                .whereEqualTo("commentPostId", postId)
                .orderBy("commentTime", Query.Direction.ASCENDING)
                .limit(RECORD_PER_PAGE);
        // Without a cursor, the query returns the first page, as on the initial load and after
        // refreshComments.
        if (dssCursor != null)
            query = query.startAfter(dssCursor);
        query.get().addOnCompleteListener(taskCompleteListener);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the two registrations at the end of onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(brPostLikeInitiate);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(brPostLikeComplete);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // The interstitial loaded in onCreate is requested after the default back handling has
        // run.
        AdsUtil.showInterstitial(this, interstitialAdObject);
    }

}

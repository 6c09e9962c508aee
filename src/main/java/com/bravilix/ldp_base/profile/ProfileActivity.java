/*
 * Shows another user's profile, picked by the "profile_user_id" intent extra, together with that
 * user's posts. onCreate wires up the action icons and then reads the Users document from
 * Firestore. Only a user with a non-empty ID who is complete (or is viewed by an admin or service
 * account) gets the header filled by updateUserProfile and posts paged in by loadUserPosts. Posts
 * arrive one page at a time through loadNextPosts, which shares a cursor, a loading flag and an
 * end flag with the scroll listener and refreshPostLists. The shared pbLoading spinner is shown by
 * click handlers and hidden by whichever callback finishes. A local broadcast can close the
 * screen, and going back shows an interstitial ad.
 */
package com.bravilix.ldp_base.profile;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.bravilix.ldp_base.AppOpenAdActivity;
import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.chat.ChatActivity;
import com.bravilix.ldp_base.exceptionhandler.ExceptionHandler;
import com.bravilix.ldp_base.firebasecommunication.FirebaseCommunication;
import com.bravilix.ldp_base.fragment_post.PostListAdapter;
import com.bravilix.ldp_base.objects.InterstitialAdObject;
import com.bravilix.ldp_base.objects.Post;
import com.bravilix.ldp_base.objects.User;
import com.bravilix.ldp_base.translate.TranslationAPI;
import com.bravilix.ldp_base.util.AdsUtil;
import com.bravilix.ldp_base.util.AuthenticationUtil;
import com.bravilix.ldp_base.util.DialogUtil;
import com.bravilix.ldp_base.util.Utilities;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.google.GoogleEmojiProvider;

import java.util.ArrayList;
import java.util.List;

public class  ProfileActivity extends AppOpenAdActivity {

    private static final String TAG = "ProfileActivity";

    /**
     * Page size for the posts query. It is also the minimum item count before the scroll listener
     * asks for more, and a page shorter than this marks the end of the list.
     */
    private static final int RECORD_PER_PAGE = 5;
    /**
     * Keeps page requests from overlapping: it is true while a query is in flight. It starts true,
     * so the scroll listener does nothing until the first page returns, and only a successful page
     * sets it back to false.
     */
    private boolean loadingPosts = true;
    /**
     * Set when a page comes back with fewer than RECORD_PER_PAGE posts or with none; only
     * refreshPostLists clears it.
     */
    private boolean hasReachedBottom = false;

    /**
     * Holds one dot view per profile image. updateUserProfile fills it, and it is handed to
     * Utilities.selectedIndicator whenever the pager page changes.
     */
    private List<TextView> listDots = new ArrayList<>();
    private ViewPager2 mViewPager;
    private ImageViewPagerAdapter mImageViewPagerAdapter;
    private ImageView ivReport, ivBlock, ivHeadshot, ivHeart, ivHi, ivTranslateIntro, ivTranslateMood, ivDefaultFrontImage;
    private TextView tvUserId, tvUserName, tvCreditCount, tvMood, tvAge, tvGender, tvLocation, tvConnectedLocation,
            tvIntro, tvInterestedIn, tvLookingFor, tvUserOneLineTranslated,
            tvUserIntroTranslated, tvTeaches, tvLearns, tvPostsHeader;
    private View pbLoading, pbTranslateIntro, pbTranslateMood, pbLoadingEndlessScroller;
    private LinearLayout llUserIntroTranslated, llRecentlyActive, llVerified, llPremier;
    private RecyclerView rvPostList;

    private PostListAdapter postListAdapter;

    /**
     * The profile being shown. It stays null until the Firestore read in onCreate succeeds, and
     * the click handlers and loadNextPosts read it.
     */
    private User user;
    /**
     * Backing list shared with postListAdapter. It is changed in place (add, clear) and the
     * adapter is notified, so this list object must not be replaced.
     */
    private List<Post> postList = new ArrayList<>();
    /**
     * Last document of the most recent page; loadNextPosts starts the next query after it, and
     * null means start again from the newest post.
     */
    private DocumentSnapshot dssCursor;
    private BroadcastReceiver brExitSecondLevelActivities;
    /**
     * Filled by AdsUtil.loadInterstitial in onCreate and shown in onBackPressed.
     */
    private InterstitialAdObject interstitialAdObject = new InterstitialAdObject();

    /**
     * Registered as a field initializer so it exists before the activity is started, which
     * registerForActivityResult requires. It is passed to PostListAdapter, so child screens opened
     * from post rows report back here.
     */
    private ActivityResultLauncher<Intent> arlChildActivity = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // A child returning RESULT_OK reloads the posts from the first page,
                    // RESULT_CANCELED is ignored, and any other code shows a toast with the
                    // number.
                    if(result.getResultCode() == Activity.RESULT_OK) {
                        refreshPostLists();
                    }
                    else if(result.getResultCode() != Activity.RESULT_CANCELED) {
                        Toast.makeText(ProfileActivity.this, "Unexpected result during child activity " +
                                "(result code: " + result.getResultCode() + ")", Toast.LENGTH_LONG).show();
                    }
                }
            }
    );

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The emoji provider is installed before the layout is inflated further down, so any emoji
        // views in that layout already have a provider.
        EmojiManager.install(new GoogleEmojiProvider());

        super.onCreate(savedInstanceState);

        // Replaces the process-wide default handler for uncaught exceptions on every thread, not
        // only on this screen's.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

        setContentView(R.layout.activity_profile);

        flBanner = findViewById(R.id.clBanner);
        // Starts loading the interstitial early so it can be ready by the time the user presses
        // back.
        AdsUtil.showBannerAd(this, flBanner);
        AdsUtil.loadInterstitial(this, AdsUtil.getAdUnitId(this, "ad_type_interstitial"), interstitialAdObject, null);

        pbLoading = findViewById(R.id.pbLoading);
        // Shown at once and hidden when the profile read succeeds (or, for admins, when the credit
        // read returns).
        pbLoading.setVisibility(View.VISIBLE);

        pbTranslateIntro = findViewById(R.id.pbTranslateIntro);
        pbTranslateMood = findViewById(R.id.pbTranslateMood);

        tvUserName = findViewById(R.id.tvUserName);
        tvUserId = findViewById(R.id.tvUserId);
        tvMood = findViewById(R.id.tvUserOneLine);
        tvIntro = findViewById(R.id.tvUserIntro);
        ivHeadshot = findViewById(R.id.ivHeadshot);
        ivHeart = findViewById(R.id.ivLike);
        ivHi = findViewById(R.id.ivHi);
        ivDefaultFrontImage = findViewById(R.id.ivDefaultFrontImage);
        ivTranslateIntro = findViewById(R.id.ivTranslateIntro);
        ivTranslateMood = findViewById(R.id.ivTranslateOneLine);
        ivReport = findViewById(R.id.ivReport);
        ivBlock = findViewById(R.id.ivBlock);

        tvGender = findViewById(R.id.tvGender);
        tvAge = findViewById(R.id.tvAge);
        tvLocation = findViewById(R.id.tvLocation);
        tvConnectedLocation = findViewById(R.id.tvConnectedLocation);
        tvInterestedIn = findViewById(R.id.tvInterestedIn);
        tvLookingFor = findViewById(R.id.tvLookingFor);
        tvUserOneLineTranslated = findViewById(R.id.tvUserOneLineTranslated);
        tvUserIntroTranslated = findViewById(R.id.tvUserIntroTranslated);
        tvCreditCount = findViewById(R.id.tvCreditCount);
        llUserIntroTranslated = findViewById(R.id.llUserIntroTranslated);
        llRecentlyActive = findViewById(R.id.llRecentlyActive);
        llVerified = findViewById(R.id.llVerified);
        llPremier = findViewById(R.id.llPremier);

        tvTeaches = findViewById(R.id.tvTeaches);
        tvLearns = findViewById(R.id.tvLearns);

        // Short-circuit evaluation means getStringExtra is read only when the extra exists. A
        // missing or empty ID shows the error popup, and no listeners, queries or receiver are set
        // up.
        if(!getIntent().hasExtra("profile_user_id")
                || getIntent().getStringExtra("profile_user_id").isEmpty()) {

            DialogUtil.errorPopup(this,
                    getString(R.string.invalid_user_id),
                    getString(R.string.error_retrieving_user_id),
                    true);

        } else {
            // Captured by every listener below, so each action targets this ID even before user
            // has loaded.
            String userId = getIntent().getStringExtra("profile_user_id");

            ivHeart.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Admins are stopped here with a toast. Other viewers see the spinner,
                            // and the like is sent only if their own profile is complete.
                            if(AuthenticationUtil.isAdmin(ProfileActivity.this)) {
                                Toast.makeText(ProfileActivity.this, "You cannot send a hike as an admin!", Toast.LENGTH_SHORT).show();
                            } else {
                                pbLoading.setVisibility(View.VISIBLE);

                                Runnable sendLikeAction = new Runnable() {
                                    @Override
                                    public void run() {
                                        // The third argument false sends a like; the hello handler
                                        // below sends the same call with true.
                                        Utilities.sendLike(ProfileActivity.this, user, false, pbLoading, null);
                                    }
                                };

                                // Only send if the current user's profile is complete
                                AuthenticationUtil.runIfProfileComplete(ProfileActivity.this, sendLikeAction, pbLoading);
                            }
                        }
                    }
            );

            ivHi.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if(AuthenticationUtil.isAdmin(ProfileActivity.this)) {
                                Toast.makeText(ProfileActivity.this, "You cannot say hello as an admin!", Toast.LENGTH_SHORT).show();
                            } else {
                                pbLoading.setVisibility(View.VISIBLE);

                                Runnable sayHelloAction = new Runnable() {
                                    @Override
                                    public void run() {
                                        Utilities.sendLike(ProfileActivity.this, user, true, pbLoading, null);
                                    }
                                };

                                // Only send if the current user's profile is complete
                                AuthenticationUtil.runIfProfileComplete(ProfileActivity.this, sayHelloAction, pbLoading);
                            }
                        }
                    }
            );

            ivTranslateIntro.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The spinner takes the icon's place while the request runs, so the
                            // icon can't be tapped twice. The callback shows the translated block
                            // and brings the icon back.
                            pbTranslateIntro.setVisibility(View.VISIBLE);
                            ivTranslateIntro.setVisibility(View.GONE);

                            // Translates the text currently in the view, which is whatever
                            // updateUserProfile put there, including the undefined placeholder.
                            String intro = tvIntro.getText().toString().trim();

                            TranslationAPI.CallbackTranslate callback = new TranslationAPI.CallbackTranslate() {
                                @Override
                                public void onTranslated(String translatedText) {
                                    tvUserIntroTranslated.setText(translatedText);
                                    llUserIntroTranslated.setVisibility(View.VISIBLE);
                                    pbTranslateIntro.setVisibility(View.GONE);
                                    ivTranslateIntro.setVisibility(View.VISIBLE);
                                }
                            };

                            // The false argument is passed the same way for the mood text below.
                            TranslationAPI.translateText(
                                    ProfileActivity.this,
                                    intro,
                                    false,
                                    callback);
                        }
                    }
            );

            ivTranslateMood.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            pbTranslateMood.setVisibility(View.VISIBLE);
                            ivTranslateMood.setVisibility(View.GONE);

                            // Like the intro, this uses the displayed text, which
                            // fetchUserBasicsWithUser filled in.
                            String moodOneLiner = tvMood.getText().toString().trim();

                            TranslationAPI.CallbackTranslate callback = new TranslationAPI.CallbackTranslate() {
                                @Override
                                public void onTranslated(String translatedText) {
                                    tvUserOneLineTranslated.setText(translatedText);
                                    tvUserOneLineTranslated.setVisibility(View.VISIBLE);
                                    pbTranslateMood.setVisibility(View.GONE);
                                    // Unlike the intro handler, this callback does not bring the
                                    // translate icon back.
                                    ivTranslateMood.setVisibility(View.GONE);
                                }
                            };

                            TranslationAPI.translateText(
                                    ProfileActivity.this,
                                    moodOneLiner,
                                    false,
                                    callback);
                        }
                    }
            );

            ivReport.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            if (AuthenticationUtil.isAdmin(ProfileActivity.this)) {
                                // Admins get the admin report flow, which also takes the profile's
                                // ad ID from user. Other viewers report with the source label
                                // "Profile".
                                Utilities.reportClickAdmin(ProfileActivity.this, userId, user.getUserAdId());
                            } else {
                                Utilities.reportClick(ProfileActivity.this, userId, "Profile");
                            }
                        }
                    }
            );

            ivReport.setOnLongClickListener(
                    new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View view) {
                            // This action will be executed after EITHER (a) the check for block, or
                            // (b) the CHECK for bypass due to service account
                            Runnable runnable = new Runnable() {
                                public void run() {
                                    Intent intent = new Intent(ProfileActivity.this, ChatActivity.class);
                                    // The chat opens with the viewer as user_id and this profile
                                    // as partner_id. The spinner is then cleared, whichever path
                                    // led here.
                                    intent.putExtra("user_id", FirebaseCommunication.getCurrentUserId());
                                    intent.putExtra("partner_id", userId);
                                    startActivity(intent);
                                    pbLoading.setVisibility(View.GONE);
                                }
                            };

                            // A service-account profile opens the chat at once, skipping both the
                            // viewer's profile-complete check and the block check. Otherwise the
                            // complete check runs first, then the block check, and only then the
                            // chat.
                            if(AuthenticationUtil.isServiceAccountUser(ProfileActivity.this, userId)) {
                                runnable.run();
                            } else {
                                Runnable checkBlockedAction = new Runnable() {
                                    @Override
                                    public void run() {
                                        FirebaseCommunication.runIfNotBlocked(
                                                ProfileActivity.this,
                                                userId,
                                                runnable,
                                                pbLoading);
                                    }
                                };

                                AuthenticationUtil.runIfProfileComplete(ProfileActivity.this, checkBlockedAction, pbLoading);
                            }

                            // Consumed, so the release does not also count as a click (report).
                            return true;
                        }
                    }
            );

            ivBlock.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // The block flow is handed the target ID and the shared spinner.
                            Utilities.blockClick(ProfileActivity.this, userId, pbLoading);
                        }
                    }
            );

            // A single read of the profile document. Its callback decides whether the screen shows
            // anything beyond an error popup.
            FirebaseFirestore.getInstance()
                    .collection("Users")
                    .document(userId)
                    .get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            if(task.isSuccessful() && task.getResult() != null) {
                                // The spinner is hidden only on a successful read; every failure
                                // path below shows a popup instead.
                                pbLoading.setVisibility(View.GONE);

                                    // Firestore's toObject returns null for a document that does
                                    // not exist, so a deleted user falls through to the "may have
                                    // been deleted" popup.
                                    user = task.getResult().toObject(User.class);

                                    if (user != null
                                            && user.getUserId() != null && !user.getUserId().isEmpty()) {

                                        // Incomplete profiles are shown only to admins and
                                        // service-account viewers. The header is filled before
                                        // posts load, because loadNextPosts reads user.
                                        if (user.isUserIsComplete()
                                                || AuthenticationUtil.isAdmin(ProfileActivity.this)
                                                || AuthenticationUtil.isServiceAccountUser(ProfileActivity.this, FirebaseCommunication.getCurrentUserId())) {

                                            updateUserProfile();
                                            loadUserPosts();

                                        } else {
                                            DialogUtil.errorPopup(ProfileActivity.this,
                                                    getString(R.string.incomplete_profile),
                                                    getString(R.string.you_cannot_view_an_incomplete_profile),
                                                    true);
                                        }

                                    } else {
                                        DialogUtil.errorPopup(ProfileActivity.this,
                                                getString(R.string.invalid_user_id),
                                                getString(R.string.error_retrieving_user_id_this_user_may_have_been_deleted),
                                                true);
                                    }

                            } else {
                                DialogUtil.errorPopup(ProfileActivity.this,
                                        getString(R.string.invalid_user_id),
                                        getString(R.string.error_retrieving_user_id) + task.getException(),
                                        true);
                            }
                        }
                    });

            // Need this only for admins
            if(AuthenticationUtil.isAdmin(this)) {
                // Admin-only, one-time read of the credit count from the Realtime Database node
                // "Coins" under the user ID.
                FirebaseDatabase.getInstance()
                        .getReference("Coins")
                        .child(userId)
                        .addListenerForSingleValueEvent(new ValueEventListener() {
                            @Override
                            public void onDataChange(@NonNull DataSnapshot snapshot) {
                                // A missing node shows 0 credits.
                                int coinCount = 0;

                                if (snapshot.exists() && snapshot.getValue() != null) {
                                    // The database returns whole numbers as Long, so the value is
                                    // unboxed to long and then narrowed to int. For example, a
                                    // stored 250 is passed as "250" into the x_credits string.
                                    coinCount = (int) (long) snapshot.getValue();
                                }

                                String creditText = getString(R.string.x_credits, String.valueOf(coinCount));
                                tvCreditCount.setText(creditText);

                                pbLoading.setVisibility(View.GONE);
                            }

                            @Override
                            public void onCancelled(@NonNull DatabaseError error) {
                                // On failure only a toast appears; the credit text and the spinner
                                // are left as they were.
                                Toast.makeText(ProfileActivity.this, "Failed to load credit count", Toast.LENGTH_LONG).show();
                            }
                        });
            }

            // Any sender of the "broadcast_finish_second_level_activities" local broadcast closes
            // this screen. The receiver is registered only when the ID was valid, which is why
            // onDestroy checks it for null.
            brExitSecondLevelActivities = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    finish();
                }
            };
            LocalBroadcastManager.getInstance(this).registerReceiver(
                    brExitSecondLevelActivities,
                    new IntentFilter("broadcast_finish_second_level_activities")
            );
        }
    }

    /**
     * Sets up the post list and requests the first page. It is called once, right after
     * updateUserProfile, from the profile read callback.
     */
    private void loadUserPosts() {
        // The endless-scroll spinner shows until the first row arrives or a page marks the end.
        pbLoadingEndlessScroller = findViewById(R.id.pbLoadingEndlessScroller);
        pbLoadingEndlessScroller.setVisibility(View.VISIBLE);
        rvPostList = findViewById(R.id.rvChats);
        tvPostsHeader = findViewById(R.id.tvPostsHeader);
        // The header stays hidden until a page with at least one post arrives.
        tvPostsHeader.setVisibility(View.GONE);

        // Handed to the adapter so that actions on a row can reload the list from the top.
        Runnable refreshAction = new Runnable() {
            @Override
            public void run() {
                refreshPostLists();
            }
        };

        postListAdapter = new PostListAdapter(
                ProfileActivity.this, postList, pbLoading, refreshAction, arlChildActivity);

        rvPostList.setAdapter(postListAdapter);

        LinearLayoutManager postLayoutManager = new LinearLayoutManager(this);
        rvPostList.setLayoutManager(postLayoutManager);

        // Pages are requested only from scroll events; no page loads on its own after the first.
        rvPostList.addOnScrollListener(
                new RecyclerView.OnScrollListener() {
                    @Override
                    public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
                        super.onScrolled(recyclerView, dx, dy);

                        // canScrollVertically(1) returning false means the list cannot move
                        // further down, so the last row is in view. A further page is requested
                        // only if the end is not reached, no request is in flight and at least one
                        // full page is loaded; a profile with 3 posts never pages again.
                        if(!rvPostList.canScrollVertically(1)) {
                            if (!hasReachedBottom && !loadingPosts
                                    && postListAdapter.getItemCount() >= RECORD_PER_PAGE) {
                                // Set before the request so further scroll events during the query
                                // are ignored.
                                loadingPosts = true;
                                pbLoadingEndlessScroller.setVisibility(View.VISIBLE);
                                loadNextPosts();
                            }
                        }
                    }
                }
        );

        // loadingPosts starts as true, so the scroll listener stays idle until this first page
        // completes.
        loadNextPosts();
    }

    /**
     * Restarts paging from the newest post. It drops the cursor, clears the shared list and clears
     * hasReachedBottom so scrolling can page again. It runs after a child activity returns
     * RESULT_OK and from the adapter's refresh action, and it needs loadUserPosts to have created
     * postListAdapter.
     */
    private void refreshPostLists() {
        dssCursor = null;
        postList.clear();
        // The adapter learns the list was cleared before the new rows are inserted one by one,
        // which keeps its positions in step with postList.
        postListAdapter.notifyDataSetChanged();
        hasReachedBottom = false;
        loadNextPosts();
    }

    /**
     * Fetches one page of this profile's posts after dssCursor and appends them to the list. It
     * needs user to be loaded, and it needs the adapter, header and endless spinner that
     * loadUserPosts sets up.
     */
    public void loadNextPosts() {
        FirebaseFirestore firebaseFirestore = FirebaseFirestore.getInstance();

        OnCompleteListener<QuerySnapshot> listener = new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                // Hides the shared spinner for every result, including a spinner shown by a click
                // handler.
                pbLoading.setVisibility(View.GONE);

                if(task.isSuccessful() && task.getResult() != null) {

                    // The page size decides both whether the header appears and whether paging
                    // ends.
                    int count = task.getResult().size();
                    if(count >= 1) {
                        tvPostsHeader.setVisibility(View.VISIBLE);

                        // The cursor comes from the result's last document before any post is
                        // skipped, so skipped posts still move paging forward.
                        dssCursor = task.getResult().getDocuments().get(count -1);

                        for (QueryDocumentSnapshot document : task.getResult()) {
                            Post post = document.toObject(Post.class);
                            updatePostEntry(post);
                        }


                        // Worked example with 12 posts: the pages hold 5, 5 and 2, and the third
                        // page ends paging because 2 < 5. With exactly 10 posts the third query
                        // returns 0, and the else branch below ends paging instead.
                        if(count < RECORD_PER_PAGE) {
                            pbLoadingEndlessScroller.setVisibility(View.GONE);
                            hasReachedBottom = true;
                        }

                    } else {
                        pbLoadingEndlessScroller.setVisibility(View.GONE);
                        hasReachedBottom = true;
                    }
                    // Reset only on success, after the rows are in, so the next bottom-of-list
                    // scroll can request again.
                    loadingPosts = false;

                } else {
                    // On failure loadingPosts is not reset, so further scrolling does not
                    // request another page until refreshPostLists runs.
                    Toast.makeText(ProfileActivity.this, getString(R.string.failed_to_load_posts_prompt,
                            task.getException()), Toast.LENGTH_LONG).show();
                }
            }
        };


        // Newest first, only posts by this profile, at most RECORD_PER_PAGE per query. Firestore
        // needs a composite index when an equality filter is combined with ordering on a different
        // field.
        Query query;
        query = firebaseFirestore
                .collection("Posts")
                .orderBy("postDateCreated", Query.Direction.DESCENDING)
                .whereEqualTo("postAuthorId", user.getUserId())
                .limit(RECORD_PER_PAGE);

        // startAfter with the last snapshot continues the ordering just past the previous page;
        // without it every call would return the first page again.
        if(dssCursor != null) {
            query = query.startAfter(dssCursor);
        }

        query.get()
                .addOnCompleteListener(listener);


    }

    /**
     * Appends a post that has a non-empty ID and notifies the adapter of that single position.
     * Posts without an ID are only logged, so a page can add fewer rows than the query returned.
     */
    private void updatePostEntry(Post post) {

        String postId = post.getPostId();

        if(postId != null && !postId.isEmpty()) {
            postList.add(post);
            postListAdapter.notifyItemInserted(postList.size() - 1);
            // Hidden as soon as any row arrives, even when more pages may follow.
            pbLoadingEndlessScroller.setVisibility(View.GONE);
        } else {
            Log.i(TAG, "Error retrieving post ID");
        }


    }

    /**
     * Fills every header field from user, using placeholders where a value is missing. It then
     * sets up the image pager, the badges, the admin panel and the long-press copy. It requires a
     * non-null user and is called once, after a successful read of a profile that may be viewed.
     */
    private void updateUserProfile() {
        if(user.getUserId() != null) {
            // An ID shown here is also what the long-press copy at the end reads back.
            tvUserId.setText(user.getUserId());
        } else {
            tvUserId.setText("");
        }

        if(user.getUserIntro() != null) {
            tvIntro.setText(user.getUserIntro());
        } else {
            tvIntro.setText(R.string.undefined_value);
        }

        String countryCode;
        String countryName;

        // The stored country code is turned into a display name; a null or empty code shows the
        // undefined placeholder.
        if(user.getUserLocationCode() != null
                && !user.getUserLocationCode().isEmpty()) {
            countryCode = user.getUserLocationCode();

            countryName = Utilities.getCountryDisplayName(ProfileActivity.this, countryCode);

        } else {
            countryName = getString(R.string.undefined_value);
        }
        tvLocation.setText(countryName);

        // A null image list is treated as empty, so the default front image is shown further down.
        List<String> imageList = user.getUserImageFiles() != null ? user.getUserImageFiles() : new ArrayList<>();

        if(user.getUserGenderPreference() != null
                && user.getUserGenderPreference().size() != 0) {

            // Stored gender preferences are translated and joined into one line, and a null or
            // empty list shows not_entered. Relationship types below follow the same rule.
            String genderList = Utilities.listToStringLine(
                    Utilities.getTranslatedGenderPrefList(
                            ProfileActivity.this,
                            user.getUserGenderPreference()));
            tvInterestedIn.setText(genderList);
        } else {
            tvInterestedIn.setText(R.string.not_entered);
        }

        if(user.getUserRelationshipType() != null
                && user.getUserRelationshipType().size() != 0) {

            String relList = Utilities.listToStringLine(
                    Utilities.getTranslatedRelPrefList(
                            ProfileActivity.this,
                            user.getUserRelationshipType()));
            tvLookingFor.setText(relList);
        } else {
            tvLookingFor.setText(R.string.not_entered);
        }

        String languageList;
        if(user.getUserTeachCodes() != null
                && user.getUserTeachCodes().size() != 0) {

            // Get list of countryName
            List<String> teachCodes = user.getUserTeachCodes();
            // The teach and learn codes are turned into display names and joined with commas.
            // languageList is reused for both, so each branch must assign it before its setText.
            List<String> teachNames = Utilities.getListCountryDisplayNames(ProfileActivity.this, teachCodes, true);

            languageList = Utilities.listToStringComma(teachNames);

        } else {
            languageList = getString(R.string.not_entered);
        }
        tvTeaches.setText(languageList);

        if(user.getUserLearnCodes() != null
                && user.getUserLearnCodes().size() != 0) {

            // Get list of countryName
            List<String> learnCodes = user.getUserLearnCodes();
            List<String> learnNames = Utilities.getListCountryDisplayNames(ProfileActivity.this, learnCodes, true);

            languageList = Utilities.listToStringComma(learnNames);
        } else {
            languageList = getString(R.string.not_entered);
        }
        tvLearns.setText(languageList);

        // With no last activity time the badge keeps the visibility the layout gave it.
        if(user.getUserLastActivityTime() != null) {
            long lastActiveTime = user.getUserLastActivityTime().getTime();
            if(Utilities.isRecentlyActive(this, lastActiveTime)) {
                llRecentlyActive.setVisibility(View.VISIBLE);
            } else {
                llRecentlyActive.setVisibility(View.GONE);
            }
        }

        // Builds the "connected from" text from the connected location code, falling back to the
        // unknown-location string.
        String connectedLocation = "";
        if(user.getUserConnectedLocationCode() != null
                && !user.getUserConnectedLocationCode().isEmpty()) {

            String connectedLocationCode = user.getUserConnectedLocationCode();
            String connectedLocationName =
                    Utilities.getCountryDisplayName(ProfileActivity.this, connectedLocationCode);
            connectedLocation = getString(R.string.connected_from_x, connectedLocationName);
        } else {
            connectedLocation = getString(R.string.connected_from_unknown_location);
        }

        tvConnectedLocation.setText(connectedLocation);


        // Fills the name, headshot, mood, age and gender views from the same user object. The
        // translate handlers later read the mood text from here.
        Utilities.fetchUserBasicsWithUser(
                ProfileActivity.this,
                user,
                tvUserName,
                ivHeadshot,
                R.drawable.default_user,
                tvMood,
                tvAge,
                null,
                tvGender);

        // Tapping the headshot shares the photo only when the profile has one; the stored photo
        // value and the "user_images" argument go to the helper.
        if(user.getUserPhoto() != null && !user.getUserPhoto().isEmpty()) {
            ivHeadshot.setOnClickListener(
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            FirebaseCommunication.getUrlAndShareImage(
                                    ProfileActivity.this,
                                    user.getUserPhoto(),
                                    "user_images",
                                    pbLoading);
                        }
                    }
            );
        }

        // Set visibility of VERIFIED image
        if(user.isUserIsVerified())
        {
            // The verified badge gets its click behaviour only when it is shown.
            Utilities.attachVerifyOnClickListener(ProfileActivity.this, llVerified);
            llVerified.setVisibility(View.VISIBLE);
        } else {
            llVerified.setVisibility(View.GONE);
        }

        // Set visibility of PREMIER image
        if(user.isUserIsPremier()) {
            llPremier.setVisibility(View.VISIBLE);
        } else {
            llPremier.setVisibility(View.GONE);
        }


        // Show images
        if(imageList.size() > 0) {
            // The pager and its dots are created only when there are images; otherwise only the
            // default front image is visible.
            mViewPager = findViewById(R.id.vpProfileImages);
            // Keeps up to five pages on each side of the current one alive, so swiping through a
            // small set does not rebuild them.
            mViewPager.setOffscreenPageLimit(5);
            mImageViewPagerAdapter = new ImageViewPagerAdapter(ProfileActivity.this, imageList);
            mViewPager.setAdapter(mImageViewPagerAdapter);
            ivDefaultFrontImage.setVisibility(View.GONE);
            LinearLayout circles = findViewById(R.id.llDots);
            // One dot per image, in the same order as the pager pages, so position i in the page
            // callback matches listDots index i.
            for (int i = 0; i < imageList.size(); i++) {
                TextView textView = new TextView(this);
                textView.setText(Html.fromHtml("&#9679;"));
                textView.setPadding(4,0,4,0);
                listDots.add(textView);
                circles.addView(textView);
            }
            mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);
                    // Runs on each page selection, so the highlighted dot follows the visible
                    // image.
                    Utilities.selectedIndicator(ProfileActivity.this, position, listDots);
                }
            });

        } else {
            ivDefaultFrontImage.setVisibility(View.VISIBLE);
        }

        LinearLayout llAdminPanel = findViewById(R.id.llAdminPanel);
        // Admin-only fields are filled in here. Null values leave the layout's default text, while
        // likes, impressions and score are always written.
        if(AuthenticationUtil.isAdmin(this)) {
            TextView tvUserEmail, tvUserCreatedDate, tvLastActivityDate,
                    tvLikes, tvImpressions, tvScore, tvUserAdId;

            tvUserEmail = findViewById(R.id.tvUserEmail);
            tvUserCreatedDate = findViewById(R.id.tvUserCreatedDate);
            tvLastActivityDate = findViewById(R.id.tvLastActivityDate);
            tvLikes = findViewById(R.id.tvProfileLikes);
            tvImpressions = findViewById(R.id.tvProfileImpressions);
            tvScore = findViewById(R.id.tvProfileScore);
            tvUserAdId = findViewById(R.id.tvUserAdId);

            llAdminPanel.setVisibility(View.VISIBLE);

            if(user.getUserEmail() != null) {
                tvUserEmail.setText(user.getUserEmail());
            }

            if(user.getUserDateCreated() != null) {
                tvUserCreatedDate.setText(user.getUserDateCreated().toString());
            }

            if(user.getUserLastActivityTime() != null) {
                tvLastActivityDate.setText(user.getUserLastActivityTime().toString());
            }

            if(user.getUserAdId() != null) {
                tvUserAdId.setText(user.getUserAdId());
            }

            // Numeric counters are converted with String.valueOf, so a zero shows as "0" rather
            // than being skipped.
            tvLikes.setText(String.valueOf(user.getProfileLikes()));
            tvImpressions.setText(String.valueOf(user.getProfileImpressions()));
            tvScore.setText(String.valueOf(user.getProfileScore()));
        } else {
            llAdminPanel.setVisibility(View.GONE);
        }

        // Let service account users and admins copy the user ID with a long click
        if(AuthenticationUtil.isServiceAccountUser(ProfileActivity.this, FirebaseCommunication.getCurrentUserId())
                || AuthenticationUtil.isAdmin(this)) {

            // Only service-account viewers and admins get this long press; for everyone else the
            // ID text does nothing when pressed.
            tvUserId.setOnLongClickListener(
                    new View.OnLongClickListener() {
                        @Override
                        public boolean onLongClick(View v) {
                            // Copies the text on display, which updateUserProfile set to the user
                            // ID or to an empty string.
                            String userId = tvUserId.getText().toString();
                            Utilities.copyToClipboard(ProfileActivity.this, userId);

                            // Returning false leaves the long press unconsumed, unlike the report
                            // icon's long-press handler.
                            return false;
                        }
                    }
            );
        }
    }



    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate.
        if (brExitSecondLevelActivities != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(brExitSecondLevelActivities);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed runs first and starts finishing the activity; the interstitial
        // loaded in onCreate is shown after that.
        super.onBackPressed();
        AdsUtil.showInterstitial(this, interstitialAdObject);
    }
}

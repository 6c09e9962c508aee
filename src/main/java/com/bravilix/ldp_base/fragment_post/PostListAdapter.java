/*
 * Binds a list of posts to RecyclerView rows, where a null entry or a post with no id is a slot
 * for a native ad rather than a post. Binding a real post fills in the author basics, image, text
 * with on-demand translation, age of the post and like/comment counts, and wires taps to the
 * profile, the post screen, liking and a report/block/delete menu. The class of the host context
 * changes behaviour: only in PostViewActivity is the text left uncapped and the image shareable,
 * and only in LandingPageActivity or ProfileActivity does tapping the snippet open the post. The
 * adapter keeps the caller's list object itself and removes ad slots from it when an ad fails to
 * load. Liking is announced to other components through local broadcasts before and after the
 * server call.
 */
package com.bravilix.ldp_base.fragment_post;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.annotation.NonNull;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.bravilix.ldp_base.LandingPageActivity;
import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.firebasecommunication.FirebaseCommunication;
import com.bravilix.ldp_base.nodejscomm.ServerAPI;
import com.bravilix.ldp_base.objects.Post;
import com.bravilix.ldp_base.objects.User;
import com.bravilix.ldp_base.profile.ProfileActivity;
import com.bravilix.ldp_base.translate.TranslationAPI;
import com.bravilix.ldp_base.util.AdsUtil;
import com.bravilix.ldp_base.util.AuthenticationUtil;
import com.bravilix.ldp_base.util.DialogUtil;
import com.bravilix.ldp_base.util.Utilities;

import java.util.ArrayList;
import java.util.List;

public class PostListAdapter extends RecyclerView.Adapter<PostListAdapter.PostViewHolder> {
    private Context context;
    private List<Post> listPosts;
    /**
     * Progress view shown during blocking work; it is handed to the profile check, block, share
     * and delete calls, and the delete flow toggles it itself.
     */
    private View pbLoading;
    /**
     * Run after a post is deleted successfully, once the toast has been shown.
     */
    private Runnable runOnDelete;
    /**
     * When non-null, child screens (profile, post view) are launched through it so their result
     * returns to the launcher's callback; otherwise a plain startActivity is used.
     */
    private ActivityResultLauncher<Intent> arlChildLauncher;

    /**
     * The list is stored by reference, not copied, so the caller and this adapter see each other's
     * changes and whoever changes it must notify the adapter.
     */
    public PostListAdapter(Context argContext, List<Post> argListPosts, View argPBLoading, Runnable argRunOnDelete, ActivityResultLauncher<Intent> argARLChildLauncher) {
        context = argContext;
        listPosts = argListPosts;
        pbLoading = argPBLoading;
        runOnDelete = argRunOnDelete;
        arlChildLauncher = argARLChildLauncher;
    }

    @Override
    public PostViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row view itself.
        View view = LayoutInflater.from(context).inflate(R.layout.rv_post_snippet, parent, false);
        return new PostViewHolder(view);
    }

    @Override
    public void onBindViewHolder(PostViewHolder holder, int position) {
        Post post = listPosts.get(position);
        // Ad slot test: for a list [p1, null, p2], position 1 shows an ad and positions 0 and 2
        // show posts.
        if(post == null || post.getPostId() == null) {
            // The wrapper is made visible again because a failed ad load may have hidden it while
            // this recycled holder served an earlier ad slot.
            holder.llPostWrapper.setVisibility(View.VISIBLE);
            holder.llPostSnippet.setVisibility(View.GONE);

            holder.templateViewPost.setVisibility(View.VISIBLE);
            AdListener adListener = new AdListener() {
                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    // A holder rebound to another row since this load started is left alone.
                    if (holder.getAdapterPosition() >= 0 && listPosts.get(holder.getAdapterPosition()) != post) {
                        return;
                    }

                    // load ad failed, remove ad view
                    holder.llPostWrapper.setVisibility(View.GONE);

                    // The position is read again here since items may have moved while the ad
                    // loaded; for example, if an ad bound at 5 fails after row 2 was removed, row
                    // 4 is removed; a negative value means the holder is no longer bound and
                    // nothing is removed.
                    int position = holder.getAdapterPosition();
                    if (position >= 0) {
                        listPosts.remove(position);
                        notifyItemRemoved(position);
                    }
                }
            };

            // A new ad request is made on every bind of an ad slot, including when a slot scrolls
            // back into view.
            AdLoader adLoader = AdsUtil.getNativeAdLoader(context, holder.templateViewPost, adListener);
            AdRequest adRequest = new AdRequest.Builder().build();
            adLoader.loadAd(adRequest);

        } else {
            // All three visibilities are reset because this holder may last have been used for an
            // ad slot.
            holder.llPostWrapper.setVisibility(View.VISIBLE);
            holder.llPostSnippet.setVisibility(View.VISIBLE);
            holder.templateViewPost.setVisibility(View.GONE);

            populatePost(holder, post);
        }
    }

    /**
     * Returns the live list, so edits made through it change what the adapter shows.
     */
    public List<Post> getListPosts() {
        return listPosts;
    }

    /**
     * Fills a holder for a real post and replaces every click listener it relies on, so state from
     * a previously bound post does not leak into this row.
     */
    private void populatePost(PostViewHolder holder, Post post) {
        // Set up the UI elements with the post data
        if(Utilities.isEmptyNS(post.getPostAuthorName())) {
            Utilities.fillUnknownUserBasics(holder.tvUserName, null, holder.tvAge, holder.tvLocation, holder.ivHeadshot);
        } else {
            User user = new User(post.getPostAuthorName(), post.getPostAuthorPhoto(), post.getPostAuthorMood(),
                    post.getPostAuthorConnectedLocationCode(), post.getPostAuthorAge());
            Utilities.fetchUserBasicsWithUser(context, user,
                    holder.tvUserName, holder.ivHeadshot, R.drawable.default_user, null, holder.tvAge, holder.tvLocation, null);
        }

        // Display the post image
        if (post.getPostImage() == null || post.getPostImage().isEmpty()) {
            holder.clPostImage.setVisibility(View.GONE);
        } else {
            FirebaseCommunication.loadGlideImage(context, holder.ivPostImage, post.getPostImage(), "post_images", R.drawable.ic_image, true);
            holder.clPostImage.setVisibility(View.VISIBLE);
        }

        // Display the post description
        if (post.getPostText() == null || post.getPostText().isEmpty()) {
            holder.llPostText.setVisibility(View.GONE);
            holder.ivTranslatePost.setVisibility(View.GONE);
        } else {
            // The host context is fixed for the adapter's lifetime, so the three-line cap set here
            // never needs undoing for recycled rows.
            if(!(context instanceof PostViewActivity)) {
                holder.tvPostDescription.setMaxLines(3);
                holder.tvPostDescriptionTranslated.setMaxLines(3);
            }

            holder.llPostText.setVisibility(View.VISIBLE);
            holder.ivTranslatePost.setVisibility(View.VISIBLE);
            // A recycled holder may still show an earlier translation or its spinner, so both are
            // hidden on every bind.
            holder.tvPostDescriptionTranslated.setVisibility(View.GONE);
            holder.pbTranslatePost.setVisibility(View.GONE);
            holder.tvPostDescription.setText(post.getPostText());
            // The listener captures the text of the post bound now, which the translation callback
            // later uses to detect a rebind.
            holder.ivTranslatePost.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    ivTranslatePostClick(holder, post.getPostText());
                }
            });
        }

        String timeAgo;
        // A missing creation date shows the undefined-value string instead of a relative time.
        if(post.getPostDateCreated() != null) {
            long timeOfPost = post.getPostDateCreated().getTime();
            timeAgo = Utilities.getTimeAgoComplex(context, timeOfPost);
        } else {
            timeAgo = context.getString(R.string.undefined_value);
        }
        holder.tvPostTimeAgo.setText(timeAgo);

        int likeCount = post.getPostLikeCount();
        int commentCount = post.getPostCommentCount();

        holder.tvLikeCount.setText(String.valueOf(likeCount));
        holder.tvCommentCount.setText(String.valueOf(commentCount));

        // A null or empty liker list, or one without the current user, counts as not liked: the
        // unfilled heart is shown and the tap registers a like.
        String currentUserId = FirebaseCommunication.getCurrentUserId();
        if(post.getPostUsersWhoLiked() == null || post.getPostUsersWhoLiked().size() == 0
                || !post.getPostUsersWhoLiked().contains(currentUserId)) {
            holder.ivLike.setImageResource(R.drawable.ic_heart_unfilled);
            holder.ivLike.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Runnable runRegisterLike = new Runnable() {
                        @Override
                        public void run() {
                            ivLikeClick(holder, post);
                        }
                    };
                    // The like runs only if the user's profile is complete.
                    AuthenticationUtil.runIfProfileComplete(context, runRegisterLike, pbLoading);
                }
            });
        } else {
            // Once liked, the listener is cleared, so this row offers no way to remove the like.
            holder.ivLike.setImageResource(R.drawable.ic_heart);
            holder.ivLike.setOnClickListener(null);
        }

        holder.ivMore.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showMoreOptions(holder, post);
            }
        });

        // The author row opens ProfileActivity for the post's author id, passed under the
        // "profile_user_id" extra.
        holder.llPostAuthor.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent post_intent = new Intent(context, ProfileActivity.class);
                post_intent.putExtra("profile_user_id", post.getPostAuthorId());
                if(arlChildLauncher != null) {
                    arlChildLauncher.launch(post_intent);
                } else {
                    context.startActivity(post_intent);
                }
            }
        });

        // While the post is flagged as being updated, the spinner replaces the heart, which also
        // keeps a GONE heart from taking another tap.
        if(post.isPostIsBeingUpdated()) {
            holder.pbPostLike.setVisibility(View.VISIBLE);
            holder.ivLike.setVisibility(View.GONE);
        } else {
            holder.pbPostLike.setVisibility(View.GONE);
            holder.ivLike.setVisibility(View.VISIBLE);
        }

        // Only on the post screen does tapping the image share it.
        if(context instanceof PostViewActivity) {
            holder.clPostImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    FirebaseCommunication.getUrlAndShareImage(context, post.getPostImage(), "post_images", pbLoading);
                }
            });
        }

        // In any other host, including PostViewActivity, no listener is attached to the snippet
        // here.
        if(context instanceof LandingPageActivity || context instanceof ProfileActivity) {
            // post snippets are not clickable in the PostViewActivity
            attachPostOnClickListener(holder.llPostSnippet, post);
        }
    }

    /**
     * Tapping opens PostViewActivity with the post id under "post_id", but only once the profile
     * check passes.
     */
    private void attachPostOnClickListener(View viewPostSnippet, Post post) {
        viewPostSnippet.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Runnable runShowPost = new Runnable() {
                    @Override
                    public void run() {
                        Intent post_intent = new Intent(context, PostViewActivity.class);
                        post_intent.putExtra("post_id", post.getPostId());

                        if(arlChildLauncher != null) {
                            arlChildLauncher.launch(post_intent);
                        } else {
                            context.startActivity(post_intent);
                        }
                    }
                };
                AuthenticationUtil.runIfProfileComplete(context, runShowPost, pbLoading);
            }
        });
    }

    /**
     * Swaps the translate button for a spinner, then requests a translation of the given text and
     * shows the result under the original.
     */
    private void ivTranslatePostClick(PostViewHolder holder, String originalPostText) {
        holder.pbTranslatePost.setVisibility(View.VISIBLE);
        holder.ivTranslatePost.setVisibility(View.GONE);

        TranslationAPI.CallbackTranslate onTranslationComplete = new TranslationAPI.CallbackTranslate() {
            @Override
            public void onTranslated(String postTextTranslated) {
                // The holder may have been rebound to another post since the tap.
                if (!originalPostText.equals(holder.tvPostDescription.getText().toString())) {
                    return;
                }
                holder.tvPostDescriptionTranslated.setText(postTextTranslated);
                holder.tvPostDescriptionTranslated.setVisibility(View.VISIBLE);

                //finished translating post; set visibility back to normal
                holder.pbTranslatePost.setVisibility(View.GONE);
                holder.ivTranslatePost.setVisibility(View.VISIBLE);
            }
        };

        TranslationAPI.translateText(context, originalPostText, false, onTranslationComplete);
    }

    /**
     * Clears the snippet's click listener first so the post cannot be opened while the like is in
     * flight, broadcasts the start with the post id, then asks the server to register the like.
     */
    private void ivLikeClick(PostViewHolder holder, Post post) {
        Runnable runPostProcessingAfterLikeEntryAPI = new Runnable() {
            @Override
            public void run() {
                // When the server call completes, the snippet listener is re-attached only for a
                // LandingPageActivity host, and a completion broadcast carrying the post id
                // follows.
                if(context instanceof LandingPageActivity) {
                    // make the post snippet clickable again once the like is registered
                    attachPostOnClickListener(holder.llPostSnippet, post);
                }

                Intent intent = new Intent("broadcast_post_like_complete");
                intent.putExtra("post_id", post.getPostId());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
            }
        };

        holder.llPostSnippet.setOnClickListener(null);

        // notify listeners that liking this post has started
        Intent intent = new Intent("broadcast_post_like_initiate");
        intent.putExtra("post_id", post.getPostId());
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

        ServerAPI.registerLike(context, post, runPostProcessingAfterLikeEntryAPI);
    }

    /**
     * Builds the action list at runtime, so the Delete entry exists only for admins and for the
     * post's author.
     */
    private void showMoreOptions(PostViewHolder holder, Post post) {
        ArrayList<String> items = new ArrayList<>();

        items.add(context.getString(R.string.report));
        items.add(context.getString(R.string.block));

        String currentUserId = FirebaseCommunication.getCurrentUserId();
        // A null author id never matches, so such posts offer Delete only to admins.
        if(AuthenticationUtil.isAdmin(context) || (post.getPostAuthorId() != null && post.getPostAuthorId().equals(currentUserId))) {
            // admins and post creators can delete posts
            items.add(context.getString(R.string.delete));
        }

        final MaterialAlertDialogBuilder alertDialog = new MaterialAlertDialogBuilder(context);
        alertDialog.setTitle(context.getString(R.string.choose_action));

        alertDialog.setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                // The chosen entry is matched by its label, not its index, because Delete may or
                // may not be in the list.
                if (context.getString(R.string.report).equals(items.get(i))) {
                    Utilities.reportClick(context, post.getPostId(), "Post");
                }

                else if (context.getString(R.string.block).equals(items.get(i))) {
                    String postAuthorId = post.getPostAuthorId();
                    Utilities.blockClick(context, postAuthorId, pbLoading);
                }

                else if (context.getString(R.string.delete).equals(items.get(i))) {
                    String dialogTitle = context.getString(R.string.delete_post);
                    String dialogMessage = context.getString(R.string.are_you_sure_you_want_to_delete_this_post_permanently);

                    // Deletion goes through a confirm dialog; on yes the progress view is shown,
                    // the server delete runs, and on success a toast appears, the progress view
                    // hides and runOnDelete runs, while this adapter leaves the post in listPosts.
                    Runnable runOnYes = new Runnable() {
                        @Override
                        public void run() {
                            pbLoading.setVisibility(View.VISIBLE);

                            Runnable runAfterDeletePost = new Runnable() {
                                @Override
                                public void run() {
                                    Toast.makeText(context, context.getString(R.string.post_has_been_successfully_deleted), Toast.LENGTH_SHORT).show();
                                    pbLoading.setVisibility(View.GONE);
                                    runOnDelete.run();
                                }
                            };

                            ServerAPI.deletePost(context, post, pbLoading, runAfterDeletePost);
                        }
                    };

                    DialogUtil.showDialogConfirmCancel(context, dialogTitle, dialogMessage, runOnYes);
                }
            }
        });
        alertDialog.show();
    }

    /**
     * Linear scan for the first post whose id equals postId, skipping ad slots; for [ad, p7, p9],
     * "p9" returns 2, and an unknown or null id returns -1.
     */
    public int getPositionById(String postId) {
        int position = -1;

        for(int i = 0; i < listPosts.size(); i++) {
            Post thePost = listPosts.get(i);
            if(thePost != null && thePost.getPostId() != null && thePost.getPostId().equals(postId)) {
                position = i;
                break;
            }
        }

        return position;
    }

    @Override
    public int getItemCount() {
        // The count includes ad slots, since they are entries in the same list.
        return listPosts.size();
    }

    /**
     * Looks each row view up once when the holder is created, so binding reuses the references;
     * any id missing from the layout leaves its field null.
     */
    public class PostViewHolder extends RecyclerView.ViewHolder {
        public ImageView ivHeadshot;
        public ImageView ivPostImage;
        public ImageView ivTranslatePost;
        public ImageView ivLike;
        public ImageView ivComment;
        public ImageView ivMore;
        public TextView tvUserName;
        public TextView tvPostTimeAgo;
        public TextView tvPostDescription;
        public TextView tvPostDescriptionTranslated;
        public TextView tvLikeCount;
        public TextView tvCommentCount;
        public TextView tvAge;
        public TextView tvLocation;
        public ConstraintLayout clPostImage;
        public LinearLayout llPostText;
        public LinearLayout llPostSnippet;
        public LinearLayout llPostAuthor;
        public LinearLayout llPostWrapper;
        public TemplateView templateViewPost;
        public ProgressBar pbPostLike;
        public ProgressBar pbTranslatePost;

        public PostViewHolder(View itemView) {
            super(itemView);

            ivHeadshot = itemView.findViewById(R.id.ivHeadshot);
            ivPostImage = itemView.findViewById(R.id.ivPostImage);
            ivTranslatePost = itemView.findViewById(R.id.ivTranslatePost);
            ivLike = itemView.findViewById(R.id.ivLike);
            ivComment = itemView.findViewById(R.id.ivComment);
            ivMore = itemView.findViewById(R.id.ivMore);
            tvUserName = itemView.findViewById(R.id.tvUserName);
            tvPostTimeAgo = itemView.findViewById(R.id.tvPostTimeAgo);
            tvPostDescription = itemView.findViewById(R.id.tvPostDescription);
            tvPostDescriptionTranslated = itemView.findViewById(R.id.tvPostDescriptionTranslated);
            tvLikeCount = itemView.findViewById(R.id.tvLikeCount);
            tvCommentCount = itemView.findViewById(R.id.tvCommentCount);
            tvAge = itemView.findViewById(R.id.tvAge);
            tvLocation = itemView.findViewById(R.id.tvLocation);
            clPostImage = itemView.findViewById(R.id.clPostImage);
            llPostText = itemView.findViewById(R.id.llPostText);
            llPostSnippet = itemView.findViewById(R.id.llPostSnippet);
            llPostAuthor = itemView.findViewById(R.id.llPostAuthor);
            llPostWrapper = itemView.findViewById(R.id.llPostWrapper);
            templateViewPost = itemView.findViewById(R.id.templateViewPost);
            pbPostLike = itemView.findViewById(R.id.pbPostLike);
            pbTranslatePost = itemView.findViewById(R.id.pbTranslatePost);

        }
    }
}

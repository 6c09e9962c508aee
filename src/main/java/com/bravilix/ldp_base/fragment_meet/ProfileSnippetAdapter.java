/*
 * Binds the User list it shares with MeetFragment into the staggered grid, drawing each entry in
 * one of three forms. The signed-in user's own entry is a hidden row. Other users get a profile
 * card that opens ProfileActivity on tap. Entries without a userId become a full-width native ad.
 * Every row inflates rv_profile_snippet, and onBindViewHolder toggles the card, ad template and
 * button visibility for the chosen form. A failed ad load removes its placeholder from the list,
 * so both this adapter and the fragment edit the same list.
 */
package com.bravilix.ldp_base.fragment_meet;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import com.google.android.ads.nativetemplates.TemplateView;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.material.card.MaterialCardView;
import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.firebasecommunication.FirebaseCommunication;
import com.bravilix.ldp_base.objects.User;
import com.bravilix.ldp_base.profile.ProfileActivity;
import com.bravilix.ldp_base.random.WaitingActivity;
import com.bravilix.ldp_base.util.AdsUtil;
import com.bravilix.ldp_base.util.DialogUtil;
import com.bravilix.ldp_base.util.Utilities;

import java.util.ArrayList;
import java.util.List;

public class ProfileSnippetAdapter extends RecyclerView.Adapter<ProfileSnippetAdapter.ProfileSnippetViewHolder> {

    private static final String TAG = "ProfileSnippetAdapter";

    private Context context;
    /**
     * The list object the fragment appends to and clears; it is kept by reference, so changes
     * there appear here once notified.
     */
    private List<User> listProfilePicks;
    private View pbLoading;

    public ProfileSnippetAdapter(Context inContext,
                                 List<User> inListProfilePicks,
                                 View inPbLoading) {
        this.context = inContext;
        this.listProfilePicks = inListProfilePicks;
        this.pbLoading = inPbLoading;
    }

    @NonNull
    @Override
    public ProfileSnippetAdapter.ProfileSnippetViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // One layout serves every row; viewType is not used to choose it.
        View view = LayoutInflater.from(context).inflate(R.layout.rv_profile_snippet, parent, false);
        return new ProfileSnippetAdapter.ProfileSnippetViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ProfileSnippetAdapter.ProfileSnippetViewHolder holder, int position) {
        User user = listProfilePicks.get(position);
        String currentUserId = FirebaseCommunication.getCurrentUserId();
        // The cast holds because the fragment uses StaggeredGridLayoutManager. Full-span is set on
        // every bind because a recycled view may last have been an ad row.
        StaggeredGridLayoutManager.LayoutParams layoutParams = (StaggeredGridLayoutManager.LayoutParams) holder.itemView.getLayoutParams();
        if (user != null && user.getUserId() != null) {
            // If we are looking at ourselves.
            if (user.getUserId().equals(currentUserId)) {
                layoutParams.setFullSpan(false);
                holder.llUserCard.setVisibility(View.GONE);
            } else {
                layoutParams.setFullSpan(false);
                // Every visibility is set again because this holder may have last shown an ad.
                holder.llUserCard.setVisibility(View.VISIBLE);
                holder.mcvUserCard.setVisibility(View.VISIBLE);
                holder.templateViewUserCard.setVisibility(View.GONE);
                holder.btnRandom.setVisibility(View.GONE);
                populateUserCard(holder, user);
            }
        } else {
            // Populate ad
            // Expand it as fullspan
            layoutParams.setFullSpan(true);
            holder.llUserCard.setVisibility(View.VISIBLE);
            holder.mcvUserCard.setVisibility(View.GONE);
            holder.templateViewUserCard.setVisibility(View.VISIBLE);
            holder.btnRandom.setVisibility(View.GONE);
            TemplateView templateViewUserCard = holder.templateViewUserCard;
            AdListener adListener = new AdListener() {
                @Override
                public void onAdFailedToLoad(LoadAdError error) {
                    // A holder rebound to another row by now keeps showing that row.
                    int boundPosition = holder.getAdapterPosition();
                    // The placeholder captured at bind is compared by identity with the entry now
                    // at the holder's position; a detached holder reports -1 and skips this check.
                    if (boundPosition >= 0 && listProfilePicks.get(boundPosition) != user) {
                        return;
                    }
                    // Postcondition: if there is no ad data to populate, don't show at all
                    // and remove the ad item from the list
                    holder.llUserCard.setVisibility(View.GONE);
                    // Removal uses the holder's current position rather than the bind-time one,
                    // because rows before it may have been removed since: an ad bound at 11 sits
                    // at 10 after one earlier removal.
                    int viewHolderPosition = holder.getAdapterPosition();
                    if (viewHolderPosition >= 0) {
                        listProfilePicks.remove(viewHolderPosition);
                        notifyItemRemoved(viewHolderPosition);
                    }
                }
            };
            // Each bind makes a new ad request, so an ad row scrolled back into view loads again.
            AdLoader adLoader = AdsUtil.getNativeAdLoader(context, templateViewUserCard, adListener);
            adLoader.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * Fills one profile card: badges and border, first image, basic details, and the tap action.
     */
    private void populateUserCard(ProfileSnippetViewHolder holder,
                                  User user) {
        // 0. Populate premier border + Verify border
        if (user.isUserIsComplete() == true) {
            holder.tvIncomplete.setVisibility(View.GONE);
        } else {
            holder.tvIncomplete.setVisibility(View.VISIBLE);
        }
        if (user.isUserIsVerified() == true) {
            Utilities.attachVerifyOnClickListener(context, holder.ivVerified);
            holder.ivVerified.setVisibility(View.VISIBLE);
        } else {
            holder.ivVerified.setVisibility(View.GONE);
        }
        if (user.isUserIsPremier() == true) {
            holder.ivPremier.setVisibility(View.VISIBLE);
            // Premier cards get a 10-pixel stroke; the 0 in the other branch clears a border left
            // over from a recycled premier card.
            holder.mcvUserCard.setStrokeWidth(10);
        } else {
            holder.ivPremier.setVisibility(View.GONE);
            holder.mcvUserCard.setStrokeWidth(0);
        }

        // 1. Populate images
        List<String> images;
        // A null image list is treated as empty and gets the placeholder drawable.
        if (user.getUserImageFiles() != null) {
            images = user.getUserImageFiles();
        } else {
            images = new ArrayList<>();
        }
        if (images.size() > 0) {
            String imageFile = images.get(0);
            // Only the first stored image is shown on the card.
            FirebaseCommunication.loadGlideImage(context, holder.ivFrontImage, imageFile, "user_profile_images", R.drawable.ic_image, true);
        } else {
            holder.ivFrontImage.setImageResource(R.drawable.ic_image);
        }

        // 2. Populate basic information (age, location, display name)
        Utilities.fetchUserBasicsWithUser(context, user, holder.tvUserName, holder.ivHeadshot, R.drawable.default_user, null, holder.tvAge, holder.tvLocation, null);
        // The listener is replaced on every bind and captures this user's id for the profile
        // screen.
        holder.llUserCard.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                Intent intent = new Intent(ProfileSnippetAdapter.this.context, ProfileActivity.class);
                intent.putExtra("profile_user_id", user.getUserId());
                ProfileSnippetAdapter.this.context.startActivity(intent);
            }
        });

    }

    private void btnRandomClick() {
        // WaitingActivity starts only from this Runnable, which is handed to the confirm dialog.
        Runnable r = new Runnable() {
            public void run() {
                Intent intent = new Intent(ProfileSnippetAdapter.this.context, WaitingActivity.class);
                ProfileSnippetAdapter.this.context.startActivity(intent);
            }
        };
        DialogUtil.showDialogConfirmCancel(context, "Random chat", "Are you sure? You will be taken into a random chat with a stranger.", r);
    }

    @Override
    public int getItemCount()  {
        // The count includes the ad placeholders and the hidden own-profile row.
        return listProfilePicks.size();
    }

    /**
     * Looks each row view up once per inflated layout, so binds only set content and visibility.
     */
    public class ProfileSnippetViewHolder extends RecyclerView.ViewHolder {
        private TextView tvUserName;
        private TextView tvAge;
        private TextView tvLocation;
        private ImageView ivHeadshot;
        private ImageView ivFrontImage;
        private ImageView ivOnlineStatus;
        private ImageView ivVerified;
        private ImageView ivPremier;

        private LinearLayout llUserCard;
        private TextView tvIncomplete;
        private MaterialCardView mcvUserCard;
        private TemplateView templateViewUserCard;
        private Button btnRandom;

        public ProfileSnippetViewHolder(@NonNull View itemView) {
            super(itemView);
            tvUserName = itemView.findViewById(R.id.tvUserName);
            tvAge = itemView.findViewById(R.id.tvAge);
            tvLocation = itemView.findViewById(R.id.tvLocation);
            ivHeadshot = itemView.findViewById(R.id.ivHeadshot);
            ivFrontImage = itemView.findViewById(R.id.ivFrontImage);
            ivOnlineStatus = itemView.findViewById(R.id.ivOnlineStatus);
            ivVerified = itemView.findViewById(R.id.ivVerified);
            ivPremier = itemView.findViewById(R.id.ivPremier);

            llUserCard = itemView.findViewById(R.id.llUserCard);
            tvIncomplete = itemView.findViewById(R.id.tvIncomplete);
            mcvUserCard = itemView.findViewById(R.id.mcvUserCard);
            templateViewUserCard = itemView.findViewById(R.id.templateViewUserCard);
            btnRandom = itemView.findViewById(R.id.btnRandom);
        } // end of constructor
    } // end of ProfileSnippetViewHolder
}

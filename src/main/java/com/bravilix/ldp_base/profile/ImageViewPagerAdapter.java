/*
 * Feeds a RecyclerView-backed pager with profile photos whose file names are given in a list. Each
 * bound page loads its image through FirebaseCommunication from the "user_profile_images"
 * location. For admins, a tap shares that image.
 */
package com.bravilix.ldp_base.profile;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.firebasecommunication.FirebaseCommunication;
import com.bravilix.ldp_base.util.AuthenticationUtil;

import java.util.ArrayList;
import java.util.List;

public class ImageViewPagerAdapter extends RecyclerView.Adapter<ImageViewPagerAdapter.ProfileImageViewHolder> {

    List<String> listImages = new ArrayList<>();
    LayoutInflater mLayoutInflater;
    Context context;

    /**
     * Keeps the caller's list itself, so the item count follows that list.
     */
    public ImageViewPagerAdapter(Context context, List<String> listImages) {
        this.context = context;
        this.listImages = listImages;
        mLayoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public ProfileImageViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates without attaching, so the RecyclerView owns adding the page view to the parent.
        return new ProfileImageViewHolder(LayoutInflater.from(context).inflate(R.layout.vp_profile_image, parent, false));
    }

    @Override
    public void onBindViewHolder(ProfileImageViewHolder holder, int position) {
        String photoFileName = listImages.get(position);
        // Shows the ic_image drawable as the fallback image while loading or when loading fails.
        FirebaseCommunication.loadGlideImage(context, holder.ivProfileImage, photoFileName, "user_profile_images", R.drawable.ic_image, true);
        // Set on every bind so the listener captures this position's file name, since recycled
        // holders are reused for other images.
        holder.ivProfileImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The admin check runs at tap time, so non-admin taps do nothing.
                if (AuthenticationUtil.isAdmin(view.getContext())) {
                    FirebaseCommunication.getUrlAndShareImage(view.getContext(), photoFileName, "user_profile_images", null);
                }
            }
        });
    }

    @Override
    public int getItemCount() {
        return listImages.size();
    }

    public class ProfileImageViewHolder extends RecyclerView.ViewHolder {

        private ImageView ivProfileImage;

        private ProfileImageViewHolder(View itemView) {
            super(itemView);
            ivProfileImage = itemView.findViewById(R.id.ivHeadshot);
        }
    }
}

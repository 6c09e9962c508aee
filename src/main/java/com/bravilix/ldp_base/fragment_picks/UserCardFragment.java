package com.bravilix.ldp_base.fragment_picks;

import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.viewpager2.widget.ViewPager2;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.chip.Chip;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.firebasecommunication.FirebaseCommunication;
import com.bravilix.ldp_base.nodejscomm.ServerAPI;
import com.bravilix.ldp_base.objects.User;
import com.bravilix.ldp_base.profile.ImageViewPagerAdapter;
import com.bravilix.ldp_base.profile.ProfileActivity;
import com.bravilix.ldp_base.util.AuthenticationUtil;
import com.bravilix.ldp_base.util.DialogUtil;
import com.bravilix.ldp_base.util.Utilities;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * Shows one user's card, loaded from the "Users" document whose id arrives as the "user_id"
 * argument. Reactions advance the parent PicksFragment.
 */
public class UserCardFragment extends Fragment {

    private static final String TAG = "UserCardFragment";
    private ImageView ivHeadshot;
    private String userId;
    private ImageView ivHeart;
    private ImageView ivHi;
    private ImageView ivProfileImage;
    private TextView tvUserName;
    private TextView tvMood;
    private TextView tvIntro;
    private ImageView ivReport;
    private ImageView ivBlock;
    private FloatingActionButton fabDismiss;
    private FloatingActionButton fabIntro;
    private FloatingActionButton fabProfile;
    private Chip chipGender;
    private Chip chipLocation;
    private Chip chipAge;
    private Chip chipVerified;
    private Chip chipPremier;
    private View pbLoading;
    private ViewPager2 mViewPager;
    private ImageViewPagerAdapter mImageViewPagerAdapter;

    private LinearLayout llDots;
    private List<TextView> listDots = new ArrayList<>();

    /**
     * Handed to sendLike as the follow-up action. It does nothing unless the parent is a
     * PicksFragment.
     */
    private Runnable runNextProfile = new Runnable() {
        @Override
        public void run() {
            if (getParentFragment() instanceof PicksFragment) {
                PicksFragment fragmentParent = (PicksFragment) getParentFragment();
                fragmentParent.nextProfile();
            }
        }
    };

    public UserCardFragment() {
        // Required empty public constructor
    }



    @Override
    public void onViewCreated(@NonNull @NotNull View view, @Nullable @org.jetbrains.annotations.Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ivProfileImage = view.findViewById(R.id.ivProfileImage);
        ivReport = view.findViewById(R.id.ivReport);
        ivBlock = view.findViewById(R.id.ivBlock);
        ivHeadshot = view.findViewById(R.id.ivHeadshot);
        ivHeart = view.findViewById(R.id.ivHeart);
        ivHi = view.findViewById(R.id.ivHi);
        tvUserName = view.findViewById(R.id.tvUserName);
        tvMood = view.findViewById(R.id.tvMood);
        tvIntro = view.findViewById(R.id.tvIntro);
        pbLoading = view.findViewById(R.id.pbLoading);
        mViewPager = view.findViewById(R.id.vpProfileImages);
        llDots = view.findViewById(R.id.llDots);
        // The dots of an earlier view of this fragment are gone with it.
        listDots.clear();
        chipGender = view.findViewById(R.id.chipGender);
        chipLocation = view.findViewById(R.id.chipLocation);
        chipAge = view.findViewById(R.id.chipAge);
        chipVerified = view.findViewById(R.id.chipVerified);
        chipPremier = view.findViewById(R.id.chipPremier);
        fabDismiss = view.findViewById(R.id.fabNo);
        fabIntro = view.findViewById(R.id.fabIntro);
        fabProfile = view.findViewById(R.id.fabProfile);

        ivReport.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.reportClick(getContext(), userId, "Profile");
            }
        });

        ivBlock.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Utilities.blockClick(getContext(), userId, pbLoading);
            }
        });

        fabProfile.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getContext(), ProfileActivity.class);
                intent.putExtra("profile_user_id", userId);
                startActivity(intent);
            }
        });

        // Populate user profile widgets
        FirebaseFirestore.getInstance().collection("Users").document(userId)
                .get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull @NotNull Task<DocumentSnapshot> task) {
                // The read can complete after the fragment has left its activity. This check keeps
                // getString and dialogs from running without a context.
                if (getContext() != null && getActivity() != null && !getActivity().isDestroyed()) {
                    if (task.isSuccessful() && task.getResult() != null) {
                        // The spinner is hidden only on a successful read.
                        pbLoading.setVisibility(View.GONE);
                        User user = task.getResult().toObject(User.class);

                        if (user != null && user.getUserId() != null && !user.getUserId().isEmpty()) {
                            // Incomplete profiles are shown only to admins.
                            if (user.isUserIsComplete() || AuthenticationUtil.isAdmin(getContext())) {
                                updateUserProfile(user);
                            }else{
                                //error display
                                DialogUtil.errorPopup(getContext(), getString(R.string.incomplete_profile), getString(R.string.you_cannot_view_an_incomplete_profile), true);
                            }
                        } else {
                            DialogUtil.errorPopup(getContext(), getString(R.string.invalid_user_id), getString(R.string.error_retrieving_user_id_this_user_may_have_been_deleted), true);
                        }

                        // FAB Handler methods for handling the reaction
                        fabDismiss.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // Advances before the dismissal is sent, so the next card shows
                                // whatever the server call returns.
                                if (getParentFragment() instanceof PicksFragment) {
                                    PicksFragment fragmentParent = (PicksFragment) getParentFragment();
                                    fragmentParent.nextProfile();
                                }

                                ServerAPI.dismissProfile(getContext(), user);
                            }
                        });

                    } else {
                        DialogUtil.errorPopup(getContext(), getString(R.string.invalid_user_id), getString(R.string.error_retrieving_user_id) + task.getException(), true);
                    }
                }else{
                    Log.e(TAG, "Error fetching user card - context seems destroyed");
                }
            }
        });
    }

    /**
     * Fills the card's widgets from the loaded user and wires the reaction, intro and headshot
     * actions.
     */
    private void updateUserProfile(@NotNull User user) throws NullPointerException {
        // Put user profile information to the UI
        // ... Put simple information to profile
        Utilities.fetchUserBasicsWithUser(getContext(), user, tvUserName, ivHeadshot, R.drawable.default_user, tvMood, chipAge, chipLocation, chipGender);

        // ... Put image file name list to the ViewPager
        List<String> listProfileImage;
        // A null image list is treated as empty. Then no image adapter is set and no dots are
        // added.
        if (user.getUserImageFiles() != null) {
            listProfileImage = user.getUserImageFiles();
        } else {
            listProfileImage = new ArrayList<>();
        }
        if (listProfileImage.size() > 0) {
            mViewPager.setOffscreenPageLimit(5);
            mImageViewPagerAdapter = new ImageViewPagerAdapter(getContext(), listProfileImage);
            mViewPager.setAdapter(mImageViewPagerAdapter);

            // Adds one dot per image, in order, so a dot's index in listDots matches its pager
            // position.
            for (int i = 0; i < listProfileImage.size(); i++) {
                TextView textView = new TextView(getContext());
                textView.setText(Html.fromHtml("&#9679;"));
                textView.setPadding(4, 0, 4, 0);
                listDots.add(textView);
                llDots.addView(textView);
            }

            mViewPager.registerOnPageChangeCallback(new ViewPager2.OnPageChangeCallback() {
                @Override
                public void onPageSelected(int position) {
                    super.onPageSelected(position);

                    // Moves the highlighted dot to follow the selected image.
                    Utilities.selectedIndicator(getContext(), position, listDots);
                }
            });
        }

        // Verify-passed signature
        if (user.isUserIsVerified()) {
            // The click listener is attached only when the chip is visible.
            Utilities.attachVerifyOnClickListener(getContext(), chipVerified);
            chipVerified.setVisibility(View.VISIBLE);
        } else {
            chipVerified.setVisibility(View.GONE);
        }

        // Premier signature
        if (user.isUserIsPremier()) {
            chipPremier.setVisibility(View.VISIBLE);
        } else {
            chipPremier.setVisibility(View.GONE);
        }

        ivHeart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //no like for admin
                if(AuthenticationUtil.isAdmin(getContext())){
                    Toast.makeText(getContext(), "You cannot send a hike as an admin!", Toast.LENGTH_SHORT).show();
                }else {
                    // The spinner is shown before the profile-complete check, and the same view is
                    // passed to both calls.
                    pbLoading.setVisibility(View.VISIBLE);

                    Runnable actionRunIfProfileComplete = new Runnable() {
                        @Override
                        public void run() {
                            // Differs from the hello action only in the boolean passed to
                            // sendLike.
                            Utilities.sendLike(getContext(), user, false, pbLoading, runNextProfile);
                        }
                    };

                    AuthenticationUtil.runIfProfileComplete(getContext(), actionRunIfProfileComplete, pbLoading);
                }
            }
        });

        ivHi.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                //no hello for admin
                if(AuthenticationUtil.isAdmin(getContext())){
                    Toast.makeText(getContext(), "You cannot say hello as an admin!", Toast.LENGTH_SHORT).show();
                }else {
                    pbLoading.setVisibility(View.VISIBLE);

                    Runnable actionRunIfProfileComplete = new Runnable() {
                        @Override
                        public void run() {
                            Utilities.sendLike(getContext(), user, true, pbLoading, runNextProfile);
                        }
                    };

                    AuthenticationUtil.runIfProfileComplete(getContext(), actionRunIfProfileComplete, pbLoading);
                }
            }
        });

        // ... user intro message
        tvIntro.setText(user.getUserIntro());
        fabIntro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The half-dimmed button marks the intro as open. Tapping the text closes it and
                // restores full opacity.
                fabIntro.setAlpha(0.5f);
                tvIntro.setVisibility(View.VISIBLE);
                tvIntro.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        tvIntro.setVisibility(View.GONE);
                        fabIntro.setAlpha(1.0f);
                    }
                });
            }
        });

        // The headshot is tappable only when the user has a photo name.
        if (user.getUserPhoto() != null && !user.getUserPhoto().isEmpty()) {
            // Enable the headshot image preview
            ivHeadshot.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    FirebaseCommunication.getUrlAndShareImage(getContext(), user.getUserPhoto(), "user_images", pbLoading);
                }
            });
        }
    }


    /**
     * Creates a new instance of this fragment with an empty arguments bundle.
     *
     * @return A new instance of fragment UserCardFragment.
     */
    public static UserCardFragment newInstance(String param1, String param2) {
        // Sets no "user_id", so a card made this way has a null userId.
        UserCardFragment fragment = new UserCardFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // userId comes only from the arguments. PicksFragment's adapter sets "user_id" when it
            // builds each card.
            userId = getArguments().getString("user_id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_user_card, container, false);
    }
}

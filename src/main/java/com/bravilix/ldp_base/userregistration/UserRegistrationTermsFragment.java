/*
 * Runs the final, terms step of user registration inside a UserRegistrationActivity host. The
 * Finish tap shows the activity's loading indicator, posts a tagged result on the parent
 * FragmentManager and then asks the activity to move to the next page. The Previous tap moves
 * back. Four other taps open legal and safety pages in a browser. Each handler casts getActivity()
 * to UserRegistrationActivity, so any other host throws ClassCastException.
 */
package com.bravilix.ldp_base.userregistration;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.bravilix.ldp_base.R;

public class UserRegistrationTermsFragment extends Fragment {

    /**
     * Bundle keys written by newInstance and read back in onCreate.
     */
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The views come from the layout inflated in onCreateView, which runs before
        // onViewCreated.
        TextView finishTv = view.findViewById(R.id.tvFinish);
        TextView prevTv = view.findViewById(R.id.tvPrev);
        TextView communityGuidelinesTv = view.findViewById(R.id.tvCommunityGuidelines);
        TextView datingSafetyTipsTv = view.findViewById(R.id.tvDatingSafetyTips);

        ImageView documentIv = view.findViewById(R.id.ivDocument);
        ImageView privacyIv = view.findViewById(R.id.ivPrivacy);

        finishTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((UserRegistrationActivity) getActivity()).turnOnPbLoading();
                // The result is posted before the swipe, so the listener on the channel gets this
                // step's tag while the page change happens.
                saveArgs(view);
                ((UserRegistrationActivity) getActivity()).swipeToNextFragment();
            }
        });
        prevTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((UserRegistrationActivity) getActivity()).swipeToPrevFragment();
            }
        });
        documentIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The URL comes from a string resource; startActivity throws
                // ActivityNotFoundException if no app can handle ACTION_VIEW for it.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_terms)));
                startActivity(browserIntent);
            }
        });

        privacyIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_privacy)));
                startActivity(browserIntent);
            }
        });

        communityGuidelinesTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_community_guidelines)));
                startActivity(browserIntent);
            }
        });

        datingSafetyTipsTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.url_dating_safety_tips)));
                startActivity(browserIntent);
            }
        });
    }

    /**
     * The bundle carries only the step tag "user_registration_tag_4" and no form data. Setting a
     * result again under the same key before a listener consumes it replaces the pending one.
     */
    private void saveArgs(View view) {
        Bundle result = new Bundle();
        result.putString("user_registration_tag", "user_registration_tag_4");

        // Set the result using a fixed request key
        getParentFragmentManager().setFragmentResult("user_registration_channel", result);
    }

    /**
     * Fragments are re-created through this no-argument constructor on restore, so it must stay
     * public and empty.
     */
    public UserRegistrationTermsFragment() {
        // Required empty public constructor
    }


    public static UserRegistrationTermsFragment newInstance(String param1, String param2) {
        // Arguments go into a Bundle rather than fields so they survive fragment re-creation.
        UserRegistrationTermsFragment fragment = new UserRegistrationTermsFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments() is null when the fragment is built with the bare constructor, and then
        // both fields stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_user_registration_terms, container, false);
    }
}

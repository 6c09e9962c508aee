/*
 * Gender page used by both flows. Next requires a radio choice, stores it through SharedPrefUtil
 * under "user_gender" and sends it to the activity as a tag 3 result before moving on. Back goes
 * to the previous page; in the Google or Facebook flow this is the first page, so Back leaves the
 * activity.
 */
package com.bravilix.ldp_base.userregistration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.util.SharedPrefUtil;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link UserRegistrationGenderPrefFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class UserRegistrationGenderPrefFragment extends Fragment {

    public UserRegistrationGenderPrefFragment() {

    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView tvNext = view.findViewById(R.id.tvNext);
        TextView tvPrev = view.findViewById(R.id.tvPrev);

        tvNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page advances only when saveArgs reports that a choice was stored and sent.
                if(saveArgs(view)){
                    ((UserRegistrationActivity) getActivity()).swipeToNextFragment();
                }
            }
        });
        tvPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((UserRegistrationActivity) getActivity()).swipeToPrevFragment();
            }
        });
    }

    private boolean saveArgs(View view){
        RadioGroup rgGenderPref = view.findViewById(R.id.rgGenderPref);

        // -1 means no button is checked. Nothing is saved and the page stays, with a toast asking
        // for a choice.
        int checkedId = rgGenderPref.getCheckedRadioButtonId();
        if(checkedId == -1){
            Toast.makeText(getActivity(), R.string.please_select_your_gender, Toast.LENGTH_SHORT).show();
            return false;
        }

        String genderPref = "";
        // Men and Women map to string resources. The third button maps to "", which is the same
        // value the activity holds when no gender was reported.
        if(checkedId == R.id.rbMen){
            genderPref = getString(R.string.hard_coded_gender_male);
        }else if(checkedId == R.id.rbWomen){
            genderPref = getString(R.string.hard_coded_gender_female);
        }else if(checkedId == R.id.rbBoth){
            genderPref = ""; // not said: neither male nor female
        }

        // The choice is saved locally as well as sent to the activity, which uses the sent value
        // for the profile.
        SharedPrefUtil sharedPrefUtil = new SharedPrefUtil(getContext());
        sharedPrefUtil.setString("user_gender", genderPref);

        Bundle bundle = new Bundle();
        bundle.putString("user_registration_tag", "user_registration_tag_3");
        bundle.putString("user_gender", genderPref);
        getParentFragmentManager().setFragmentResult("user_registration_channel", bundle);

        return true;
    }

    /**
     * Both parameters are ignored, and the arguments bundle stays empty.
     */
    public static UserRegistrationGenderPrefFragment newInstance(String param1, String param2) {
        UserRegistrationGenderPrefFragment fragment = new UserRegistrationGenderPrefFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {

        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_user_registration_gender_pref, container, false);
    }
}

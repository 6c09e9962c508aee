/*
 * First page of the email flow. It checks the entered email and username, then asks Firebase Auth
 * whether the email already has sign-in methods. Only for an unused address does it send both
 * values to the activity as a tag 1 result and move to the next page. The email can be pre-filled
 * from the "registration_email_address" argument, which onCreate reads and onViewCreated writes
 * into the field. The checks stop at the first rule that fails and show it as an error on that
 * field.
 */
package com.bravilix.ldp_base.userregistration;

import android.os.Bundle;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.firebase.auth.FirebaseAuth;
import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.util.Utilities;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link UserRegistrationEmailUsernameFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class UserRegistrationEmailUsernameFragment extends Fragment {

    private EditText etUserEmail;

    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;
    /**
     * Pre-fill email from the arguments; null or "" leaves the field as the layout sets it.
     */
    private String prelimEmail = "";
    /**
     * Spinner from this page's own layout, not the activity's shared one.
     */
    private View pbLoading;

    public UserRegistrationEmailUsernameFragment() {
        // Required empty public constructor
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        etUserEmail = view.findViewById(R.id.etUserEmail);
        pbLoading = view.findViewById(R.id.pbLoading);

        if(prelimEmail != null && !prelimEmail.isEmpty()){
            etUserEmail.setText(prelimEmail);
        }

        TextView tvNext = view.findViewById(R.id.tvNext);
        TextView tvPrev = view.findViewById(R.id.tvPrev);

        tvNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page's root view is passed so the username field can be looked up when Next
                // is tapped.
                saveArgsAndSwipeToNext(view);
            }
        });

        tvPrev.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ((UserRegistrationActivity) getActivity()).swipeToPrevFragment();
            }
        });
    }

    private void saveArgsAndSwipeToNext(View view){
        EditText etUserName = view.findViewById(R.id.etUserName);

        String userEmail = etUserEmail.getText().toString().trim().toLowerCase();
        String userName = etUserName.getText().toString().trim().toLowerCase();

        if (userEmail.equals("")) {
            etUserEmail.setError(getString(R.string.enter_email));
        }else if(!Patterns.EMAIL_ADDRESS.matcher(userEmail).matches()){
            etUserEmail.setError(getString(R.string.enter_correct_email));
        } else if (userName.equals("")) {
            etUserName.setError(getString(R.string.enter_username));
        }else if(userName.contains(" ")){
            etUserName.setError(getString(R.string.username_cannot_contain_any_blank_spaces));
        }else if(Utilities.containsSpecialCharacters(userName)){
            etUserName.setError(getString(R.string.username_cannot_contain_any_special_characters));
        }else if(userName.length() <= 2 || userName.length() > 20){
            etUserName.setError(getString(R.string.username_must_have_a_minimum_of_3_characters_and_maximum_of_20_characters));
        }else {
            // The spinner covers the Firebase lookup and is hidden in every outcome.
            pbLoading.setVisibility(View.VISIBLE);

            FirebaseAuth fbAuthManager = FirebaseAuth.getInstance();
            // The lookup is asynchronous. Posting the result and swiping happen only in this
            // callback, after Firebase answers.
            fbAuthManager.fetchSignInMethodsForEmail(userEmail).addOnCompleteListener(task -> {
                        if (!task.isSuccessful()) {
                            // The lookup failed (e.g. offline): the page stays for another try.
                            Toast.makeText(getActivity(), getString(R.string.something_went_wrong, task.getException()), Toast.LENGTH_LONG).show();
                        } else if (!task.getResult().getSignInMethods().isEmpty()) {
                            //Email Address is already in use
                            etUserEmail.setError(getString(R.string.this_email_is_already_registered));
                        } else {
                            Bundle bundle = new Bundle();
                            bundle.putString("user_registration_tag", "user_registration_tag_1");
                            bundle.putString("user_email", userEmail);
                            bundle.putString("user_name", userName);
                            // Tag 1 makes the activity store this email and username. Posting
                            // happens before the swipe, while the activity is started and
                            // listening.
                            getParentFragmentManager().setFragmentResult("user_registration_channel", bundle);

                            ((UserRegistrationActivity) getActivity()).swipeToNextFragment();
                        }
                        pbLoading.setVisibility(View.GONE);
                    });
        }
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @return A new instance of fragment UserRegistrationEmailUsernameFragment.
     */
    public static UserRegistrationEmailUsernameFragment newInstance(String preFilledEmail) {
        // Puts the email under the same key that onCreate reads back.
        UserRegistrationEmailUsernameFragment fragment = new UserRegistrationEmailUsernameFragment();
        Bundle args = new Bundle();
        args.putString("registration_email_address", preFilledEmail);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // A missing key yields null, which onViewCreated treats like an empty email.
            prelimEmail = getArguments().getString("registration_email_address");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_user_registration_email_username, container, false);
    }
}

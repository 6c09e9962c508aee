/*
 * Password page of the email flow. Next validates the password and its confirmation, and only when
 * every check passes does it send the password to the activity as a tag 2 result and move on. The
 * checks run in a fixed order and the first failing one sets a field error. So a mismatch with the
 * confirmation is reported only after the password itself meets the rules.
 */
package com.bravilix.ldp_base.userregistration;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.bravilix.ldp_base.R;

import java.util.regex.Pattern;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link UserRegistrationPasswordFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class UserRegistrationPasswordFragment extends Fragment {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    public UserRegistrationPasswordFragment() {
        // Required empty public constructor
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        TextView tvNext = view.findViewById(R.id.tvNext);
        TextView tvPrev = view.findViewById(R.id.tvPrev);

        tvNext.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The page advances only when saveArgs has sent the password.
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
        EditText etUserPassword = view.findViewById(R.id.etUserPassword);
        EditText etConfirmPassword = view.findViewById(R.id.etConfirmPassword);

        // Leading and trailing whitespace is dropped from both fields before any check, so "
        // abc123 " is checked and sent as "abc123".
        String userPassword = etUserPassword.getText().toString().trim();
        String userConfirmPassword = etConfirmPassword.getText().toString().trim();

        // matches() must cover the whole string, hence the .* on both sides. For example,
        // "abcdefg" has no digit and fails the number check.
        boolean containsNumber = Pattern.compile(".*\\d.*").matcher(userPassword).matches();
        // Only ASCII letters count, so a password made of digits and accented letters such as "é"
        // fails the letter check.
        boolean containLetters = Pattern.compile(".*[a-zA-Z].*").matcher(userPassword).matches();

        if(userPassword.equals("")){
            etUserPassword.setError(getString(R.string.enter_password));
        } else if(userConfirmPassword.equals("")){
            etConfirmPassword.setError(getString(R.string.confirm_password));
        } else if(!containsNumber){
            etUserPassword.setError(getString(R.string.password_must_include_a_number));
        } else if(!containLetters){
            etUserPassword.setError(getString(R.string.password_must_include_a_letter));
        } else if(userPassword.length() < 6){
            etUserPassword.setError(getString(R.string.password_must_have_a_minimum_length_of_6_characters));
        } else if(userPassword.equals(userConfirmPassword)){
            Bundle bundle = new Bundle();
            bundle.putString("user_registration_tag", "user_registration_tag_2");
            bundle.putString("user_password", userPassword);
            getParentFragmentManager().setFragmentResult("user_registration_channel", bundle);

            return true;
        } else {
            etConfirmPassword.setError(getString(R.string.password_mismatch));
        }

        return false;
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment UserRegistrationPasswordFragment.
     */
    public static UserRegistrationPasswordFragment newInstance(String param1, String param2) {
        // Stores the two parameters under ARG_PARAM1 and ARG_PARAM2, the keys onCreate reads back.
        UserRegistrationPasswordFragment fragment = new UserRegistrationPasswordFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_user_registration_password, container, false);
    }
}

/*
 * Shows a two-button gender choice and hands the pick back to the caller. onCreate reads the
 * incoming gender string from the "edit_profile_field_input" extra and checks the matching radio
 * button. btnSubmit maps the checked button back to the same string resources and returns that
 * value under the same extra key with RESULT_OK.
 */
package com.bravilix.ldp_base.editprofile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.exceptionhandler.ExceptionHandler;

public class EditProfileGenderActivity extends AppCompatActivity {
    private String userGender = "";
    private RadioGroup rgGender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setDefaultUncaughtExceptionHandler is static and covers every thread in the process, so
        // this replaces any handler installed earlier.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(EditProfileGenderActivity.this));
        setContentView(R.layout.activity_edit_profile_gender);

        rgGender = findViewById(R.id.rgGender);

        // A missing or null extra yields "", which matches neither resource, so no button starts
        // checked.
        userGender = getIntent().hasExtra("edit_profile_field_input") && getIntent().getStringExtra("edit_profile_field_input") != null ?
                getIntent().getStringExtra("edit_profile_field_input") : "";

        if (userGender.equals(getString(R.string.hard_coded_gender_male))) {
            rgGender.check(R.id.rbMale);
        } else if (userGender.equals(getString(R.string.hard_coded_gender_female))) {
            rgGender.check(R.id.rbFemale);
        }
    }

    /**
     * Takes a single View, the signature Android expects for a click handler named in a layout.
     */
    public void btnSubmit(View view) {
        int selectedRadioButtonId = rgGender.getCheckedRadioButtonId();
        // With nothing checked the id is -1, neither branch runs, and the incoming value (possibly
        // "") is returned unchanged.
        if (selectedRadioButtonId == R.id.rbMale) {
            userGender = getString(R.string.hard_coded_gender_male);
        } else if (selectedRadioButtonId == R.id.rbFemale) {
            userGender = getString(R.string.hard_coded_gender_female);
        }

        Intent intent = new Intent();
        intent.putExtra("edit_profile_field_input", userGender);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}

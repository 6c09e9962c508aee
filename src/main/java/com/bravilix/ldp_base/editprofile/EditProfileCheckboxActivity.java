/*
 * Presents checkboxes for one multi-choice profile field and returns the checked options as a
 * sorted string list. The launching Intent supplies the title, a format string that chooses
 * whether the gender-preference or the relationship-type group is shown, and the current
 * selection, which ticks the matching boxes. listResponse is shared state: it starts as that
 * selection, each box's listener adds or removes its resource string as the user toggles it, and
 * btnSubmitClick sorts it and returns it under EDIT_PROFILE_FIELD_INPUT_LIST.
 */
package com.bravilix.ldp_base.editprofile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.constants.Extras;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class EditProfileCheckboxActivity extends AppCompatActivity {

    private TextView tvTitle;
    private LinearLayout llGenderPreference;
    private LinearLayout llRelationshipType;
    private CheckBox cbMen;
    private CheckBox cbWomen;
    private CheckBox cbLanguageExchange;
    private CheckBox cbFriendship;
    private CheckBox cbSeriousRelationship;
    private CheckBox cbMarriage;

    private String inputFormat = "";
    /**
     * Must stay an ArrayList, because btnSubmitClick casts it to ArrayList when putting it into
     * the result.
     */
    List<String> listResponse = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile_checkbox);

        tvTitle = findViewById(R.id.tvTitle);

        llGenderPreference = findViewById(R.id.llGenderPreference);
        llRelationshipType = findViewById(R.id.llRelationshipType);
        cbMen = findViewById(R.id.cbMen);
        cbWomen = findViewById(R.id.cbWomen);
        cbLanguageExchange = findViewById(R.id.cbLanguageExchange);
        cbFriendship = findViewById(R.id.cbFriendship);
        cbSeriousRelationship = findViewById(R.id.cbSeriousRelationship);
        cbMarriage = findViewById(R.id.cbMarriage);

        String title = "";
        if (getIntent().hasExtra(Extras.EDIT_PROFILE_FIELD_TITLE)){
            title = getIntent().getStringExtra(Extras.EDIT_PROFILE_FIELD_TITLE);
        }

        // Reset before reading so a missing extra leaves the empty string, which matches neither
        // format below.
        inputFormat = "";
        if (getIntent().hasExtra(Extras.EDIT_PROFILE_FIELD_INPUT_FORMAT)){
            inputFormat = getIntent().getStringExtra(Extras.EDIT_PROFILE_FIELD_INPUT_FORMAT);
        }

        listResponse = new ArrayList<>();
        // If the extra is missing or null the selection stays an empty list, so no box starts
        // checked.
        if (getIntent().hasExtra(Extras.EDIT_PROFILE_FIELD_INPUT_STRING_ARRAY) &&
                getIntent().getStringArrayListExtra(Extras.EDIT_PROFILE_FIELD_INPUT_STRING_ARRAY) != null)
            listResponse = getIntent().getStringArrayListExtra(Extras.EDIT_PROFILE_FIELD_INPUT_STRING_ARRAY);

        // Dynamically assign input formats
        if (inputFormat.equals("edit_profile_field_input_format_gender_preference")){
            llGenderPreference.setVisibility(View.VISIBLE);
            llRelationshipType.setVisibility(View.GONE);
        }
        else if (inputFormat.equals("edit_profile_field_input_format_relationship_type")){
            llGenderPreference.setVisibility(View.GONE);
            llRelationshipType.setVisibility(View.VISIBLE);
        }

        tvTitle.setText(title);

        // Boxes are ticked here, before any listener is attached, so these setChecked calls do not
        // add the preloaded strings a second time. Each string is compared against the resource
        // texts in turn and ticks at most one box; strings that match no box stay in the list and
        // are returned unchanged on submit.
        for (String str: listResponse) {
            if (getString(R.string.hard_coded_gender_pref_men).equals(str))
                cbMen.setChecked(true);
            else if (getString(R.string.hard_coded_gender_pref_women).equals(str))
                cbWomen.setChecked(true);
            else if (getString(R.string.hard_coded_rel_pref_language_exchange).equals(str))
                cbLanguageExchange.setChecked(true);
            else if (getString(R.string.hard_coded_rel_pref_friendship).equals(str))
                cbFriendship.setChecked(true);
            else if (getString(R.string.hard_coded_rel_pref_serious_relationship).equals(str))
                cbSeriousRelationship.setChecked(true);
            else if (getString(R.string.hard_coded_rel_pref_marriage).equals(str))
                cbMarriage.setChecked(true);
        }


        // OnCheckedChangeListeners
        cbMen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // Checking appends the option's string; unchecking removes only its first equal
                // occurrence, so if the starting list held the same string twice, one copy remains
                // after unchecking.
                if (isChecked)
                    listResponse.add(getString(R.string.hard_coded_gender_pref_men));
                else
                    listResponse.remove(getString(R.string.hard_coded_gender_pref_men));
            }
        });

        cbWomen.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    listResponse.add(getString(R.string.hard_coded_gender_pref_women));
                else
                    listResponse.remove(getString(R.string.hard_coded_gender_pref_women));
            }
        });

        cbLanguageExchange.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    listResponse.add(getString(R.string.hard_coded_rel_pref_language_exchange));
                else
                    listResponse.remove(getString(R.string.hard_coded_rel_pref_language_exchange));
            }
        });

        cbFriendship.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    listResponse.add(getString(R.string.hard_coded_rel_pref_friendship));
                else
                    listResponse.remove(getString(R.string.hard_coded_rel_pref_friendship));
            }
        });

        cbSeriousRelationship.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    listResponse.add(getString(R.string.hard_coded_rel_pref_serious_relationship));
                else
                    listResponse.remove(getString(R.string.hard_coded_rel_pref_serious_relationship));
            }
        });

        cbMarriage.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked)
                    listResponse.add(getString(R.string.hard_coded_rel_pref_marriage));
                else
                    listResponse.remove(getString(R.string.hard_coded_rel_pref_marriage));
            }
        });
    }

    /**
     * Returns whatever listResponse holds at tap time, which is an empty list when every box is
     * clear.
     */
    public void btnSubmitClick(View view){

        Intent output = new Intent();

        // Sorts in place by natural String order, so the returned order no longer follows tick
        // order; a selection built as b then a comes back as a, b.
        Collections.sort(listResponse);
        // The cast holds because listResponse is only ever assigned a new ArrayList or the
        // ArrayList returned by getStringArrayListExtra.
        output.putStringArrayListExtra(Extras.EDIT_PROFILE_FIELD_INPUT_LIST, (ArrayList<String>)listResponse);

        setResult(RESULT_OK, output);
        finish();
    }
}

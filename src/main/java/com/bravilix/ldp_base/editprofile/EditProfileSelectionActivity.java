/*
 * Lets the user pick codes from a list, either several languages or one location, depending on the
 * "edit_profile_field_input_format" extra. onCreate reads the title, the format and any earlier
 * selection from the intent. It then installs a click listener that keeps selectedCountryCodes in
 * step with the row checks and calls reloadListView to build the rows and re-check the chosen
 * ones. After each change tvSelected is redrawn through Utilities.sortCountryCodesAndDisplay.
 * btnClearClick empties the selection and rebuilds; btnSubmitClick returns the codes under
 * "edit_profile_field_input_list".
 */
package com.bravilix.ldp_base.editprofile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.exceptionhandler.ExceptionHandler;
import com.bravilix.ldp_base.objects.CountryObject;
import com.bravilix.ldp_base.util.ListOptions;
import com.bravilix.ldp_base.util.Utilities;

import java.util.ArrayList;
import java.util.List;

public class EditProfileSelectionActivity extends AppCompatActivity {
    private TextView tvTitle;
    private ListView lvSelection;
    private TextView tvSelected;
    /**
     * True only for the languages format; any other format, including a missing one, gives the
     * single-choice country list.
     */
    boolean isLanguage = false;
    /**
     * Codes of the selected rows, shared by the click listener, reloadListView and both button
     * handlers.
     */
    private List<String> selectedCountryCodes = new ArrayList<>();

    /**
     * Options in display order; a clicked row's position indexes this list, so it must stay in
     * step with the adapter rows.
     */
    List<CountryObject> listOptionCountryObjects = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(EditProfileSelectionActivity.this));
        setContentView(R.layout.activity_edit_profile_selection);

        tvTitle = findViewById(R.id.tvTitle);
        lvSelection = findViewById(R.id.lvSelection);
        tvSelected = findViewById(R.id.tvSelected);

        String fieldTitle = getIntent().hasExtra("edit_profile_field_title") ? getIntent().getStringExtra("edit_profile_field_title") : "";
        String inputFormat = getIntent().hasExtra("edit_profile_field_input_format") ? getIntent().getStringExtra("edit_profile_field_input_format") : "";

        if (inputFormat.equals("edit_profile_field_input_format_languages")) {
            isLanguage = true;
        } else {
            isLanguage = false;
        }

        // When present, the incoming ArrayList itself becomes the working selection.
        selectedCountryCodes = getIntent().hasExtra("edit_profile_field_input_string_array") && getIntent().getStringArrayListExtra("edit_profile_field_input_string_array") != null ?
                getIntent().getStringArrayListExtra("edit_profile_field_input_string_array") : new ArrayList<>();

        tvTitle.setText(fieldTitle);

        lvSelection.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The ListView updates a row's check state before calling this listener, so
                // isChecked is the state after the click.
                boolean isChecked = ((CheckedTextView) view).isChecked();
                CountryObject clickedCountryObject = listOptionCountryObjects.get(position);

                // This tests inputFormat rather than isLanguage, so a format other than these two
                // names leaves the selection unchanged on click.
                if (inputFormat.equals("edit_profile_field_input_format_languages")) {
                    if (isChecked) {
                        selectedCountryCodes.add(clickedCountryObject.getCountryCode());
                    } else {
                        // remove(Object) drops the first equal code.
                        selectedCountryCodes.remove(clickedCountryObject.getCountryCode());
                    }

                    Utilities.sortCountryCodesAndDisplay(EditProfileSelectionActivity.this, selectedCountryCodes, true, tvSelected, getString(R.string.not_entered));
                } else if (inputFormat.equals("edit_profile_field_input_format_location")) {
                    // A location allows only a single selection
                    selectedCountryCodes.clear();
                    // Picking "FR" and then "DE" leaves just ["DE"], matching the single-choice
                    // list.
                    selectedCountryCodes.add(clickedCountryObject.getCountryCode());
                    // The boolean is false here and true in the languages branch, the same value
                    // reloadListView passes through isLanguage.
                    Utilities.sortCountryCodesAndDisplay(EditProfileSelectionActivity.this, selectedCountryCodes, false, tvSelected, getString(R.string.not_entered));
                }
            }
        });

        reloadListView();
    }

    private void reloadListView() {
        List<String> optionCodes = new ArrayList<>();
        if (isLanguage) {
            // Multiple choice lets rows toggle; single choice keeps one row checked.
            optionCodes = ListOptions.getAllLanguageCodes();
            lvSelection.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        } else {
            optionCodes = ListOptions.getAllCountryCodes();
            lvSelection.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        }

        listOptionCountryObjects.clear();
        // Rebuilds the options from scratch, so the row positions used by the click listener
        // follow this new order.
        listOptionCountryObjects = CountryObject.getSortedCountryObjectList(EditProfileSelectionActivity.this, optionCodes, isLanguage);
        List<String> displayNames = CountryObject.getCountryDisplayNameList(EditProfileSelectionActivity.this, listOptionCountryObjects);

        ArrayAdapter<String> optionAdapter = new ArrayAdapter<>(EditProfileSelectionActivity.this,
                android.R.layout.simple_list_item_checked, displayNames);
        // A fresh adapter clears all check marks, so the loop below restores them from
        // selectedCountryCodes.
        lvSelection.setAdapter(optionAdapter);

        // Each selected code is compared with every option (selected × options comparisons); null
        // or empty codes are skipped, and a code with no matching row stays selected but shows no
        // check.
        for (String countryCode : selectedCountryCodes) {
            for (int i = 0; i < listOptionCountryObjects.size(); i++) {
                CountryObject countryObject = listOptionCountryObjects.get(i);
                if (countryCode != null && !countryCode.isEmpty() && countryCode.equals(countryObject.getCountryCode())) {
                    lvSelection.setItemChecked(i, true);
                }
            }
        }

        // Redraws the summary from the same list the rows were checked from, passing the
        // not_entered text along.
        Utilities.sortCountryCodesAndDisplay(EditProfileSelectionActivity.this, selectedCountryCodes, isLanguage, tvSelected, getString(R.string.not_entered));
    }

    public void btnClearClick(View view) {
        // Clearing first means reloadListView checks no rows and redraws the summary from an empty
        // list.
        selectedCountryCodes.clear();
        reloadListView();
    }

    public void btnSubmitClick(View view) {
        Intent intent = new Intent();
        // The cast holds because selectedCountryCodes is only ever given an ArrayList, either new
        // or from getStringArrayListExtra.
        intent.putStringArrayListExtra("edit_profile_field_input_list", (ArrayList<String>) selectedCountryCodes);
        setResult(Activity.RESULT_OK, intent);
        finish();
    }
}

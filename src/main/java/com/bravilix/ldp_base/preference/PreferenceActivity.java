/*
 * Shows a search-preferences screen, seeds its controls from the app's SharedPreferences, and
 * writes the edited values back when the user submits. onCreate reads the stored values into the
 * pref fields, then sets each widget from them. The widget listeners update the same fields as the
 * user edits. btnSubmit saves the fields and returns RESULT_OK. The age slider is usable only
 * while the chosen sort field is "userBirthDate", and refreshAgePrefSlider enforces that both at
 * start and on every sort change.
 */
package com.bravilix.ldp_base.preference;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioGroup;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.card.MaterialCardView;
import com.google.android.material.slider.RangeSlider;
import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.exceptionhandler.ExceptionHandler;
import com.bravilix.ldp_base.objects.CountryObject;
import com.bravilix.ldp_base.util.AuthenticationUtil;
import com.bravilix.ldp_base.util.DialogUtil;
import com.bravilix.ldp_base.util.ListOptions;

import java.util.ArrayList;
import java.util.List;

public class PreferenceActivity extends AppCompatActivity {

    private RadioGroup rgGenderPref;
    private RangeSlider rsAgePref;
    private Spinner spinnerSortBy;
    private Spinner spinnerLocation;
    private MaterialCardView mcvAgePref;
    private MaterialCardView mcvAdminOptions;
    private MaterialCardView mcvGender;
    private CheckBox cbIncludeIncompleteProfiles;
    private CheckBox cbRefreshTabs;

    // pref values
    private String prefGender = "";
    private String prefSortBy = "";
    private String prefLocationCode = "";
    private int prefAgeLowerBound = 18;
    private int prefAgeUpperBound = 80;
    /**
     * Never read from storage, so the refresh checkbox starts unchecked on every visit.
     */
    private boolean prefRefreshTabs = false;
    private boolean prefIncludeIncompleteProfiles = false;

    // shared preferences
    private SharedPreferences sharedPreferences;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Installed on each creation of this screen, replacing any default handler for uncaught
        // exceptions on all threads.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

        setContentView(R.layout.activity_preference);

        // specify views
        rgGenderPref = findViewById(R.id.rgGenderPref);
        rsAgePref = findViewById(R.id.rsAgePref);
        spinnerSortBy = findViewById(R.id.spinnerSortBy);
        spinnerLocation = findViewById(R.id.spinnerLocation);
        mcvAgePref = findViewById(R.id.mcvAgePref);
        mcvAdminOptions = findViewById(R.id.mcvAdminOptions);
        mcvGender = findViewById(R.id.mcvGender);
        cbIncludeIncompleteProfiles = findViewById(R.id.cbIncludeIncompleteProfiles);
        cbRefreshTabs = findViewById(R.id.cbRefreshTabs);

        // setup list options
        List<String> sortByOptions = ListOptions.getBrowseSortOptions(PreferenceActivity.this);

        // init shared preferences
        sharedPreferences = getSharedPreferences(getString(R.string.shared_preference_name), MODE_PRIVATE);

        // get stored preferences
        prefGender = sharedPreferences.getString("pref_gender", "");
        // The stored value is a profile field name, not a display label, so it is mapped to the
        // translated label that the spinner lists.
        String prefSortByField = sharedPreferences.getString("pref_sort_by_field", ListOptions.getBrowseSortOptionsDefault(PreferenceActivity.this));
        prefSortBy = ListOptions.getTranslatableSortBy(PreferenceActivity.this, prefSortByField);
        prefLocationCode = sharedPreferences.getString("pref_location_code", "");
        // The age bounds fall back to the integer resources when nothing has been saved yet.
        prefAgeLowerBound = sharedPreferences.getInt("pref_age_lower_bound", getResources().getInteger(R.integer.min_search_age));
        prefAgeUpperBound = sharedPreferences.getInt("pref_age_upper_bound", getResources().getInteger(R.integer.max_search_age));
        prefIncludeIncompleteProfiles = sharedPreferences.getBoolean("pref_include_incomplete_profiles", false);

        // gender pref
        if (getString(R.string.hard_coded_gender_male).equals(prefGender)) {
            rgGenderPref.check(R.id.rbMen);
        } else if (getString(R.string.hard_coded_gender_female).equals(prefGender)) {
            rgGenderPref.check(R.id.rbWomen);
        } else {
            rgGenderPref.check(R.id.rbBoth);
        }

        // age pref disable logic
        refreshAgePrefSlider(prefSortByField);

        // sort by options
        ArrayAdapter<String> adapterSortOptions = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, sortByOptions);
        adapterSortOptions.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerSortBy.setAdapter(adapterSortOptions);
        // Matches on the translated label; indexOf gives -1 when that label is not among the
        // options.
        int indexSortBy = sortByOptions.indexOf(prefSortBy);
        spinnerSortBy.setSelection(indexSortBy);
        spinnerSortBy.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Keeps the display label here and converts it to a field name only in btnSubmit.
                prefSortBy = adapterSortOptions.getItem(position);
                // age pref disable logic
                String field = ListOptions.getSortField(PreferenceActivity.this, prefSortBy);
                refreshAgePrefSlider(field);
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                prefSortBy = "";
            }
        });

        // location options
        List<CountryObject> listCountryObjects = CountryObject.getSortedCountryObjectList(this, ListOptions.getAllCountryCodes(), false);
        // prepend an empty country
        listCountryObjects.add(0, new CountryObject("", false, this));
        List<String> displayNames = CountryObject.getCountryDisplayNameList(this, listCountryObjects);
        ArrayAdapter<String> adapterLocations = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, displayNames);
        adapterLocations.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerLocation.setAdapter(adapterLocations);
        // Codes are stored lowercase but looked up uppercase, so "de" is matched as "DE".
        int indexLocation = CountryObject.findPositionByCode(listCountryObjects, prefLocationCode.toUpperCase());
        spinnerLocation.setSelection(indexLocation);
        spinnerLocation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Lowercased to keep the stored form consistent, so picking the blank entry stores
                // "".
                prefLocationCode = listCountryObjects.get(position).getCountryCode().toLowerCase();
            }
            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                prefLocationCode = "";
            }
        });

        // set age range preference slider
        List<Float> ageRangeValues = new ArrayList<>();
        ageRangeValues.add((float) prefAgeLowerBound);
        ageRangeValues.add((float) prefAgeUpperBound);
        rsAgePref.setValues(ageRangeValues);
        rsAgePref.addOnChangeListener(new RangeSlider.OnChangeListener() {
            @Override
            public void onValueChange(RangeSlider slider, float value, boolean fromUser) {
                // Reads both thumbs instead of the single value passed in, so whichever thumb
                // moved, both bounds stay current. Rounding maps 24.6 to 25.
                List<Float> values = rsAgePref.getValues();
                if (values != null && values.size() == 2) {
                    prefAgeLowerBound = Math.round(values.get(0));
                    prefAgeUpperBound = Math.round(values.get(1));
                } else {
                    DialogUtil.errorPopup(PreferenceActivity.this, "Error", "Failed to parse age range preference", true);
                }
            }
        });

        // admin options
        if (AuthenticationUtil.isAdmin(this)) {
            mcvAdminOptions.setVisibility(View.VISIBLE);
            mcvGender.setVisibility(View.VISIBLE);
        } else {
            mcvAdminOptions.setVisibility(View.GONE);
            mcvGender.setVisibility(View.GONE);
        }
        // populate refresh prefs
        cbRefreshTabs.setChecked(prefRefreshTabs);
        cbIncludeIncompleteProfiles.setChecked(prefIncludeIncompleteProfiles);

        // setup refresh listeners
        cbRefreshTabs.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefRefreshTabs = isChecked;
            }
        });
        cbIncludeIncompleteProfiles.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                prefIncludeIncompleteProfiles = isChecked;
            }
        });

    }

    // age pref disable logic
    private void refreshAgePrefSlider(String field) {
        // Only the birth-date sort makes an age range meaningful. Any other field, or a null one,
        // dims the card to half opacity and disables the slider.
        if (field != null && field.equals("userBirthDate")) {
            mcvAgePref.setAlpha(1.0f);
            rsAgePref.setEnabled(true);
            // Clears the toast listener that an earlier non-age sort may have installed.
            mcvAgePref.setOnTouchListener(null);
        } else {
            mcvAgePref.setAlpha(0.5f);
            rsAgePref.setEnabled(false);
            mcvAgePref.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    Toast.makeText(PreferenceActivity.this, R.string.you_must_set_the_sort_option_to_age_in_order_to_select_a_preferred_age_range, Toast.LENGTH_SHORT).show();
                    // Returns false so the touch is not consumed; the toast is only a hint.
                    return false;
                }
            });
        }
    }

    public void btnSubmit(View view) {
        // get gender preference
        int checkedId = rgGenderPref.getCheckedRadioButtonId();
        if (checkedId == R.id.rbMen) {
            prefGender = getString(R.string.hard_coded_gender_male);
        } else if (checkedId == R.id.rbWomen) {
            prefGender = getString(R.string.hard_coded_gender_female);
        } else {
            prefGender = "";
        }

        // update preferences in shared preferences
        sharedPreferences.edit().putString("pref_gender", prefGender).apply();
        sharedPreferences.edit().putString("pref_location_code", prefLocationCode).apply();
        // need to convert translatable sort by to the profile field we need to sort by
        String prefSortByField = ListOptions.getSortField(PreferenceActivity.this, prefSortBy);
        sharedPreferences.edit().putString("pref_sort_by_field", prefSortByField).apply();
        sharedPreferences.edit().putInt("pref_age_lower_bound", prefAgeLowerBound).apply();
        sharedPreferences.edit().putInt("pref_age_upper_bound", prefAgeUpperBound).apply();
        sharedPreferences.edit().putBoolean("pref_include_incomplete_profiles", prefIncludeIncompleteProfiles).apply();
        if (prefRefreshTabs) {
            // remove cursor so the app will refresh
            sharedPreferences.edit().remove("picks_cursor").commit();
        }

        Toast.makeText(PreferenceActivity.this, R.string.search_preferences_successfully_saved, Toast.LENGTH_SHORT).show();
        Intent intent = new Intent();
        // Sends an empty intent with RESULT_OK so the caller knows new preferences were saved.
        setResult(RESULT_OK, intent);
        finish();
    }

}

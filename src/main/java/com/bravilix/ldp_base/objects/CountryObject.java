package com.bravilix.ldp_base.objects;

import android.content.Context;

import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.util.Utilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Country or language code paired with its localized display name; instances sort by display name.
 */
public class CountryObject implements Comparable<CountryObject> {

    // Class fields
    private final String countryCode;
    private final String countryDisplayName;
    private final boolean isLanguage;
    private Context context;

    /** ---------- Constructor ---------- */
    public CountryObject(String countryCode, boolean isLanguage, Context context) {
        this.countryCode = countryCode;
        this.isLanguage = isLanguage;
        this.context = context;

        // The language check comes first, so a null or empty code with isLanguage true goes to the
        // language lookup, not to the "All Countries" label.
        if (this.isLanguage) {
            this.countryDisplayName = Utilities.getLanguageDisplayName(context, countryCode);
        } else if (countryCode == null || countryCode.isEmpty()) {
            // User selected "All Countries"
            this.countryDisplayName = context.getString(R.string.all_countries);
        } else {
            // Not a language (i.e. a country) so get the display name here
            this.countryDisplayName = Utilities.getCountryDisplayName(context, countryCode);
        }
    }

    // Getter methods
    public String getCountryCode() {
        return countryCode;
    }
    public String getCountryDisplayName() {
        return countryDisplayName;
    }

    // Override compareTo to sort countries by countryDisplayName
    @Override
    public int compareTo(CountryObject otherCountryObject) {
    // String.compareTo is case-sensitive and ignores locale rules; a null display name here
    // throws.
    return this.getCountryDisplayName().compareTo(otherCountryObject.getCountryDisplayName());
    }

    /**
     * Returns the index of the first entry whose code equals the query, or -1. queryCountryCode
     * must not be null.
     */
    public static int findPositionByCode(List<CountryObject> countryObjectList, String queryCountryCode) {
    for (int i = 0; i < countryObjectList.size(); i++) {
        if (queryCountryCode.equals(countryObjectList.get(i).getCountryCode())) {
            return i;
        }
    }
    // Position not found
    return -1;
}

    // Returns a countryObjectList initialized and sorted
    public static List<CountryObject> getSortedCountryObjectList(Context context, List<String> countryCodeList, boolean isLanguage) {
        List<CountryObject> countryObjectList = new ArrayList<>();
        for (String countryCode : countryCodeList) {
            CountryObject countryObject = new CountryObject(countryCode, isLanguage, context);
            String displayName = countryObject.getCountryDisplayName();
            // Only add object if it has a name, otherwise the display name would just be the country code
            if (displayName != null && !displayName.equals(countryObject.getCountryCode())) {
                countryObjectList.add(countryObject);
            }
        }
        // Uses compareTo, so the list ends up in display-name order.
        Collections.sort(countryObjectList);
        return countryObjectList;
    }

    // Returns a list of country display names in the order of the given list
    public static List<String> getCountryDisplayNameList(Context context, List<CountryObject> countryObjectList) {
        List<String> countryDisplayNameList = new ArrayList<>();
        for (CountryObject countryObject : countryObjectList) {
            countryDisplayNameList.add(countryObject.getCountryDisplayName());
        }
        return countryDisplayNameList;
    }
}

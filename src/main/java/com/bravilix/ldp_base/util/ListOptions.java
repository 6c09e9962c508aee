/*
 * Supplies fixed option lists and converts browse sort choices between their localized labels and
 * the field names used for sorting. getSortField maps a label to a field and getTranslatableSortBy
 * maps a field back to a label. processSortFieldDataIntegrity and isShuffled recognise the same
 * four fields and treat every other value as the shuffle default "userId". The language and
 * country helpers build their lists from the Java Locale tables. Each list method returns a new
 * list, so callers may change the results freely.
 */
package com.bravilix.ldp_base.util;

import android.content.Context;

import com.bravilix.ldp_base.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The ListOptions class provides utility methods to obtain lists of options for translation languages,
 * abuse categories, sort options, and ISO language and country codes.
 */
public class ListOptions {


    /**
     * Get a list of translation language codes supported by Google Translate.
     *
     * @return A list of language codes.
     */
    public static List<String> getGoogleTranslateLanguageCodes() {
        // Builds a new list in a fixed order on each call, so the caller can sort or edit it
        // without affecting later calls.
        List<String> languages = new ArrayList<>();

        languages.add("af");
        languages.add("sq");
        languages.add("am");
        languages.add("ar");
        languages.add("hy");
        languages.add("az");
        languages.add("eu");
        languages.add("be");
        languages.add("bn");
        languages.add("bs");
        languages.add("bg");
        languages.add("ca");
        languages.add("ceb");
        languages.add("zh");
        languages.add("co");
        languages.add("hr");
        languages.add("cs");
        languages.add("da");
        languages.add("nl");
        languages.add("en");
        languages.add("eo");
        languages.add("et");
        languages.add("fi");
        languages.add("fr");
        languages.add("fy");
        languages.add("gl");
        languages.add("ka");
        languages.add("de");
        languages.add("el");
        languages.add("gu");
        languages.add("ht");
        languages.add("ha");
        languages.add("haw");
        languages.add("he");
        languages.add("hi");
        languages.add("hmn");
        languages.add("hu");
        languages.add("is");
        languages.add("ig");
        languages.add("id");
        languages.add("ga");
        languages.add("it");
        languages.add("ja");
        languages.add("jv");
        languages.add("kn");
        languages.add("kk");
        languages.add("km");
        languages.add("rw");
        languages.add("ko");
        languages.add("ku");
        languages.add("ky");
        languages.add("lo");
        languages.add("lv");
        languages.add("lt");
        languages.add("lb");
        languages.add("mk");
        languages.add("mg");
        languages.add("ms");
        languages.add("ml");
        languages.add("mt");
        languages.add("mi");
        languages.add("mr");
        languages.add("mn");
        languages.add("my");
        languages.add("ne");
        languages.add("no");
        languages.add("ny");
        languages.add("or");
        languages.add("ps");
        languages.add("fa");
        languages.add("pl");
        languages.add("pt");
        languages.add("pa");
        languages.add("ro");
        languages.add("ru");
        languages.add("sm");
        languages.add("gd");
        languages.add("sr");
        languages.add("st");
        languages.add("sn");
        languages.add("sd");
        languages.add("si");
        languages.add("sk");
        languages.add("sl");
        languages.add("so");
        languages.add("es");
        languages.add("su");
        languages.add("sw");
        languages.add("sv");
        languages.add("tl");
        languages.add("tg");
        languages.add("ta");
        languages.add("tt");
        languages.add("te");
        languages.add("th");
        languages.add("tr");
        languages.add("tk");
        languages.add("uk");
        languages.add("ur");
        languages.add("ug");
        languages.add("uz");
        languages.add("vi");
        languages.add("cy");
        languages.add("xh");
        languages.add("yi");
        languages.add("yo");
        languages.add("zu");

        return languages;
    }


    /**
     * Labels are resolved in the context's current locale, so the list follows the app language
     * while the order stays fixed.
     */
    public static List<String> getAbuses(Context context) {
        List<String> abuses = new ArrayList<>();
        abuses.add(context.getString(R.string.pornographic_content));
        abuses.add(context.getString(R.string.violent_content));
        abuses.add(context.getString(R.string.other_inappropriate_content));
        abuses.add(context.getString(R.string.fake_profile_or_photo));
        abuses.add(context.getString(R.string.spamming_or_scamming));
        abuses.add(context.getString(R.string.other_please_describe_below));
        return abuses;
    }

    /**
     * The order matters because getBrowseSortOptionsDefault picks index 1.
     */
    public static List<String> getBrowseSortOptions(Context context) {
        List<String> options = new ArrayList<>();
        options.add(context.getString(R.string.sort_option_shuffle));
        options.add(context.getString(R.string.sort_option_active));
        options.add(context.getString(R.string.sort_option_popular));
        options.add(context.getString(R.string.sort_option_new));
        options.add(context.getString(R.string.sort_option_age));
        return options;
    }

    public static String getBrowseSortOptionsDefault(Context context) {
        // Index 1 is the sort_option_active label, which getSortField maps to
        // "userLastActivityTime", so browsing defaults to recent activity.
        return ListOptions.getSortField(context, ListOptions.getBrowseSortOptions(context).get(1));
    }

    /**
     * Compares against labels resolved from the same context, so the option must come from that
     * locale's strings; the shuffle label, null and any unknown text all give "userId".
     */
    public static String getSortField(Context context, String option) {
        if (context.getString(R.string.sort_option_popular).equals(option)) {
            return "profileLikes";
        }
        if (context.getString(R.string.sort_option_new).equals(option)) {
            return "userDateCreated";
        }
        if (context.getString(R.string.sort_option_active).equals(option)) {
            return "userLastActivityTime";
        }
        if (context.getString(R.string.sort_option_age).equals(option)) {
            return "userBirthDate";
        }
        return "userId";
    }

    /**
     * True for null, empty, "userId" and any unknown value; false only for the four other fields
     * getSortField can return.
     */
    public static boolean isShuffled(Context context, String sort_field) {
        // Null and empty values skip the comparisons and reach the final true.
        if (sort_field != null && !sort_field.isEmpty()) {
            if ("profileLikes".equals(sort_field)) {
                return false;
            }
            if ("userDateCreated".equals(sort_field)) {
                return false;
            }
            if ("userLastActivityTime".equals(sort_field)) {
                return false;
            }
            if ("userBirthDate".equals(sort_field)) {
                return false;
            }
        }
        return true;
    }


    /**
     * Normalizes a stored value: the four known fields pass through, and anything else, including
     * null, becomes "userId". For example, "userBirthDate" stays as it is and "age" becomes
     * "userId".
     */
    public static String processSortFieldDataIntegrity(String sort_field) {
        String FIELD_USERID = "userId";

        if (!"profileLikes".equals(sort_field) &&
                !"userDateCreated".equals(sort_field) &&
                !"userLastActivityTime".equals(sort_field) &&
                !"userBirthDate".equals(sort_field)) {
            return FIELD_USERID;
        }

        return sort_field;
    }

    /**
     * Reverses getSortField, so label to field to label round-trips; "userId" or any unknown field
     * gives the shuffle label.
     */
    public static String getTranslatableSortBy(Context context, String sort_field) {
        if ("profileLikes".equals(sort_field)) {
            return context.getString(R.string.sort_option_popular);
        }
        if ("userDateCreated".equals(sort_field)) {
            return context.getString(R.string.sort_option_new);
        }
        if ("userLastActivityTime".equals(sort_field)) {
            return context.getString(R.string.sort_option_active);
        }
        if ("userBirthDate".equals(sort_field)) {
            return context.getString(R.string.sort_option_age);
        }
        return context.getString(R.string.sort_option_shuffle);
    }



    /**
     * Get a list of all language codes.
     *
     * @return A list of ISO 639-3 language codes.
     */
    public static List<String> getAllLanguageCodes() {
        // Locale.getISOLanguages yields two-letter codes; each one is converted to its
        // three-letter form through a Locale built from it.
        String[] isoLangs = Locale.getISOLanguages();
        List<String> langList = new ArrayList<String>();

        for (String lang : isoLangs) {
            langList.add(new Locale(lang).getISO3Language());
        }

        return langList;
    }

    /**
     * Get a list of all country codes.
     *
     * @return A list of ISO 3166-1 alpha-2 country codes.
     */
    public static List<String> getAllCountryCodes() {
        String[] isoCountries = Locale.getISOCountries();
        List<String> countryList = new ArrayList<String>();

        for (String country : isoCountries) {
            // A Locale with an empty language holds only the region, so getCountry reads back the
            // uppercase two-letter code.
            countryList.add(new Locale("", country).getCountry());
        }

        return countryList;
    }

}

package com.bravilix.ldp_base;

import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bravilix.ldp_base.exceptionhandler.ExceptionHandler;
import com.bravilix.ldp_base.util.ListOptions;
import com.bravilix.ldp_base.util.SharedPrefUtil;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Lets the user choose the two target languages TranslationAPI reads: the one the user's own
 * messages are translated into ("pref_translate_language_code_my") and the one other people's
 * texts are translated into ("pref_translate_language_code_others"). The first choice, "device
 * language", saves an empty code, which TranslationAPI replaces with the device's language.
 */
public class TranslationSettingActivity extends AppCompatActivity {
    private Spinner spLanguageMy, spLanguageOthers;
    private final List<String> languageCodes = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        setContentView(R.layout.activity_translation_setting);

        spLanguageMy = findViewById(R.id.spLanguageMy);
        spLanguageOthers = findViewById(R.id.spLanguageOthers);

        // Index 0 is the device language (empty code); the rest are the Google Translate codes.
        List<String> languageNames = new ArrayList<>();
        languageCodes.add("");
        languageNames.add(getString(R.string.translation_setting_device_language, Locale.getDefault().getDisplayLanguage()));
        for (String code : ListOptions.getGoogleTranslateLanguageCodes()) {
            languageCodes.add(code);
            languageNames.add(new Locale(code).getDisplayLanguage() + " (" + code + ")");
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<>(this, android.R.layout.simple_spinner_dropdown_item, languageNames);
        spLanguageMy.setAdapter(adapter);
        spLanguageOthers.setAdapter(adapter);

        SharedPrefUtil sharedPrefUtil = new SharedPrefUtil(this);
        spLanguageMy.setSelection(indexOfCode(sharedPrefUtil.getString("pref_translate_language_code_my", "")));
        spLanguageOthers.setSelection(indexOfCode(sharedPrefUtil.getString("pref_translate_language_code_others", "")));
    }

    /**
     * A saved code that is not in the list shows as the device language.
     */
    private int indexOfCode(String code) {
        int index = languageCodes.indexOf(code);
        return index < 0 ? 0 : index;
    }

    public void btnSaveClick(View view) {
        SharedPrefUtil sharedPrefUtil = new SharedPrefUtil(this);
        sharedPrefUtil.setString("pref_translate_language_code_my", languageCodes.get(spLanguageMy.getSelectedItemPosition()));
        sharedPrefUtil.setString("pref_translate_language_code_others", languageCodes.get(spLanguageOthers.getSelectedItemPosition()));
        Toast.makeText(this, R.string.translation_setting_saved, Toast.LENGTH_SHORT).show();
        finish();
    }
}

/*
 * Sends text to the app server's translation endpoint and returns the translated string through a
 * callback. translateText picks the target language from one of two stored preferences and falls
 * back to the device locale when that preference is empty. It cuts the text to characterLimit
 * characters and posts it through JSONInterface as a Translatable JSON object. When a response
 * arrives, the "body" field goes to the callback. When the network call fails, a toast is shown,
 * the error is logged and the callback is not called.
 */
package com.bravilix.ldp_base.translate;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.nodejscomm.JSONInterface;
import com.bravilix.ldp_base.nodejscomm.ServerEnvironment;
import com.bravilix.ldp_base.objects.Translatable;

import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class TranslationAPI {

    /**
     * Longest text sent in one request. Longer input is cut to its first 500 characters, so a
     * 620-character message is translated only up to character 499.
     */
    public static final int characterLimit = 500;

    /**
     * Receives the translated string; it is called only when the response holds a string "body".
     */
    public interface CallbackTranslate{
        void onTranslated(String translatedText);
    }

    /**
     * isTranslatingToMyLanguage selects which stored language preference becomes the target
     * language.
     */
    public static void translateText(Context context, String toBeTranslatedText, boolean isTranslatingToMyLanguage, CallbackTranslate callbackTranslate){
        SharedPreferences preferences = context.getSharedPreferences(context.getString(R.string.shared_preference_name), Context.MODE_PRIVATE);

        String preferredLanguageCode = "";
        if(isTranslatingToMyLanguage){
            preferredLanguageCode = preferences.getString("pref_translate_language_code_my", "");
        } else {
            preferredLanguageCode = preferences.getString("pref_translate_language_code_others", "");
        }

        // An unset preference returns the "" default, so the device language (for example "en") is
        // used instead.
        if(preferredLanguageCode == null || preferredLanguageCode.isEmpty()){
            preferredLanguageCode = Locale.getDefault().getLanguage();
        }

        // A null text skips the cut and is passed to Translatable unchanged.
        if(toBeTranslatedText != null && toBeTranslatedText.length() > characterLimit){
            toBeTranslatedText = toBeTranslatedText.substring(0, characterLimit);
        }

        JSONInterface.sendJSONSimple(context,
                ServerEnvironment.TRANSLATE_TEXT, new Translatable(toBeTranslatedText, preferredLanguageCode).toJSONObject(),
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        Log.i(TAG, response.toString());
                        try {
                            // A response without a string "body" throws here; the exception is
                            // only printed and the callback never runs.
                            String translatedText = response.getString("body");
                            callbackTranslate.onTranslated(translatedText);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse( VolleyError error ) {
                        Toast.makeText(context, context.getString(R.string.failed_to_translate, error.getMessage()), Toast.LENGTH_LONG).show();
                        Log.e( TAG, "Volley API call failed" );
                        Log.e( TAG, "Volley error: " + error.getMessage() );
                    }
        });
    }
    private static final String TAG = "TranslationAPI";
}

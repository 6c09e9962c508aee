/*
 * Pairs a piece of text with the code of the language it is to be translated into, and serializes
 * both to a JSONObject under the keys text and targetLanguageCode.
 */
package com.bravilix.ldp_base.objects;

import android.util.Log;

import org.json.JSONObject;

public class Translatable {

    private static final String TAG = "Translatable Model";

    private String text;
    private String targetLanguageCode;

    public Translatable(String text, String targetLanguageCode) {
        this.text = text;
        this.targetLanguageCode = targetLanguageCode;
    }


    /**
     * A null text or code drops its key. The return in finally hands back the object even if a put
     * fails, after the failure is logged.
     */
    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("text", text);
            obj.put("targetLanguageCode", targetLanguageCode);
        } catch (Exception e) {
            Log.e(TAG, "Error converting object to JSON: " + e.getMessage());
            e.printStackTrace();
        } finally {
            return obj;
        }

    }



    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public String getTargetLanguageCode() {
        return targetLanguageCode;
    }

    public void setTargetLanguageCode(String targetLanguageCode) {
        this.targetLanguageCode = targetLanguageCode;
    }
}

package com.bravilix.ldp_base.objects;

import android.util.Log;

import org.json.JSONObject;

/**
 * A user's request to have their profile verified, with the name of the photo uploaded to
 * "verification_images" for review.
 */
public class VerificationRequest {

    private static final String TAG = "VerificationRequest";

    String requestId;
    String userId;
    String userName;
    String imageFile;

    public VerificationRequest(String requestId, String userId, String userName, String imageFile) {
        this.requestId = requestId;
        this.userId = userId;
        this.userName = userName;
        this.imageFile = imageFile;
    }

    /**
     * Null fields are left out of the JSON rather than written as null.
     */
    public JSONObject toJSONObject() {
        JSONObject obj = new JSONObject();
        try {
            obj.put("requestId", requestId);
            obj.put("userId", userId);
            obj.put("userName", userName);
            obj.put("imageFile", imageFile);
        } catch (Exception e) {
            Log.e(TAG, "Error converting object to JSON: " + e.getMessage());
            e.printStackTrace();
        }
        return obj;
    }

    public String getRequestId() {
        return requestId;
    }

    public String getImageFile() {
        return imageFile;
    }
}

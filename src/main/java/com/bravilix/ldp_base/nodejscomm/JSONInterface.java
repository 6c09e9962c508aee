/*
 * Sends JSON POST requests through one shared Volley queue and turns each reply into callbacks or
 * an error popup. sendJSON and sendJSONSimple wrap the caller's payload under a "data" key next to
 * the current user's id. sendJSONforWriteLike instead adds the id straight into the caller's
 * object and posts that object. Every request gets a 30 second timeout and no retries, and is
 * queued through getRequestQueue, so each send returns at once and its listeners run later when
 * Volley delivers the result. sendJSON and sendJSONforWriteLike can check an isProfileDisabled
 * flag in the reply to choose between the success and profile-disabled runnables.
 */
package com.bravilix.ldp_base.nodejscomm;

import android.content.Context;
import android.util.Log;
import android.widget.Toast;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.firebasecommunication.FirebaseCommunication;
import com.bravilix.ldp_base.objects.ErrorPopupDialog;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONInterface {

    private static final String TAG = "JSONInterface";

    /**
     * Shared by all three send methods and only reached through getRequestQueue; it stays null
     * until the first send.
     */
    private static RequestQueue requestQueue;

    /**
     * The app's one RequestQueue, made on first use from the application context and kept, so its
     * threads are started once.
     */
    private static synchronized RequestQueue getRequestQueue(Context context) {
        // The method is synchronized so that two first calls racing here cannot each build a queue
        // and leave one orphaned.
        if(requestQueue == null){
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        return requestQueue;
    }

    /**
     * Calls sendJSON with no profile check and all three runnables null, so a success runs
     * nothing. An HTTP error status still shows the status-code popup, with a null runnable passed
     * to it, and a failure with no response shows the server-error popup.
     */
    public static void sendJSONWithoutCallBack(
            final Context context,
            final String urlAPI,
            final JSONObject jsonObjectData){
        sendJSON(context, urlAPI, jsonObjectData, false, null, null, null);
    }

    /**
     * Posts {senderId, data} to urlAPI. On a successful JSON reply with checkProfileDisabled
     * false, onSuccessRunnable runs. With it true, the reply's isProfileDisabled value picks
     * onSuccessRunnable (false) or onProfileDisabledRunnable (true). Any runnable may be null and
     * is then skipped.
     */
    public static void sendJSON(
            final Context context,
            final String urlAPI,
            final JSONObject jsonObjectData,
            final boolean checkProfileDisabled,
            final Runnable onSuccessRunnable,
            final Runnable onProfileDisabledRunnable,
            final Runnable onErrorRunnable
    ){
        try {
            JSONObject jsonObjectRoot = new JSONObject();
            // The sender id sits at the root beside "data", so the endpoint receives the caller's
            // object one level down, e.g. {"senderId": <id>, "data": {...}}.
            jsonObjectRoot.put(NodeCommunicationKeys.SENDER_ID, FirebaseCommunication.getCurrentUserId());
            jsonObjectRoot.put("data", jsonObjectData);
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    urlAPI,
                    jsonObjectRoot,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.i(TAG,"Volley response to " + urlAPI + ": " + response.toString());
                            if(checkProfileDisabled){
                                try {
                                    // getBoolean throws JSONException when the key is absent or
                                    // not a boolean, which sends control to the catch and
                                    // onErrorRunnable, so a reply without the flag is never
                                    // treated as success.
                                    if(!response.getBoolean(NodeCommunicationKeys.IS_PROFILE_DISABLED)){
                                        Log.i(TAG,"Volley API call success to: " + urlAPI);
                                        if(onSuccessRunnable != null){
                                            onSuccessRunnable.run();
                                        }
                                    }else{
                                        if(onProfileDisabledRunnable != null){
                                            onProfileDisabledRunnable.run();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.e(TAG,"Volley API call failed to: " + urlAPI);
                                    Log.e(TAG,"Volley JSON error: " + e.getMessage());
                                    if(onErrorRunnable != null){
                                        onErrorRunnable.run();
                                    }
                                }
                            }else{
                                Log.i(TAG,"Volley API call success to: " + urlAPI);
                                if(onSuccessRunnable != null){
                                    onSuccessRunnable.run();
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // With no networkResponse there is no HTTP status to map (for example
                            // a timeout or no connection), so a fixed server-error popup is shown
                            // with CLICK_OK_TO_CLOSE_ACTIVITY. onErrorRunnable is not run or
                            // passed on along this path.
                            if(error == null || error.networkResponse == null){
                                String errorMessage = context.getString(R.string.server_error);
                                String errorDescription = context.getString(R.string.failed_to_connect_to_the_server_please_contact_the_developer);
                                new ErrorPopupDialog(errorMessage, errorDescription, ErrorPopupDialog.CLICK_OK_TO_CLOSE_ACTIVITY).errorPopup(context);
                                return;
                            }

                            int statusCode = error.networkResponse.statusCode;
                            Log.e(TAG,"Volley API error response from: "+urlAPI);
                            // The body starts empty so the log line below still prints when the
                            // response carries no data. The UnsupportedEncodingException catch is
                            // needed only because the charset-name String constructor declares it.
                            String body = "";
                            if(error.networkResponse.data != null){
                                try {
                                    body = new String(error.networkResponse.data,"UTF-8");
                                } catch (UnsupportedEncodingException e) {
                                    e.printStackTrace();
                                }
                            }
                            Log.e(TAG,"Volley error message: " + body);
                            Log.e(TAG,"Volley error: " + error.getMessage());
                            // The status code picks the popup's texts and close behaviour.
                            // onErrorRunnable is handed to the popup rather than run here, so when
                            // it runs depends on ErrorPopupDialog.
                            statusCodeMessage(context,statusCode)
                                    .errorPopupRunnable(context,onErrorRunnable);
                        }
                    });
            // With connection and server error retries off and a policy of a 30000 ms timeout and
            // 0 retries, each request is sent once. The 1.0 backoff multiplier has no effect with
            // zero retries.
            jsonObjectRequest.setShouldRetryConnectionErrors(false);
            jsonObjectRequest.setShouldRetryServerErrors(false);
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                    30000,
                    0,
                    1.0f));
            // Adding to the queue only schedules the request; the method returns before any
            // listener runs.
            getRequestQueue(context).add(jsonObjectRequest);
        }catch (Exception e){
            // Any exception while building or queueing, such as a JSONException from put, ends up
            // only in the log and a long toast, and none of the runnables run.
            Log.e(TAG,context.getString(R.string.failed_to_send_notification,e));
            Toast.makeText(context,context.getString(R.string.failed_to_send_notification,e), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Maps an HTTP status to a popup. 504 and 501 keep the default CLICK_OK_TO_CLOSE_APP, and 502
     * uses DO_NOT_CLOSE. Any other code, e.g. 500, gets the error_status_code text with the number
     * appended and CLICK_OK_TO_CLOSE_ACTIVITY.
     */
    private static ErrorPopupDialog statusCodeMessage(Context context, int statusCode) {
        String errorMessage, errorDescription;
        int errorType = ErrorPopupDialog.CLICK_OK_TO_CLOSE_APP;
        switch (statusCode) {
            case 504:
                errorMessage = context.getString(R.string.blacklisted);
                errorDescription = context.getString(R.string.this_device_has_been_blacklisted_as_a_malicious_user_please_contact_the_developer_if_you_wish_to_file_a_dispute);
                break;
            case 502:
                errorMessage = context.getString(R.string.already_blocked);
                errorDescription = context.getString(R.string.the_user_you_are_trying_to_block_has_already_been_blocked);
                errorType = ErrorPopupDialog.DO_NOT_CLOSE;
                break;
            case 501:
                errorMessage = context.getString(R.string.user_location_error);
                errorDescription = context.getString(R.string.datepal_is_currently_unavailable_in_your_country);
                break;
            default:
                errorMessage = context.getString(R.string.error_status_code) + statusCode;
                errorDescription = context.getString(R.string.encountered_an_unknown_server_error_please_contact_the_developer);
                errorType = ErrorPopupDialog.CLICK_OK_TO_CLOSE_ACTIVITY;
        }
        return new ErrorPopupDialog(errorMessage, errorDescription, errorType);
    }

    /**
     * Builds the same envelope, timeout and single-attempt setup as sendJSON, but hands the raw
     * reply or VolleyError to the caller's own Volley listeners, with no profile check and no
     * popup.
     */
    public static void sendJSONSimple(final Context context, String urlAPI
            , JSONObject jsonObjectData
            , Response.Listener<JSONObject> onResponse
            , Response.ErrorListener onErrorResponse) {
        try {
            JSONObject jsonObjectRoot = new JSONObject();
            jsonObjectRoot.put(NodeCommunicationKeys.SENDER_ID, FirebaseCommunication.getCurrentUserId());
            jsonObjectRoot.put("data", jsonObjectData);
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    urlAPI,
                    jsonObjectRoot,
                    onResponse,
                    onErrorResponse);
            jsonObjectRequest.setShouldRetryConnectionErrors(false);
            jsonObjectRequest.setShouldRetryServerErrors(false);
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                    30000,
                    0,
                    1.0f));
            getRequestQueue(context).add(jsonObjectRequest);
        } catch (Exception e) {
            Log.e(TAG, context.getString(R.string.failed_to_send_notification, e));
            Toast.makeText(context, context.getString(R.string.failed_to_send_notification, e), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Unlike sendJSON, puts senderId into the caller's jsonObjectData and posts that object
     * without a "data" wrapper, so the caller's object holds senderId afterwards. Its error
     * listener only logs and runs onErrorRunnable, with no popup and no status-code mapping.
     */
    public static void sendJSONforWriteLike(
            final Context context,
            final String urlAPI,
            final JSONObject jsonObjectData,
            final boolean checkProfileDisabled,
            final Runnable onSuccessRunnable,
            final Runnable onProfileDisabledRunnable,
            final Runnable onErrorRunnable
    ){
        try {
            jsonObjectData.put(NodeCommunicationKeys.SENDER_ID, FirebaseCommunication.getCurrentUserId());
            JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(
                    Request.Method.POST,
                    urlAPI,
                    jsonObjectData,
                    new Response.Listener<JSONObject>() {
                        @Override
                        public void onResponse(JSONObject response) {
                            Log.i(TAG,"Volley response: " + response.toString());
                            if(checkProfileDisabled){
                                try {
                                    // The same rule applies here: a missing or non-boolean flag
                                    // throws into the catch, so onErrorRunnable runs rather than
                                    // either the success or the disabled path.
                                    if(!response.getBoolean(NodeCommunicationKeys.IS_PROFILE_DISABLED)){
                                        if(onSuccessRunnable != null){
                                            onSuccessRunnable.run();
                                        }
                                    }else{
                                        if(onProfileDisabledRunnable != null){
                                            onProfileDisabledRunnable.run();
                                        }
                                    }
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                    Log.e(TAG,"Volley JSON error: " + e.getMessage());
                                    if(onErrorRunnable != null){
                                        onErrorRunnable.run();
                                    }
                                }
                            }else{
                                if(onSuccessRunnable != null){
                                    onSuccessRunnable.run();
                                }
                            }
                        }
                    },
                    new Response.ErrorListener() {
                        @Override
                        public void onErrorResponse(VolleyError error) {
                            Log.e(TAG,"Volley error: " + error.getMessage());
                            if(onErrorRunnable != null){
                                onErrorRunnable.run();
                            }
                        }
                    });
            jsonObjectRequest.setShouldRetryConnectionErrors(false);
            jsonObjectRequest.setShouldRetryServerErrors(false);
            jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                    30000,
                    0,
                    1.0f));
            getRequestQueue(context).add(jsonObjectRequest);
        }catch (Exception e){
            // Unlike the other two send methods, this logs at info level, but it shows the same
            // toast and likewise runs no runnable.
            Log.i(TAG,context.getString(R.string.failed_to_send_notification,e));
            Toast.makeText(context,context.getString(R.string.failed_to_send_notification,e), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * One-method callback that receives an error message as a string.
     */
    public interface CallbackOnError{
        void onError(String errorMessage);
    }
}

/*
 * Sends the app's user actions (likes, matches, profile edits, messages, posts, comments, reports,
 * credits, blocks and random-chat queue changes) to server endpoints as JSON bodies, and turns
 * each outcome into dialogs, toasts, spinner changes or caller callbacks. Nearly every method
 * follows one pattern: check preconditions and return quietly on failure, pack a JSONObject, build
 * Runnables, and hand them to JSONInterface.sendJSON or sendJSONWithoutCallBack. The Runnables
 * fill the success, profile-disabled and failure slots in that order. The like flow reads the
 * existing Firestore interaction first and then branches into writeNewLike or writeMatch behind
 * BillingUtil.runOnPaid; a successful write spends a credit. writeLike, writeMatch and
 * updateProfile share one daily call counter kept in shared preferences under today's date string.
 */
package com.bravilix.ldp_base.nodejscomm;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthRecentLoginRequiredException;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.constants.Settings;
import com.bravilix.ldp_base.firebasecommunication.FirebaseCommunication;
import com.bravilix.ldp_base.notification.NotificationFields;
import com.bravilix.ldp_base.objects.ChatPreviewModel;
import com.bravilix.ldp_base.objects.Comment;
import com.bravilix.ldp_base.objects.Email;
import com.bravilix.ldp_base.objects.ErrorPopupDialog;
import com.bravilix.ldp_base.objects.MatchModel;
import com.bravilix.ldp_base.objects.MessageModel;
import com.bravilix.ldp_base.objects.NotificationMessage;
import com.bravilix.ldp_base.objects.Post;
import com.bravilix.ldp_base.objects.Randomer;
import com.bravilix.ldp_base.objects.Report;
import com.bravilix.ldp_base.objects.User;
import com.bravilix.ldp_base.objects.UserSimple;
import com.bravilix.ldp_base.objects.VerificationRequest;
import com.bravilix.ldp_base.startapp.LoginActivity;
import com.bravilix.ldp_base.util.AuthenticationUtil;
import com.bravilix.ldp_base.util.BillingUtil;
import com.bravilix.ldp_base.util.DialogUtil;
import com.bravilix.ldp_base.util.SharedPrefUtil;
import com.bravilix.ldp_base.util.Utilities;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and two constants, so there is no instance state; the only state kept
 * between calls is the per-day counter that SharedPrefUtil stores.
 */
public class ServerAPI {

    private static final String TAG = "ServerAPI";

    /**
     * Compared with a strict greater-than after the counter has already been incremented, so 100
     * counted calls pass each day and the 101st is the first one refused.
     */
    private static final int DAILY_API_LIMIT = 100;

    /**
     * Entry point for sending a like or hello. It looks up the Firestore document at
     * Interactions/{sender}/Matches/{recipient} and picks one of three outcomes: already matched
     * (show the match dialog), already sent by this user (show a wait dialog), or sent earlier by
     * the other user (complete the match). If no document exists, a new like is written.
     */
    public static void writeLike(final Context context, final MatchModel matchModel, final View pbLoading, final Runnable runNextProfile) {
        // The counter goes up before the limit check, so a refused attempt still counts toward
        // today's total and the rejection does not undo it.
        incrementAPICounter(context);
        if (isAPILimitExceeded(context)) {
            alertAPILimitExceeded(context);
            return;
        }
        // The spinner is shown here and hidden by whichever branch ends the flow; in the billing
        // branches the spinner is passed to BillingUtil.runOnPaid and to the later write
        // callbacks.
        pbLoading.setVisibility(View.VISIBLE);

        // Extract necessary fields from the MatchModel object
        String matchSenderId = matchModel.getMatchSenderId();
        String matchRecipientId = matchModel.getMatchRecipientId();

        // Check if the interaction already exists for the current user as sender
        FirebaseFirestore db = FirebaseFirestore.getInstance();
        // The lookup is keyed with the current sender as the outer document and the recipient as
        // the inner one, so it finds only interactions stored under the sender's side.
        DocumentReference docRefSender = db.collection("Interactions").document(matchSenderId).collection("Matches").document(matchRecipientId);
        DocumentReference docRefReceiver = db.collection("Interactions").document(matchRecipientId).collection("Matches").document(matchSenderId);
        // Firestore calls back asynchronously, so all the dialogs and spinner changes below happen
        // after writeLike has already returned.
        docRefSender.get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(Task<DocumentSnapshot> task) {
                // A failed read is handled in the final else branch; a successful read with no
                // document, or one that does not map to MatchModel, goes to the new-like branch.
                if (task.isSuccessful()) {
                    // if match already exists
                    if (task.getResult() != null && task.getResult().toObject(MatchModel.class) != null) {

                        // The snapshot is converted a second time here because the check above
                        // discards its result; matchExisting is what the later scenarios compare
                        // against.
                        MatchModel matchExisting = task.getResult().toObject(MatchModel.class);

                        // scenario 0 - If matched is true, regardless if like or hello still means mutually matched
                        if(matchExisting.isMatchIsMatched()) {
                            // The hello flag of the stored match, not of the new request, decides
                            // between the friends wording and the matched wording.
                            String title = matchExisting.isMatchIsHello() ? context.getString(R.string.already_friends) : context.getString(R.string.already_matched);
                            String message = context.getString(R.string.please_send_a_private_message_to_begin_a_conversation);
                            // The dialog receives the incoming matchModel, not matchExisting,
                            // along with runNextProfile so the caller can move on once it is
                            // dismissed.
                            Utilities.sendMatchDialog(context, matchModel, title, message, runNextProfile);
                            pbLoading.setVisibility(View.GONE);
                            return;
                        }

                        // scenario 1 - If match already exists, and the sender is matched sender, and match is not yet complete, "You have already sent a like/hello to this user"
                        else if(matchModel.getMatchSenderId().equals(matchExisting.getMatchSenderId())) {
                            // acquire dialogue message
                            String message = context.getString(R.string.wait_for_response);
                            // The title is the long explanation and the message is the short
                            // wait_for_response text; both are passed to showDialogOK in that
                            // order.
                            String title;
                            if (matchExisting.isMatchIsHello()) {
                                title = context.getString(R.string.you_have_already_said_hello_to_this_user_you_must_wait_for_the_users_response_before_starting_a_conversation);
                            } else {
                                title = context.getString(R.string.you_have_already_sent_a_like_to_this_user_you_must_wait_for_the_users_response_before_starting_a_conversation);
                            }
                            // Here the message is passed before the title, which is the reverse of
                            // the order used in writeNewLike's success dialog.
                            DialogUtil.showDialogOK(context, message, title, runNextProfile);
                            pbLoading.setVisibility(View.GONE);
                            return;
                        }

                        // scenario 2 - If match already exists, and the sender is matched recipient, and match is not yet complete, complete the match
                        else if(matchModel.getMatchSenderId().equals(matchExisting.getMatchRecipientId())) {
                            Runnable runOnPaid = new Runnable() {
                                @Override
                                public void run() {
                                    // The flag is set on the stored model rather than on the
                                    // incoming one, so writeMatch sends the original sender and
                                    // recipient ids. The notification in writeMatch therefore goes
                                    // to the user who liked first.
                                    matchExisting.setMatchIsMatched(true);
                                    // writeMatch increments the daily counter again, so completing
                                    // a match costs two counted calls: for example a count of 40
                                    // becomes 41 in writeLike and 42 in writeMatch.
                                    writeMatch(context, matchExisting, pbLoading, null, runNextProfile);
                                }
                            };
                            // The match write happens only inside the Runnable given to
                            // BillingUtil.runOnPaid; the null argument and the spinner are passed
                            // through unchanged.
                            BillingUtil.runOnPaid(context, runOnPaid, null, pbLoading);
                            // Returns straight after handing off to billing. If the stored sender
                            // matches neither id, none of the three scenarios runs.
                            return;
                        }
                    }
                    else {
                        // no document exists yet... write a new one
                        Runnable runOnPaid = new Runnable() {
                            @Override
                            public void run() {
                                // The new like is written with the caller's matchModel, so its
                                // hello flag decides the notification, email and dialog wording.
                                writeNewLike(context, matchModel, pbLoading, runNextProfile);
                            }
                        };
                        // Same billing gate as scenario 2, with the same null argument and spinner
                        // passed through.
                        BillingUtil.runOnPaid(context, runOnPaid, null, pbLoading);
                    }
                }
                else {
                    // The exception object is formatted into the prompt string, so the toast shows
                    // its text.
                    Toast.makeText(context, context.getString(R.string.failed_to_send_a_request_prompt, task.getException()), Toast.LENGTH_LONG).show();
                    Log.i(TAG, task.getException().toString());
                    pbLoading.setVisibility(View.GONE);
                }
            }
        });
    }

    /**
     * Builds a match payload, a push notification addressed from the sender to the recipient, and
     * an email to the recipient's address. It posts all three together to the like endpoint and
     * maps the three server outcomes to dialogs.
     */
    private static void writeNewLike(final Context context, final MatchModel matchModel, final View pbLoading, final Runnable runNextProfile) {
        String currentUserName = FirebaseCommunication.getCurrentUserName(context);

        String notificationTitle;
        // A hello and a like differ only in wording and in the codes chosen below; both are sent
        // to the same endpoint.
        if(matchModel.isMatchIsHello()) {
            notificationTitle = context.getString(R.string.x_says_hello, currentUserName);
        }
        else {
            notificationTitle = context.getString(R.string.x_sent_you_a_like, currentUserName);
        }
        String notificationMessage = context.getString(R.string.check_out_the_profile_to_see_if_this_person_interests_you);
        // The notification code follows the same hello flag, so the receiving side can tell a
        // hello from a like.
        int notificationCode = matchModel.isMatchIsHello() ? NotificationFields.NOTIFICATION_CODE_HI : NotificationFields.NOTIFICATION_CODE_LIKE;
        // The sender and recipient ids are taken directly from matchModel, so the notification
        // goes to the person being liked.
        NotificationMessage notificationMessageModel = new NotificationMessage(notificationTitle, notificationMessage, matchModel.getMatchSenderId(), matchModel.getMatchRecipientId(), notificationCode);

        // The body is the localized lines joined with blank-line separators; currentUserName is
        // inserted into the interest line.
        String emailMessage = context.getString(R.string.dear_user)+ "\n\n" +
                context.getString(R.string.x_has_expressed_an_interest_in_you, currentUserName) + "\n" +
                context.getString(R.string.please_go_to_the_datepal_mobile_app_to_check_out_this_users_profile) + "\n\n" +
                context.getString(R.string.weblink_url_address) + "\n\n" +
                context.getString(R.string.regards_datepal);
        // The email code uses ServerEnvironment constants, while the notification code above uses
        // NotificationFields constants.
        int emailCode = matchModel.isMatchIsHello() ? ServerEnvironment.EMAIL_CODE_HELLO : ServerEnvironment.EMAIL_CODE_LIKE;

        // The recipient address comes from matchModel.getMatchRecipientEmail(), so the model must
        // already carry it.
        Email email = new Email(notificationTitle, emailMessage, matchModel.getMatchSenderId(), currentUserName, matchModel.getMatchRecipientId(), matchModel.getMatchRecipientEmail(), emailCode);

        // The three parts are nested under fixed keys (jsonObjectMatch, jsonObjectNotification,
        // jsonObjectEmail) that the endpoint reads.
        JSONObject jsonObject = new JSONObject();
        JSONObject jsonObjectMatch = matchModel.toJSONObject();
        JSONObject jsonObjectNotification = notificationMessageModel.toJSONObject();
        JSONObject jsonObjectEmail = email.toJSONObject();
        try {
            jsonObject.put("jsonObjectMatch", jsonObjectMatch);
            jsonObject.put("jsonObjectNotification", jsonObjectNotification);
            jsonObject.put("jsonObjectEmail", jsonObjectEmail);
        }
        catch(JSONException e) {
            e.printStackTrace();
        }

        // writeMatch posts to this same URL but sends no email part.
        String url = ServerEnvironment.WRITE_LIKE_API_URL_V2;
        // On success the user sees a confirmation, one credit is spent, and the spinner is hidden;
        // runNextProfile runs through the dialog.
        Runnable onSuccessRunnable = new Runnable() {
            @Override
            public void run() {
                String dialogTitle;
                if(matchModel.isMatchIsHello()) {
                    dialogTitle = context.getString(R.string.said_hello);
                }
                else {
                    dialogTitle = context.getString(R.string.sent_a_like);
                }
                String dialogMessage;
                if(matchModel.isMatchIsHello()) {
                    dialogMessage = context.getString(R.string.you_have_successfully_said_hello_to_this_user_please_wait_for_the_response_before_sending_a_message);
                }
                else {
                    dialogMessage = context.getString(R.string.you_have_successfully_sent_a_like_to_this_user_please_wait_for_the_response_before_sending_a_message);
                }
                DialogUtil.showDialogOK(context, dialogTitle, dialogMessage, runNextProfile);

                // spend credit
                ServerAPI.spendCredit(context, null);

                // hide loading spinner
                pbLoading.setVisibility(View.GONE);
            }
        };
        // Runs when the server reports the sender's own profile as disabled; no credit is spent
        // and runNextProfile is not run.
        Runnable onProfileDisabledRunnable = new Runnable() {
            @Override
            public void run() {
                String dialogTitle = context.getString(R.string.profile_disabled);
                String dialogMessage = context.getString(R.string.your_profile_has_been_disabled_because_it_does_not_meet_our_photo_or_descriptive_criteria_please_modify_your_profile_and_try_again);
                DialogUtil.showDialogOK(context, dialogTitle, dialogMessage, null);

                // hide loading spinner
                pbLoading.setVisibility(View.GONE);
            }
        };
        // The server-error branch tells the user to retry later instead of reporting a failure,
        // and it does not spend a credit.
        Runnable onServerErrorRunnable = new Runnable() {
            @Override
            public void run() {
                String dialogTitle = context.getString(R.string.slow_server_response);
                String dialogMessage = context.getString(R.string.we_are_experiencing_unusual_delays_you_may_try_again_later_to_ensure_that_your_interest_has_been_delivered);
                DialogUtil.showDialogOK(context, dialogTitle, dialogMessage, null);

                // hide loading spinner
                pbLoading.setVisibility(View.GONE);
            }
        };
        // The three Runnables fill the success, profile-disabled and server-error slots in order;
        // the boolean argument is passed as true, as in writeMatch.
        JSONInterface.sendJSONforWriteLike(context, url, jsonObject, true, onSuccessRunnable, onProfileDisabledRunnable, onServerErrorRunnable);
    }

    /**
     * Completes a mutual match. Besides posting the match, on success it shows the match dialog,
     * sends a system message into the pair's chatroom, broadcasts that the match holder should be
     * removed, spends a credit, and only then runs the caller's callback.
     */
    public static void writeMatch(final Context context,
                                  final MatchModel matchModel,
                                  final View pbLoading,
                                  final Runnable runCallerOnSuccess,
                                  final Runnable runNextProfile) {
        // Counted and limited independently of writeLike, so a call that reaches here through
        // writeLike adds a second count.
        incrementAPICounter(context);
        if (isAPILimitExceeded(context)) {
            alertAPILimitExceeded(context);
            return;
        }
        pbLoading.setVisibility(View.VISIBLE);

        // Create a notification message for the match modal
        String currentUserName = FirebaseCommunication.getCurrentUserName(context);
        String notificationTitle;
        if(matchModel.isMatchIsHello()) {
            notificationTitle = context.getString(R.string.you_are_now_friends_with, currentUserName);
        }
        else {
            notificationTitle = context.getString(R.string.you_have_been_matched_with, currentUserName);
        }
        String notificationMessage = context.getString(R.string.send_a_private_message_to_begin_an_exciting_conversation);
        // The ids are swapped compared with writeNewLike: the stored recipient (the current user)
        // is the notification sender and the stored sender is its recipient.
        NotificationMessage notificationMessageModel = new NotificationMessage(notificationTitle, notificationMessage, matchModel.getMatchRecipientId(), matchModel.getMatchSenderId(), NotificationFields.NOTIFICATION_CODE_MATCHED);

        // Only the match and notification parts are sent; there is no email key, unlike
        // writeNewLike.
        JSONObject jsonObject = new JSONObject();
        JSONObject jsonObjectMatch = matchModel.toJSONObject();
        JSONObject jsonObjectNotification = notificationMessageModel.toJSONObject();
        try {
            jsonObject.put("jsonObjectMatch", jsonObjectMatch);
            jsonObject.put("jsonObjectNotification", jsonObjectNotification);
        }
        catch(JSONException e) {
            e.printStackTrace();
        }

        // Same endpoint as writeNewLike; this payload differs in the matched flag the caller set
        // on matchModel and in the missing email part.
        String url = ServerEnvironment.WRITE_LIKE_API_URL_V2;
        Runnable onSuccessRunnable = new Runnable() {
            @Override
            public void run() {
                String dialogTitle;
                if(matchModel.isMatchIsHello()) {
                    dialogTitle = context.getString(R.string.you_are_now_friends);
                }
                else {
                    dialogTitle = context.getString(R.string.you_have_been_matched);
                }
                String dialogMessage = context.getString(R.string.please_press_send_message_to_begin_a_conversation);
                // The dialog is shown first; the chat and broadcast work below runs right after it
                // without waiting for it to be dismissed.
                Utilities.sendMatchDialog(context, matchModel, dialogTitle, dialogMessage, runNextProfile);

                // send system message
                int systemMessageCode = matchModel.isMatchIsHello() ? MessageModel.SYSTEM_MESSAGE_NEW_FRIENDS : MessageModel.SYSTEM_MESSAGE_NEW_MATCH;
                // The chatroom id is derived from both user ids by Utilities.getChatroomId, so
                // both sides must compute it from the same pair.
                String chatroomId = Utilities.getChatroomId(matchModel.getMatchSenderId(), matchModel.getMatchRecipientId());
                // Only the sender's name and photo are filled in; the two empty strings and the 0
                // are placeholder values for the remaining constructor fields.
                User matchedUserObj = new User(matchModel.getMatchSenderName(), matchModel.getMatchSenderPhoto(), "", "", 0);
                matchedUserObj.setUserId(matchModel.getMatchSenderId());

                // The system message is attributed to the original sender's id, and the built User
                // object goes with it.
                Utilities.sendSystemMessage(context, chatroomId, systemMessageCode, matchedUserObj.getUserId(), false, matchedUserObj);

                // send a local broadcast to remove this match from the match list
                Intent intentBroadcast = new Intent("broadcast_remove_match_holder_upon_match_event");
                intentBroadcast.putExtra("match_id", matchModel.getMatchId());
                LocalBroadcastManager.getInstance(context).sendBroadcast(intentBroadcast);

                // spend credit
                ServerAPI.spendCredit(context, null);

                // hide loading spinner
                pbLoading.setVisibility(View.GONE);

                // run any callback runnable, if passed
                if(runCallerOnSuccess != null) {
                    runCallerOnSuccess.run();
                }
            }
        };
        // Same profile-disabled handling as writeNewLike; no system message, broadcast or credit
        // spend happens on this path.
        Runnable onProfileDisabledRunnable = new Runnable() {
            @Override
            public void run() {
                String dialogTitle = context.getString(R.string.profile_disabled);
                String dialogMessage = context.getString(R.string.your_profile_has_been_disabled_because_it_does_not_meet_our_photo_or_descriptive_criteria_please_modify_your_profile_and_try_again);
                DialogUtil.showDialogOK(context, dialogTitle, dialogMessage, null);

                // hide loading spinner
                pbLoading.setVisibility(View.GONE);
            }
        };
        Runnable onServerErrorRunnable = new Runnable() {
            @Override
            public void run() {
                String dialogTitle = context.getString(R.string.slow_server_response);
                String dialogMessage = context.getString(R.string.we_are_experiencing_unusual_delays_you_may_try_again_later_to_ensure_that_your_interest_has_been_delivered);
                DialogUtil.showDialogOK(context, dialogTitle, dialogMessage, null);

                // hide loading spinner
                pbLoading.setVisibility(View.GONE);
            }
        };
        // If the send fails, the match flag set on the caller's model stays true in memory even
        // though the server write did not happen.
        JSONInterface.sendJSONforWriteLike(context, url, jsonObject, true, onSuccessRunnable, onProfileDisabledRunnable, onServerErrorRunnable);
    }

    /**
     * This should be run when a user's profile is dismissed
     */
    public static void dismissProfile(final Context context, User userObj) {
        if(!AuthenticationUtil.isLoggedIn(context)) return;
        if(AuthenticationUtil.isAdmin(context)) return;
        // Dismissals by admins, by logged-out users and by users whose locally stored profile is
        // incomplete are dropped silently. The request sends the dismissed user's own JSON form
        // and no callback is run.
        boolean isProfileComplete = Utilities.isSharedPrefProfileComplete(context);
        if(!isProfileComplete) return;
        // add the dismissed user
        JSONInterface.sendJSONWithoutCallBack(context, ServerEnvironment.DISMISS_PROFILE_API_URL, userObj.toJSONObject());
    }

    /**
     * This should be run when a match becomes read
     */
    public static void setMatchAsRead(Context context, MatchModel matchModel) {
        if(matchModel == null) return;
        // Because the flag is set to true below before sending, repeated calls on the same model
        // instance send at most one request.
        if(matchModel.isMatchIsRead()) return;
        // check an edge case - if user is not logged in
        if(!AuthenticationUtil.isLoggedIn(context)) return;
        // make sure user is not an admin account, in which case we won't allow the read status to go through
        if(AuthenticationUtil.isAdmin(context)) return;

        // set the match as read locally
        matchModel.setMatchIsRead(true);

        // Call server to update match status as read
        JSONInterface.sendJSONWithoutCallBack(context, ServerEnvironment.SET_MATCH_AS_READ, matchModel.toJSONObject());
    }

    /**
     * This should be run when a user's match is dismissed
     */
    public static void dismissMatch(final Context context, MatchModel matchModel, final Runnable runOnComplete) {
        // There is no admin check here, unlike setMatchAsRead. The profile-disabled slot is null,
        // and the toasts report the outcome.
        if(matchModel == null) return;
        // check an edge case - if user is not logged in
        if(!AuthenticationUtil.isLoggedIn(context)) return;

        // Call server to dismiss the match
        JSONInterface.sendJSON(context, ServerEnvironment.DELETE_MATCH, matchModel.toJSONObject(), false, new Runnable() {
            @Override
            public void run() {
                // match dismissal successful
                Toast.makeText(context, R.string.you_have_successfully_dismissed_this_match, Toast.LENGTH_SHORT).show();
                // runOnComplete runs only on success, so callers are not notified when the
                // dismissal fails.
                if(runOnComplete != null) {
                    runOnComplete.run();
                }
            }
        }, null, new Runnable() {
            @Override
            public void run() {
                // match dismissal failed
                Toast.makeText(context, context.getString(R.string.failed_to_dismiss_match_please_contact_developer), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Keeps one integer per calendar day under a key equal to today's date string, so a new date
     * starts again from the default of 0. For example, the first call on a new day reads 0 and
     * stores 1.
     */
    private static void incrementAPICounter(Context context) {
        SharedPrefUtil sharedPrefUtil = new SharedPrefUtil(context);
        String todaysDateString = Utilities.getDateStringToday();
        // A missing key reads as 0, which is what resets the count each day.
        int apiTimesUsedToday = sharedPrefUtil.getInt(todaysDateString, 0);
        apiTimesUsedToday++;
        sharedPrefUtil.setInt(todaysDateString, apiTimesUsedToday);

        // Logged at error level for every call, not only when the limit is reached.
        Log.e(TAG, "incrementAPICounter " + todaysDateString + " increased to " + apiTimesUsedToday);
    }

    /**
     * Reads the same date key that incrementAPICounter wrote, so it must be called after the
     * increment to include the current call.
     */
    private static boolean isAPILimitExceeded(Context context) {
        SharedPrefUtil sharedPrefUtil = new SharedPrefUtil(context);
        String todaysDateString = Utilities.getDateStringToday();
        int apiTimesUsedToday = sharedPrefUtil.getInt(todaysDateString, 0);

        // With a limit of 100, a stored count of 100 passes and 101 is refused.
        return (apiTimesUsedToday > DAILY_API_LIMIT);
    }

    /**
     * Shows a fixed English message, not a string resource, using the dialog mode named
     * CLICK_OK_TO_CLOSE_ACTIVITY.
     */
    private static void alertAPILimitExceeded(Context context) {
        ErrorPopupDialog errorPopupDialog = new ErrorPopupDialog("Daily limit exceeded",
                "Your daily limit for server operations has been exceeded. Please wait for the next day to resume usage.",
                ErrorPopupDialog.CLICK_OK_TO_CLOSE_ACTIVITY);
        errorPopupDialog.errorPopup(context);
    }

    /**
     * Sends the whole user object to the profile endpoint. Non-admin users first get their country
     * code and ad id attached, and the disabled flag is always cleared before sending. On success
     * the drawer is refreshed and the local profile-complete flag is stored.
     */
    public static void updateProfile(final Context context,
                                     final User userObj,
                                     final boolean isRegistration,
                                     final View pbLoading,
                                     final Runnable runOnComplete) {

        // A null user or a logged-out session returns before the counter is touched, so these
        // cases do not use up the daily quota.
        if(userObj == null) return;
        // check an edge case - if user is not logged in
        if(!AuthenticationUtil.isLoggedIn(context)) return;

        incrementAPICounter(context);
        if (isAPILimitExceeded(context)) {
            alertAPILimitExceeded(context);
            return;
        }

        // attach geolocation info onto userObj, if not admin
        if(!AuthenticationUtil.isAdmin(context)) {
            userObj.setUserConnectedLocationCode(Utilities.getUserCountryCode(context));
        }

        // attach ad id info onto userObj, if not admin
        if(!AuthenticationUtil.isAdmin(context)) {
            String adId = AuthenticationUtil.getAdId(context);
            userObj.setUserAdId(adId);
        }

        // set UserIsDisabled as false
        userObj.setUserIsDisabled(false);

        // On success, the profile-complete flag saved locally is what dismissProfile later checks
        // before recording dismissals.
        String url = ServerEnvironment.UPDATE_PROFILE;
        // This success Runnable does not hide pbLoading; only the failure path does, so the caller
        // or runOnComplete has to hide it after success.
        Runnable onSuccessRunnable = new Runnable() {
            @Override
            public void run() {
                // update current activity drawer's navigation header
                Intent intent = new Intent("landing_page_refresh_drawer");
                LocalBroadcastManager.getInstance(context).sendBroadcast(intent);

                // update SharedPref indicating user profile is updated
                Utilities.setSharedPrefProfileComplete(context, userObj.isUserIsComplete());

                // run any callback method
                if(runOnComplete != null) {
                    runOnComplete.run();
                }
            }
        };
        // On failure the user sees an error popup, the spinner is hidden, and runOnComplete is not
        // run.
        Runnable onFailureRunnable = new Runnable() {
            @Override
            public void run() {
                // An error happened during profile update
                String title = context.getString(R.string.profile_update_error);
                String message = context.getString(R.string.failed_to_update_profile_please_contact_the_developer);
                DialogUtil.errorPopup(context, title, message, true);

                // hide loading spinner
                pbLoading.setVisibility(View.GONE);
            }
        };
        // The profile-disabled slot is null, so only success and failure are handled for profile
        // saves.
        JSONInterface.sendJSON(context, url, userObj.toJSONObject(), false, onSuccessRunnable, null, onFailureRunnable);
    }

    /**
     * Deletes the signed-in account in a fixed order: the Firebase Auth user first, then a local
     * Google logout, then a server request that deletes the profile data. A server failure
     * therefore happens after the auth account is already gone.
     */
    public static void unsubscribeUser(final Context context, final View pbLoading) {

        if (!AuthenticationUtil.isLoggedIn(context)) {
            return; // can't unsubscribe if user is not logged in
        }

        // The logged-in check above is the only guard before this object is used.
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        // The id is captured before deletion so it is still available for the server request after
        // the auth user no longer exists.
        final String userId = FirebaseCommunication.getCurrentUserId();
        firebaseUser.delete()
                .addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(Task<Void> task) {
                        // Only a successful auth deletion continues to the logout and the
                        // server-side delete.
                        if (task.isSuccessful()) {
                            // Log the user out
                            AuthenticationUtil.logoutGoogle(context);

                            // The server is sent only the user id, not the full profile.
                            JSONObject jsonObject = new JSONObject();
                            try {
                                jsonObject.put("userId", userId);
                            }
                            catch (Exception e) {
                                Log.e(TAG, "Error converting user object to JSON: " + e.getMessage());
                                e.printStackTrace();
                            }

                            String url = ServerEnvironment.DELETE_PROFILE;
                            // The success path does not hide the spinner; it shows a farewell
                            // dialog whose OK button leads to the login screen.
                            Runnable onSuccessRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // Return to LoginActivity
                                    Runnable onDialogOk = new Runnable() {
                                        @Override
                                        public void run() {
                                            // Navigation happens only when the context is an
                                            // Activity; for any other context the dialog just
                                            // closes.
                                            if (context instanceof Activity) {
                                                Intent intent = new Intent(context, LoginActivity.class);
                                                context.startActivity(intent);
                                                ((Activity) context).finish();
                                            }
                                        }
                                    };

                                    String title = context.getString(R.string.successfully_unsubscribed);
                                    String message = context.getString(R.string.you_have_successfully_unsubscribed_and_deleted_user_data_good_bye);
                                    DialogUtil.showDialogOK(context, title, message, onDialogOk);
                                }
                            };
                            // Failure after the auth user has been deleted shows a database error
                            // popup; the account cannot be restored from here.
                            Runnable onFailureRunnable = new Runnable() {
                                @Override
                                public void run() {
                                    // hide loading spinner
                                    pbLoading.setVisibility(View.GONE);

                                    // An error happened during deletion
                                    String title = context.getString(R.string.database_error);
                                    String message = context.getString(R.string.failed_to_delete_user_profile_in_database_please_contact_the_developer);
                                    DialogUtil.errorPopup(context, title, message, true);
                                }
                            };

                            JSONInterface.sendJSON(context, url, jsonObject, false, onSuccessRunnable, null, onFailureRunnable);

                        }
                        else {
                            // hide loading spinner
                            pbLoading.setVisibility(View.GONE);

                            Exception e = task.getException();
                            // Firebase refuses account deletion when the last sign-in is too old,
                            // so this case asks the user to log out and back in instead of showing
                            // a generic error.
                            if (e != null && e instanceof FirebaseAuthRecentLoginRequiredException) {
                                String title = context.getString(R.string.recent_login_required);
                                String message = context.getString(R.string.this_is_a_sensitive_operation_requiring_a_recent_login_please_try_again_after_logging_out_and_logging_back_in);
                                DialogUtil.showDialogOK(context, title, message, null);
                            }
                            else {
                                // An error happened during deletion
                                Log.e(TAG, "Failed to delete Firebase user: ", e);
                                // Any other failure, including a null exception, goes to the
                                // generic toast with the exception text.
                                Toast.makeText(context, context.getString(R.string.failed_to_delete_firebase_user_prompt, task.getException()), Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                });
    }

    /**
     * Unlike most methods, this one does not check login and accepts any non-empty id. It is
     * fire-and-forget, so failures are not reported.
     */
    public static void updateLastLogin(final Context context, String userId) {

        if (userId == null || userId.isEmpty()) {
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", userId);
        }
        catch (Exception e) {
            Log.e(TAG, "Error packing userId to JSON: " + e.getMessage());
            e.printStackTrace();
        }

        String url = ServerEnvironment.UPDATE_LAST_LOGIN;
        JSONInterface.sendJSONWithoutCallBack(context, url, jsonObject);

    }

    /**
     * The user id comes from the current Firebase session, not from a parameter; the token itself
     * is not checked and may be null or empty.
     */
    public static void updateDeviceToken(final Context context, String deviceToken) {

        if (!AuthenticationUtil.isLoggedIn(context)) {
            return;
        }

        String userId = FirebaseCommunication.getCurrentUserId();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", userId);
            jsonObject.put("deviceToken", deviceToken);
        }
        catch (Exception e) {
            Log.e(TAG, "Error packing userId and deviceToken to JSON: " + e.getMessage());
            e.printStackTrace();
        }

        String url = ServerEnvironment.UPDATE_DEVICE_TOKEN;
        // Success needs no action, so only failure produces feedback (a toast).
        Runnable onSuccessRunnable = null;
        Runnable onFailureRunnable = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "Failed to update device token", Toast.LENGTH_SHORT).show();
            }
        };

        JSONInterface.sendJSON(context, url, jsonObject, false, onSuccessRunnable, null, onFailureRunnable);
    }

    /**
     * Sends the post's JSON together with the current user id and the post id; the success slot is
     * the caller's runOnComplete, and failures are silent.
     */
    public static void registerLike(final Context context, Post post, final Runnable runOnComplete) {

        if (!AuthenticationUtil.isLoggedIn(context)) {
            return;
        }

        String userId = FirebaseCommunication.getCurrentUserId();
        // The post id falls back to an empty string when the post or its id is null.
        String postId = (post != null && post.getPostId() != null) ? post.getPostId() : "";
        // The post is dereferenced here without a null check, so post must be non-null even though
        // the line above allows for null.
        JSONObject jsonObjectPost = post.toJSONObject();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("jsonObjectPost", jsonObjectPost);
            jsonObject.put("userId", userId);
            jsonObject.put("postId", postId);
        }
        catch (JSONException e) {
            Log.e(TAG, "Error packing post to JSON: " + e.getMessage());
            e.printStackTrace();
        }

        String url = ServerEnvironment.REGISTER_POST_LIKE;

        // runOnComplete may be null, in which case the success slot is empty as well.
        Runnable onSuccessRunnable = runOnComplete;
        Runnable onFailureRunnable = null;

        JSONInterface.sendJSON(context, url, jsonObject, false, onSuccessRunnable, null, onFailureRunnable);
    }

    /**
     * Builds the push notification for a chat message. Title and content wording depend on the
     * message type, the current user is the sender, and otherUserId is the recipient. The
     * notification code comes from Utilities.getNotificationCode.
     */
    public static NotificationMessage getChatroomNotificationMessage(Context context, MessageModel messageModel, String otherUserId) {

        String currentUserId = FirebaseCommunication.getCurrentUserId();
        String messageText = messageModel.getMessageText();
        String messageSenderName = messageModel.getMessageSenderName();
        String messageType = messageModel.getMessageType();
        // An unknown type matches no case and leaves both title and content as empty strings.
        String messageTitle = "";
        String messageContent = "";
        // A switch on a String throws NullPointerException when the value is null, so messageType
        // must be set before this is called.
        switch (messageType) {
            case "message_type_text":
                messageTitle = context.getString(R.string.private_message_from_x, messageSenderName);
                // Only text messages put the message text into the notification; media and profile
                // messages use a fixed prompt naming the sender.
                messageContent = messageText;
                break;
            case "message_type_audio":
                messageTitle = context.getString(R.string.audio_file_received);
                messageContent = context.getString(R.string.check_out_the_new_audio_from_x, messageSenderName);
                break;
            case "message_type_image":
                messageTitle = context.getString(R.string.image_file_received);
                messageContent = context.getString(R.string.check_out_the_new_image_from_x, messageSenderName);
                break;
            case "message_type_video":
                messageTitle = context.getString(R.string.video_file_received);
                messageContent = context.getString(R.string.check_out_the_new_video_from_x, messageSenderName);
                break;
            case "message_type_profile":
                messageTitle = context.getString(R.string.user_profile_received);
                messageContent = context.getString(R.string.check_out_the_new_profile_suggestion_from_x, messageSenderName);
                break;
        }
        int notificationCode = Utilities.getNotificationCode(context, messageType, false);
        NotificationMessage notificationMessage = new NotificationMessage(messageTitle, messageContent, currentUserId, otherUserId, notificationCode);
        return notificationMessage;
    }

    /**
     * Posts a chat message together with its notification. When userObj is given, it also posts
     * one chat-preview entry for each side. runOnComplete is the success callback, and failures
     * are silent.
     */
    public static void writeMessage(final Context context, MessageModel messageModel, String senderId, String partnerId, String chatroomId, final Runnable runOnComplete, User userObj) {

        if (!AuthenticationUtil.isLoggedIn(context)) {
            return;
        }

        if (messageModel == null) {
            return;
        }

        // set message id
        if (messageModel.getMessageId() == null || messageModel.getMessageId().isEmpty()) {
            messageModel.setMessageId(FirebaseCommunication.getPushId());
        }

        // create notification message
        NotificationMessage notificationMessage = getChatroomNotificationMessage(context, messageModel, partnerId);

        JSONObject jsonObject = new JSONObject();
        JSONObject jsonObjectMessage = messageModel.toJSONObject();
        JSONObject jsonObjectNotification = notificationMessage.toJSONObject();
        try {
            jsonObject.put("senderId", senderId);
            jsonObject.put("partnerId", partnerId);
            jsonObject.put("chatroomId", chatroomId);
            jsonObject.put("jsonObjectMessage", jsonObjectMessage);
            jsonObject.put("jsonObjectNotification", jsonObjectNotification);
        }
        catch (JSONException e) {
            Log.e(TAG, "Error packing message to JSON: " + e.getMessage());
            e.printStackTrace();
        }

        // also pack chat preview models if a user object is given
        if (userObj != null) {
            // The sender's own summary is loaded from shared preferences, so it reflects what was
            // last saved locally.
            UserSimple userSenderSimple = new SharedPrefUtil(context).loadSelfUserSimple();
            UserSimple userPartnerSimple = userObj.getUserSimple();
            // Each preview stores the message text and type, so media messages preview using
            // whatever text the model carries.
            ChatPreviewModel partnerChatPreviewModel = new ChatPreviewModel(chatroomId, partnerId, messageModel.getMessageText(), messageModel.getMessageType(), userPartnerSimple);
            ChatPreviewModel selfChatPreviewModel = new ChatPreviewModel(chatroomId, senderId, messageModel.getMessageText(), messageModel.getMessageType(), userSenderSimple);

            JSONObject jsonObjectPartner = partnerChatPreviewModel.toJSONObject();
            JSONObject jsonObjectSelf= selfChatPreviewModel.toJSONObject();

            try {
                // the own chat preview shows the partner, the partner's shows the sender
                jsonObject.put("jsonObjectChatPreviewSelf", jsonObjectPartner);
                jsonObject.put("jsonObjectChatPreviewPartner", jsonObjectSelf);
            }
            catch (JSONException e) {
                Log.e(TAG, "Error packing message to JSON: " + e.getMessage());
                e.printStackTrace();
            }
        }

        String url = ServerEnvironment.WRITE_MESSAGE;
        // Failure is not reported; the message stays only in the caller's UI.
        Runnable onSuccessRunnable = runOnComplete;
        Runnable onFailureRunnable = null;

        JSONInterface.sendJSON(context, url, jsonObject, false, onSuccessRunnable, null, onFailureRunnable);
    }

    /**
     * Fire-and-forget reset of one user's unread counter for one chatroom; admins, logged-out
     * sessions and empty ids are skipped without a request.
     */
    public static void resetUnreadCount(final Context context, String userId, String chatroomId) {

        if (!AuthenticationUtil.isLoggedIn(context)) return;

        if (AuthenticationUtil.isAdmin(context)) return; // Exclude admin accounts

        if (Utilities.isEmptyNS(userId)) return;

        if (Utilities.isEmptyNS(chatroomId)) return;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", userId);
            jsonObject.put("chatroomId", chatroomId);
        }
        catch (Exception e) {
            Log.e(TAG, "Error packing resetUnreadCount to JSON: " + e.getMessage());
            e.printStackTrace();
        }

        String url = ServerEnvironment.RESET_UNREAD_COUNT;

        JSONInterface.sendJSONWithoutCallBack(context, url, jsonObject);

    }

    /**
     * Writes the post record first and uploads the image only after the server accepts it, so a
     * failed write never uploads a file. runOnComplete must be non-null because both success paths
     * call it.
     */
    public static void writePost(final Context context, Post postObj, final Uri localFileUri, final View pbLoading, final Runnable runOnComplete) {

        if (!AuthenticationUtil.isLoggedIn(context)) return;

        if (postObj == null) return;

        String postId = postObj.getPostId();
        if (Utilities.isEmptyNS(postId)) return;

        JSONObject jsonObject = postObj.toJSONObject();
        String url = ServerEnvironment.WRITE_POST;

        Runnable onSuccessRunnable = new Runnable() {
            @Override
            public void run() {
                // The file is stored under the post_images directory with the name already set in
                // postObj.getPostImage(), and runOnComplete is passed on to the upload.
                if (localFileUri != null) { // Upload photo to Firestorage if it exists
                    FirebaseCommunication.uploadCompressedImage(context, localFileUri, "post_images", postObj.getPostImage(), Settings.IMAGE_COMPRESS_QUALITY_HIGH, runOnComplete);
                }
                else { // No photo - just run on complete
                    runOnComplete.run();
                }
            }
        };
        // The message is resolved before sending because the failure Runnable captures it.
        String errorMessage = context.getString(R.string.failed_to_write_a_new_post_please_try_again_later_or_contact_developer);
        Runnable onFailureRunnable = new Runnable() {
            @Override
            public void run() {
                DialogUtil.errorPopup(context, context.getString(R.string.post_error), errorMessage, false);
                // Only the failure path hides the spinner here; on success that is left to
                // runOnComplete or the caller.
                pbLoading.setVisibility(View.GONE);
            }
        };

        JSONInterface.sendJSON(context, url, jsonObject, false, onSuccessRunnable, null, onFailureRunnable);
    }

    /**
     * Deletes the post record and then its image file. runOnComplete runs after the image has been
     * deleted, or right away when the post has no image.
     */
    public static void deletePost(final Context context, Post postObj, final View pbLoading, final Runnable runOnComplete) {

        // A logged-out session, a null post or an empty post id all show the same post-id toast.
        if (!AuthenticationUtil.isLoggedIn(context) || postObj == null || Utilities.isEmptyNS(postObj.getPostId())) {
            Toast.makeText(context, R.string.error_fetching_post_id, Toast.LENGTH_SHORT).show();
            return;
        }

        JSONObject jsonObject = postObj.toJSONObject();
        String url = ServerEnvironment.DELETE_POST;

        Runnable onSuccessRunnable = new Runnable() {
            @Override
            public void run() {
                // deletePhoto's failure path only shows a toast, so runOnComplete does not run
                // when the image deletion fails.
                if ((postObj.getPostImage() != null) && !postObj.getPostImage().isEmpty()) {
                    deletePhoto(context, postObj.getPostImage(), "post_images", runOnComplete);
                }
                else {
                    runOnComplete.run();
                }
            }
        };

        Runnable onFailureRunnable = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "Failed to delete post in database - please contact developer", Toast.LENGTH_LONG).show();
                pbLoading.setVisibility(View.GONE);
            }
        };

        JSONInterface.sendJSON(context, url, jsonObject, false, onSuccessRunnable, null, onFailureRunnable);
    }

    /**
     * Posts a comment together with a notification about it. The post id is placed in the
     * notification slot that other calls fill with a recipient user id.
     */
    public static void writeComment(final Context context, Comment commentObj, String postId, final View pbLoading, final Runnable runOnComplete) {

        if (!AuthenticationUtil.isLoggedIn(context)) return;

        if (commentObj == null) return;

        if (Utilities.isEmptyNS(postId)) return;

        String userId = FirebaseCommunication.getCurrentUserId();
        // The name and the localized phrase are joined with no separator, so any spacing has to
        // come from the string resource.
        String notificationMessageTitle = FirebaseCommunication.getCurrentUserName(context) + context.getString(R.string.commented_on_your_post);
        // A null comment text becomes an empty notification body.
        String notificationMessageContent = (commentObj.getCommentText() != null) ? commentObj.getCommentText() : "";
        NotificationMessage notificationMessage = new NotificationMessage(notificationMessageTitle, notificationMessageContent, userId, postId, NotificationFields.NOTIFICATION_CODE_COMMENT);

        JSONObject jsonObject = new JSONObject();
        JSONObject jsonObjectComment = commentObj.toJSONObject();
        JSONObject jsonObjectNotification = notificationMessage.toJSONObject();
        try {
            jsonObject.put("jsonObjectComment", jsonObjectComment);
            jsonObject.put("jsonObjectNotification", jsonObjectNotification);
        }
        catch (JSONException e) {
            Log.e(TAG, "Error packing message to JSON: " + e.getMessage());
            e.printStackTrace();
        }

        String url = ServerEnvironment.WRITE_COMMENT;

        // Failure shows a toast and hides the spinner; success shows a toast but leaves the
        // spinner to runOnComplete.
        Runnable onFailureRunnable = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, R.string.failed_to_post_comment_please_try_again_later, Toast.LENGTH_LONG).show();
                pbLoading.setVisibility(View.GONE);
            }
        };

        Runnable onSuccessRunnable = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, R.string.comment_posted_successfully, Toast.LENGTH_SHORT).show();
                if (runOnComplete != null) {
                    runOnComplete.run();
                }
            }
        };

        JSONInterface.sendJSON(context, url, jsonObject, false, onSuccessRunnable, null, onFailureRunnable);
    }

    /**
     * Writes a report and uploads its screenshot, if one is given
     */
    public static void writeReport(final Context context, Report reportObj, final Uri localFileUri, final View pbLoading, final Runnable runOnComplete) {

        if (!AuthenticationUtil.isLoggedIn(context)) return;

        if (reportObj == null) return;

        String reportId = reportObj.getReportId();
        if (Utilities.isEmptyNS(reportId)) return;

        JSONObject jsonObject = reportObj.toJSONObject();
        String url = ServerEnvironment.WRITE_REPORT;

        Runnable onSuccessRunnable = new Runnable() {
            @Override
            public void run() {
                if (localFileUri != null) { // Upload photo to Firestorage if it exists
                    // Same write-then-upload order as writePost, storing the screenshot under
                    // report_screenshots with the name from the report object.
                    FirebaseCommunication.uploadCompressedImage(context, localFileUri, "report_screenshots", reportObj.getReportScreenshot(), Settings.IMAGE_COMPRESS_QUALITY_HIGH, runOnComplete);
                }
                else { // No photo - just run on complete
                    // runOnComplete is called without a null check, so callers must pass one.
                    runOnComplete.run();
                }
            }
        };
        String errorMessage = context.getString(R.string.failed_to_write_a_report_in_database_please_contact_the_developer);
        Runnable onFailureRunnable = new Runnable() {
            @Override
            public void run() {
                DialogUtil.errorPopup(context, context.getString(R.string.Report_error), errorMessage, false);
                pbLoading.setVisibility(View.GONE);
            }
        };

        JSONInterface.sendJSON(context, url, jsonObject, false, onSuccessRunnable, null, onFailureRunnable);
    }

    /**
     * Same write-then-upload order as writeReport, with the image stored under verification_images
     * using the request's file name.
     */
    public static void sendVerificationRequest(final Context context, VerificationRequest verificationRequest,
                                               final Uri localFileUri, final View pbLoading, final Runnable runOnComplete) {

        if (!AuthenticationUtil.isLoggedIn(context)) return;

        if (verificationRequest == null) return;

        String requestId = verificationRequest.getRequestId();
        if (Utilities.isEmptyNS(requestId)) return;

        JSONObject jsonObject = verificationRequest.toJSONObject();
        String url = ServerEnvironment.SEND_VERIFICATION_REQUEST;

        Runnable onSuccessRunnable = new Runnable() {
            @Override
            public void run() {
                if (localFileUri != null) { // Upload photo to Firestorage if it exists
                    // The upload is handed runOnComplete, so the caller's completion waits for the
                    // image when one exists.
                    FirebaseCommunication.uploadCompressedImage(context, localFileUri, "verification_images", verificationRequest.getImageFile(), Settings.IMAGE_COMPRESS_QUALITY_HIGH, runOnComplete);
                }
                else { // No photo - just run on complete
                    runOnComplete.run();
                }
            }
        };
        String errorMessage = context.getString(R.string.failed_to_send_a_verification_request_to_the_admin_please_contact_the_developer);
        Runnable onFailureRunnable = new Runnable() {
            @Override
            public void run() {
                DialogUtil.errorPopup(context, context.getString(R.string.verification_error), errorMessage, false);
                pbLoading.setVisibility(View.GONE);
            }
        };

        JSONInterface.sendJSON(context, url, jsonObject, false, onSuccessRunnable, null, onFailureRunnable);
    }

    /**
     * Removes the current user's preview for one chatroom. pbLoading and runOnComplete may both be
     * null here, unlike most other methods.
     */
    public static void deleteChatPreview(final Context context, String chatroomId, final Runnable runOnComplete, final View pbLoading) {

        if (AuthenticationUtil.isLoggedIn(context) && !Utilities.isEmptyNS(chatroomId)) {

            final String userId = FirebaseCommunication.getCurrentUserId();
            JSONObject jsonObject = new JSONObject();
            try {
                jsonObject.put("userId", userId);
                jsonObject.put("chatroomId", chatroomId);
            }
            catch (JSONException e) {
                Log.e(TAG, "Error packing message to JSON: " + e.getMessage());
                e.printStackTrace();
            }

            String url = ServerEnvironment.DISMISS_CHAT;
            Runnable onSuccessRunnable = new Runnable() {
                @Override
                public void run() {
                    if (pbLoading != null) {
                        pbLoading.setVisibility(View.GONE);
                    }
                    Toast.makeText(context, R.string.you_have_successfully_exited_this_chat, Toast.LENGTH_SHORT).show();
                    if (runOnComplete != null) {
                        runOnComplete.run();
                    }
                }
            };
            Runnable onFailureRunnable = new Runnable() {
                @Override
                public void run() {
                    if (pbLoading != null) {
                        pbLoading.setVisibility(View.GONE);
                    }
                    Toast.makeText(context, R.string.failed_to_dismiss_chat_please_try_again_later, Toast.LENGTH_LONG).show();
                }
            };

            JSONInterface.sendJSON(context, url, jsonObject, false, onSuccessRunnable, null, onFailureRunnable);
        }
        else {
            // A logged-out session or an empty chatroom id shows the generic post-id error toast.
            Toast.makeText(context, R.string.error_fetching_post_id, Toast.LENGTH_SHORT).show();
        }

    }

    /**
     * Admin-only: a non-admin caller returns without any request or feedback. runOnComplete runs
     * only on success.
     */
    public static void deleteMessage(final Context context, String chatroomId, String messageId, final Runnable runOnComplete) {

        if (!AuthenticationUtil.isLoggedIn(context)) return;

        if (!AuthenticationUtil.isAdmin(context)) return;

        if (Utilities.isEmptyNS(messageId)) return;

        if (Utilities.isEmptyNS(chatroomId)) return;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("messageId", messageId);
            jsonObject.put("chatroomId", chatroomId);
        }
        catch (Exception e) {
            Log.e(TAG, "Error packing deleteMessage to JSON: " + e.getMessage());
            e.printStackTrace();
        }

        String url = ServerEnvironment.DELETE_MESSAGE;
        Runnable onSuccessRunnable = runOnComplete;
        Runnable onFailureRunnable = null;

        JSONInterface.sendJSON(context, url, jsonObject, false, onSuccessRunnable, null, onFailureRunnable);
    }

    /**
     * Admin-only like deleteMessage. The id pair is sent as commentId and postId, and failures are
     * silent.
     */
    public static void deleteComment(final Context context, String commentId, String postId, final Runnable runOnComplete) {

        if (!AuthenticationUtil.isLoggedIn(context)) return;

        if (!AuthenticationUtil.isAdmin(context)) return;

        if (Utilities.isEmptyNS(commentId)) return;

        if (Utilities.isEmptyNS(postId)) return;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("commentId", commentId);
            jsonObject.put("postId", postId);
        }
        catch (Exception e) {
            Log.e(TAG, "Error packing deleteMessage to JSON: " + e.getMessage());
            e.printStackTrace();
        }

        String url = ServerEnvironment.DELETE_COMMENT;
        Runnable onSuccessRunnable = runOnComplete;
        Runnable onFailureRunnable = null;

        JSONInterface.sendJSON(context, url, jsonObject, false, onSuccessRunnable, null, onFailureRunnable);
    }

    /**
     * Does not check login or admin status; an empty name or directory returns without running
     * runOnComplete, so a caller waiting on it would not continue.
     */
    public static void deletePhoto(final Context context, final String photoName, final String imageDirectory, final Runnable runOnComplete) {

        if (Utilities.isEmptyNS(photoName)) return;

        if (Utilities.isEmptyNS(imageDirectory)) return;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("photoName", photoName);
            jsonObject.put("imageDirectory", imageDirectory);
        }
        catch (Exception e) {
            Log.e(TAG, "Error packing to JSON: " + e.getMessage());
            e.printStackTrace();
        }

        String url = ServerEnvironment.DELETE_PHOTO;

        Runnable onSuccessRunnable = runOnComplete;
        Runnable onFailureRunnable = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, R.string.failed_to_delete_photo_please_contact_developer, Toast.LENGTH_LONG).show();
            }
        };

        JSONInterface.sendJSON(context, url, jsonObject, false, onSuccessRunnable, null, onFailureRunnable);
    }

    /**
     * Refuses empty ids, self-blocks and blocking staff with a toast each, hiding the spinner
     * every time. pbLoading must be non-null on all these paths.
     */
    public static void blockUser(final Context context, String blockedUserId, final View pbLoading) {

        if (!AuthenticationUtil.isLoggedIn(context)) return;

        String currentUserId = FirebaseCommunication.getCurrentUserId();

        if (Utilities.isEmptyNS(blockedUserId)) {
            Toast.makeText(context, context.getString(R.string.failed_to_fetch_user_id_to_be_blocked), Toast.LENGTH_SHORT).show();
            pbLoading.setVisibility(View.GONE);
            return;
        }

        if (blockedUserId.equals(currentUserId)) {
            Toast.makeText(context, R.string.you_cannot_block_yourself, Toast.LENGTH_SHORT).show();
            pbLoading.setVisibility(View.GONE);
            return;
        }

        // The staff check runs locally through AuthenticationUtil before any request is sent.
        if (AuthenticationUtil.isStaff(context, blockedUserId)) {
            Toast.makeText(context, R.string.you_cannot_block_a_staff_member, Toast.LENGTH_SHORT).show();
            pbLoading.setVisibility(View.GONE);
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("senderId", currentUserId);
            jsonObject.put("blockedUserId", blockedUserId);
        }
        catch (Exception e) {
            Log.e(TAG, "Error packing to JSON: " + e.getMessage());
            e.printStackTrace();
        }

        String url = ServerEnvironment.BLOCK_USER;
        Runnable onSuccessRunnable = new Runnable() {
            @Override
            public void run() {
                pbLoading.setVisibility(View.GONE);
                Toast.makeText(context, R.string.user_blocked_successfully, Toast.LENGTH_SHORT).show();
            }
        };
        // A failed block only hides the spinner and shows no message.
        Runnable onFailureRunnable = new Runnable() {
            @Override
            public void run() {
                // hide loading spinner
                pbLoading.setVisibility(View.GONE);
            }
        };
        JSONInterface.sendJSON(context, url, jsonObject, false, onSuccessRunnable, null, onFailureRunnable);
    }

    /**
     * Asks the server to add a credit for the current user; the success path only hides the
     * optional spinner and shows nothing.
     */
    public static void rewardCredit(final Context context, final View pbLoading) {

        if (!AuthenticationUtil.isLoggedIn(context)) return;

        String currentUserId = FirebaseCommunication.getCurrentUserId();

        if (Utilities.isEmptyNS(currentUserId)) {
            Toast.makeText(context, R.string.failed_to_fetch_current_user_id, Toast.LENGTH_SHORT).show();
            if (pbLoading != null) {
                pbLoading.setVisibility(View.GONE);
            }
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("senderId", currentUserId);
        }
        catch (Exception e) {
            Log.e(TAG, "Error packing to JSON: " + e.getMessage());
            e.printStackTrace();
        }

        String url = ServerEnvironment.REWARD_CREDIT;
        Runnable onSuccessRunnable = new Runnable() {
            @Override
            public void run() {
                if (pbLoading != null) {
                    pbLoading.setVisibility(View.GONE);
                }
            }
        };
        Runnable onFailureRunnable = new Runnable() {
            @Override
            public void run() {
                if (pbLoading != null) {
                    pbLoading.setVisibility(View.GONE);
                }
                Toast.makeText(context, R.string.failed_to_earn_a_credit_please_try_again, Toast.LENGTH_LONG).show();
            }
        };

        JSONInterface.sendJSON(context, url, jsonObject, false, onSuccessRunnable, null, onFailureRunnable);
    }

    /**
     * Asks the server to deduct one credit. The empty-id check comes first, then members and
     * gender-exempt users return without a request. On that early return the spinner is not
     * touched; both callers in this file pass null.
     */
    public static void spendCredit(final Context context, final View pbLoading) {

        if (!AuthenticationUtil.isLoggedIn(context)) return;

        String currentUserId = FirebaseCommunication.getCurrentUserId();
        boolean isMember = BillingUtil.isMemberSharedPref(context);
        // Both flags are read from local state by BillingUtil before the id check, but they take
        // effect only after it.
        boolean isHideCredits = BillingUtil.isGenderExempt(context);

        if (Utilities.isEmptyNS(currentUserId)) {
            Toast.makeText(context, R.string.failed_to_fetch_current_user_id, Toast.LENGTH_SHORT).show();
            if (pbLoading != null) {
                pbLoading.setVisibility(View.GONE);
            }
            return;
        }

        if (isMember || isHideCredits) { // don't deduct credits if user is currently a member or gender exempt
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("senderId", currentUserId);
        }
        catch (Exception e) {
            Log.e(TAG, "Error packing to JSON: " + e.getMessage());
            e.printStackTrace();
        }

        String url = ServerEnvironment.SPEND_CREDIT;
        Runnable onSuccessRunnable = new Runnable() {
            @Override
            public void run() {
                if (pbLoading != null) {
                    pbLoading.setVisibility(View.GONE);
                }
            }
        };
        Runnable onFailureRunnable = new Runnable() {
            @Override
            public void run() {
                if (pbLoading != null) {
                    pbLoading.setVisibility(View.GONE);
                }
                Toast.makeText(context, "Failed to spend credit", Toast.LENGTH_LONG).show();
            }
        };

        JSONInterface.sendJSON(context, url, jsonObject, false, onSuccessRunnable, null, onFailureRunnable);
    }

    /**
     * Sends only the current user id; the server decides whether any credits are granted, and both
     * outcomes show fixed English toasts.
     */
    public static void claimNewUserCredits(final Context context) {

        if (!AuthenticationUtil.isLoggedIn(context)) return;

        String currentUserId = FirebaseCommunication.getCurrentUserId();

        if (Utilities.isEmptyNS(currentUserId)) {
            Toast.makeText(context, R.string.failed_to_fetch_current_user_id, Toast.LENGTH_SHORT).show();
            return;
        }

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("senderId", currentUserId);
        }
        catch (Exception e) {
            Log.e(TAG, "Error packing to JSON: " + e.getMessage());
            e.printStackTrace();
        }

        String url = ServerEnvironment.CLAIM_NEW_USER_CREDITS;
        Runnable onSuccessRunnable = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "Successfully claimed new user credits", Toast.LENGTH_SHORT).show();
            }
        };
        Runnable onFailureRunnable = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(context, "Failed to claim new user credits", Toast.LENGTH_LONG).show();
            }
        };

        JSONInterface.sendJSON(context, url, jsonObject, false, onSuccessRunnable, null, onFailureRunnable);
    }

    /**
     * Sends the premier flag for the current user; both outcomes are only logged, at error level.
     */
    public static void setPremierProfile(final Context context, final boolean isPremier) {

        if (!AuthenticationUtil.isLoggedIn(context)) return;

        String currentUserId = FirebaseCommunication.getCurrentUserId();
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("userId", currentUserId);
            jsonObject.put("isPremierMember", isPremier);
        }
        catch (Exception e) {
            Log.e(TAG, "Error converting object to JSON: " + e.getMessage());
            e.printStackTrace();
        }

        String url = ServerEnvironment.SET_PREMIER_MEMBER;
        Runnable runOnSuccess = new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "Successfully toggled premier membership status from Firestore");
            }
        };
        Runnable runOnFailure = new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "Failed to toggle premier membership status from Firestore");
            }
        };

        JSONInterface.sendJSON(context, url, jsonObject, false, runOnSuccess,null, runOnFailure);
    }

    /**
     * The caller's Runnables are passed straight through as the success and failure slots; a
     * logged-out session or a null randomer returns without calling either.
     */
    public static void enterRandomQueue(final Context context, final Randomer randomerObj, final Runnable onSuccessRunnable, final Runnable onFailureRunnable) {

        if (!AuthenticationUtil.isLoggedIn(context)) return;

        if (randomerObj == null) return;

        String userId = randomerObj.getRandomerUserId();
        JSONObject jsonObject = new JSONObject();
        JSONObject jsonObjectRandomer = randomerObj.toJSONObject();
        try {
            jsonObject.put("userId", userId);
            jsonObject.put("jsonObjectRandomer", jsonObjectRandomer);
        }
        catch (Exception e) {
            Log.e(TAG, "Error converting object to JSON: " + e.getMessage());
            e.printStackTrace();
        }

        String url = ServerEnvironment.ENTER_RANDOM_QUEUE;
        JSONInterface.sendJSON(context, url, jsonObject, false, onSuccessRunnable, null, onFailureRunnable);
    }

    /**
     * The current user is sent as the partner joining the given randomer in chatroomId; neither id
     * is checked for emptiness.
     */
    public static void setRandomerMatched(final Context context, String randomerId, String chatroomId) {

        if (!AuthenticationUtil.isLoggedIn(context)) return;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("randomerId", randomerId);
            String partnerId = FirebaseCommunication.getCurrentUserId();
            jsonObject.put("partnerId", partnerId);
            jsonObject.put("chatroomId", chatroomId);
        }
        catch (Exception e) {
            Log.e(TAG, "Error converting object to JSON: " + e.getMessage());
            e.printStackTrace();
        }

        String url = ServerEnvironment.SET_RANDOMER_MATCHED;
        Runnable runOnSuccess = new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "Successfully set randomer status to matched");
            }
        };
        Runnable runOnFailure = new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "Failed to set randomer status to matched");
            }
        };

        JSONInterface.sendJSON(context, url, jsonObject, false, runOnSuccess,null, runOnFailure);
    }

    /**
     * Removes a queue entry. The user, chatroom and partner ids are added only when isMatched is
     * true, so callers may pass null for them otherwise.
     */
    public static void deleteRandomQueue(final Context context, final String randomerId, boolean isMatched, String chatroomId, String userId, String partnerId, final Runnable runOnComplete) {

        if (!AuthenticationUtil.isLoggedIn(context)) return;

        if (Utilities.isEmptyNS(randomerId)) return;

        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("randomerId", randomerId);
            jsonObject.put("isMatched", isMatched);
            if (isMatched) {
                jsonObject.put("userId", userId);
                jsonObject.put("chatroomId", chatroomId);
                jsonObject.put("partnerId", partnerId);
            }
        }
        catch (Exception e) {
            Log.e(TAG, "Error converting object to JSON: " + e.getMessage());
            e.printStackTrace();
        }

        String url = ServerEnvironment.DELETE_RANDOM_QUEUE;
        // runOnComplete runs on both success and failure, so callers continue either way and
        // cannot tell the two apart.
        Runnable runOnSuccess = new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "Successfully deleted randomer queue");
                if (runOnComplete != null) {
                    runOnComplete.run();
                }
            }
        };
        Runnable runOnFailure = new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "Failed to delete randomer queue");
                if (runOnComplete != null) {
                    runOnComplete.run();
                }
            }
        };

        JSONInterface.sendJSON(context, url, jsonObject, false, runOnSuccess,null, runOnFailure);
    }
}

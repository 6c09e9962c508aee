/*
 * Pairs the current user with a random chat partner through the Firestore "Random" collection. On
 * creation it fetches at most three unmatched queue entries, oldest first. If one belongs to
 * someone other than the user and their previous partner, it marks that entry matched through the
 * server and opens the chat. Otherwise it asks the server to add the user to the queue and, once
 * that succeeds, listens to the user's own entry until it is matched and carries a partner, then
 * opens that chat. The listener registration is kept in a field so that cancel and onDestroy can
 * both remove it.
 */
package com.bravilix.ldp_base.random;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.firebasecommunication.FirebaseCommunication;
import com.bravilix.ldp_base.nodejscomm.ServerAPI;
import com.bravilix.ldp_base.objects.Randomer;
import com.bravilix.ldp_base.util.AuthenticationUtil;
import com.bravilix.ldp_base.util.DialogUtil;
import com.bravilix.ldp_base.util.SharedPrefUtil;
import com.bravilix.ldp_base.util.Utilities;

import java.util.ArrayList;
import java.util.List;

public class WaitingActivity extends AppCompatActivity {
    private static final String TAG = "WaitingActivity";
    private View pbLoading;
    /**
     * Stays null until registerRandomQueueListener runs, which happens only after entering the
     * queue succeeds.
     */
    private ListenerRegistration listenerRegistration;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_waiting);

        pbLoading = findViewById(R.id.pbLoading);

        // Handles the initial lookup and chooses between joining a waiting user and entering the
        // queue.
        OnCompleteListener<QuerySnapshot> ocl = new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                // A cancelled screen neither queues nor opens a chat
                if (isFinishing() || isDestroyed()) {
                    return;
                }

                // Done, tell user
                pbLoading.setVisibility(View.GONE);

                // A failed task or a null result goes to the error popup and does not enter the
                // queue.
                if (task.isSuccessful() && task.getResult() != null) {
                    // An empty result means nobody is waiting, so the user becomes the one who
                    // waits.
                    if (task.getResult().size() == 0) {
                        enterRandomQueue();
                    } else {
                        String currentUserId = FirebaseCommunication.getCurrentUserId();
                        List<Randomer> arrEligibleRandomers = new ArrayList<>();

                        for (QueryDocumentSnapshot documentSnapshot: task.getResult()) {
                            Randomer randomer = documentSnapshot.toObject(Randomer.class);

                            SharedPrefUtil spu = new SharedPrefUtil(WaitingActivity.this);
                            String prevPartnerId = spu.getString("previous_random_partner", "");

                            // Skips entries that fail to map, whose user id fails isEmptyNS, that
                            // are the user's own entry, or that belong to the stored previous
                            // partner, so the same partner is not picked twice in a row.
                            if (randomer != null && !Utilities.isEmptyNS(randomer.getRandomerUserId())
                                    && !randomer.getRandomerUserId().equals(currentUserId)
                                    && !randomer.getRandomerUserId().equals(prevPartnerId)) {
                                arrEligibleRandomers.add(randomer);
                            }
                        }

                        // All fetched entries can be excluded, for example three results made up
                        // of the user's own entry and the previous partner's. The user then
                        // queues, even if other users are waiting beyond the limit of three.
                        if (arrEligibleRandomers.size() == 0) {
                            enterRandomQueue();
                        } else {
                            // The query sorts by timestamp ascending, so index 0 is the eligible
                            // entry that has waited longest.
                            Randomer eligibleRandomer = arrEligibleRandomers.get(0);
                            String eligibleUserId = eligibleRandomer.getRandomerUserId();
                            String chatroomId = eligibleRandomer.getRandomerChatroomId();
                            // This is the same value as eligibleUserId; the listener path likewise
                            // passes the waiting user's own id in this position.
                            String randomQueueId = eligibleRandomer.getRandomerUserId();

                            // Mark the randomer as matched
                            ServerAPI.setRandomerMatched(WaitingActivity.this, eligibleUserId, chatroomId);

                            // Start the chat with the eligible partner
                            Utilities.startRandomChat(WaitingActivity.this, currentUserId, eligibleUserId,
                                    chatroomId, randomQueueId);

                            // End the activity
                            finish();
                        }
                    }
                } else {
                    DialogUtil.errorPopup(WaitingActivity.this, getString(R.string.server_connection_error),
                            getString(R.string.failed_to_load_user_profiles_prompt, task.getException()),
                            false);
                }
            }
        };

        // The limit keeps the candidate pool to the three oldest unmatched entries.
        CollectionReference collReference = FirebaseFirestore.getInstance().collection("Random");
        Query query = collReference.whereEqualTo("randomerIsMatched", false)
                .orderBy("randomerTimestamp", Query.Direction.ASCENDING)
                .limit(3);

        // Shown here and hidden at the top of the completion callback.
        pbLoading.setVisibility(View.VISIBLE);

        query.get().addOnCompleteListener(ocl);
    }

    /**
     * Builds a Randomer from the user id and the isFemale flag and asks the server to add it.
     * Success starts the listener; failure shows a toast and closes the screen.
     */
    private void enterRandomQueue() {
        String userId = FirebaseCommunication.getCurrentUserId();
        boolean isFemale = AuthenticationUtil.isFemale(this);
        Randomer randomer = new Randomer(userId, isFemale);

        Runnable onSuccess = new Runnable() {
            @Override
            public void run() {
                Log.e(TAG, "Successfully entered the queue for random chat");
                // Hidden before the finishing check so the spinner clears in either case.
                pbLoading.setVisibility(View.GONE);
                // A cancelled screen no longer waits for a partner
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                registerRandomQueueListener();
            }
        };

        Runnable onFail = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(WaitingActivity.this,
                        "Failed to enter the queue for random chat - please try again later",
                        Toast.LENGTH_LONG).show();
                Log.e(TAG, "Failed to enter the queue for random chat");
                finish();
            }
        };

        pbLoading.setVisibility(View.VISIBLE);

        ServerAPI.enterRandomQueue(this, randomer, onSuccess, onFail);
    }

    /**
     * Watches the user's own queue entry, matched by randomerUserId, for the moment another user's
     * lookup marks it matched.
     */
    private void registerRandomQueueListener() {
        String currentUserId = FirebaseCommunication.getCurrentUserId();

        EventListener<QuerySnapshot> el = new EventListener<QuerySnapshot>() {
            @Override
            public void onEvent(@Nullable QuerySnapshot querySnapshot, @Nullable FirebaseFirestoreException e) {
                // Errored events carry no snapshot
                if (querySnapshot == null) {
                    return;
                }
                for (QueryDocumentSnapshot documentSnapshot: querySnapshot) {
                    // The check is made on the whole snapshot, so while any local write is
                    // pending, every document in it is skipped.
                    if (querySnapshot.getMetadata().hasPendingWrites()) {
                        // Local write not yet confirmed by the server, ignore
                    } else {
                        // Server-confirmed update, check for a match
                        Randomer randomer = documentSnapshot.toObject(Randomer.class);

                        // Both the partner id and the matched flag are required; either one alone
                        // is not treated as a match.
                        if (randomer != null && !Utilities.isEmptyNS(randomer.getRandomerPartnerId())
                                && randomer.isRandomerIsMatched()) {
                            String partnerId = randomer.getRandomerPartnerId();
                            String chatroomId = randomer.getRandomerChatroomId();
                            // The current user id goes in the queue-id position because the entry
                            // being consumed is the user's own.
                            Utilities.startRandomChat(WaitingActivity.this, currentUserId, partnerId,
                                    chatroomId, currentUserId);

                            // End the activity
                            finish();
                        }
                    }
                }
            }
        };

        CollectionReference collReference = FirebaseFirestore.getInstance().collection("Random");
        Query query = collReference.whereEqualTo("randomerUserId", currentUserId)
                .limit(1);

        listenerRegistration = query.addSnapshotListener(el);
    }

    /**
     * Cancel asks the server to delete the user's queue entry with no callbacks. The request is
     * sent even when the user never entered the queue, for example if the initial lookup is still
     * running.
     */
    public void btnCancelClick(View v) {
        String userId = FirebaseCommunication.getCurrentUserId();
        ServerAPI.deleteRandomQueue(this, userId, false, null, null, null, null);

        // Null when cancel comes before entering the queue succeeded.
        if (listenerRegistration != null) {
            listenerRegistration.remove();
        }

        finish();
    }

    @Override
    public void onBackPressed() {
        // Back never leaves this screen because super is not called; only cancel exits, and cancel
        // sends the queue deletion.
        Toast.makeText(this, "Please press cancel to go back", Toast.LENGTH_SHORT).show();
    }

    @Override
    protected void onDestroy() {
        // Covers exits that do not go through cancel, such as finishing after a match.
        if (listenerRegistration != null) {
            listenerRegistration.remove();
        }
        super.onDestroy();
    }
}

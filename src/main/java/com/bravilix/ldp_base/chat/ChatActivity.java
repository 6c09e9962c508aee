/*
 * Runs one conversation screen: it works out from the launching intent who is chatting and in
 * which room, loads history newest-first in pages of 30, then keeps a live listener on the latest
 * message. Typed text, camera photos, gallery images, voice recordings and profile suggestions all
 * end in sendMessage, which writes through the server only after the billing check lets it run;
 * file messages are first uploaded to cloud storage under the same ID the message will carry. The
 * credit balance is mirrored from the realtime database into shared preferences and drives the
 * membership bar, while random chats add a queue listener that detects the partner leaving and a
 * back-press dialog that deletes the queue. onCreate must fill currentUserId, partnerId and
 * chatroomId before initializeActivity runs, because the adapter, queries and listeners all read
 * them; onDestroy detaches the listeners and receivers set up along the way.
 */
package com.bravilix.ldp_base.chat;

import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaMetadataRetriever;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Vibrator;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentChange;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.EventListener;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.FirebaseFirestoreException;
import com.google.firebase.firestore.ListenerRegistration;
import com.google.firebase.firestore.Query;
import com.google.firebase.firestore.QueryDocumentSnapshot;
import com.google.firebase.firestore.QuerySnapshot;
import com.google.firebase.storage.FileDownloadTask;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.OnProgressListener;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.bravilix.ldp_base.AppOpenAdActivity;
import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.TranslationSettingActivity;
import com.bravilix.ldp_base.exceptionhandler.ExceptionHandler;
import com.bravilix.ldp_base.firebasecommunication.FirebaseCommunication;
import com.bravilix.ldp_base.nodejscomm.ServerAPI;
import com.bravilix.ldp_base.objects.InterstitialAdObject;
import com.bravilix.ldp_base.objects.MessageModel;
import com.bravilix.ldp_base.objects.RewardedAdObject;
import com.bravilix.ldp_base.objects.User;
import com.bravilix.ldp_base.profile.ProfileActivity;
import com.bravilix.ldp_base.random.WaitingActivity;
import com.bravilix.ldp_base.report.ReportActivity;
import com.bravilix.ldp_base.translate.TranslationAPI;
import com.bravilix.ldp_base.util.AdsUtil;
import com.bravilix.ldp_base.util.AuthenticationUtil;
import com.bravilix.ldp_base.util.BillingUtil;
import com.bravilix.ldp_base.util.DialogUtil;
import com.bravilix.ldp_base.util.Utilities;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.EmojiPopup;
import com.vanniktech.emoji.google.GoogleEmojiProvider;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Implements View.OnClickListener so a single onClick dispatches by view id for the compose bar
 * buttons and the rows of the attachment bottom sheet.
 */
public class ChatActivity extends AppOpenAdActivity implements View.OnClickListener
{
    public static final String TAG = "ChatActivity";

    /**
     * Request code passed with the READ_EXTERNAL_STORAGE request made from the attachment button,
     * so a result can be told apart from the audio request.
     */
    public static final int REQUEST_VIDEO_PERMISSION_CODE = 1301;
    /**
     * Request code passed with the RECORD_AUDIO plus WRITE_EXTERNAL_STORAGE request made when the
     * mic is pressed without both permissions.
     */
    public static final int REQUEST_AUDIO_PERMISSION_CODE = 1302;
    /**
     * Page size for history queries; a page that comes back with fewer than 30 documents is taken
     * as the start of the conversation and stops further paging.
     */
    private static final int RECORD_PER_PAGE = 30;

    private LinearLayout llSendChatReplyTo, llDataProgress, llCreditsLeftBar, llPremierMemberBar;
    private TextView tvSendMessageReplyToUserName, tvSendMessageReplyToMessage, tvAudioRecordTimer, tvMessagesLeft;
    private TextView tvAddCoins;
    private ImageView ivClose, ivSend, ivAttachment, ivMic, ivEmoji;
    private ImageView ivTranslate;
    private EditText etMessage;
    private View pbLoading;
    private RecyclerView rvMessages;
    private ProgressBar pbLoadingMessages;
    /**
     * Stay empty until onCreate resolves the signed-in user, or the impersonated user when an
     * admin passes user_id.
     */
    private String currentUserId = "", currentUserName = "";
    /**
     * Ordered oldest at index 0 to newest at the end: history pages are inserted at the front and
     * live messages appended at the back. initializeActivity replaces this list with the instance
     * it hands to the adapter.
     */
    private List<MessageModel> messageList = new ArrayList<>();
    private MessageAdapter messageAdapter;
    /**
     * An empty replyToMessageId means the next message is not a reply; replyToPopup sets it, and
     * both sending and the close button clear it.
     */
    private String chatroomId = "", partnerId = "", replyToMessageId = "";
    /**
     * autoScrollToLatestMessage is true while the user sits at the bottom, so new items scroll
     * into view; hasReachedBeginning stops paging after a short page; loadingMessages keeps
     * repeated scroll events from starting overlapping page loads; isExited is set once a random
     * partner's queue entry disappears.
     */
    private boolean autoScrollToLatestMessage = true, hasReachedBeginning = false, loadingMessages = false, isExited = false;
    private ListenerRegistration registrationRandomExitListener, registrationNewMessageListener;
    private BottomSheetDialog bottomSheetDialog;
    private EmojiPopup emojiPopup;
    /**
     * Recorder and output file live only between mic press and release; the up sequence always
     * nulls mRecorder after releasing it, so a null recorder means nothing is recording.
     */
    private File mFile;
    private MediaRecorder mRecorder;
    /**
     * MediaStore entry created just before the camera is launched; the camera writes the full
     * photo into it and arlCamera reads it back from here.
     */
    private Uri imageUri;
    /**
     * Stays null until the partner profile fetch succeeds; sendMessage refuses to send while it is
     * null.
     */
    private User userPartner;
    /**
     * Oldest document of the most recently loaded page, used as the startAfter point for the next
     * older page; null means no page has loaded yet.
     */
    private DocumentSnapshot dssCursor;
    private BroadcastReceiver brExitSecondLevelActivities, brRefreshMembership;
    private static final int AUDIO_RECORDING_LIMIT_SECONDS = 30;

    /**
     * Kept as fields so onDestroy can detach the same listener from the same reference.
     */
    private DatabaseReference drCoinCount;
    private ValueEventListener velCoinCount;

    private final InterstitialAdObject interstitialAdObject = new InterstitialAdObject();
    private final RewardedAdObject rewardedAdObject = new RewardedAdObject();
    /**
     * Duration in milliseconds of the most recent audio file passed to uploadFile; sendMessage
     * copies it into audio messages once their upload finishes.
     */
    private int audioDuration;

    /**
     * Swaps the send button and the mic so exactly one shows: any text, even only spaces, shows
     * send; an empty field shows the mic. Whitespace-only text is then dropped by sendMessage
     * after trimming.
     */
    private TextWatcher filterTextWatcher = new TextWatcher() {
        @Override
        public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {
        }
        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {
            String text = etMessage.getText().toString();
            if(text != null && !text.isEmpty()) {
                ivSend.setVisibility(View.VISIBLE);
                ivMic.setVisibility(View.GONE);
            }
            else {
                ivSend.setVisibility(View.GONE);
                ivMic.setVisibility(View.VISIBLE);
            }
        }
        @Override
        public void afterTextChanged(Editable editable) {
        }
    };

    /**
     * Press-and-hold recording: ACTION_DOWN starts and ACTION_UP stops. Returning true on down
     * consumes the gesture so the matching up is delivered here; any other action returns false
     * and is not handled.
     */
    private View.OnTouchListener otlIvMic = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent motionEvent) {
        {
            switch(motionEvent.getAction())
            {
                case MotionEvent.ACTION_DOWN:
                    ivMicActionDownSequence();
                    return true; // if you want to handle the touch event
                case MotionEvent.ACTION_UP:
                    ivMicActionUpSequence();
                    return true; // if you want to handle the touch event
            }
        }
        return false;
        }
    };

    /**
     * Camera result: loads the full photo from imageUri, rotates it upright, encodes it as JPEG
     * bytes and uploads them as an image message. Any exception along the way is reported in a
     * toast and nothing is uploaded; a cancelled capture does nothing.
     */
    private ActivityResultLauncher<Intent> arlCamera = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if(result.getResultCode() == Activity.RESULT_OK)
                    {
                        try
                        {
                            Bitmap thumbnail = MediaStore.Images.Media.getBitmap(getContentResolver(), imageUri); // Convert last uploaded image into a thumbnail
                            thumbnail = Utilities.rotateImageIfRequired(ChatActivity.this, thumbnail, imageUri); // Rotate the image if it's rotated

                            // Convert the image into bytes
                            ByteArrayOutputStream baos = new ByteArrayOutputStream();
                            // Quality 100 keeps nearly all detail, and these bytes are uploaded as
                            // they are, unlike gallery images, which uploadFile recompresses at
                            // quality 50.
                            thumbnail.compress(Bitmap.CompressFormat.JPEG, 100, baos);

                            uploadCameraPhotoBytes(baos, "message_type_image");
                        }
                        catch (Exception error)
                        {
                            error.printStackTrace();
                            Toast.makeText(ChatActivity.this, getString(R.string.failed_to_compress_image_prompt, error.getMessage()), Toast.LENGTH_SHORT).show();
                        }
                    }
                }
            });

    /**
     * Gallery result: the picked content URI goes to uploadFile, which compresses it and picks its
     * storage folder by message type.
     */
    private ActivityResultLauncher<Intent> arlGallery = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if(result.getResultCode() == Activity.RESULT_OK)
                    {
                        Uri uri = result.getData().getData();
                        uploadFile(uri, "message_type_image");
                    }
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        // The emoji provider is installed before the layout is inflated, since the emoji library
        // needs a provider in place before its views and popup are used.
        EmojiManager.install(new GoogleEmojiProvider());
        super.onCreate(savedInstanceState);
        // Replaces the process-wide default handler for uncaught exceptions with one built on this
        // activity.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        setContentView(R.layout.activity_chat);

        // Banner
        flBanner = findViewById(R.id.clBanner);
        AdsUtil.showBannerAd(this, flBanner);

        // The interstitial is loaded now so it is ready when the user leaves the chat; the
        // rewarded ad is handed to the billing prompts that may offer it.
        AdsUtil.loadInterstitial(this, AdsUtil.getAdUnitId(this, "ad_type_interstitial"), this.interstitialAdObject, null); // Load an interstitial ad into memory for it to be called later once the back button is pressed
        AdsUtil.loadRewarded(this, AdsUtil.getAdUnitId(this, "ad_type_rewarded"), this.rewardedAdObject, null); // Get a rewarded ad

        this.etMessage = findViewById(R.id.etMessage);
        this.llSendChatReplyTo = findViewById(R.id.llSendChatReplyTo);
        this.llDataProgress = findViewById(R.id.llDataProgress);
        this.llCreditsLeftBar = findViewById(R.id.llCreditsLeftBar);
        this.llPremierMemberBar = findViewById(R.id.llPremierMemberBar);
        this.tvSendMessageReplyToUserName = findViewById(R.id.tvSendMessageReplyToUserName);
        this.tvSendMessageReplyToMessage = findViewById(R.id.tvSendMessageReplyToMessage);
        this.tvAudioRecordTimer = findViewById(R.id.tvAudioRecordTimer);
        this.tvMessagesLeft = findViewById(R.id.tvMessagesLeft);
        tvAddCoins = findViewById(R.id.tvSubscribe);
        this.ivSend = findViewById(R.id.ivSend);
        this.ivAttachment = findViewById(R.id.ivAttachment);
        this.ivEmoji = findViewById(R.id.ivEmoji);
        this.ivMic = findViewById(R.id.ivMic);
        this.ivClose = findViewById(R.id.ivClose);
        ivTranslate = findViewById(R.id.ivTranslate);
        // The mic and the reply-close button get their own listeners elsewhere: a touch listener
        // below and one set in replyToPopup.
        ivSend.setOnClickListener(this);
        ivAttachment.setOnClickListener(this);
        ivEmoji.setOnClickListener(this);
        ivTranslate.setOnClickListener(this);
        tvAddCoins.setOnClickListener(this);

        // Get the current user
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();

        // If the user is not logged in, the popup closes the chat and nothing else is set up
        if (firebaseUser == null || !AuthenticationUtil.isLoggedIn(this)) {
            // Returning here skips all remaining setup, so no receivers, Firestore listeners or
            // message list are created.
            DialogUtil.errorPopup(this, getString(R.string.user_authentication_error), getString(R.string.user_is_not_logged_on), true);
            return;
        }

        // If an admin opens the chat on behalf of a given user
        if(getIntent().hasExtra("user_id") && AuthenticationUtil.isAdmin(this))
        {
            // The user_id extra is honoured only for admins; for anyone else it is ignored and the
            // signed-in account is used.
            currentUserId = getIntent().getStringExtra("user_id");
            currentUserName = getString(R.string.admin_username);
        }
        // Else use the signed-in user
        else
        {
            currentUserId = firebaseUser.getUid();
            currentUserName = firebaseUser.getDisplayName();
        }

        // Tells other open second-level screens to close. This activity registers for the same
        // broadcast only further down, and LocalBroadcastManager picks its receivers when the
        // broadcast is sent, so this instance stays open while an earlier chat screen closes.
        Intent intent = new Intent("broadcast_finish_second_level_activities");
        LocalBroadcastManager.getInstance(ChatActivity.this).sendBroadcast(intent);

        if(getIntent().hasExtra("partner_id"))
        {
            // partnerId feeds the chatroom ID, the profile fetch in the action bar and the staff
            // checks on credits.
            this.partnerId = getIntent().getStringExtra("partner_id");

            // If it's a random chat
            if(isRandomChat()) {
                // A random chat takes its room from the chatroom_id extra, or an empty string when
                // the extra is missing.
                this.chatroomId = getIntent().hasExtra("chatroom_id") ? getIntent().getStringExtra("chatroom_id") : "";

                // Listen in case your partner leaves
                registerRandomChatExitListener();
            }
            // In regular chats, your chatroom is the bilateral ID between you and your partner
            else
                this.chatroomId = Utilities.getBilatId(this.currentUserId, this.partnerId);
        }
        else
            DialogUtil.errorPopup(this, getString(R.string.partner_id_not_found), getString(R.string.failed_to_retrieve_partner_id), true);

        // Finish this activity when second level activities are asked to close
        this.brExitSecondLevelActivities = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Any later chat or second-level screen sending this broadcast closes this one, so
                // only one such screen stays open at a time.
                finish(); // Exit ChatActivity
            }
        };

        // Registering the receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(brExitSecondLevelActivities, new IntentFilter("broadcast_finish_second_level_activities"));

        this.brRefreshMembership = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Sent when the membership state changes elsewhere, so the credit and premier bars
                // update without reopening the chat.
                refreshMembershipBarUI(); // Refresh membership UI elements
            }
        };
        // Registering the receiver
        LocalBroadcastManager.getInstance(this).registerReceiver(brRefreshMembership, new IntentFilter("broadcast_membership_ui"));

        this.ivMic.setOnTouchListener(otlIvMic);
        // Returning false leaves the long press unconsumed, so it does not interrupt the touch
        // handling that drives recording.
        this.ivMic.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                return false;
            }
        });
        etMessage.addTextChangedListener(filterTextWatcher);
        // Runs last because it needs currentUserId, partnerId and chatroomId from the steps above.
        initializeActivity();
    }

    /**
     * Watches the Random collection for the one entry whose randomerUserId equals this chat's
     * queue ID. Only a REMOVED change acts: it prompts the user and sets isExited, which makes
     * sendMessage show the prompt instead of sending and makes the exit path skip deleting the
     * queue. The first snapshot reports an existing entry as ADDED, so attaching does not prompt.
     * With no queue ID nothing is registered.
     */
    private void registerRandomChatExitListener()
    {
        if(!Utilities.isEmptyNS(getRandomQueueId())) {
            EventListener<QuerySnapshot> exitListener = new EventListener<QuerySnapshot>() {
                @Override
                public void onEvent(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException e) {
                    if (e != null) {
                        Log.w(TAG, "listen:error", e);
                        return;
                    }

                    // When no error is passed, Firestore delivers a non-null snapshot, so
                    // snapshots is only read after the error check.
                    for (DocumentChange dc : snapshots.getDocumentChanges()) {
                        switch (dc.getType()) {
                            case REMOVED: // Your partner has left
                                showRestartRandomChatPrompt();
                                isExited = true;
                                break;
                        }
                    }
                }
            };

            registrationRandomExitListener = FirebaseFirestore.getInstance().collection("Random")
                    .whereEqualTo("randomerUserId", getRandomQueueId())
                    .limit(1).addSnapshotListener(exitListener);
        }
    }

    /**
     * Confirming opens the waiting screen for a new partner and closes this chat; cancelling keeps
     * the user here with isExited still set, so sending keeps showing this prompt.
     */
    private void showRestartRandomChatPrompt()
    {
        // Callback that will be run when the user confirms to start a new random chat
        Runnable confirmRunnable = new Runnable() {
            @Override
            public void run() {
                // Go to waiting to restart a new chat
                Intent intent = new Intent(ChatActivity.this, WaitingActivity.class);
                startActivity(intent);
                finish(); // Close this chat activity
            }
        };

        DialogUtil.showDialogConfirmCancel(this, getString(R.string.partner_has_left), getString(R.string.your_partner_has_left_do_you_want_to_find_another_random_chat_partner), confirmRunnable);
    }

    private boolean isRandomChat()
    {
        // The extra must be present and true; a missing extra or false both count as a regular
        // chat.
        return getIntent().hasExtra("is_random_chatroom") && getIntent().getBooleanExtra("is_random_chatroom", false);
    }

    private long recordStartTime = 0;
    /**
     * Created during construction on the main thread, so the timer runnable runs on the main
     * looper and may touch views directly.
     */
    private Handler recordTimerHandler = new Handler();

    /**
     * Re-posts itself every 100 ms while recording. Once more than 30 × 1000 = 30,000 ms have
     * passed it stops recording through the same path as releasing the mic; for example a tick at
     * 30,050 ms elapsed triggers the stop and the toast.
     */
    private Runnable recordTimerRunnable = new Runnable() {
        @Override
        public void run() {
            long elapsedMillis = System.currentTimeMillis() - recordStartTime;

            // Check if the audio recording limit has been reached
            if (elapsedMillis > AUDIO_RECORDING_LIMIT_SECONDS * 1000) {
                // Audio recording limit reached
                Toast.makeText(ChatActivity.this, getString(R.string.audio_recording_limit_is_x_seconds, String.valueOf(AUDIO_RECORDING_LIMIT_SECONDS)), Toast.LENGTH_SHORT).show();
                ivMicActionUpSequence(); // Stop recording
            }
            else {
                // Update the TextView with the elapsed time
                tvAudioRecordTimer.setText(Utilities.getAudioTimerText(elapsedMillis,1));

                // Schedule the next update after 100 milliseconds
                recordTimerHandler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Starts a recording on mic press: sets up the recorder, begins the timer, vibrates and shows
     * the timer text. A failure in prepare or start is only logged; the timer still runs, and the
     * stop on release then ends up in the up sequence's catch, which shows the audio error popup.
     */
    private void ivMicActionDownSequence()
    {
        // Recording needs both RECORD_AUDIO and WRITE_EXTERNAL_STORAGE (below Android 13, which never
        // grants the latter). If either is missing, both are requested instead.
        if (CheckPermissions())
        {
            // Initialize the recorder. Set parameters
            mRecorder = new MediaRecorder();
            mRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            mRecorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
            mRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
            // A fixed name in the app's private files directory, so each recording overwrites the
            // previous one.
            mFile = new File(getFilesDir(), "LDPAudioRecording.3gp");
            mRecorder.setOutputFile(mFile.getAbsolutePath());

            try {
                // Start recording
                mRecorder.prepare();
                mRecorder.start();

            } catch (Exception error) {
                Log.e("TAG", "prepare() failed - " + error.getMessage());
                error.printStackTrace();
            }

            // Start the recording timer
            recordStartTime = System.currentTimeMillis();
            // A zero delay posts the first tick right away so the timer text appears immediately.
            recordTimerHandler.postDelayed(recordTimerRunnable, 0);

            Vibrator v = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
            // A 50 ms buzz tells the user recording has begun.
            v.vibrate(50);
            tvAudioRecordTimer.setVisibility(View.VISIBLE);
        }
        else
            RequestPermissions();
    }

    /**
     * Ends a recording, on release or when the timer hits the limit. A press under one second
     * discards the recording; otherwise the recorder is stopped and the user is asked whether to
     * send the file. With no recorder, as after a press that only requested permissions, the
     * longer branch does nothing but its finally block.
     */
    private void ivMicActionUpSequence() {
        // Stop recording
        recordTimerHandler.removeCallbacks(recordTimerRunnable);

        // For example, a release at 700 ms lands here; the recorder is released without stop,
        // because MediaRecorder throws when stopped before it has any data.
        if(System.currentTimeMillis() - recordStartTime < 1000) {
            tvAudioRecordTimer.setVisibility(View.GONE);
            Toast.makeText(ChatActivity.this, R.string.press_too_short_hold_down_the_mic_for_longer_than_1_second, Toast.LENGTH_SHORT).show();
            // Release the recorder so the microphone is free for the next recording
            if (mRecorder != null) {
                mRecorder.release();
                mRecorder = null;
            }
        }
        else {
            try {
                // If the file exists, stop it and save it!
                if (mRecorder != null && mFile != null) {
                    mRecorder.stop();
                    String title = getString(R.string.recording_finished);
                    String description = getString(R.string.would_you_like_to_send_this_recording_now);
                    String postiveButton = getString(R.string.confirm);
                    // A file URI to the finished recording; uploadFile reads its duration and
                    // uploads it from this URI.
                    final Uri uri = Uri.fromFile(mFile);
                    // The dialog does not block, so the finally block below releases the recorder
                    // while the dialog is still open; that is fine, since stop has already
                    // completed the file.
                    DialogUtil.showDialogPositiveNegative(ChatActivity.this, title, description, postiveButton, getString(R.string.cancel), false, new Runnable() {
                        @Override
                        public void run() {
                            tvAudioRecordTimer.setVisibility(View.GONE);
                            uploadFile(uri, "message_type_audio");
                        }
                    }, new Runnable() {
                        @Override
                        public void run() {
                            tvAudioRecordTimer.setVisibility(View.GONE);
                        }
                    });
                }
            } catch (Exception error) {
                tvAudioRecordTimer.setVisibility(View.GONE); // Hide timer
                DialogUtil.errorPopup(ChatActivity.this, getString(R.string.audio_error), getString(R.string.failed_to_process_voice_recording_please_contact_the_developer), false);
                Log.e(TAG, "Audio recording error - " + error.getMessage());
                error.printStackTrace();
            }
            finally {
                // Regardless of if the recording was successfully stopped, release the recorder
                //    so we can record again next time
                if (mRecorder != null) {
                    // Runs whether stop succeeded or threw, so the microphone is freed and
                    // mRecorder is null for the next press.
                    mRecorder.release();
                    mRecorder = null;
                }
            }
        }
    }

    /**
     * True only when RECORD_AUDIO is granted and, below Android 13, WRITE_EXTERNAL_STORAGE too.
     * For example, on Android 13 with only RECORD_AUDIO granted this returns true.
     */
    public boolean CheckPermissions()
    {
        // this method is used to check permission
        int writeStorageResult = ContextCompat.checkSelfPermission(getApplicationContext(), WRITE_EXTERNAL_STORAGE);
        int recordAudioResult = ContextCompat.checkSelfPermission(getApplicationContext(), RECORD_AUDIO);
        return (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || writeStorageResult == PackageManager.PERMISSION_GRANTED) &&
                recordAudioResult == PackageManager.PERMISSION_GRANTED;
    }

    private void RequestPermissions() {
        ActivityCompat.requestPermissions(ChatActivity.this, new String[] {RECORD_AUDIO, WRITE_EXTERNAL_STORAGE}, REQUEST_AUDIO_PERMISSION_CODE);
    }

    // Refresh the display to indicate how many credits are left
    private void refreshMembershipBarUI()
    {
        // If the user is exempt from subscribing, there is no message limit for them!
        if(!(BillingUtil.isGenderExempt(this) || AuthenticationUtil.isStaff(this, this.partnerId)))
        {
            // If the user is a subscriber
            if(BillingUtil.isMemberSharedPref(this)) {
                this.llCreditsLeftBar.setVisibility(View.GONE); // Hide regualr limit reached UI
                this.llPremierMemberBar.setVisibility(View.VISIBLE); // Show subscribed UI
            }
            // Else if the user is not a subscriber
            else
            {
                // Read from shared preferences, which the coin listener keeps current. With a
                // balance of 0 the bar shows "0 credits" and stays visible; with 5 the text is
                // updated but the bar is hidden.
                int creditBalance = BillingUtil.getCreditCountSharedPref(this);

                this.llPremierMemberBar.setVisibility(View.GONE);

                String messageCountMessage = getString(R.string.you_have_x_credits_remaining, String.valueOf(creditBalance));
                this.tvMessagesLeft.setText(messageCountMessage);

                // If the user has reached their limit
                if(creditBalance < 1)
                    this.llCreditsLeftBar.setVisibility(View.VISIBLE);
                // The user has messages remaining
                else
                    this.llCreditsLeftBar.setVisibility(View.GONE);
            }
        }
        else
        {
            // Take away everything - the user is exempt
            this.llCreditsLeftBar.setVisibility(View.GONE);

            // Hide "premier member" - this person is a free Premier member!
            this.llPremierMemberBar.setVisibility(View.GONE);
        }
    }

    /*
    This listens to your credits in real time
     */
    private void attachCoinCountListener()
    {
        // Listens to Coins/<currentUserId> in the realtime database for as long as the activity
        // lives.
        this.drCoinCount = FirebaseDatabase.getInstance().getReference("Coins").child(this.currentUserId);
        velCoinCount = new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot dataSnapshot) {
                // If the credit block is found
                if(dataSnapshot.exists() && dataSnapshot.getValue() != null) {
                    // The database returns whole numbers as Long, hence unboxing to long before
                    // narrowing to int.
                    int newCreditCount = (int) (long) dataSnapshot.getValue();
                    BillingUtil.updateCreditCountSharedPref(ChatActivity.this, newCreditCount); // Save the credit count
                }
                // Also runs when the node is missing, so the bar is redrawn from whatever count is
                // already stored in preferences.
                refreshMembershipBarUI(); // Update UI after getting credit count from shared preferences
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error) {
                Log.e(TAG, "Error message count from RDB", error.toException());
                String serverError = getString(R.string.server_error);
                // The true flag matches the other fatal popups in this activity, such as the one
                // shown when the user is not logged in.
                DialogUtil.errorPopup(ChatActivity.this, serverError, "Failed to retrieve user usage information", true);
            }
        };

        this.drCoinCount.addValueEventListener(velCoinCount);
    }

    /**
     * Order matters: the action bar starts the partner profile fetch that sendMessage depends on,
     * the coin listener starts feeding the membership bar, the list and adapter must exist before
     * the first page arrives, and the attachment sheet is built last.
     */
    private void initializeActivity() {
        initializeCustomActionBar();
        attachCoinCountListener();

        this.rvMessages = findViewById(R.id.rvMessages);
        this.pbLoadingMessages = findViewById(R.id.pbLoadingMessages);
        this.pbLoading = findViewById(R.id.pbLoading);
        this.messageList = new ArrayList<>();
        // The adapter holds this exact list instance, so later insertions plus the notify calls
        // keep it in sync with what is shown.
        this.messageAdapter = new MessageAdapter(this, this.messageList, currentUserId, chatroomId, isRandomChat(), pbLoading);

        // Layout manager
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        this.rvMessages.setLayoutManager(linearLayoutManager);
        this.rvMessages.setAdapter(this.messageAdapter);

        // Add scroll listener for reaching the top
        this.rvMessages.addOnScrollListener(new RecyclerView.OnScrollListener() {
            @Override
            public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
                super.onScrolled(recyclerView, dx, dy);

                // Top/earlier messages
                if (!rvMessages.canScrollVertically(-1) && !hasReachedBeginning && !loadingMessages) {
                    loadingMessages = true;
                    // Keeps the view from jumping to the newest message while older ones are being
                    // inserted above.
                    autoScrollToLatestMessage = false; // Don't autoscroll to the latest
                    pbLoadingMessages.setVisibility(View.VISIBLE);
                    loadNextMessages();
                }
                // Going down
                else if(!rvMessages.canScrollVertically(1))
                    autoScrollToLatestMessage = true;
            }
        });

        // The first page is requested directly, without waiting for a scroll.
        pbLoadingMessages.setVisibility(View.VISIBLE);
        loadNextMessages();

        // Create the bottom sheet for attachments
        bottomSheetDialog = new BottomSheetDialog(this);
        View view = getLayoutInflater().inflate(R.layout.bottom_sheet_attachment, null);
        view.findViewById(R.id.llCamera).setOnClickListener(this);
        view.findViewById(R.id.llGallery).setOnClickListener(this);

        // The profile-suggestion row is shown only to service accounts and admins; for everyone
        // else it is hidden and has no listener.
        if(AuthenticationUtil.isServiceAccountUser(this, FirebaseCommunication.getCurrentUserId()) || AuthenticationUtil.isAdmin(this)) {
            view.findViewById(R.id.llProfile).setVisibility(View.VISIBLE);
            view.findViewById(R.id.llProfile).setOnClickListener(this);
        }
        else {
            view.findViewById(R.id.llProfile).setVisibility(View.GONE);
        }

        bottomSheetDialog.setContentView(view);
    }

    /**
     * Load messages going back in time
     */
    private void loadNextMessages()
    {
        CollectionReference collectionReference = FirebaseCommunication.getMessageCollectionDestination(chatroomId, isRandomChat());

        Query query = null;

        // If this is the first time loading messages
        if(dssCursor == null) {
            query = collectionReference.orderBy("messageTime", Query.Direction.DESCENDING).limit(RECORD_PER_PAGE);
        }
        // Else if you're finding earlier, paginated messages
        else {
            query = collectionReference.orderBy("messageTime", Query.Direction.DESCENDING)
                    .startAfter(dssCursor)
                    .limit(RECORD_PER_PAGE);
        }

        query.get().addOnCompleteListener(new OnCompleteListener<QuerySnapshot>() {
            @Override
            public void onComplete(@NonNull Task<QuerySnapshot> task) {
                pbLoadingMessages.setVisibility(View.GONE);

                // A failed page leaves the list as it is, and paging can ask for it again
                if(!task.isSuccessful()) {
                    // loadingMessages is reset here, so scrolling to the top again retries the
                    // same page from the same cursor.
                    Toast.makeText(ChatActivity.this, getString(R.string.failed_to_load_messages_prompt, task.getException()), Toast.LENGTH_LONG).show();
                    loadingMessages = false;
                    return;
                }

                QuerySnapshot qsSnapshot = task.getResult();

                // If you're no longer retrieving full pages, you've reached the beginning of all messages
                if(qsSnapshot.size() < RECORD_PER_PAGE)
                    hasReachedBeginning = true;

                if(qsSnapshot.size() >= 1) {
                    // The last document of a descending page is its oldest, which is where the
                    // next older page starts.
                    dssCursor = qsSnapshot.getDocuments().get(qsSnapshot.size() - 1); // Set the cursor to the oldest loaded record

                    for(QueryDocumentSnapshot documentSnapshot : task.getResult())
                    {
                        MessageModel message = documentSnapshot.toObject(MessageModel.class);
                        messageList.add(0, message);
                        messageAdapter.notifyItemInserted(0);
                    }

                    // Only the first page normally scrolls to the bottom; paging turns auto-scroll
                    // off beforehand, so the view keeps its place.
                    if(autoScrollToLatestMessage)
                        rvMessages.scrollToPosition(messageList.size() - 1);
                }

                // The live listener is attached only after the first page has finished, so the
                // newest message is usually already at the end of the list and its first snapshot
                // is skipped as a duplicate.
                if(registrationNewMessageListener == null)
                    initializeMessageListener();

                loadingMessages = false;
            }
        });

    }

    /**
     * Listen for new messages
     */
    private void initializeMessageListener()
    {
        // Ascending order with limitToLast(1) keeps only the newest message in the listener's
        // result, so each snapshot carries at most one document.
        Query newMessageQuery = FirebaseCommunication.getMessageCollectionDestination(chatroomId, isRandomChat())
                .orderBy("messageTime", Query.Direction.ASCENDING)
                .limitToLast(1);

        if(registrationNewMessageListener == null)
            registrationNewMessageListener = newMessageQuery.addSnapshotListener(newMessageListener);
    }

    private EventListener<QuerySnapshot> newMessageListener = new EventListener<QuerySnapshot>() {
        @Override
        public void onEvent(@Nullable QuerySnapshot snapshots, @Nullable FirebaseFirestoreException e) {
            // No snapshot is delivered when the listener fails
            if(snapshots == null)
                return;

            for(QueryDocumentSnapshot documentSnapshot : snapshots)
            {
                MessageModel message = documentSnapshot.toObject(MessageModel.class);

                // Snapshots that still have local pending writes are skipped, so a message is
                // added only from a server-confirmed snapshot; messages without an ID are skipped
                // too.
                if(!snapshots.getMetadata().hasPendingWrites() && message != null && message.getMessageId() != null) {
                    String messageId = message.getMessageId();
                    MessageModel lastMessage;

                    // Ensure that you don't insert a message that is already the last message
                    if (messageList.size() > 0 && messageId.equals(messageList.get(messageList.size() - 1).getMessageId()))
                        lastMessage = messageList.get(messageList.size() - 1);
                    else {
                        messageList.add(message);
                        messageAdapter.notifyItemInserted(messageList.size() - 1);

                        if (autoScrollToLatestMessage)
                            rvMessages.scrollToPosition(messageList.size() - 1);
                    }
                }
            }
        }
    };

    @Override
    public void onClick(View view)
    {
        int id = view.getId();
        if(id == R.id.ivSend)
        {
            if(Utilities.connectionAvailable(this))
                sendMessage(etMessage.getText().toString().trim(), "message_type_text", null);
            else
                Toast.makeText(this,R.string.no_internet, Toast.LENGTH_SHORT).show();
        }
        else if(id == R.id.ivEmoji)
        {
            // Built once, so a second tap closes the open popup.
            if (emojiPopup == null) {
                ConstraintLayout rootView = findViewById(R.id.clChat);
                emojiPopup = EmojiPopup.Builder.fromRootView(rootView).build(etMessage);
            }
            emojiPopup.toggle();
        }
        else if(id == R.id.tvSubscribe)
        {
            // The rewarded ad and loading view are handed over so the prompt can offer an ad for
            // credits and show progress.
            BillingUtil.subscriptionPrompt(this, rewardedAdObject, pbLoading);
        }
        // Translate message text
        else if(id == R.id.ivTranslate)
        {
            pbLoading.setVisibility(View.VISIBLE); // Show loading

            // The loading view is hidden only inside the success callback, which then asks before
            // replacing the typed text.
            TranslationAPI.translateText(this, etMessage.getText().toString().trim(), true, new TranslationAPI.CallbackTranslate() {
                @Override
                public void onTranslated(String translatedText) {
                    pbLoading.setVisibility(View.GONE); // Hide loading

                    String title = getString(R.string.translate_message);
                    String description = getString(R.string.would_you_like_to_replace_your_message_with_the_following_translation) + translatedText;

                    // Runs this if they confirm
                    Runnable confirmRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // Setting the text fires the TextWatcher, so the send and mic buttons
                            // stay matched to the new content.
                            etMessage.setText(translatedText); // Set the message text to the translated text
                        }
                    };

                    DialogUtil.showDialogConfirmCancel(ChatActivity.this, title, description, confirmRunnable);
                }
            });
        }
        else if(id == R.id.ivAttachment)
        {
            // The attachment sheet opens only once READ_EXTERNAL_STORAGE is granted (from Android 13
            // it is never granted, and the pickers need none). Otherwise the permission is requested
            // and the sheet is not shown.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                    || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
            {
                // The sheet is null when onCreate returned early for an unauthenticated user.
                if(bottomSheetDialog != null)
                    bottomSheetDialog.show();
            }
            else
            {
                // The sheet is not opened after this request; the user taps the attachment button
                // again once it is granted.
                ActivityCompat.requestPermissions(this, new String[] { Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_VIDEO_PERMISSION_CODE);
            }

            // Hide the keyboard
            InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
            if(imm != null)
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
        else if(id == R.id.llCamera)
        {
            this.bottomSheetDialog.dismiss();

            ContentValues contentValues = new ContentValues();
            contentValues.put(MediaStore.Images.Media.TITLE, "New Picture");
            contentValues.put(MediaStore.Images.Media.DESCRIPTION, "From your Camera");
            // Inserting an empty MediaStore row gives a URI the camera app can write the full-size
            // photo into through EXTRA_OUTPUT; arlCamera reads the photo back from imageUri.
            this.imageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, this.imageUri);
            arlCamera.launch(intent);
        }
        else if(id == R.id.llGallery)
        {
            this.bottomSheetDialog.dismiss();
            Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            arlGallery.launch(intent);
        }
        else if(id == R.id.llProfile) {
            this.bottomSheetDialog.dismiss();

            // The entered text becomes the body of a profile message; like text messages it is
            // sent with a null message ID.
            DialogUtil.showInputDialog(this, "Profile pick", "Enter the user ID to be suggested.", "", new DialogUtil.InputDialogCallback() {
                @Override
                public void onSubmit(String text) {
                    // Send the profile!
                    sendMessage(text, "message_type_profile", null);
                }
            });
        }
    }

    /**
     * Uploads a picked or recorded file and, once it is stored, sends a message for it. document()
     * with no arguments creates a new ID on the device without writing anything; that ID names the
     * stored file and becomes the message ID, tying the message to its file. Image data is
     * recompressed first; for audio the duration is read for sendMessage.
     */
    private void uploadFile(Uri data, String messageType)
    {
        // Get a message ID from the push Id of the Firebase messages collection reference
        String messageIdFileName = FirebaseFirestore.getInstance().collection("Conversations").document(chatroomId)
                .collection("Messages").document().getId();

        String fileName = ""; // File name with its extension (i.e. .jpg, .mp4, etc.)
        String cloudStorageDestination = "";

        switch (messageType)
        {
            case "message_type_image":
                fileName = Utilities.getPhotoName(messageIdFileName);
                cloudStorageDestination = "message_images";
                // data now points at the compressed copy rather than the original picked image, so
                // the smaller file is what gets uploaded.
                data = FirebaseCommunication.compressImageFromUri(this, data, 50); // Compress the image so we don't take up so much data
                break;
            case "message_type_video":
                fileName = messageIdFileName + ".mp4";
                cloudStorageDestination = "message_videos";
                break;
            case "message_type_audio":
                fileName = Utilities.getAudioName(messageIdFileName);
                cloudStorageDestination = "message_audios";

                // Get the duration of the recording
                MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
                mediaMetadataRetriever.setDataSource(this, data);

                // The duration comes back as a string of milliseconds, for example "12450" for a
                // 12.45-second clip.
                String durationStr = mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                audioDuration = Integer.parseInt(durationStr);
                try {
                    // release is declared to throw IOException, so the call needs this catch.
                    mediaMetadataRetriever.release();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                break;
        }

        StorageReference storageReference = FirebaseStorage.getInstance().getReference().child(cloudStorageDestination).child(fileName);

        // Initiate uploading
        UploadTask uploadTask = storageReference.putFile(data);
        uploadProgress(uploadTask, storageReference, messageIdFileName, messageType);
    }

    /**
     * Upload photo to Firebase Cloud Storage
     * @param baos
     */
    private void uploadCameraPhotoBytes(ByteArrayOutputStream baos, String messageType)
    {
        String messageId = FirebaseCommunication.getPushId();

        StorageReference storageReference = FirebaseStorage.getInstance().getReference().child("message_images")
                .child(Utilities.getPhotoName(messageId));

        UploadTask uploadTask = storageReference.putBytes(baos.toByteArray());
        uploadProgress(uploadTask, storageReference, messageId, messageType);
    }

    /**
     * Shows one progress row per transfer in llDataProgress, so several uploads stack. Pause and
     * resume swap which of the two buttons is visible; cancel removes the row. Only after the
     * upload succeeds and its download URL resolves is the message sent, under the same messageId
     * that named the file, and the row removed.
     */
    private void uploadProgress(UploadTask uploadTask, StorageReference storageReference, String messageId, String messageType)
    {
        // Create a view to add to the progress view
        View progressView = getLayoutInflater().inflate(R.layout.custom_file_progress, null);
        ProgressBar pbUploadProgress = progressView.findViewById(R.id.pbDataProgress);
        TextView tvUploadProgress = progressView.findViewById(R.id.tvUploadProgress);
        ImageView ivUploadResume = progressView.findViewById(R.id.ivDataResume);
        ImageView ivUploadPause = progressView.findViewById(R.id.ivDataPause);
        ImageView ivUploadCancel = progressView.findViewById(R.id.ivDataCancel);

        ivUploadPause.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uploadTask.pause();
                ivUploadResume.setVisibility(View.VISIBLE);
                ivUploadPause.setVisibility(View.GONE);
            }
        });

        ivUploadResume.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uploadTask.resume();
                ivUploadResume.setVisibility(View.GONE);
                ivUploadPause.setVisibility(View.VISIBLE);
            }
        });

        ivUploadCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                uploadTask.cancel();
                llDataProgress.removeView(progressView);
            }
        });

        // Show the progress view
        llDataProgress.addView(progressView);

        // Set the default message
        tvUploadProgress.setText("Uploading file...");

        uploadTask.addOnProgressListener(new OnProgressListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onProgress(@NonNull UploadTask.TaskSnapshot taskSnapshot) {
                // For example, 512,000 of 2,048,000 bytes gives 25.0, which is shown as 25.
                double progress = (100.0 * taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount());
                pbUploadProgress.setProgress((int) progress);

                // The label is built from the message type and the integer percent read back from
                // the progress bar.
                tvUploadProgress.setText(getString(R.string.upload_progress, messageType, String.valueOf(pbUploadProgress.getProgress())));
            }
        });

        uploadTask.addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task) {
                if(task.isSuccessful())
                {
                    storageReference.getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
                        @Override
                        public void onSuccess(Uri uri) {
                            // The message body is a file name derived from the message ID and
                            // type, which is what downloadFile later receives as filePseudoName.
                            String filePseudoName = Utilities.getFileName(messageId, messageType);
                            sendMessage(filePseudoName, messageType, messageId);
                            llDataProgress.removeView(progressView); // Remove from view when it's done uploading
                        }
                    });
                }
            }
        });

        uploadTask.addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception error) {
                // A failed upload removes its row and sends no message.
                llDataProgress.removeView(progressView); // Remove from view when it failed to load
                Toast.makeText(ChatActivity.this, getString(R.string.failed_to_upload, error.getMessage()), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Downloads a message's file into the public Download folder with a progress row like the
     * upload's, then offers to open it. Below Android 13 it needs WRITE_EXTERNAL_STORAGE; without
     * it the method only requests the permission and returns, so the user has to tap again.
     */
    public void downloadFile(String filePseudoName, String messageType) {
        // To save images on the phone, you need to request for permissions (below Android 13, which
        // never grants it)
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU
                && ActivityCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_DENIED) {
            // The request is answered asynchronously, so don't retry here
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
        } else {
            // Get the storage reference of the destination
            String cloudStorageDestination = messageType.equals("message_type_video") ? "message_videos" : "message_images";
            StorageReference storageReference = FirebaseStorage.getInstance().getReference().child(cloudStorageDestination).child(filePseudoName);

            // Create a new file in the downloads directory
            String path = Environment.getExternalStorageDirectory().toString() + "/Download/" + filePseudoName;
            File localFile = new File(path);
            File downloadDir = new File(Environment.getExternalStorageDirectory(), "Download");

            // Canonical paths resolve any ".." parts: "a.jpg" ends up inside Download and passes,
            // while "../a.jpg" resolves to the storage root, fails the prefix check and is
            // reported in the failure toast. The added separator also rejects a sibling folder
            // whose name merely starts with "Download".
            try {
                // The file must stay inside the downloads directory
                if (!localFile.getCanonicalPath().startsWith(downloadDir.getCanonicalPath() + File.separator))
                    throw new IOException("Invalid file name: " + filePseudoName);

                // If the file already exists, open it (will certainly work a second time) OR if the file is created successfully, download it
                if (localFile.exists() || localFile.createNewFile()) {
                    // Initialize the download and start
                    FileDownloadTask downloadTask = storageReference.getFile(localFile);

                    // Create a view to add to the progress view
                    View progressView = getLayoutInflater().inflate(R.layout.custom_file_progress, null);
                    ProgressBar pbUploadProgress = progressView.findViewById(R.id.pbDataProgress);
                    TextView tvUploadProgress = progressView.findViewById(R.id.tvUploadProgress);
                    ImageView ivUploadResume = progressView.findViewById(R.id.ivDataResume);
                    ImageView ivUploadPause = progressView.findViewById(R.id.ivDataPause);
                    ImageView ivUploadCancel = progressView.findViewById(R.id.ivDataCancel);

                    // Download management UI
                    ivUploadPause.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            downloadTask.pause();
                            ivUploadResume.setVisibility(View.VISIBLE);
                            ivUploadPause.setVisibility(View.GONE);
                        }
                    });

                    ivUploadResume.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            downloadTask.resume();
                            ivUploadResume.setVisibility(View.GONE);
                            ivUploadPause.setVisibility(View.VISIBLE);
                        }
                    });

                    ivUploadCancel.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            downloadTask.cancel();
                            llDataProgress.removeView(progressView);
                        }
                    });

                    llDataProgress.addView(progressView);
                    tvUploadProgress.setText(getString(R.string.download_progress, messageType, "0"));

                    // Track progress and handle completion/failure of the download
                    downloadTask.addOnProgressListener(new OnProgressListener<FileDownloadTask.TaskSnapshot>() {
                        @Override
                        public void onProgress(@NonNull FileDownloadTask.TaskSnapshot taskSnapshot) {
                            // Same percent calculation as the upload, shown with the download
                            // label.
                            double progress = (100.0 * taskSnapshot.getBytesTransferred() / taskSnapshot.getTotalByteCount());
                            pbUploadProgress.setProgress((int) progress);

                            tvUploadProgress.setText(getString(R.string.download_progress, messageType, String.valueOf(pbUploadProgress.getProgress())));
                        }
                    });

                    downloadTask.addOnCompleteListener(new OnCompleteListener<FileDownloadTask.TaskSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<FileDownloadTask.TaskSnapshot> task) {
                            // An indefinite Snackbar stays until dismissed, so the View action
                            // remains available after the progress row is gone.
                            if(task.isSuccessful()) {
                                // Remove download UI element
                                llDataProgress.removeView(progressView);

                                // Create a Snackbar to show the success message and a View button
                                Snackbar.make(llDataProgress, R.string.file_downloaded_successfully, Snackbar.LENGTH_INDEFINITE)
                                        .setAction("View", new View.OnClickListener() {
                                            @Override
                                            public void onClick(View view) {
                                                Intent intent = new Intent();
                                                // A content URI that the viewer is granted to read
                                                Uri uri = FileProvider.getUriForFile(ChatActivity.this, getPackageName() + ".fileprovider", localFile);
                                                intent.setAction(Intent.ACTION_VIEW);
                                                if(messageType.equals("message_type_video"))
                                                    intent.setDataAndType(uri, "video/mp4");
                                                else if(messageType.equals("message_type_image"))
                                                    intent.setDataAndType(uri, "image/jpg");
                                                intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                                startActivity(Intent.createChooser(intent, getString(R.string.view_with)));
                                            }
                                        })
                                        .show();
                            }
                        }
                    });

                    downloadTask.addOnFailureListener(new OnFailureListener() {
                        @Override
                        public void onFailure(@NonNull Exception error) {
                            llDataProgress.removeView(progressView); // Remove from view when it failed to load
                            Toast.makeText(ChatActivity.this, getString(R.string.failed_to_download, error.getMessage()), Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            } catch (IOException e) {
                // Covers both a rejected file name and a failure to create the file; nothing is
                // downloaded in either case.
                Log.i("ChatActivity", e.toString());
                e.printStackTrace();
                Toast.makeText(ChatActivity.this, getString(R.string.failed_to_store_file, e.getMessage()), Toast.LENGTH_SHORT).show();
            }
        }
    }
    /**
     * Level 1 action bar, showing the user's name and info
     */
    private void initializeCustomActionBar() {
        Toolbar toolbar = findViewById(R.id.toolbarChat);
        setSupportActionBar(toolbar);

        TextView tvActionBarHeading = findViewById(R.id.tvActionBarHeading);
        TextView tvActionBarSubheading = findViewById(R.id.tvActionBarSubheading);
        LinearLayout partnerClickable = findViewById(R.id.llChatActionBarClickable);

        ImageView ivActionBarPartnerImage = findViewById(R.id.ivActionBarPartnerImage);

        partnerClickable.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Allow users to access profiles if it isn't a random chat
                if(!isRandomChat() || AuthenticationUtil.isStaff(ChatActivity.this))
                {
                    // Go to partner profile when clicked
                    Intent intent = new Intent(ChatActivity.this, ProfileActivity.class);
                    intent.putExtra("profile_user_id", partnerId);
                    startActivity(intent);
                }
            }
        });

        partnerClickable.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Can access own profile if you're staff
                if(isRandomChat() && AuthenticationUtil.isStaff(ChatActivity.this))
                {
                    // Go to own profile when long clicked
                    Intent intent = new Intent(ChatActivity.this, ProfileActivity.class);
                    intent.putExtra("profile_user_id", currentUserId); // Use the OWN user ID
                    startActivity(intent);
                }
                // Returning false leaves the long press unconsumed.
                return false;
            }
        });

        OnCompleteListener<DocumentSnapshot> completeListener = new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                // When the profile document does not exist, the task still succeeds but toObject
                // returns null, so userPartner stays null and sending is refused.
                if(task.isSuccessful() && task.getResult() != null)
                {
                    userPartner = task.getResult().toObject(User.class);

                    // If it's not a random chat
                    if(!isRandomChat())
                        Utilities.fetchUserBasicsWithUser(ChatActivity.this, userPartner, tvActionBarHeading, ivActionBarPartnerImage, R.drawable.default_user, tvActionBarSubheading, null, null, null);
                    // Else if it's a random chat, use just the chatroom ID
                    else {
                        // Random chats keep the partner anonymous: a generic title, the room ID as
                        // subtitle and the default picture.
                        tvActionBarHeading.setText(R.string.partner); // Use partner as the title
                        tvActionBarSubheading.setText(chatroomId); // Use the chat room as the subheading
                        ivActionBarPartnerImage.setImageResource(R.drawable.default_user); // Use the default image
                    }
                }
                else
                    DialogUtil.errorPopup(ChatActivity.this, getString(R.string.profile_error), getString(R.string.failed_to_retrieve_the_partners_profile), true);
            }
        };

        FirebaseFirestore.getInstance().collection("Users").document(this.partnerId).get().addOnCompleteListener(completeListener);
    }

    /**
     * Send a message to the partner
     *
     * @param msg the message content - the message text or the file
     * @param msgType the type of message - i.e. text, image, audio, video
     * @param msgId the ID of the message if it is an audio, video or photo, null otherwise
     */
    private void sendMessage(final String msg, final String msgType, final String msgId)
    {
        if (msg == null || msg.trim().equals(""))
            return;

        if(this.userPartner == null)
            DialogUtil.errorPopup(this, getString(R.string.server_error), getString(R.string.failed_to_retrieve_the_partners_profile), true);
        // The user has left the chat
        else if(isExited)
            showRestartRandomChatPrompt();
        else
        {
            // Runs this if it is okay to send the message
            Runnable credits_ValidRunnable = new Runnable() {
                @Override
                public void run() {
                    // Clear the message content
                    etMessage.setText("");
                    llSendChatReplyTo.setVisibility(View.GONE);

                    // Prepare the message
                    MessageModel chat = new MessageModel(msgId, msg, currentUserName, currentUserId, msgType, replyToMessageId, isRandomChat());

                    // If it's audio, send the audio duration
                    if(msgType != null && msgType.equals("message_type_audio"))
                        chat.setMessageAudioDuration(audioDuration);

                    // Reset the reply to message ID
                    replyToMessageId = "";

                    // Runs this after the server has been updated - to check if it should lose a credit
                    Runnable loseCreditRunnable = new Runnable() {
                        @Override
                        public void run() {
                            // Don't bother to take credits away for staff
                            if(!AuthenticationUtil.isStaff(ChatActivity.this, partnerId))
                                ServerAPI.spendCredit(ChatActivity.this, null);
                        }
                    };

                    // Write the message to the server
                    ServerAPI.writeMessage(ChatActivity.this, chat, currentUserId, partnerId, chatroomId, loseCreditRunnable, userPartner);
                }
            };

            // Send once the user is allowed to
            BillingUtil.runOnPaid(this, credits_ValidRunnable, this.rewardedAdObject, pbLoading);
        }
    }
    /**
     * Handler when replying to a popup
     * @param strReplyToMessageId
     * @param strReplyMessageText
     * @param strUserName
     */
    public void replyToPopup(String strReplyToMessageId, String strReplyMessageText, String strMessageType, String strUserName)
    {
        this.llSendChatReplyTo.setVisibility(View.VISIBLE);
        this.tvSendMessageReplyToUserName.setText(getString(R.string.reply_to_x, strUserName));

        // Append emoji
        this.tvSendMessageReplyToMessage.setText(Utilities.treatMessageAsText(this, strReplyMessageText, strMessageType));
        this.replyToMessageId = strReplyToMessageId;

        this.ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Hide the popup
                llSendChatReplyTo.setVisibility(View.GONE);
                replyToMessageId = ""; // Reset the replied-to message ID - we're no longer replying to anything
            }
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_chat_page, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // Every branch falls through to the superclass call, whose result is returned.
        int id = item.getItemId();

        // Report current user/partner
        if (id == R.id.mnuReport)
        {
            // Send to the report page
            Intent intent = new Intent(ChatActivity.this, ReportActivity.class);
            // Reports name the chatroom, not a user, with the object type "Chat".
            intent.putExtra("report_object_id", this.chatroomId);
            intent.putExtra("report_object_type", "Chat");
            startActivity(intent);
        }
        // The user does not want to see messages from their partner
        else if(id == R.id.mnuBlock)
        {
            // Blocking is handed off with the loading view, which shows progress while it runs.
            Utilities.blockClick(this, this.partnerId, pbLoading);
        }
        // Open the translation settings
        else if(id == R.id.mnuTranslation) {
            startActivity(new Intent(this, TranslationSettingActivity.class));
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Runs on every destroy of a regular chat for non-admin users: tells the chat list which
     * partner's conversation closed and has the server reset this user's unread count for the
     * room.
     */
    private void resetUnreadCount()
    {
        // If this is not an admin and not a random chat, then reset the unread counter!
        if(!AuthenticationUtil.isAdmin(this) && !isRandomChat()) {

            // Mark all messages as read, so that they don't show up anymore in the "chat list"
            Intent intent = new Intent("broadcast_exit_chat");
            intent.putExtra("partner_id", partnerId);
            LocalBroadcastManager.getInstance(this).sendBroadcast(intent);

            // Reset the unread count when the chat is closed
            ServerAPI.resetUnreadCount(this, this.currentUserId, this.chatroomId);
        }
    }

    /**
     * Receivers and listeners are removed before the unread reset, so no callback fires on this
     * screen while it is being torn down.
     */
    @Override
    protected void onDestroy() {
        // Unregister the receiver
        LocalBroadcastManager.getInstance(this).unregisterReceiver(brExitSecondLevelActivities);
        LocalBroadcastManager.getInstance(this).unregisterReceiver(brRefreshMembership);

        if(registrationNewMessageListener != null)
            registrationNewMessageListener.remove();

        if(registrationRandomExitListener != null)
            registrationRandomExitListener.remove();

        if(drCoinCount != null && velCoinCount != null)
            drCoinCount.removeEventListener(velCoinCount);

        resetUnreadCount(); // Reset the unread count
        super.onDestroy();
    }

    private String getRandomQueueId()
    {
        // An empty ID means no queue, in which case no exit listener is registered.
        return getIntent().hasExtra("random_queue_id") ? getIntent().getStringExtra("random_queue_id") : "";
    }

    /**
     * In random chats back opens a three-button dialog: Restart deletes the queue and opens the
     * waiting screen only once that deletion reports back; Exit deletes the queue only if the
     * partner is still there, shows the interstitial and closes; Cancel (null) keeps the chat
     * open. Regular chats go back normally and then show the interstitial.
     */
    @Override
    public void onBackPressed()
    {
        // If the chat is a random chat
        if(isRandomChat())
        {
            // Try to exit the random chat
            Runnable confirmRunnable = new Runnable() {
                @Override
                public void run() {
                    // Delete the random queue if the partner is still there, then finish the activity
                    Runnable deleteRandomQueueRunnable = new Runnable() {
                        @Override
                        public void run() {
                            if(!isExited) {
                                // The null callback means finish runs immediately after the
                                // request is sent, without waiting for the deletion.
                                ServerAPI.deleteRandomQueue(ChatActivity.this, getRandomQueueId(), true, chatroomId, currentUserId, partnerId, null);
                            }
                            AdsUtil.showInterstitial(ChatActivity.this, interstitialAdObject);
                            finish();
                        }
                    };

                    deleteRandomQueueRunnable.run();
                }
            };

            // Restart a new random chat
            Runnable restartRunnable = new Runnable() {
                @Override
                public void run() {
                    // After the random queue has been deleted, call
                    Runnable startWaitingRunnable = new Runnable() {
                        @Override
                        public void run() {
                            Intent intent = new Intent(ChatActivity.this, WaitingActivity.class);
                            startActivity(intent);
                            finish();
                        }
                    };

                    // Restart deletes the queue even when the partner already left, and the
                    // loading view stays up until the callback opens the waiting screen.
                    ServerAPI.deleteRandomQueue(ChatActivity.this, getRandomQueueId(), true, chatroomId, currentUserId, partnerId, startWaitingRunnable);
                    pbLoading.setVisibility(View.VISIBLE);
                }
            };

            // Dialog title, description and button to restart or exit the chat
            String title = getString(R.string.exit_random_chat);
            String description = getString(R.string.are_you_sure_your_chat_history_in_the_random_chat_will_be_permanently_lost);
            String buttonRestart = getString(R.string.restart);
            String buttonExit = getString(R.string.exit);
            String buttonCancel = getString(R.string.cancel);

            // Prompt the user with their options
            DialogUtil.showDialog3Buttons(ChatActivity.this, title, description, buttonRestart, buttonExit,  buttonCancel,false, restartRunnable, confirmRunnable, null);
        }
        else {
            super.onBackPressed();
            AdsUtil.showInterstitial(ChatActivity.this, interstitialAdObject);
        }
    }

}

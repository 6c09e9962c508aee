/*
 * Lets a signed-in user, or an admin working on another user's id, view and edit one profile from
 * the Firestore "Users" collection and then save it. onCreate binds the views, works out the user
 * id and loads the document into the shared `user` field. Every edit path changes that User and
 * the local image state, then calls updateUserProfile, which redraws the screen and recomputes the
 * completeness flag. These paths are the field-editor results, the headshot picker, the
 * multi-image picker and image removal. Uploads and the server update happen only when Save runs
 * saveProfileSequence. isProfileChanged blocks preview until a save, and firebaseUserChanged
 * decides whether the Firebase Auth profile is refreshed.
 */
package com.bravilix.ldp_base.editprofile;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.bumptech.glide.Glide;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.constants.Settings;
import com.bravilix.ldp_base.exceptionhandler.ExceptionHandler;
import com.bravilix.ldp_base.firebasecommunication.FirebaseCommunication;
import com.bravilix.ldp_base.nodejscomm.ServerAPI;
import com.bravilix.ldp_base.objects.User;
import com.bravilix.ldp_base.profile.ProfileActivity;
import com.bravilix.ldp_base.util.AuthenticationUtil;
import com.bravilix.ldp_base.util.DialogUtil;
import com.bravilix.ldp_base.util.SharedPrefUtil;
import com.bravilix.ldp_base.util.Utilities;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.google.GoogleEmojiProvider;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Implements View.OnClickListener so the edit icons and most "incomplete" labels registered in
 * onCreate all go through onClick. onClick stores the clicked view's id in targetResourceId before
 * it launches an editor activity.
 */
public class EditProfileActivity extends AppCompatActivity implements View.OnClickListener {
    private static final String TAG = "EditProfileActivity";
    /**
     * Sent as the "edit_profile_field_input_format" extra so the launched selection or checkbox
     * editor knows which kind of choices to offer for the field being edited.
     */
    public static final String EDIT_PROFILE_FIELD_INPUT_FORMAT_LOCATION = "edit_profile_field_input_format_location";
    public static final String EDIT_PROFILE_FIELD_INPUT_FORMAT_LANGUAGES = "edit_profile_field_input_format_languages";
    public static final String EDIT_PROFILE_FIELD_INPUT_FORMAT_RELATIONSHIP_TYPE = "edit_profile_field_input_format_relationship_type";
    public static final String EDIT_PROFILE_FIELD_INPUT_FORMAT_GENDER_PREFERENCE = "edit_profile_field_input_format_gender_preference";
    public static final String EDIT_PROFILE_FIELD_INPUT_FORMAT_NUMBER = "edit_profile_field_input_format_number";
    public static final String EDIT_PROFILE_FIELD_INPUT_FORMAT_LIST = "edit_profile_field_input_format_list";
    private TextView tvUserName;
    private TextView tvUserId;
    private TextView tvUserOneLine;
    private TextView tvGender;
    private TextView tvAge;
    private TextView tvLocation;
    private TextView tvIntro;
    private TextView tvInterestedIn;
    private TextView tvLookingFor;
    private TextView tvTeaches;
    private TextView tvLearns;
    /**
     * The tvIncomplete* labels are shown by updateUserProfile when the matching field is empty.
     * Several are also registered as click targets, so tapping one opens the same editor as the
     * field's edit icon.
     */
    private TextView tvIncompletePhotos;
    private TextView tvIncompleteHeadshot;
    private TextView tvIncompleteAge;
    private TextView tvIncompleteLocation;
    private TextView tvIncompleteIntro;
    private TextView tvIncompleteInterestedIn;
    private TextView tvIncompleteLookingFor;
    private TextView tvIncompleteTeaches;
    private TextView tvIncompleteLearns;
    private TextView tvConnectedLocation;
    private View pbLoading;
    private ImageView ivHeadshot;
    private ImageView ivRemoveHeadshot;
    private ImageView ivEditUserName;
    private ImageView ivEditUserMood;
    private ImageView ivEditAge;
    private ImageView ivEditGender;
    private ImageView ivEditLocation;
    private ImageView ivEditConnectedLocation;
    private ImageView ivEditUserIntro;
    private ImageView ivEditInterestedIn;
    private ImageView ivEditLookingFor;
    private ImageView ivEditTeaches;
    private ImageView ivEditLearns;
    private List<ImageView> ivProfileImages; // separated out images (ivProfileImages1, ivProfileImages2, ...) to a single list for easier looping/parsing
    /**
     * Index-aligned with ivProfileImages: remove button i belongs to image slot i. oclRemoveImage
     * finds the slot to remove by this position, so both lists must be built in the same order.
     */
    private List<ImageView> ivRemoveImages;
    private LinearLayout llConnectedLocation;
    private LinearLayout llGender;

    /**
     * Null until the Firestore load in onCreate finishes. The click handlers return early while it
     * is null, and the result callbacks and helpers show an error popup instead of touching it.
     */
    private User user;
    /**
     * Written by onClick on every click and read later by arlEditUserField's callback. The
     * callback uses it to decide which User field the returned extras belong to, so it always
     * reflects the most recently launched editor.
     */
    private int targetResourceId = 0;
    /**
     * Set when the name or the headshot changes. saveProfileSequence checks it to decide whether
     * to push the name and headshot to the Firebase Auth profile through updateFirebaseUser.
     */
    private boolean firebaseUserChanged = false;
    /**
     * Set by every edit path and cleared only in the save result dialog action. The Preview button
     * refuses to open the profile while it is true, so a preview always shows saved data.
     */
    private boolean isProfileChanged = false;
    private boolean isPickingHeadshot = false; // which picker the storage permission request is for
    /**
     * Content Uri of a newly picked headshot. saveProfileSequence uploads it and passes it to
     * updateFirebaseUser. It is null when no new headshot is waiting, including after the headshot
     * is removed.
     */
    private Uri localHeadshotFileUri;
    /**
     * Name of the headshot for the profile. When it is non-empty, updateUserProfile treats the
     * headshot as present and leaves the image view alone, which keeps a freshly picked local
     * image on screen.
     */
    private String userPhoto = "";
    /**
     * Id of the profile being edited: the "user_id" extra for admins, or the Auth uid otherwise.
     * It also prefixes generated image file names and the headshot upload path.
     */
    private String userId = "";
    private List<ImageFilePath> listImageFilePath; // server file path: userId_timeMillis.jpg for each image
    /**
     * Rebuilt on each save with the local Uris of images not yet uploaded. It is kept in the same
     * order as the server names passed alongside it to uploadProfileImages, so element i of both
     * lists describes the same image.
     */
    private List<Uri> listImageUri;

    /**
     * Opens a confirmation dialog first. The picker is launched only when the user accepts it, so
     * cancelling leaves the headshot unchanged.
     */
    private View.OnClickListener oclAddHeadshot = new View.OnClickListener() { // add image button on click
        @Override
        public void onClick(View view) {
            Runnable onConfirm = new Runnable() { // pick image if the confirmation dialog is accepted
                @Override
                public void run() {
                    pickHeadshot();
                }
            };
            String title = getString(R.string.notice_on_profile_photos);
            String message = getString(R.string.please_use_a_real_photo_of_yourself_or_your_profile_may_be_disabled_without_advance_warning);
            DialogUtil.showDialogConfirmCancel(EditProfileActivity.this, title, message, onConfirm);
        }
    };

    private View.OnClickListener oclRemoveHeadshot = new View.OnClickListener() { // remove image button on click
        @Override
        public void onClick(View view) {
            // Marks the profile as changed, resets the headshot view to the default image, and
            // makes both the image and the incomplete label open the add-headshot flow again.
            isProfileChanged = true;
            ivHeadshot.setImageResource(R.drawable.default_user);
            ivHeadshot.setOnClickListener(oclAddHeadshot);
            ivRemoveHeadshot.setVisibility(View.GONE);
            tvIncompleteHeadshot.setVisibility(View.VISIBLE);
            tvIncompleteHeadshot.setOnClickListener(oclAddHeadshot);

            // Clearing both userPhoto and the User's photo makes updateUserProfile take its
            // empty-headshot branch, which marks the profile incomplete and shows the label.
            userPhoto = "";
            localHeadshotFileUri = null; // nothing left to upload
            user.setUserPhoto(userPhoto);
            // Flags the Auth profile for refresh so the save passes the now-null headshot Uri to
            // updateFirebaseUser for the signed-in user.
            firebaseUserChanged = true;
            user.setUserIsComplete(false);   // need to call this again here because if they remove the photo then user is not complete
            updateUserProfile();
        }
    };


    /**
     * Handles the headshot picker result. Only a RESULT_OK result changes anything; a cancelled
     * pick leaves every field as it was.
     */
    ActivityResultLauncher<Intent> arlPickHeadshot = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // The User may not be loaded in this activity instance when the result
                    // arrives. In that case an error popup is shown instead of writing to a null
                    // field.
                    if (user == null) {
                        DialogUtil.errorPopup(EditProfileActivity.this, getString(R.string.user_data_lost), getString(R.string.your_device_may_be_running_low_in_memory_please_try_again_or_contact_the_developer_to_troubleshoot), true);
                    } else {
                        if (result.getResultCode() == Activity.RESULT_OK) {
                            isProfileChanged = true;
                            Intent data = result.getData();
                            // The picked content Uri is kept until saveProfileSequence uploads it
                            // as userId + ".jpg" into "user_images".
                            localHeadshotFileUri = data.getData();

                            ivHeadshot.setImageURI(localHeadshotFileUri);
                            // Removes the add listener so tapping the image no longer reopens the
                            // picker; removal goes through ivRemoveHeadshot, which is made visible
                            // on the next line.
                            ivHeadshot.setOnClickListener(null);
                            ivRemoveHeadshot.setVisibility(View.VISIBLE);
                            // Sets a derived photo name right away so updateUserProfile sees a
                            // non-empty userPhoto. It then hides the incomplete label and does not
                            // overwrite the local preview with a server load.
                            userPhoto = Utilities.getPhotoName(user.getUserId());
                            user.setUserPhoto(userPhoto);
                            firebaseUserChanged = true;
                            updateUserProfile();    // refresh the displayed profile and its completeness
                        }
                    }
                }
            });

    /**
     * Handles the gallery result for profile images. New images fill the empty slots that follow
     * the ones already used, and nothing is uploaded here.
     */
    private ActivityResultLauncher<Intent> arlPickProfileImages = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        Intent data = result.getData();
                        // A multi-select result carries its Uris in ClipData, while a single pick
                        // arrives as the data Uri. ClipData wins when it has items, and if neither
                        // is present the list stays empty and no slot changes.
                        ClipData clipData = data.getClipData();
                        Uri imageUri = data.getData();
                        List<Uri> listUri = new ArrayList<>();
                        long fileNameMillis = FirebaseCommunication.getFirebaseTime();           // base millis used to generate image file names

                        if (clipData != null && clipData.getItemCount() > 0) {
                            for (int i = 0; i < clipData.getItemCount(); i ++) {
                                listUri.add(clipData.getItemAt(i).getUri());
                            }
                        } else if (imageUri != null) {
                            listUri.add(imageUri);
                        }

                        // Slots fill in order, so the count of existing entries is also the index
                        // of the first empty slot.
                        int startPos = listImageFilePath.size();                    // get the starting position if there are any photos posted already

                        // Rejects the whole batch if it does not fit. Example: with 6 slots and 4
                        // used, startPos is 4 and 2 slots are free; picking 3 images shows "space
                        // for 2" and adds none of them.
                        if (listUri.size() > ivProfileImages.size() - startPos) {
                            String available = String.valueOf(ivProfileImages.size() - startPos);
                            String error = getString(R.string.you_only_have_space_for_x_images, available);
                            Toast.makeText(EditProfileActivity.this, error, Toast.LENGTH_SHORT).show();
                        } else {
                            isProfileChanged = true;

                            // Writes each new image into slot startPos onward. Each image gets a
                            // pending ImageFilePath entry, its local preview, a disabled click
                            // listener and a visible remove button.
                            for (int i = 0; i < listUri.size() && startPos < ivProfileImages.size(); i ++, startPos++) {

                                Uri inputUri = listUri.get(i);
                                // Names are userId + "_" + millis + ".jpg". With a base of 1000,
                                // two picks become userId_1000.jpg and userId_1001.jpg because the
                                // millis value is bumped after each name.
                                String fileName = userId + "_" + fileNameMillis + ".jpg";
                                fileNameMillis += 1; // avoid duplicate file names when more than one image is picked
                                listImageFilePath.add(new ImageFilePath(fileName, inputUri, false)); // upload flag = false since not yet uploaded
                                ivProfileImages.get(startPos).setImageURI(inputUri);
                                ivProfileImages.get(startPos).setOnClickListener(null);
                                ivRemoveImages.get(startPos).setVisibility(View.VISIBLE);
                            }
                            // Copies the new server names into the User and redraws, which also
                            // recomputes completeness now that at least one image exists.
                            setUserImageFiles();
                        }
                    }
                }
            });

    /**
     * Asks for READ_EXTERNAL_STORAGE on versions that still need it. isPickingHeadshot, set just
     * before launch, chooses which picker to resume once the permission is granted. A denial shows
     * a long toast and opens no picker.
     */
    private ActivityResultLauncher<String> arlRequestPermission = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                if (isGranted) {
                    if (isPickingHeadshot) pickHeadshot(); else pickImage();
                } else {
                    Toast.makeText(this,
                            getString(R.string.you_cannot_upload_any_photos_because_storage_permissions_are_denied),
                            Toast.LENGTH_LONG).show();
                }
            });

    /**
     * Applies the value returned by whichever editor onClick launched. targetResourceId selects
     * the User setter, and the extra names must match the ones the editors put in their result. A
     * non-OK result changes nothing.
     */
    private ActivityResultLauncher<Intent> arlEditUserField = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == Activity.RESULT_OK) {
                        List<String> stringList;
                        // The name also feeds the Auth display name, so a name change sets
                        // firebaseUserChanged; mood, gender and the other fields do not.
                        if (targetResourceId == R.id.ivEditUserName) {
                            String userName = result.getData().getStringExtra("edit_profile_field_input");
                            user.setUserName(userName);
                            firebaseUserChanged = true;
                        } else if (targetResourceId == R.id.ivEditUserMood) {
                            String userMood = result.getData().getStringExtra("edit_profile_field_input");
                            user.setUserMood(userMood);
                        } else if (targetResourceId == R.id.ivEditGender || targetResourceId == R.id.tvIncompleteGender) {
                            String userGender = result.getData().getStringExtra("edit_profile_field_input");
                            user.setUserGender(userGender);
                        } else if (targetResourceId == R.id.ivEditAge || targetResourceId == R.id.tvIncompleteAge) {
                            // The birth date comes back as epoch millis and defaults to 0 if the
                            // extra is missing. Utilities turns it into a Date for the User.
                            long millis = result.getData().getLongExtra("edit_profile_birth_date_millis", 0);
                            Date date = Utilities.getDateFromMillis(millis);
                            user.setUserBirthDate(date);
                        } else if (targetResourceId == R.id.ivEditLocation || targetResourceId == R.id.tvIncompleteLocation) {
                            // Location editors return a list, but only its first element is kept
                            // as the country code. A null or empty list stores "", which
                            // updateUserProfile then marks incomplete.
                            stringList = result.getData().getStringArrayListExtra("edit_profile_field_input_list");

                            if (stringList != null && stringList.size() > 0) {
                                user.setUserLocationCode(stringList.get(0));
                            } else {
                                user.setUserLocationCode("");
                            }
                        } else if (targetResourceId == R.id.ivEditConnectedLocation) {
                            stringList = result.getData().getStringArrayListExtra("edit_profile_field_input_list");

                            if (stringList != null && stringList.size() > 0) {
                                user.setUserConnectedLocationCode(stringList.get(0));
                            } else {
                                user.setUserConnectedLocationCode("");
                            }
                        } else if (targetResourceId == R.id.ivEditUserIntro || targetResourceId == R.id.tvIncompleteIntro) {
                            String userIntro = result.getData().getStringExtra("edit_profile_intro");
                            user.setUserIntro(userIntro);
                        } else if (targetResourceId == R.id.ivEditInterestedIn || targetResourceId == R.id.tvIncompleteInterestedIn) {
                            // Gender preference and relationship type are stored exactly as
                            // returned, possibly null. updateUserProfile treats null and empty the
                            // same and shows the incomplete label for either.
                            stringList = result.getData().getStringArrayListExtra("edit_profile_field_input_list");
                            user.setUserGenderPreference(stringList);
                        } else if (targetResourceId == R.id.ivEditLookingFor || targetResourceId == R.id.tvIncompleteLookingFor) {
                            stringList = result.getData().getStringArrayListExtra("edit_profile_field_input_list");
                            user.setUserRelationshipType(stringList);
                        } else if (targetResourceId == R.id.ivEditTeaches || targetResourceId == R.id.tvIncompleteTeaches) {
                            // Teach and learn codes are normalised: a null or empty result becomes
                            // a new empty list rather than null.
                            stringList = result.getData().getStringArrayListExtra("edit_profile_field_input_list");

                            if (stringList != null && stringList.size() > 0) {
                                user.setUserTeachCodes(stringList);
                            } else {
                                user.setUserTeachCodes(new ArrayList<>());
                            }
                        } else if (targetResourceId == R.id.ivEditLearns || targetResourceId == R.id.tvIncompleteLearns) {
                            stringList = result.getData().getStringArrayListExtra("edit_profile_field_input_list");

                            if (stringList != null && stringList.size() > 0) {
                                user.setUserLearnCodes(stringList);
                            } else {
                                user.setUserLearnCodes(new ArrayList<>());
                            }
                        }
                        // Any OK result counts as a change, even if the value is the same as
                        // before. The redraw that follows updates the labels and the completeness
                        // flag.
                        isProfileChanged = true;
                        updateUserProfile(); // refresh the displayed profile and its completeness
                    }
                }
            }
    );


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The emoji provider is installed before the layout is inflated, because the emoji library
        // expects installation before its views are used.
        EmojiManager.install(new GoogleEmojiProvider());
        super.onCreate(savedInstanceState);
        // Replaces the process-wide default handler, so uncaught exceptions on any thread without
        // its own handler go to ExceptionHandler.
        Thread.setDefaultUncaughtExceptionHandler( new ExceptionHandler(this));
        setContentView(R.layout.activity_edit_profile);
        tvUserName = findViewById(R.id.tvUserName);
        tvUserId = findViewById(R.id.tvUserId);
        tvUserOneLine = findViewById(R.id.tvUserOneLine);
        tvGender = findViewById(R.id.tvGender);
        tvAge = findViewById(R.id.tvAge);
        tvLocation = findViewById(R.id.tvLocation);
        tvIntro = findViewById(R.id.tvUserIntro);
        tvInterestedIn = findViewById(R.id.tvInterestedIn);
        tvLookingFor = findViewById(R.id.tvLookingFor);
        tvTeaches = findViewById(R.id.tvTeaches);
        tvLearns = findViewById(R.id.tvLearns);
        tvIncompletePhotos = findViewById(R.id.tvIncompletePhotos);
        tvIncompleteHeadshot = findViewById(R.id.tvIncompleteHeadshot);
        tvIncompleteAge = findViewById(R.id.tvIncompleteAge);
        tvIncompleteLocation = findViewById(R.id.tvIncompleteLocation);
        tvIncompleteIntro = findViewById(R.id.tvIncompleteIntro);
        tvIncompleteInterestedIn = findViewById(R.id.tvIncompleteInterestedIn);
        tvIncompleteLookingFor = findViewById(R.id.tvIncompleteLookingFor);
        tvIncompleteTeaches = findViewById(R.id.tvIncompleteTeaches);
        tvIncompleteLearns = findViewById(R.id.tvIncompleteLearns);
        ivHeadshot = findViewById(R.id.ivHeadshot);
        ivRemoveHeadshot = findViewById(R.id.ivRemoveHeadshot);
        Button preview = findViewById(R.id.btnPreview);
        Button save = findViewById(R.id.btnSave);
        ivEditUserName = findViewById(R.id.ivEditUserName);
        ivEditUserMood = findViewById(R.id.ivEditUserMood);
        ivEditGender = findViewById(R.id.ivEditGender);
        ivEditAge = findViewById(R.id.ivEditAge);
        ivEditLocation = findViewById(R.id.ivEditLocation);
        ivEditUserIntro = findViewById(R.id.ivEditUserIntro);
        ivEditInterestedIn = findViewById(R.id.ivEditInterestedIn);
        ivEditLookingFor = findViewById(R.id.ivEditLookingFor);
        ivEditTeaches = findViewById(R.id.ivEditTeaches);
        ivEditLearns = findViewById(R.id.ivEditLearns);
        pbLoading = findViewById(R.id.pbLoading);
        // The loading indicator stays visible until the Firestore read completes, successfully or
        // not.
        pbLoading.setVisibility(View.VISIBLE);

        // Every edit icon and most incomplete labels share this activity's onClick. onClick tells
        // them apart by view id, so a label and its icon open the same editor.
        ivEditUserName.setOnClickListener(this);
        ivEditUserMood.setOnClickListener(this);
        ivEditGender.setOnClickListener(this);
        ivEditAge.setOnClickListener(this);
        ivEditLocation.setOnClickListener(this);
        ivEditUserIntro.setOnClickListener(this);
        ivEditInterestedIn.setOnClickListener(this);
        ivEditLookingFor.setOnClickListener(this);
        ivEditTeaches.setOnClickListener(this);
        ivEditLearns.setOnClickListener(this);
        tvIncompleteAge.setOnClickListener(this);
        tvIncompleteLocation.setOnClickListener(this);
        tvIncompleteIntro.setOnClickListener(this);
        tvIncompleteInterestedIn.setOnClickListener(this);
        tvIncompleteLookingFor.setOnClickListener(this);
        tvIncompleteTeaches.setOnClickListener(this);
        tvIncompleteLearns.setOnClickListener(this);

        // The order of these adds sets slot indexes 0 to 5. The six slots are the upper limit on
        // profile images that the picker's capacity check uses.
        ivProfileImages = new ArrayList<>();
        ivProfileImages.add(findViewById(R.id.ivProfileImage1));
        ivProfileImages.add(findViewById(R.id.ivProfileImage2));
        ivProfileImages.add(findViewById(R.id.ivProfileImage3));
        ivProfileImages.add(findViewById(R.id.ivProfileImage4));
        ivProfileImages.add(findViewById(R.id.ivProfileImage5));
        ivProfileImages.add(findViewById(R.id.ivProfileImage6));
        ivRemoveImages = new ArrayList<>();
        ivRemoveImages.add(findViewById(R.id.ivRemoveImage1));
        ivRemoveImages.add(findViewById(R.id.ivRemoveImage2));
        ivRemoveImages.add(findViewById(R.id.ivRemoveImage3));
        ivRemoveImages.add(findViewById(R.id.ivRemoveImage4));
        ivRemoveImages.add(findViewById(R.id.ivRemoveImage5));
        ivRemoveImages.add(findViewById(R.id.ivRemoveImage6));
        llConnectedLocation = findViewById(R.id.llConnectedLocation);
        llGender = findViewById(R.id.llGender);
        tvConnectedLocation = findViewById(R.id.tvConnectedLocation);
        ivEditConnectedLocation = findViewById(R.id.ivEditConnectedLocation);
        ivEditConnectedLocation.setOnClickListener(this);
        // Both lists start empty. updateUserProfile seeds listImageFilePath from the server's file
        // names only while it is empty, and saveProfileSequence refills listImageUri.
        listImageFilePath = new ArrayList<>();
        listImageUri = new ArrayList<>();

        for (ImageView iv : ivRemoveImages) {
            iv.setOnClickListener(oclRemoveImage);
        }

        preview.setOnClickListener(new View.OnClickListener() {  // go to user profile page for preview purpose
            @Override
            public void onClick(View view) {
                if (user == null) return; // the profile is still loading
                // Completeness is the flag last written by updateUserProfile, so preview is
                // refused until every required field, the headshot and at least one image are
                // present.
                if (!user.isUserIsComplete()) {
                    String title = getString(R.string.incomplete_profile);
                    String message = getString(R.string.you_must_complete_the_profile_before_you_can_preview_it);
                    DialogUtil.showDialogOK(EditProfileActivity.this, title, message, null);
                } else if (isProfileChanged) { // check if saved recently for this profile preview
                    String title = getString(R.string.changes_not_saved);
                    String message = getString(R.string.you_must_save_the_changes_before_you_can_preview_the_profile);
                    DialogUtil.showDialogOK(EditProfileActivity.this, title, message, null);
                } else {
                    Intent intent = new Intent(EditProfileActivity.this, ProfileActivity.class);
                    intent.putExtra("profile_user_id", user.getUserId());
                    startActivity(intent);
                }
            }
        });

        // Shows the loader and starts the save. The loader is hidden again when the result dialog
        // is dismissed, or by ServerAPI, which also receives pbLoading.
        save.setOnClickListener(new View.OnClickListener() {  // save the profile
            @Override
            public void onClick(View view) {
                if (user == null) return; // the profile is still loading
                pbLoading.setVisibility(View.VISIBLE);
                saveProfileSequence();
            }
        });

        ivRemoveHeadshot.setOnClickListener(oclRemoveHeadshot);

        // check Firebase user
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        FirebaseUser currentUser = mAuth.getCurrentUser();

        // Admins edit the user passed in the "user_id" extra and also see the connected-location
        // and gender rows. Everyone else edits their own account by Auth uid.
        if (AuthenticationUtil.isAdmin(this)) {
            Intent intent = getIntent();
            userId = intent.getStringExtra("user_id");
            llConnectedLocation.setVisibility(View.VISIBLE);
            llGender.setVisibility(View.VISIBLE);
        } else{
            userId = currentUser.getUid();
        }

        // get user Firestore object from collection
        if (userId != null && !userId.isEmpty()) {
            FirebaseFirestore db = FirebaseFirestore.getInstance();

            db.collection("Users").document(userId).get()
                    .addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
                        @Override
                        public void onComplete(@NonNull Task<DocumentSnapshot> task) {
                            // Hidden on both success and failure so the screen is never left
                            // spinning after the read ends.
                            pbLoading.setVisibility(View.GONE);
                            if (task.isSuccessful() && task.getResult() != null) {
                                // toObject returns null when the document does not exist, which
                                // leads to the same server-error popup as a failed read.
                                user = task.getResult().toObject(User.class); // convert the user document to a User object
                                if (user == null) {
                                    DialogUtil.errorPopup(EditProfileActivity.this, getString(R.string.server_error), getString(R.string.failed_to_retrieve_user_data_from_server), true);

                                } else {
                                    // A disabled profile still loads and can be edited. The popup
                                    // only explains the state, and saving clears the disabled
                                    // flag.
                                    if (user.isUserIsDisabled()) { // prompt user whether their profile is disabled once they open edit profile
                                        DialogUtil.errorPopup(EditProfileActivity.this, getString(R.string.profile_disabled), getString(R.string.the_most_likely_cause_is_if_you_have_posted_a_fake_or_inappropriate_photo_please_address_the_issue_and_save_again_in_order_to_restore_your_profile), false);
                                    }
                                    updateUserProfile();
                                }

                            } else {
                                Log.i(getString(R.string.failed_to_load_user_profile), task.getException().toString());
                                DialogUtil.errorPopup(EditProfileActivity.this, getString(R.string.server_error), getString(R.string.failed_to_retrieve_user_data_from_server), true);
                            }
                        }
                    });
        } else {
            DialogUtil.errorPopup(this, getString(R.string.user_id_error), getString(R.string.something_went_wrong_please_contact_the_support_desk), true);
        }
    }

    /**
     * Opens the MediaStore image picker for a single headshot. Without the permission, it records
     * isPickingHeadshot = true so the permission callback reopens this picker rather than the
     * gallery picker.
     */
    private void pickHeadshot() {
        // From Android 13 the legacy storage permission is never granted, and the picker needs none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ActivityCompat.checkSelfPermission(EditProfileActivity.this,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)  {
            Intent pickPhoto = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            arlPickHeadshot.launch(pickPhoto);
        } else {
            isPickingHeadshot = true;
            arlRequestPermission.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * Persists the edits in a fixed order: local cache, pending profile image uploads, headshot
     * upload, then the server profile update. The Auth profile update and the result dialog run
     * only after ServerAPI.updateProfile calls back.
     */
    private void saveProfileSequence() {

        // convert user object to UserSimple object and save with SharedPreferences
        if (!AuthenticationUtil.isAdmin(this)) {
            new SharedPrefUtil(this).saveSelfUserSimple(user);
        }

        // [Edit Profile Sequence] update profile images
        List<String> listServerImageFilePath = new ArrayList<>();
        List<String> listLocalImageFileUri = new ArrayList<>();
        listImageUri.clear();

        // Collects only entries whose isUploaded flag is false. Images already on the server keep
        // their names and are not sent again.
        for (int i = 0; i < listImageFilePath.size(); i ++) {
            ImageFilePath info = listImageFilePath.get(i);
            if (!info.isUploaded) {
                listServerImageFilePath.add(info.serverFilePath);
                listLocalImageFileUri.add(info.localFileUri.toString());
                listImageUri.add(info.localFileUri);
            }
        }
        // The upload call is made only when at least one image is pending, so a save with no new
        // images does no image work.
        if (listServerImageFilePath.size() > 0 && listLocalImageFileUri.size() > 0) {
            FirebaseCommunication.uploadProfileImages(this, listServerImageFilePath, listImageUri);
        }

        // [Edit Profile Sequence] update profile headshot
        if (localHeadshotFileUri != null) {
            // The headshot is stored under userId + ".jpg" in "user_images" at the low compression
            // quality. The call is skipped when no new headshot was picked or after the headshot
            // was removed.
            String serverHeadshotFilePath = userId + ".jpg";
            FirebaseCommunication.uploadCompressedImage(this, localHeadshotFileUri, "user_images", serverHeadshotFilePath, Settings.IMAGE_COMPRESS_QUALITY_LOW, null);
        }

        // Passed to ServerAPI.updateProfile as its completion action. It optionally updates the
        // Auth profile and then shows the summary dialog.
        Runnable resultAction = new Runnable() {  // call updateFirebaseUser to update Firebase display name and display photo URI & the result summary dialog
            @Override
            public void run() {
                Runnable uiAction = new Runnable() {
                    @Override
                    public void run() {
                        // Clearing the flag here, after the server call completes, is what allows
                        // Preview to open the profile.
                        isProfileChanged = false;
                        String title;
                        String message;
                        // The dialog text depends on the completeness computed by the last
                        // updateUserProfile call, so it tells the user whether they can now
                        // interact with others.
                        if (user.isUserIsComplete()) {
                            title = getString(R.string.congratulations);
                            message = getString(R.string.your_profile_is_complete_you_are_now_able_to_interact_with_other_users);
                        } else {
                            title = getString(R.string.incomplete_profile);
                            message = getString(R.string.your_profile_is_saved_but_you_must_complete_your_profile_in_order_to_interact_with_other_users);
                        }

                        // The loader is hidden only when the dialog is dismissed, so it covers the
                        // screen while the dialog is showing.
                        Runnable dialogDismissalAction = new Runnable() {
                            @Override
                            public void run() {
                                pbLoading.setVisibility(View.GONE);
                            }
                        };
                        DialogUtil.showDialogOK(EditProfileActivity.this, title, message, dialogDismissalAction);
                    }
                };

                // The Auth profile is updated only when the name or headshot changed and the
                // edited id is the signed-in user's. An admin editing another user skips it.
                // uiAction is handed to updateFirebaseUser to run afterwards.
                if (firebaseUserChanged && (userId.equals(FirebaseCommunication.getCurrentUserId()))) {
                    FirebaseCommunication.updateFirebaseUser(EditProfileActivity.this, user.getUserId(), user.getUserName(), localHeadshotFileUri, uiAction);
                } else { // if Firebase user was not changed (e.g. display name or headshot) just run the UI action immediately without updating the Firebase user profile
                    uiAction.run();
                }
            }
        };

        user.setUserIsDisabled(false); // if save the profile again automatically enable it right away
        ServerAPI.updateProfile(this, user, false, pbLoading, resultAction); // update the profile on the server, then run resultAction
    }

    /**
     * Finds the slot by comparing the clicked view against each remove button by identity. The
     * matching index is then passed to removeImage.
     */
    private View.OnClickListener oclRemoveImage = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // iterate through remove buttons to get the position of the clicked button
            for (int i = 0; i < ivRemoveImages.size(); i++) {
                if (view == ivRemoveImages.get(i)) {
                    removeImage(i);
                }
            }
        }
    };

    /**
     * Removes the entry at the given position and shifts the later entries down one slot.
     * Positions past the end of the list are ignored. Example: with 3 images, removing index 0
     * moves entries 1 and 2 into slots 0 and 1, and slot 2 turns back into a plus button.
     */
    private void removeImage(int position) {
        if (listImageFilePath != null && position < listImageFilePath.size()) {
            isProfileChanged = true;
            listImageFilePath.remove(position);

            // reload images starting from the position from which the image was removed
            for (int i = position; i < ivProfileImages.size(); i++) {
                ImageView ivProfileImage = ivProfileImages.get(i);
                if (i < listImageFilePath.size()) {
                    ImageFilePath info = listImageFilePath.get(i);
                    if (info.isUploaded) {
                        // Already-uploaded images are reloaded by server name from
                        // "user_profile_images"; pending ones are redrawn from their local Uri.
                        String serverFilePath = listImageFilePath.get(i).serverFilePath;
                        ivRemoveImages.get(i).setVisibility(View.VISIBLE);
                        FirebaseCommunication.loadGlideImage(this, ivProfileImage, serverFilePath, "user_profile_images", R.drawable.ic_image, false);
                    } else { // remain image not uploaded yet to display with local Uri
                        ivProfileImage.setImageURI(info.localFileUri);
                    }

                    ivProfileImage.setOnClickListener(null); // do nothing when clicked
                    ivProfileImage.setVisibility(View.VISIBLE);
                } else { // reset image to plus sign
                    ivProfileImage.setImageResource(R.drawable.ic_plus);
                    ivProfileImage.setOnClickListener(oclProfileImage);
                    ivRemoveImages.get(i).setVisibility(View.GONE);
                }
            }

            // update server's user profile
            setUserImageFiles();
        }
    }

    /**
     * Attached only to empty slots showing the plus sign. It confirms the real-photo notice before
     * opening the gallery picker.
     */
    private View.OnClickListener oclProfileImage = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            Runnable onConfirm = new Runnable() {  // pick image if the confirmation dialog is accepted
                @Override
                public void run() {
                    pickImage();
                }
            };
            String title = getString(R.string.notice_on_profile_photos);
            String message = getString(R.string.please_use_a_real_photo_of_yourself_or_your_profile_may_be_disabled_without_advance_warning);
            DialogUtil.showDialogConfirmCancel(EditProfileActivity.this, title, message, onConfirm);
        }
    };

    /**
     * One profile image slot's state. serverFilePath is its name under "user_profile_images".
     * localFileUri is null for entries loaded from the server. isUploaded selects a server load or
     * a local Uri when drawing and decides whether saving uploads the image.
     */
    private class ImageFilePath {
        String serverFilePath;
        Uri localFileUri;
        boolean isUploaded;

        public ImageFilePath(String serverFilePath, Uri localFileUri, boolean isUploaded) {
            this.serverFilePath = serverFilePath;
            this.localFileUri = localFileUri;
            this.isUploaded = isUploaded;
        }
    }

    /**
     * Opens a GET_CONTENT chooser for any image type with multiple selection allowed. It launches
     * only when a User with a non-empty id is loaded; otherwise it shows an error popup.
     */
    private void pickImage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU || ActivityCompat.checkSelfPermission(EditProfileActivity.this,
                Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)  {

            Intent options = new Intent();
            options.setType("image/*");
            options.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true); // add boolean extra *EXTRA_ALLOW_MULTIPLE* to allow multiple photos
            options.setAction(Intent.ACTION_GET_CONTENT);

            if (user == null || user.getUserId() == null || user.getUserId().isEmpty()) {
                DialogUtil.errorPopup(this, getString(R.string.user_data_lost), getString(R.string.your_device_may_be_running_low_in_memory_please_try_again_or_contact_the_developer_to_troubleshoot), true);

            } else {
                arlPickProfileImages.launch(options);
            }
        } else {
            // Records that a granted permission should resume the gallery picker rather than the
            // headshot picker.
            isPickingHeadshot = false;
            arlRequestPermission.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    /**
     * Copies the server names from listImageFilePath into the User in slot order. The completeness
     * set here is provisional, because updateUserProfile recomputes it from every field and
     * overwrites it at the end.
     */
    private void setUserImageFiles() {
        List<String> imageFiles = new ArrayList<>();
        if (user == null) {
            DialogUtil.errorPopup(this, getString(R.string.user_data_lost), getString(R.string.your_device_may_be_running_low_in_memory_please_try_again_or_contact_the_developer_to_troubleshoot), true);
        } else {
            if (listImageFilePath == null || listImageFilePath.size() == 0) {
                user.setUserIsComplete(false);
            } else {
                user.setUserIsComplete(true);
                for (ImageFilePath info : listImageFilePath) {
                    imageFiles.add(info.serverFilePath);
                }
            }
            // An empty list, not null, is stored when there are no images, and updateUserProfile
            // treats that as incomplete photos.
            user.setUserImageFiles(imageFiles);
            updateUserProfile();
        }
    }

    /**
     * Redraws every field from the User and recomputes completeness. Headshot, age, location,
     * intro, gender preference, relationship type and at least one image are required. Teach and
     * learn codes, mood and gender only change what is displayed and never make the profile
     * incomplete.
     */
    private void updateUserProfile() {
        if (user == null) {
            DialogUtil.errorPopup(this, getString(R.string.server_error), getString(R.string.failed_to_retrieve_user_data_from_server), true);

        } else {
            // display headshot and info
            String userId = "";
            if (user.getUserId() != null) {
                userId = user.getUserId();
            }
            String userName = "";
            if (user.getUserName() != null) {
                userName = user.getUserName();
            }
            boolean isComplete = true; // maintain a flag to check everything and see if there is something incomplete
            // A non-empty userPhoto wins over the stored value. This keeps a freshly picked local
            // headshot on screen instead of replacing it with a server load.
            if (userPhoto != null && !userPhoto.isEmpty()) {
                tvIncompleteHeadshot.setVisibility(View.GONE);
            } else if (user.getUserPhoto() == null || user.getUserPhoto().isEmpty()) {
                isComplete = false;
                tvIncompleteHeadshot.setVisibility(View.VISIBLE);
                tvIncompleteHeadshot.setOnClickListener(oclAddHeadshot);
                ivHeadshot.setImageResource(R.drawable.default_user);
                ivHeadshot.setOnClickListener(oclAddHeadshot);
            } else { // headshot stored on the server
                tvIncompleteHeadshot.setVisibility(View.GONE);
                userPhoto = user.getUserPhoto();
                ivRemoveHeadshot.setVisibility(View.VISIBLE);
                ivHeadshot.setOnClickListener(null);
                FirebaseCommunication.loadGlideImage(this, ivHeadshot, userPhoto, "user_images", R.drawable.default_user, false);
            }
            String userMood = getString(R.string.default_mood);
            if (user.getUserMood() != null && !user.getUserMood().isEmpty()) {
                userMood = user.getUserMood();
            }
            String userGender = getString(R.string.not_entered);
            // The raw gender counts as entered only if it translates to a non-empty label;
            // otherwise "not entered" is shown.
            if (user.getUserGender() != null && !user.getUserGender().isEmpty() &&
                    !(Utilities.getTranslatedGender(this, user.getUserGender()).isEmpty())) {
                userGender = Utilities.getTranslatedGender(this, user.getUserGender());
            }
            // An age of 0 stands for "no birth date" below. A computed age of 0 from a real date
            // would also be shown as incomplete.
            int age = 0;
            if (user.getUserBirthDate() != null) {
                age = Utilities.getAge(user.getUserBirthDate());
            }
            String userLocation = getString(R.string.not_entered);
            if (user.getUserLocationCode() != null && !user.getUserLocationCode().isEmpty()) {
                userLocation = Utilities.getCountryDisplayName(this, user.getUserLocationCode());
            }
            // Connected location is computed every time but written to its view only for admins,
            // whose row is made visible in onCreate.
            String connectedLocation = getString(R.string.unknown_location);
            if (user.getUserConnectedLocationCode() != null && !user.getUserConnectedLocationCode().isEmpty()) {
                connectedLocation = Utilities.getCountryDisplayName(this, user.getUserConnectedLocationCode());
            }
            String userIntroduction = getString(R.string.not_entered);
            if (user.getUserIntro() != null && !user.getUserIntro().isEmpty()) {
                userIntroduction = user.getUserIntro();
            }
            String interestedIn = getString(R.string.not_entered);
            if (user.getUserGenderPreference() != null && user.getUserGenderPreference().size() != 0) {
                interestedIn = Utilities.listToStringLine(Utilities.getTranslatedGenderPrefList(this, user.getUserGenderPreference()));
            }
            String lookingFor = getString(R.string.not_entered);
            if (user.getUserRelationshipType() != null && user.getUserRelationshipType().size() != 0) {
                lookingFor = Utilities.listToStringLine(Utilities.getTranslatedRelPrefList(this, user.getUserRelationshipType()));
            }

            // build Main Info buttons
            if (age == 0) {    // handle if age is not displaying or zero; means no birthday date chosen
                isComplete = false; // there exists something incomplete about user profile
                tvIncompleteAge.setVisibility(View.VISIBLE);
            } else {
                tvIncompleteAge.setVisibility(View.GONE);
            }
            if (user.getUserLocationCode() == null || user.getUserLocationCode().isEmpty()) {
                isComplete = false; // there exists something incomplete about user profile
                tvIncompleteLocation.setVisibility(View.VISIBLE);
            } else {
                tvIncompleteLocation.setVisibility(View.GONE);
            }
            if (user.getUserIntro() == null || user.getUserIntro().isEmpty()) {
                isComplete = false;
                tvIncompleteIntro.setVisibility(View.VISIBLE);
            } else {
                tvIncompleteIntro.setVisibility(View.GONE);
            }

            if (user.getUserGenderPreference() == null || user.getUserGenderPreference().size() == 0) {
                isComplete = false;
                tvIncompleteInterestedIn.setVisibility(View.VISIBLE);
            } else {
                tvIncompleteInterestedIn.setVisibility(View.GONE);
            }

            if (user.getUserRelationshipType() == null || user.getUserRelationshipType().size() == 0) {
                isComplete = false;
                tvIncompleteLookingFor.setVisibility(View.VISIBLE);
            } else {
                tvIncompleteLookingFor.setVisibility(View.GONE);
            }

            // build Languages cards
            if (user.getUserTeachCodes() == null || user.getUserTeachCodes().size() == 0) {
                tvIncompleteTeaches.setVisibility(View.VISIBLE);
                tvTeaches.setText(getString(R.string.not_entered));
            } else {
                tvIncompleteTeaches.setVisibility(View.GONE);
                Utilities.sortCountryCodesAndDisplay(this, user.getUserTeachCodes(), true, tvTeaches, getString(R.string.not_entered));
            }

            if (user.getUserLearnCodes() == null || user.getUserLearnCodes().size() == 0) {
                tvIncompleteLearns.setVisibility(View.VISIBLE);
                tvLearns.setText(getString(R.string.not_entered));
            } else {
                tvIncompleteLearns.setVisibility(View.GONE);
                Utilities.sortCountryCodesAndDisplay(this, user.getUserLearnCodes(), true, tvLearns, getString(R.string.not_entered));
            }

            // load images from user userImageFiles, enter server file paths into listImageFilePath list
            List<String> userImageFiles = user.getUserImageFiles();
            if (userImageFiles == null || userImageFiles.size() == 0) {
                isComplete = false;
                tvIncompletePhotos.setVisibility(View.VISIBLE);
            } else {
                tvIncompletePhotos.setVisibility(View.GONE);
                // Seeds listImageFilePath from the server names only while it is empty. Once
                // images have been picked or loaded, later redraws keep the local list, including
                // its pending entries, instead of replacing it.
                if (listImageFilePath == null || listImageFilePath.size() <= 0) {
                    listImageFilePath = new ArrayList<>();
                    for (String filePath : userImageFiles) {
                        listImageFilePath.add(new ImageFilePath(filePath, null, true));
                    }
                }
            }
            // Draws every slot from listImageFilePath, so the photo gallery matches the list after
            // each redraw.
            loadImages();
            // display info card text
            tvUserName.setText(userName);
            tvUserOneLine.setText(userMood);
            tvUserId.setText(userId);
            tvGender.setText(userGender);
            tvAge.setText(String.valueOf(age));
            tvLocation.setText(userLocation);
            if (AuthenticationUtil.isAdmin(this)) {
                tvConnectedLocation.setText(connectedLocation);
            }
            tvIntro.setText(userIntroduction);
            tvInterestedIn.setText(interestedIn);
            tvLookingFor.setText(lookingFor);

            // Writes the final flag back to the User. This overrides whatever setUserImageFiles or
            // oclRemoveHeadshot set just before calling here.
            user.setUserIsComplete(isComplete);
        }
    }


    /**
     * Slots with an entry show their image and remove button and ignore taps. The remaining slots
     * return to the plus sign with the picker listener and hide their remove buttons.
     */
    private void loadImages() {
        for (int i = 0; i < ivProfileImages.size(); i++) {
            ImageView ivProfileImage = ivProfileImages.get(i);
            if (i < listImageFilePath.size() && i < ivRemoveImages.size()) {
                String serverFilePath = listImageFilePath.get(i).serverFilePath;
                boolean isUploaded = listImageFilePath.get(i).isUploaded;
                Uri localFileUri = listImageFilePath.get(i).localFileUri;

                ivProfileImage.setOnClickListener(null); // do nothing when click to open file explorer
                ivRemoveImages.get(i).setVisibility(View.VISIBLE);

                if (isUploaded) {
                    FirebaseCommunication.loadGlideImage(this, ivProfileImage, serverFilePath, "user_profile_images", R.drawable.ic_image,true);
                } else { // remain image not uploaded yet to display with local Uri
                    ivProfileImage.setImageURI(localFileUri);
                }
            } else { // reset image to plus sign
                ivProfileImage.setOnClickListener(oclProfileImage);
                try {
                    // Clears any pending Glide request for the view so a late server image cannot
                    // overwrite the plus sign. Glide.with throws on a destroyed activity, so the
                    // catch logs the failure instead of crashing the redraw.
                    Glide.with(this).clear(ivProfileImage);
                    ivProfileImage.setImageResource(R.drawable.ic_plus);
                    ivRemoveImages.get(i).setVisibility(View.GONE);
                } catch (Exception e) {
                    Log.e(TAG, "Glide called on destroyed activity");
                }
            }
        }
    }

    @Override
    public void onClick(View view) { // onClick for Edit button
        // Ignores clicks until the User has loaded, because every branch reads the current value
        // from it.
        if (user == null) return; // the profile is still loading
        targetResourceId = view.getId();
        List<String> inputList = new ArrayList<>();

        if (targetResourceId == R.id.ivEditUserName) {
            String title = getString(R.string.edit_your_name);
            String prompt = getString(R.string.enter_name);
            // The current value is passed as the editor's starting input, and the editor returns
            // its result under the same "edit_profile_field_input" key.
            String input = user.getUserName();
            Intent intent = new Intent(EditProfileActivity.this, EditProfileFieldActivity.class);
            intent.putExtra("edit_profile_field_title", title);
            intent.putExtra("edit_profile_field_prompt", prompt);
            intent.putExtra("edit_profile_field_input", input);
            arlEditUserField.launch(intent);

        } else if (targetResourceId == R.id.ivEditUserMood) {
            String title = getString(R.string.edit_one_line_intro);
            String prompt = getString(R.string.enter_one_line_intro);
            String input = user.getUserMood();
            Intent intent = new Intent(EditProfileActivity.this, EditProfileFieldActivity.class);
            intent.putExtra("edit_profile_field_title", title);
            intent.putExtra("edit_profile_field_prompt", prompt);
            intent.putExtra("edit_profile_field_input", input);
            arlEditUserField.launch(intent);

        } else if (targetResourceId == R.id.ivEditGender ||  targetResourceId == R.id.tvIncompleteGender) {
            String title = getString(R.string.edit_your_gender);
            String prompt = getString(R.string.enter_gender);
            String input = user.getUserGender();
            Intent intent = new Intent(EditProfileActivity.this, EditProfileGenderActivity.class);
            intent.putExtra("edit_profile_field_title", title);
            intent.putExtra("edit_profile_field_prompt", prompt);
            intent.putExtra("edit_profile_field_input", input);
            arlEditUserField.launch(intent);

        } else if (targetResourceId == R.id.ivEditAge ||  targetResourceId == R.id.tvIncompleteAge) {
            Intent intent = new Intent(EditProfileActivity.this, EditProfileAgeActivity.class);
            // The birth date is sent as millis only when set; without it the age editor receives
            // no starting value.
            if (user.getUserBirthDate() != null) {
                intent.putExtra("edit_profile_birth_date_millis", user.getUserBirthDate().getTime());
            }
            arlEditUserField.launch(intent);
        } else if (targetResourceId == R.id.ivEditLocation ||  targetResourceId == R.id.tvIncompleteLocation) {
            String title = getString(R.string.edit_your_country);
            String prompt = getString(R.string.enter_country);
            // Location is sent as a one-element list holding the current code, which may be null
            // or empty.
            inputList.add(user.getUserLocationCode());
            Intent intent = new Intent(EditProfileActivity.this, EditProfileSelectionActivity.class);
            intent.putExtra("edit_profile_field_title", title);
            intent.putExtra("edit_profile_field_prompt", prompt);
            intent.putExtra("edit_profile_field_input_format", EDIT_PROFILE_FIELD_INPUT_FORMAT_LOCATION);
            intent.putStringArrayListExtra("edit_profile_field_input_string_array", (ArrayList) inputList);
            arlEditUserField.launch(intent);
        } else if (targetResourceId == R.id.ivEditConnectedLocation) {
            // This branch is reachable only through the connected-location row, which onCreate
            // shows only to admins.
            String title = "Edit user's connected location";
            String prompt = getString(R.string.enter_country);
            inputList.add(user.getUserConnectedLocationCode());
            Intent intent = new Intent(EditProfileActivity.this, EditProfileSelectionActivity.class);
            intent.putExtra("edit_profile_field_title", title);
            intent.putExtra("edit_profile_field_prompt", prompt);
            intent.putExtra("edit_profile_field_input_format", EDIT_PROFILE_FIELD_INPUT_FORMAT_LOCATION);
            intent.putStringArrayListExtra("edit_profile_field_input_string_array",
                    (ArrayList) inputList);
            arlEditUserField.launch(intent);

        } else if (targetResourceId == R.id.ivEditUserIntro ||  targetResourceId == R.id.tvIncompleteIntro) {
            String input = user.getUserIntro();
            Intent intent = new Intent(EditProfileActivity.this, EditProfileIntroActivity.class);
            intent.putExtra("edit_profile_intro", input);
            arlEditUserField.launch(intent);

        } else if (targetResourceId == R.id.ivEditInterestedIn ||  targetResourceId == R.id.tvIncompleteInterestedIn) {
            String title = getString(R.string.are_you_interested_in_men_or_women);
            // List fields are passed to the checkbox and selection editors as the User's own
            // lists, and the result comes back under "edit_profile_field_input_list".
            inputList = user.getUserGenderPreference();
            Intent intent = new Intent(EditProfileActivity.this, EditProfileCheckboxActivity.class);
            intent.putExtra("edit_profile_field_title", title);
            intent.putExtra("edit_profile_field_input_format", EDIT_PROFILE_FIELD_INPUT_FORMAT_GENDER_PREFERENCE);
            intent.putStringArrayListExtra("edit_profile_field_input_string_array", (ArrayList) inputList);
            arlEditUserField.launch(intent);

        } else if (targetResourceId == R.id.ivEditLookingFor ||  targetResourceId == R.id.tvIncompleteLookingFor) {
            String title = getString(R.string.what_kind_of_relationship_are_you_looking_for);
            inputList = user.getUserRelationshipType();
            Intent intent = new Intent(EditProfileActivity.this, EditProfileCheckboxActivity.class);
            intent.putExtra("edit_profile_field_title", title);
            intent.putExtra("edit_profile_field_input_format", EDIT_PROFILE_FIELD_INPUT_FORMAT_RELATIONSHIP_TYPE);
            intent.putStringArrayListExtra("edit_profile_field_input_string_array", (ArrayList) inputList);
            arlEditUserField.launch(intent);

        } else if (targetResourceId == R.id.ivEditTeaches ||  targetResourceId == R.id.tvIncompleteTeaches) {
            String title = getString(R.string.what_languages_can_you_teach);
            String prompt = getString(R.string.enter_languages);
            inputList = user.getUserTeachCodes();
            Intent intent = new Intent(EditProfileActivity.this, EditProfileSelectionActivity.class);
            intent.putExtra("edit_profile_field_title", title);
            intent.putExtra("edit_profile_field_prompt", prompt);
            intent.putExtra("edit_profile_field_input_format", EDIT_PROFILE_FIELD_INPUT_FORMAT_LANGUAGES);
            intent.putStringArrayListExtra("edit_profile_field_input_string_array", (ArrayList) inputList);
            arlEditUserField.launch(intent);

        } else if (targetResourceId == R.id.ivEditLearns ||  targetResourceId == R.id.tvIncompleteLearns) {
            String title = getString(R.string.what_languages_do_you_want_to_learn);
            String prompt = getString(R.string.enter_languages);
            inputList = user.getUserLearnCodes();
            Intent intent = new Intent(EditProfileActivity.this, EditProfileSelectionActivity.class);
            intent.putExtra("edit_profile_field_title", title);
            intent.putExtra("edit_profile_field_prompt", prompt);
            intent.putExtra("edit_profile_field_input_format", EDIT_PROFILE_FIELD_INPUT_FORMAT_LANGUAGES);
            intent.putStringArrayListExtra("edit_profile_field_input_string_array", (ArrayList) inputList);
            arlEditUserField.launch(intent);
        }
    }
}

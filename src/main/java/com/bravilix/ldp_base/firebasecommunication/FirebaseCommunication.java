/*
 * Static helpers wrap Firebase Storage, Firestore, Realtime Database, Auth and Messaging for the
 * app. They load and upload images, read the signed-in user, gate actions on block and blacklist
 * checks, build the profile search query and fill views with a user's basics. The network calls
 * are asynchronous: results arrive in listeners that update views, show a toast or run a
 * caller-supplied Runnable, so follow-up work belongs in that Runnable rather than after the call
 * returns. Several methods hide a caller's loading view on some of their paths. Storage folders
 * come from StoragePaths and Realtime Database nodes from NodeNames.
 */
package com.bravilix.ldp_base.firebasecommunication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.swiperefreshlayout.widget.CircularProgressDrawable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.Timestamp;
import com.google.firebase.auth.AuthCredential;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FacebookAuthProvider;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.google.firebase.auth.GoogleAuthProvider;
import com.google.firebase.auth.UserProfileChangeRequest;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;
import com.google.firebase.firestore.CollectionReference;
import com.google.firebase.firestore.DocumentSnapshot;
import com.google.firebase.firestore.FirebaseFirestore;
import com.google.firebase.firestore.Query;
import com.google.firebase.messaging.FirebaseMessaging;
import com.google.firebase.storage.FirebaseStorage;
import com.google.firebase.storage.StorageReference;
import com.google.firebase.storage.UploadTask;
import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.constants.Settings;
import com.bravilix.ldp_base.nodejscomm.ServerAPI;
import com.bravilix.ldp_base.objects.User;
import com.bravilix.ldp_base.util.AuthenticationUtil;
import com.bravilix.ldp_base.util.DialogUtil;
import com.bravilix.ldp_base.util.FileUtil;
import com.bravilix.ldp_base.util.SharedPrefUtil;
import com.bravilix.ldp_base.util.Utilities;

import id.zelory.compressor.Compressor;

import java.io.File;
import java.util.Date;
import java.util.List;

public class FirebaseCommunication
{
    private static final String TAG = "FirebaseCommunication";

    /**
     * Messages live in a Messages subcollection under the chat document. Random chats and regular
     * conversations use separate top-level collections, so the same chatId points at a different
     * document depending on isRandomChat.
     */
    public static CollectionReference getMessageCollectionDestination(String chatId, boolean isRandomChat)
    {
        return FirebaseFirestore.getInstance().collection(isRandomChat ? "Random_Chats" : "Conversations").document(chatId).collection("Messages");
    }

    /**
     * Resolves the Storage object folderName/fileName to a download URL and hands that URL to
     * Glide, showing a spinner or the placeholder meanwhile. A null or empty name, a non-Activity
     * context or a destroyed Activity shows the placeholder at once and makes no request.
     */
    public static void loadGlideImage(Context context, ImageView destination, String fileName, String folderName, int placeholderErrorSource, boolean showLoadingAnimation)
    {
        // The view remembers the file it shows now, so a late lookup for an earlier file skips it.
        destination.setTag(fileName);
        if(fileName == null || fileName.isEmpty() || !(context instanceof Activity) || ((Activity) context).isDestroyed())
        {
            destination.setImageResource(placeholderErrorSource);
            return;
        }
        // Cancels any earlier Glide request on this view, so a late result for a previous file
        // cannot overwrite the new one, for example in a recycled list row.
        Glide.with(context).clear(destination);
        // Clears the image the view held before, so nothing stale is visible while the spinner or
        // placeholder is set.
        destination.setImageURI(null);

        CircularProgressDrawable circularProgressDrawable = null;
        if(showLoadingAnimation)
        {
            circularProgressDrawable = new CircularProgressDrawable(context);
            circularProgressDrawable.setColorSchemeColors(ContextCompat.getColor(context, R.color.gray_7), ContextCompat.getColor(context, R.color.gray_4));
            circularProgressDrawable.setCenterRadius(30f);
            circularProgressDrawable.setStrokeWidth(8f);
            circularProgressDrawable.start();
            destination.setImageDrawable(circularProgressDrawable);
        }
        else
            destination.setImageResource(placeholderErrorSource);
        // An effectively final copy is needed so the anonymous listeners below can capture it.
        CircularProgressDrawable finalCircularProgressDrawable = circularProgressDrawable;
        FirebaseStorage.getInstance().getReference().child(folderName).child(fileName).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri)
            {
                // Looking up the download URL is a network round trip, so the Activity may have
                // been destroyed, or the view given another file, by now. Both are checked again
                // before Glide is used.
                if(fileName.equals(destination.getTag()) && context instanceof Activity && !((Activity) context).isDestroyed())
                {
                    if(showLoadingAnimation)
                    {
                        // DiskCacheStrategy.DATA stores the downloaded source data on disk, so a
                        // later load of the same URL can skip the network.
                        Glide.with(context)
                                .load(uri)
                                .placeholder(finalCircularProgressDrawable)
                                .error(placeholderErrorSource)
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                .into(destination);
                    }
                    else
                    {
                        Glide.with(context)
                                .load(uri)
                                .placeholder(placeholderErrorSource)
                                .error(placeholderErrorSource)
                                .diskCacheStrategy(DiskCacheStrategy.DATA)
                                .into(destination);
                    }
                }
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e)
            {
                // A missing file or a failed lookup stops the spinner and shows the error image.
                if(finalCircularProgressDrawable != null)
                    finalCircularProgressDrawable.stop();
                // The view is reset only if it still belongs to this file. The Activity is not
                // checked here because setImageResource does not go through Glide.
                if(fileName.equals(destination.getTag()))
                    destination.setImageResource(placeholderErrorSource);
            }
        });
    }

    /**
     * The same instant as getFirebaseDate, in epoch milliseconds.
     */
    public static long getFirebaseTime()
    {
        return getFirebaseDate().getTime();
    }

    public static Date getFirebaseDate()
    {
        // Timestamp.now() reads the device clock, so this is local time and not a server time.
        return Timestamp.now().toDate();
    }

    /**
     * Copies the content behind imageUri to a File through FileUtil, compresses it with Compressor
     * at compressQuality and returns a file Uri. On any exception it shows a toast and returns the
     * original Uri, so an upload can still go ahead uncompressed.
     */
    public static Uri compressImageFromUri(Context context, Uri imageUri, int compressQuality)
    {
        try
        {
            File actual = FileUtil.from(context, imageUri);
            File file = new Compressor(context).setQuality(compressQuality).compressToFile(actual);
            return Uri.fromFile(file);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(context, context.getString(R.string.failed_to_compress_image_prompt, e.getMessage()), Toast.LENGTH_LONG).show();
            return imageUri;
        }
    }

    public static void uploadCompressedImage(Context context, Uri imageUri, String folderName, String fileLabel, int compressQuality, Runnable uploadCompleted)
    {
        // The object path is folderName/fileLabel, and putFile replaces any object already at that
        // path.
        StorageReference storageReference = FirebaseStorage.getInstance().getReference().child(folderName + "/" + fileLabel);
        // Compression runs on the calling thread before the upload starts.
        Uri compressedUri = FirebaseCommunication.compressImageFromUri(context, imageUri, compressQuality);
        storageReference.putFile(compressedUri).addOnCompleteListener(new OnCompleteListener<UploadTask.TaskSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<UploadTask.TaskSnapshot> task)
            {
                // uploadCompleted may be null and runs only on success. A failure only shows a
                // toast.
                if(task.isSuccessful()) //upload image successful
                {
                    if(uploadCompleted != null)
                        uploadCompleted.run();
                }
                else //failed to upload image
                    Toast.makeText(context, context.getString(R.string.failed_to_upload_image_prompt, task.getException()), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Pairs names and Uris by index, so names[i] is uploaded from imageUris[i]. The loop is
     * bounded by names, so imageUris needs at least as many entries. All uploads start without
     * waiting for one another, and none reports completion to the caller.
     */
    public static void uploadProfileImages(Context context, List<String> names, List<Uri> imageUris)
    {
        if(imageUris == null || imageUris.size() == 0)
            return;
        for(int imageCount = 0; imageCount < names.size(); imageCount++)
        {
            String imageName = names.get(imageCount);
            Uri image = imageUris.get(imageCount);
            uploadCompressedImage(context, image, StoragePaths.USER_PROFILE_IMAGES_FOLDER, imageName, Settings.IMAGE_COMPRESS_QUALITY_HIGH, null);
        }
    }

    /**
     * Sets the display name and photo of the signed-in Auth user. A signed-in user and a non-null
     * updateCompleted are needed, since both are dereferenced. updateCompleted runs only after the
     * profile update succeeds.
     */
    public static void updateFirebaseUser(Context context, String userEmail, String userName, Uri userPhoto, Runnable updateCompleted)
    {
        FirebaseUser firebaseUser = FirebaseAuth.getInstance().getCurrentUser();
        UserProfileChangeRequest profileUpdates = new UserProfileChangeRequest.Builder().setDisplayName(userName).setPhotoUri(userPhoto).build();
        firebaseUser.updateProfile(profileUpdates).addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task)
            {
                if(task.isSuccessful())
                {
                    updateCompleted.run();
                }
                else
                {
                    Toast.makeText(context, context.getString(R.string.failed_to_update_firebase_user, task.getException()), Toast.LENGTH_SHORT).show();
                }
            }
        });
    }

    /**
     * Admins skip the check: the runnable runs and the loading view is hidden. Otherwise one read
     * of Blocks/userToCheck/currentUserId decides the outcome, and any non-null value there shows
     * the blocked dialog. When not blocked, the runnable runs but pbLoading is left visible, so
     * hiding it is up to the runnable. A cancelled read runs neither and hides the loading view.
     */
    public static void runIfNotBlocked(Context context, String userToCheck, Runnable runnable, View pbLoading)
    {
        String currentUserId = getCurrentUserId();
        if(AuthenticationUtil.isAdmin(context))
        {
            runnable.run();
            pbLoading.setVisibility(View.GONE);
            return;
        }
        FirebaseDatabase.getInstance().getReference(NodeNames.BLOCKS).child(userToCheck).child(currentUserId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot)
            {
                if(snapshot != null && snapshot.exists() && snapshot.getValue() != null)
                {
                    String title = context.getString(R.string.blocked);
                    String message = context.getString(R.string.you_have_been_blocked_by_this_user);
                    DialogUtil.errorPopup(context, title, message, false);
                    pbLoading.setVisibility(View.GONE);
                }
                else
                {
                    runnable.run();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error)
            {
                Toast.makeText(context, context.getString(R.string.failed_to_check_blocked_status_prompt) + error.getMessage(), Toast.LENGTH_LONG).show();
                pbLoading.setVisibility(View.GONE);
            }
        });
    }

    /**
     * One read of Blacklisted_Ad_Ids/adId: a non-null value shows the blacklist dialog and the
     * runnable does not run. A failed read is only logged, and the runnable still runs, so a
     * database error does not stop the caller.
     */
    public static void runIfNotBlacklisted(Context context, String adId, Runnable runnable, View pbLoading)
    {
        FirebaseDatabase.getInstance().getReference(NodeNames.BLACKLISTED_AD_IDS).child(adId).addListenerForSingleValueEvent(new ValueEventListener() {
            @Override
            public void onDataChange(@NonNull DataSnapshot snapshot)
            {
                if(snapshot != null && snapshot.exists() && snapshot.getValue() != null)
                {
                    String title = context.getString(R.string.blacklisted);
                    String message = context.getString(R.string.this_device_has_been_blacklisted_as_a_malicious_user_please_contact_the_developer_if_you_wish_to_file_a_dispute);
                    DialogUtil.errorPopup(context, title, message, true);
                    // The snapshot key is the adId that was looked up.
                    Log.e(TAG, "Blacklisted device token: " + snapshot.getKey());
                }
                else
                {
                    runnable.run();
                }
            }

            @Override
            public void onCancelled(@NonNull DatabaseError error)
            {
                Log.i(TAG, "Failed to fetch advertising ID (adId) : " + error.getMessage());
                runnable.run();
            }
        });
    }

    public static String getCurrentUserId()
    {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Anonymous users count as signed out and get an empty id.
        return (user == null || user.isAnonymous()) ? "" : user.getUid();
    }

    public static String getCurrentUserName(Context context)
    {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Signed-out and anonymous users get the localized undefined text instead of a display
        // name.
        return (user == null || user.isAnonymous()) ? context.getString(R.string.undefined_value) : user.getDisplayName();
    }

    public static String getCurrentUserEmail(Context context)
    {
        FirebaseUser user = FirebaseAuth.getInstance().getCurrentUser();
        // Signed-out and anonymous users get a fixed placeholder instead of an address.
        return (user == null || user.isAnonymous()) ? "undefined.email@gmail.com" : user.getEmail();
    }

    /**
     * Builds a Firestore query on Users from the viewer's stored preferences. Admins see complete
     * profiles unless they opted to include incomplete ones, filtered by pref_gender only when it
     * equals one of the two gender strings. Other users always see complete profiles only,
     * filtered to the opposite of their own gender; any other stored gender adds no gender filter.
     * Location, age range, ordering and the maxResult cap are added after that.
     */
    public static Query screenedProfileQuery(Context context, int maxResult, String orderByParam, boolean disableLocationFilter)
    {
        // Missing preferences fall back to empty strings, an age range of 0 to 100, and incomplete
        // profiles excluded.
        SharedPreferences sharedPreferences = context.getSharedPreferences(context.getString(R.string.shared_preference_name), Context.MODE_PRIVATE);
        String userGender = sharedPreferences.getString("user_gender", "");
        String prefGender = sharedPreferences.getString("pref_gender", "");
        String prefLocationCode = sharedPreferences.getString("pref_location_code", "");
        int prefLowerAge = sharedPreferences.getInt("pref_age_lower_bound", 0);
        int prefUpperAge = sharedPreferences.getInt("pref_age_upper_bound", 100);
        boolean prefIncludeIncompleteProfiles = sharedPreferences.getBoolean("pref_include_incomplete_profiles", false);

        Query query = FirebaseFirestore.getInstance().collection("Users");

        if(AuthenticationUtil.isAdmin(context))
        {
            if(!prefIncludeIncompleteProfiles) //admins may choose to include incomplete profiles
            {
                query = query.whereEqualTo("userIsComplete", true);
            }

            if(context.getString(R.string.hard_coded_gender_male).equals(prefGender))
            {
                query = query.whereEqualTo("userGender", context.getString(R.string.hard_coded_gender_male));
            }
            else if(context.getString(R.string.hard_coded_gender_female).equals(prefGender))
            {
                query = query.whereEqualTo("userGender", context.getString(R.string.hard_coded_gender_female));
            }
        }
        else //normal users: only complete profiles of the opposite gender
        {
            query = query.whereEqualTo("userIsComplete", true);
            if(context.getString(R.string.hard_coded_gender_male).equals(userGender))
            {
                query = query.whereEqualTo("userGender", context.getString(R.string.hard_coded_gender_female));
            }
            else if(context.getString(R.string.hard_coded_gender_female).equals(userGender))
            {
                query = query.whereEqualTo("userGender", context.getString(R.string.hard_coded_gender_male));
            }
        }

        if(!disableLocationFilter && prefLocationCode != null && !prefLocationCode.isEmpty())
        {
            // The preference is lower-cased before comparison, so it matches only stored codes in
            // lower case.
            query = query.whereEqualTo("userConnectedLocationCode", prefLocationCode.toLowerCase());
        }

        if(orderByParam != null && !orderByParam.isEmpty())
        {
            if(orderByParam.equals("userBirthDate"))
            {
                //birth dates matching the preferred age range: born at most (lower) and less than (upper + 1) years ago
                Date startDate = Utilities.yearsAgo(context, prefLowerAge);
                Date endDate = Utilities.yearsAgo(context,prefUpperAge + 1);
                // With bounds 20 and 30 the filter runs from yearsAgo(31) up to yearsAgo(20), both
                // ends inclusive. The range is added only when ordering by userBirthDate because
                // Firestore requires a range-filtered field to be the first orderBy.
                query = query.whereGreaterThanOrEqualTo("userBirthDate", endDate).whereLessThanOrEqualTo("userBirthDate", startDate);
            }
            query = query.orderBy(orderByParam, Query.Direction.DESCENDING);
        }
        // maxResult caps the page size whatever filters were applied.
        return query.limit(maxResult);
    }

    public static String getPushId()
    {
        return FirebaseFirestore.getInstance().collection("Push_ID").document().getId();
    }

    public static void firebaseAuthWithGoogleOrFacebook(Activity activity, String idToken, Runnable runAfter, View pbLoading, boolean isGoogle)
    {
        // For Google the token is passed as an ID token; for Facebook it is passed as the access
        // token.
        AuthCredential credential = isGoogle ? GoogleAuthProvider.getCredential(idToken, null) : FacebookAuthProvider.getCredential(idToken);
        FirebaseAuth.getInstance().signInWithCredential(credential)
                .addOnCompleteListener(activity, new OnCompleteListener<AuthResult>()
                {
                    @Override
                    public void onComplete(@NonNull Task<AuthResult> task)
                    {
                        if(task.isSuccessful())
                        {
                            // Sign in success
                            Log.d(TAG, "signInWithCredential:success");
                            runAfter.run();
                        }
                        else
                        {
                            // If sign in fails, display a message to the user.
                            Toast.makeText(activity, activity.getString(R.string.failed_to_authenticate_prompt, task.getException()), Toast.LENGTH_SHORT).show();
                            // The Google sign-out runs on a failure from either provider.
                            AuthenticationUtil.logoutGoogle(activity);
                            pbLoading.setVisibility(View.GONE);
                        }
                    }
                });
    }

    /**
     * Reads Users/userId once and maps the document to User, then fills the given views through
     * Utilities. A null or empty id, a failed read, a missing document or a null userId field
     * fills unknown placeholders and runs runOnLoadingErrorOrUnknown if given. For isSelf, a found
     * user is cached in shared preferences. A missing own profile shows a dialog whose action logs
     * out everything, and it also gets the unknown fill.
     */
    public static void fetchUserBasics(Context context, String userId, TextView tvUserName, ImageView ivUserPhoto, int defaultPhotoResource,
                                       TextView tvUserMood, View tvAge, View tvLocation, View tvGender, Runnable runOnLoadingFinished, Runnable runOnLoadingErrorOrUnknown, boolean isSelf)
    {
        Log.e(TAG, "Fetching user basics");
        if(userId == null || userId.isEmpty())
        {
            Utilities.fillUnknownUserBasics(tvUserName, tvUserMood, tvAge, tvLocation, ivUserPhoto);
            if(runOnLoadingErrorOrUnknown != null)
                runOnLoadingErrorOrUnknown.run();
            return;
        }
        FirebaseFirestore.getInstance().collection("Users").document(userId).get().addOnCompleteListener(new OnCompleteListener<DocumentSnapshot>() {
            @Override
            public void onComplete(@NonNull Task<DocumentSnapshot> task)
            {
                Log.e(TAG, "Got task result " + (task.isSuccessful() ? task.getResult() : null));
                // A successful get of a nonexistent document still returns a snapshot; toObject
                // then gives null, which is handled below.
                if(task.isSuccessful() && task.getResult() != null) // (Already checked for null user id above)
                {
                    User user = task.getResult().toObject(User.class);
                    if(isSelf)
                    {
                        if(user != null)
                            new SharedPrefUtil(context).saveSelfUserSimple(user);
                        else
                        {
                            String title = context.getString(R.string.profile_error);
                            String message = context.getString(R.string.failed_to_fetch_user_profile_you_may_be_attempting_to);
                            Runnable defaultErrorRunnable = new Runnable() {
                                @Override
                                public void run()
                                {
                                    AuthenticationUtil.logoutAll(context);
                                }
                            };
                            DialogUtil.errorPopupRunnable(context, title, message, true, defaultErrorRunnable);
                        }
                    }
                    // A document without userId is treated the same as a deleted user.
                    if(user == null || user.getUserId() == null)
                    {
                        Log.e(TAG, "Error loading profile - user may have been deleted");
                        Utilities.fillUnknownUserBasics(tvUserName, tvUserMood, tvAge, tvLocation, ivUserPhoto);
                        if(runOnLoadingErrorOrUnknown != null)
                            runOnLoadingErrorOrUnknown.run();
                    }
                    else
                    {
                        Utilities.fetchUserBasicsWithUser(context, user, tvUserName, ivUserPhoto, defaultPhotoResource, tvUserMood, tvAge, tvLocation, tvGender);
                        if(runOnLoadingFinished != null)
                            runOnLoadingFinished.run();
                    }
                }
                else
                {
                    Log.e(TAG, "Error loading profile : " + task.getException());
                    Utilities.fillUnknownUserBasics(tvUserName, tvUserMood, tvAge, tvLocation, ivUserPhoto);
                    if(runOnLoadingErrorOrUnknown != null)
                        runOnLoadingErrorOrUnknown.run();
                }
            }
        });
    }

    /**
     * Loads the photo URL stored on the Auth profile, not a Storage object. A missing user or
     * photo URL shows the placeholder. A non-Activity context or a destroyed Activity leaves the
     * view unchanged.
     */
    public static void loadCurrentUserPhoto(Context context, ImageView view, int placeholderErrorResource)
    {
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        if(mAuth == null || mAuth.getCurrentUser() == null || mAuth.getCurrentUser().getPhotoUrl() == null)
        {
            view.setImageResource(placeholderErrorResource);
            return;
        }
        FirebaseUser currentUser = mAuth.getCurrentUser();
        if(context instanceof Activity && !((Activity) context).isDestroyed())
        {
            Glide.with(context).load(currentUser.getPhotoUrl()).placeholder(placeholderErrorResource).error(placeholderErrorResource).into(view);
        }
    }

    public static void initializeDeviceToken(Context context)
    {
        // Fetches the FCM registration token and passes it to the server through ServerAPI. A
        // failure is only logged, with no retry.
        FirebaseMessaging.getInstance().getToken().addOnCompleteListener(new OnCompleteListener<String>() {
            @Override
            public void onComplete(@NonNull Task<String> task)
            {
                if (!task.isSuccessful())
                {
                    Log.w(TAG, "Fetching FCM registration token failed", task.getException());
                    return;
                }

                // Get new FCM registration token
                String token = task.getResult();
                Log.d(TAG, "Fetched FCM registration token");
                ServerAPI.updateDeviceToken(context, token);
            }
        });
    }

    /**
     * The loading view is hidden once the URL lookup succeeds or fails.
     */
    public static void getUrlAndShareImage(Context context, String imageId, String folderName, View pbLoading)
    {
        if(pbLoading != null)
            pbLoading.setVisibility(View.VISIBLE);
        // A successful lookup opens the URL in an app chooser for viewing. A failed lookup only
        // hides the loading view and shows no message.
        FirebaseStorage.getInstance().getReference().child(folderName).child(imageId).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri)
            {
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                // setDataAndType sets the MIME type together with the Uri; setType alone would
                // clear the data set by the constructor.
                intent.setDataAndType(uri, "image/jpg");
                context.startActivity(Intent.createChooser(intent, context.getString(R.string.view_with)));
                if(pbLoading != null)
                    pbLoading.setVisibility(View.GONE);
            }
        }).addOnFailureListener(new OnFailureListener() {
            @Override
            public void onFailure(@NonNull Exception e)
            {
                if(pbLoading != null)
                    pbLoading.setVisibility(View.GONE);
            }
        });
    }

    public static void downloadAudio(Context context, String audioFileId, Runnable run, Bundle bundle)
    {
        // The download URL is written into the caller's bundle under bundle_string_uri before run
        // executes, so run can read it from there. Both happen only after a successful lookup.
        FirebaseStorage.getInstance().getReference().child(StoragePaths.MESSAGE_AUDIO_FOLDER).child(audioFileId).getDownloadUrl().addOnSuccessListener(new OnSuccessListener<Uri>() {
            @Override
            public void onSuccess(Uri uri)
            {
                String downloadUri = uri.toString();
                bundle.putString("bundle_string_uri", downloadUri);
                run.run();
            }
        });
    }

}

/*
 * Lets a user pick one gallery image and submit it as a verification request. Tapping the
 * placeholder runs pickImage, which asks for storage read permission before Android 13 and then
 * opens the picker. The chosen URI is kept in localFileUri and shown, and a remove control
 * restores the placeholder. The submit handler builds a VerificationRequest from a new push id and
 * the current user, then hands it and the URI to ServerAPI, whose completion callback shows a
 * toast and finishes with RESULT_OK. Both launchers are registered as field initializers, so they
 * exist before the activity starts.
 */
package com.bravilix.ldp_base.verification;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.exceptionhandler.ExceptionHandler;
import com.bravilix.ldp_base.firebasecommunication.FirebaseCommunication;
import com.bravilix.ldp_base.nodejscomm.ServerAPI;
import com.bravilix.ldp_base.objects.VerificationRequest;
import com.bravilix.ldp_base.util.Utilities;

public class VerificationActivity extends AppCompatActivity {
    //View Objects
    private View pbLoading;
    private ImageView ivPostImage, ivRemoveImage;
    private Button btnSubmit;

    //Variables
    private Uri localFileUri = null;

    //Other Objects
    private View.OnClickListener oclProfileImage = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            pickImage();
        }
    };

    /**
     * Returns to the empty state: clearing localFileUri makes btnSubmitClick refuse to submit, and
     * re-attaching the pick listener lets the user choose again.
     */
    private View.OnClickListener oclRemoveImage = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            ivPostImage.setImageResource(R.drawable.ic_plus);
            ivPostImage.setOnClickListener(oclProfileImage);
            ivRemoveImage.setVisibility(View.GONE);
            localFileUri = null;
        }
    };

    private ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(
            new ActivityResultContracts.RequestPermission(),
            isGranted -> {
                if (isGranted) {
                    pickImage();
                }
            });

    private ActivityResultLauncher<Intent> arlPickImage = registerForActivityResult(new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
        @Override
        public void onActivityResult(ActivityResult result) {
            // A cancelled pick returns a non-OK code and leaves the current image and URI
            // unchanged.
            if (result.getResultCode() == RESULT_OK) {
                // There are no request codes
                Intent data = result.getData();
                localFileUri = data.getData();
                ivPostImage.setImageURI(localFileUri);
                // Removing the listener blocks a second pick while an image is shown, so only the
                // remove control can clear it.
                ivPostImage.setOnClickListener(null);
                ivRemoveImage.setVisibility(View.VISIBLE);
            }
        }
    });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Sets ExceptionHandler as the thread-wide default before the layout is inflated, so
        // errors during setup are caught too.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        setContentView(R.layout.activity_verification);

        //Connect Objects
        pbLoading = findViewById(R.id.pbLoading);
        ivPostImage = findViewById(R.id.ivPostImage);
        ivRemoveImage = findViewById(R.id.ivRemoveImage);
        // No listener is attached to btnSubmit here; btnSubmitClick has the public (View)
        // signature that a layout onClick attribute calls.
        btnSubmit = findViewById(R.id.btnSubmit);

        //Add listeners
        ivPostImage.setOnClickListener(oclProfileImage);
        ivRemoveImage.setOnClickListener(oclRemoveImage);
    }

    /**
     * Opens the picker directly when permission is held or not needed; otherwise it requests
     * permission, and the result callback calls this method again.
     */
    private void pickImage() {
        // From Android 13 the legacy storage permission is never granted, and the picker needs none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Intent intent = new Intent(Intent.ACTION_PICK, android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            arlPickImage.launch(intent);
        }
        else {
            requestPermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    public void btnSubmitClick(View v) {
        // An image is the only required input; without one, a toast is shown and nothing is sent.
        if (localFileUri != null) {
            pbLoading.setVisibility(View.VISIBLE);

            //Create VerificationRequest and send to API
            String verificationId = FirebaseCommunication.getPushId();
            String userId = FirebaseCommunication.getCurrentUserId();
            String username = FirebaseCommunication.getCurrentUserName(this);
            // The same push id is the request id and the base of the uploaded file name, which
            // links the two.
            String fileName = Utilities.getPhotoName(verificationId);

            VerificationRequest verificationRequest = new VerificationRequest(verificationId, userId, username, fileName);
            Runnable doOnCompletion = new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(VerificationActivity.this, R.string.verification_request_successfully_submitted_for_review, Toast.LENGTH_SHORT).show();

                    // The result intent carries no data; the caller learns only that submission
                    // succeeded.
                    Intent returnIntent = new Intent();
                    setResult(RESULT_OK, returnIntent);
                    finish();
                }
            };
            // The loading view and the completion callback go to ServerAPI; this method only makes
            // the loading view visible.
            ServerAPI.sendVerificationRequest(this, verificationRequest, localFileUri, pbLoading, doOnCompletion);
        } else {
            Toast.makeText(this, "Please complete all the required fields and try again", Toast.LENGTH_SHORT).show();
        }
    }
}

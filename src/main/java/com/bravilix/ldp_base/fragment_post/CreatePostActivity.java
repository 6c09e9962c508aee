/*
 * Lets the user compose a post from optional text and an optional gallery image, then submit it.
 * Tapping the image slot runs pickImage, which asks for the storage permission on older Android
 * and then launches the picker. The picked URI is kept in localFileUri, and the remove button
 * clears it. btnSubmitClick requires text or an image, builds a Post with a new push ID and the
 * cached self user, and hands it to ServerAPI.writePost. That call's completion returns RESULT_OK
 * and finishes the activity.
 */
package com.bravilix.ldp_base.fragment_post;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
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
import com.bravilix.ldp_base.objects.Post;
import com.bravilix.ldp_base.objects.UserSimple;
import com.bravilix.ldp_base.util.SharedPrefUtil;
import com.bravilix.ldp_base.util.Utilities;
import com.vanniktech.emoji.EmojiManager;
import com.vanniktech.emoji.google.GoogleEmojiProvider;

public class CreatePostActivity extends AppCompatActivity {

    private EditText etDescription;
    private ImageView ivPostImage, ivRemoveImage;
    private View pbLoading;

    /**
     * Null means no image. This field alone decides whether a photo name is generated and whether
     * a post with empty text is accepted.
     */
    private Uri localFileUri = null;
    private View.OnClickListener oclProfileImage = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            pickImage();
        }
    };
    /**
     * Restores the empty slot: placeholder icon, picker listener reattached (a pick removes it),
     * remove button hidden.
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

    /**
     * Both launchers are registered in field initializers, so before the activity is created, as
     * registerForActivityResult requires. On denial nothing happens; a later tap goes through
     * pickImage again.
     */
    private ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        if (isGranted) {
            // The user allowed the access. Open the file picker.
            pickImage();
        }
    });
    private ActivityResultLauncher<Intent> arlPickImage = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(),
            new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        // With RESULT_OK the picker's Intent carries the chosen image's content
                        // URI as its data.
                        localFileUri = data.getData();

                        ivPostImage.setImageURI(localFileUri);
                        // Removing the click listener stops a second pick while an image is set;
                        // the remove button puts it back.
                        ivPostImage.setOnClickListener(null);
                        ivRemoveImage.setVisibility(View.VISIBLE);
                    }
                }
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Installed before super.onCreate so the provider exists before any emoji views are
        // inflated.
        EmojiManager.install(new GoogleEmojiProvider());

        super.onCreate(savedInstanceState);
        // Replaces the default uncaught exception handler for every thread in the process, not
        // just this activity.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        setContentView(R.layout.activity_create_post);

        pbLoading = findViewById(R.id.pbLoading);
        ivPostImage = findViewById(R.id.ivPostImage);
        ivRemoveImage = findViewById(R.id.ivRemoveImage);
        etDescription = findViewById(R.id.etDescription);

        ivPostImage.setOnClickListener(oclProfileImage);
        ivRemoveImage.setOnClickListener(oclRemoveImage);
    }

    private void pickImage() {
        // From Android 13 the legacy storage permission is never granted, and the picker needs none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) {
            Intent pictureIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            arlPickImage.launch(pictureIntent);
        } else {
            requestPermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    public void btnSubmitClick(View v) {
        String description = etDescription.getText().toString().trim();

        // After trim() description cannot be null. The post is refused only when the text is empty
        // and no image is picked; for example, "   " with no image is refused.
        if (localFileUri == null && (description == null || description.isEmpty())) {
            Toast.makeText(this, "You must upload a photo or enter a text", Toast.LENGTH_SHORT).show();
            return;
        }

        // This method never hides the spinner again; it is handed to writePost with the post.
        pbLoading.setVisibility(View.VISIBLE);
        // The push ID becomes the post ID and also seeds the photo name, so the image and the post
        // share one ID.
        String postId = FirebaseCommunication.getPushId();
        String photoName = (localFileUri != null) ? Utilities.getPhotoName(postId) : "";

        Runnable onComplete = new Runnable() {
            @Override
            public void run() {
                Toast.makeText(CreatePostActivity.this, "You have successfully uploaded this post", Toast.LENGTH_SHORT).show();
                Intent data = new Intent();
                // A launching screen such as PostFragment reloads its list when it receives
                // RESULT_OK.
                setResult(RESULT_OK, data);
                finish();
            }
        };

        SharedPrefUtil sharedPrefUtil = new SharedPrefUtil(this);
        // Author details come from the locally cached self user.
        UserSimple selfSimple = sharedPrefUtil.loadSelfUserSimple();

        Post p = new Post(postId, photoName, description,
                FirebaseCommunication.getCurrentUserId(), selfSimple);

        ServerAPI.writePost(this, p, localFileUri, pbLoading, onComplete);
    }
}

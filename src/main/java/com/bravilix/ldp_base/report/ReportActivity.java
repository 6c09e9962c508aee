/*
 * Collects a user's report: a required abuse category, a required image and an optional
 * description, along with an object type and id taken from intent extras. The picked image URI is
 * held in localFileUri and the spinner selection in category. Submit checks that both are set,
 * then builds a Report under a new push id with a photo name derived from that id and passes it,
 * together with the URI, to the server. The server's success callback returns RESULT_OK and closes
 * the screen. Before Android 13, image picking first checks the storage permission and comes back
 * into pickImage once it is granted.
 */
package com.bravilix.ldp_base.report;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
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
import com.bravilix.ldp_base.objects.Report;
import com.bravilix.ldp_base.util.ListOptions;
import com.bravilix.ldp_base.util.Utilities;

import java.util.List;

public class ReportActivity extends AppCompatActivity {
    /**
     * Null means no image is chosen. It is set by the picker result, cleared by the remove button,
     * and submit requires it.
     */
    private Uri localFileUri = null;
    /**
     * Stays "" until a real option is selected; the blank first option also yields "", which makes
     * submit fail validation.
     */
    private String category = "";
    private String reportObjectType = "";
    private String reportObjectId = "";

    private ImageView ivPostImage, ivRemoveImage;
    private EditText etDescription;
    private Button btnSubmit;
    private Spinner spinnerCategories;
    private TextView tvReportObjectId, tvReportObjectType;
    private View pbLoading;

    /**
     * Attached to the image view only while no image is chosen.
     */
    private View.OnClickListener oclProfileImage = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            pickImage();
        }
    };
    /**
     * Restores the plus icon and the pick listener and drops the URI, so submit fails until a new
     * image is picked.
     */
    private View.OnClickListener oclRemoveImage = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ivPostImage.setImageResource(R.drawable.ic_plus);
            ivPostImage.setOnClickListener(oclProfileImage);
            ivRemoveImage.setVisibility(View.GONE);
            localFileUri = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The default handler applies to every thread in the process, not just this screen.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

        setContentView(R.layout.activity_report);

        // The type must be non-null and non-empty, the id only non-null; a missing extra gives ""
        // in both cases.
        reportObjectType = (getIntent().hasExtra("report_object_type")
                && getIntent().getStringExtra("report_object_type") != null
                && !getIntent().getStringExtra("report_object_type").isEmpty()) ?
                getIntent().getStringExtra("report_object_type") : "";
        reportObjectId = (getIntent().hasExtra("report_object_id")
                && getIntent().getStringExtra("report_object_id") != null) ?
                getIntent().getStringExtra("report_object_id") : "";

        pbLoading = findViewById(R.id.pbLoading);
        ivPostImage = findViewById(R.id.ivPostImage);
        ivRemoveImage = findViewById(R.id.ivRemoveImage);
        etDescription = findViewById(R.id.etDescription);
        btnSubmit = findViewById(R.id.btnSubmit);
        spinnerCategories = findViewById(R.id.spinnerCategories);
        tvReportObjectId = findViewById(R.id.tvReportObjectId);
        tvReportObjectType = findViewById(R.id.tvReportObjectType);

        ivPostImage.setOnClickListener(oclProfileImage);
        ivRemoveImage.setOnClickListener(oclRemoveImage);

        // An empty value is shown as the not_entered string instead of a blank.
        if (reportObjectType.isEmpty()) tvReportObjectType.setText(R.string.not_entered);
        else tvReportObjectType.setText(reportObjectType);

        if (reportObjectId.isEmpty()) tvReportObjectId.setText(R.string.not_entered);
        else tvReportObjectId.setText(reportObjectId);

        // Generate the options for the category spinners, then bind the spinners
        final List<String> arrAbuses = ListOptions.getAbuses(this);
        // Puts a blank option at position 0, which the spinner starts on, so no category is chosen
        // by default. The list returned by getAbuses must be mutable for this insert to work.
        arrAbuses.add(0, "");
        final ArrayAdapter<String> adapterCategories = new ArrayAdapter<String>(this,
                android.R.layout.simple_list_item_1, arrAbuses);
        adapterCategories.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinnerCategories.setAdapter(adapterCategories);
        spinnerCategories.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Takes the adapter item at the selected position, so position 0 gives "".
                category = adapterCategories.getItem(position);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                category = "";
            }
        });
    }

    private void pickImage() {
        // From Android 13 the legacy storage permission is never granted, and the picker needs none.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU
                || ActivityCompat.checkSelfPermission(this, Manifest.permission.READ_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_GRANTED) {
            Intent captureImage = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
            arlPickImage.launch(captureImage);
        } else {
            // The launcher's callback calls pickImage again only when the permission is granted; a
            // denial does nothing further.
            requestPermissionLauncher.launch(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
    }

    public void btnSubmitClick(View v) {
        // The description is optional and is never validated; it may be empty.
        String description = etDescription.getText().toString().trim();
        // The description is left out of validation; only the image and a non-blank category are
        // required.
        boolean isInputsValid = (localFileUri != null && category != null && !category.isEmpty());

        if (isInputsValid) {
            pbLoading.setVisibility(View.VISIBLE);

            // The photo name is derived from the report id, which ties the uploaded image to this
            // report.
            String reportId = FirebaseCommunication.getPushId();
            String photoName = Utilities.getPhotoName(reportId);

            Runnable onSuccess = new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(ReportActivity.this, "Report successfully sent to administrator", Toast.LENGTH_SHORT).show();
                    Intent returnIntent = new Intent();
                    // The returned intent carries no extras; the caller gets only RESULT_OK.
                    setResult(Activity.RESULT_OK, returnIntent);
                    finish();
                }
            };

            Report selReport = new Report(reportId, category, photoName,
                    FirebaseCommunication.getCurrentUserId(), reportObjectType, reportObjectId, description);
            // The spinner view is passed to the server call; this method gives only a success
            // callback and never hides the spinner itself.
            ServerAPI.writeReport(this, selReport, localFileUri, pbLoading, onSuccess);
        } else {
            Toast.makeText(this, "Please complete all the required fields and try again", Toast.LENGTH_SHORT).show();
        }
    }

    // Variable to handle the permission request
    private ActivityResultLauncher<String> requestPermissionLauncher = registerForActivityResult(new ActivityResultContracts.RequestPermission(), isGranted -> {
        // Both launchers are registered in field initializers, so registration happens before the
        // activity is started.
        if (isGranted) {
            // Permission is granted, continue picking the image
            pickImage();
        }
    });

    // Variable to handle the activity result from picking an image
    private ActivityResultLauncher<Intent> arlPickImage = registerForActivityResult(
            new ActivityResultContracts.StartActivityForResult(), new ActivityResultCallback<ActivityResult>() {
                @Override
                public void onActivityResult(ActivityResult result) {
                    // Any other result, such as the user backing out, leaves the previous image
                    // and listeners unchanged.
                    if (result.getResultCode() == RESULT_OK) {
                        Intent data = result.getData();
                        localFileUri = data.getData();
                        ivPostImage.setImageURI(localFileUri);
                        // Tapping the image no longer reopens the picker while an image is set;
                        // the remove button is shown instead and brings the picker back.
                        ivPostImage.setOnClickListener(null);
                        ivRemoveImage.setVisibility(View.VISIBLE);
                    }
                }
            });
}

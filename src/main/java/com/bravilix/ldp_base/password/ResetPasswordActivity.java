/*
 * Screen that sends a Firebase password-reset email. onCreate pre-fills the email field from an
 * intent extra or from the signed-in user's address, and records that address.
 * btnResetPasswordClick validates the entry and calls sendPasswordResetEmail; on success it shows
 * a dialog whose OK button closes the screen. When someone is signed in, the entered address must
 * exactly equal theirs.
 */
package com.bravilix.ldp_base.password;

import android.content.DialogInterface;
import android.os.Bundle;
import android.util.Patterns;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.dialog.MaterialAlertDialogBuilder;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.exceptionhandler.ExceptionHandler;

public class ResetPasswordActivity extends AppCompatActivity {

    // Firebase references
    private FirebaseUser firebaseUser;
    /**
     * Obtained once, when the activity object is created. firebaseUser is read from it in onCreate
     * and not refreshed afterwards.
     */
    private FirebaseAuth firebaseAuth = FirebaseAuth.getInstance();
    private String prelimEmail = "";
    private String currentUserEmail = "";

    private View pbLoading;
    private TextInputEditText etEmail;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

        setContentView(R.layout.activity_reset_password);

        etEmail = findViewById(R.id.etEmail);
        pbLoading = findViewById(R.id.pbLoading);

        // Pre-fill with the registration email if one was passed, otherwise with the current user's email address,
        // or leave empty if neither exists
        if (getIntent().hasExtra("registration_email_address")) {
            // getStringExtra can return null here if the extra was stored as null; the check
            // further down allows for that.
            prelimEmail = getIntent().getStringExtra("registration_email_address");
        } else {
            prelimEmail = "";
        }

        if(firebaseAuth != null)
            firebaseUser = firebaseAuth.getCurrentUser();
        // The signed-in user's address is the one a reset must match, whatever pre-fills the field.
        if (firebaseUser != null && firebaseUser.getEmail() != null)
            currentUserEmail = firebaseUser.getEmail();
        // An address from the extra takes priority over the signed-in one for pre-filling. The
        // click check still compares against currentUserEmail, so a differing extra is rejected
        // while a user is signed in.
        if(prelimEmail != null && !prelimEmail.isEmpty())
            etEmail.setText(prelimEmail);
        else if (firebaseUser != null) {
            // When the account has no email, currentUserEmail becomes empty and the field is left
            // blank.
            if(firebaseUser.getEmail() != null)
                currentUserEmail = firebaseUser.getEmail();
            else
                currentUserEmail = "";
            etEmail.setText(currentUserEmail);
        }
    }

    public void btnResetPasswordClick(View view) {
        String email = etEmail.getText().toString().trim();

        if(email.equals(""))
            etEmail.setError(getString(R.string.enter_email));
        else if (!Patterns.EMAIL_ADDRESS.matcher(email).matches())
            etEmail.setError(getString(R.string.enter_correct_email));
        else if (firebaseUser != null && !email.equals(currentUserEmail))
            etEmail.setError("Entered email does not match the current user's registered email");
        else {
            pbLoading.setVisibility(View.VISIBLE);
            firebaseAuth.sendPasswordResetEmail(email).addOnCompleteListener(new OnCompleteListener<Void>() {
                @Override
                public void onComplete(@NonNull Task<Void> task) {
                    // Hidden on both outcomes, before the dialog or toast appears.
                    pbLoading.setVisibility(View.GONE);
                    if(task.isSuccessful()) {
                        // The dialog cannot be cancelled, so only OK dismisses it, and OK also
                        // finishes the activity.
                        new MaterialAlertDialogBuilder(ResetPasswordActivity.this)
                                .setTitle("Password reset email sent")
                                .setMessage("Please check your email inbox and follow instructions to complete password reset.")
                                .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialogInterface, int i) {
                                        finish();
                                    }
                                })
                                .setCancelable(false)
                                .show();
                    }
                    else
                        Toast.makeText(ResetPasswordActivity.this, getString(R.string.email_send_failed, task.getException()), Toast.LENGTH_LONG).show();
                }
            });
        }
    }

}

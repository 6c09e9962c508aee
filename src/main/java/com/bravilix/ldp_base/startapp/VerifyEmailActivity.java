/*
 * Handles a signed-in user whose email is not yet verified. It shows the account's address, sends
 * or resends the Firebase verification email, and lets the user go back to login or sign out.
 * firebaseUser is read once in onCreate and used by every handler, so a user must be signed in
 * when this activity starts. emailSent makes later send clicks ask for confirmation before sending
 * again. btnTryLoginClick reloads the user so the verified flag is fresh, then closes the screen,
 * and LoginActivity checks again in onStart.
 */
package com.bravilix.ldp_base.startapp;

import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.util.DialogUtil;

public class VerifyEmailActivity extends AppCompatActivity {

    private static final String TAG = "VerifyEmailActivity";

    private View pbLoading;

    /**
     * Captured once in onCreate; the send, reload and display steps all work on this same object.
     */
    private FirebaseUser firebaseUser;

    // Flag to check if verification email has been sent
    private boolean emailSent = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_verify_email);

        // Get UI elements
        pbLoading = findViewById(R.id.pbLoading);

        // Get the currently logged in Firebase user
        FirebaseAuth mAuth = FirebaseAuth.getInstance();
        firebaseUser = mAuth.getCurrentUser();

        // Set email for user
        TextView tvEmail = findViewById(R.id.tvEmail);
        tvEmail.setText(firebaseUser.getEmail());
    }

    // On click for 'Send Verification Email'
    public void btnSendEmailClick(View view) {
        // The first click sends at once. After a successful send, each click shows a confirmation
        // dialog, and the resend runs only if the user confirms.
        if (emailSent) {
            // Verification email was already sent; confirm if user wants to resend
            Runnable sendEmailRunnable = new Runnable() {
                @Override
                public void run() {
                    pbLoading.setVisibility(View.VISIBLE);
                    sendEmailVerification();
                }
            };

            DialogUtil.showDialogConfirmCancel(VerifyEmailActivity.this,
                getString(R.string.resend_email),
                getString(R.string.are_you_sure_your_previous_email_will_be_invalidated_and_you_will_receive_another_email),
                sendEmailRunnable);
        } else {
            sendEmailVerification();
        }
    }

    // Send Firebase verification email
    private void sendEmailVerification() {
        // Passing this Activity scopes the listener to the activity's lifecycle, so it is removed
        // when the activity stops and does not call back into a stopped screen.
        firebaseUser.sendEmailVerification()
                .addOnCompleteListener(this, new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        if (task.isSuccessful()) {
                            // Verification email successfully sent
                            Toast.makeText(VerifyEmailActivity.this, getString(R.string.verification_email_sent_to_x, firebaseUser.getEmail()), Toast.LENGTH_SHORT).show();

                            ((Button) findViewById(R.id.btnSendEmail)).setText(R.string.resend_email);

                            // Set only on success, so after a failed send the next click sends
                            // straight away with no confirmation.
                            emailSent = true;
                        } else {
                            Log.e(TAG, "sendEmailVerification", task.getException());
                            Toast.makeText(VerifyEmailActivity.this, getString(R.string.failed_to_send_verification_email_prompt, task.getException()), Toast.LENGTH_LONG).show();
                        }

                        // The spinner is hidden whether the send succeeded or failed.
                        pbLoading.setVisibility(View.GONE);
                    }
                });
    }

    // On clicking 'Try to login'
    public void btnTryLoginClick(View view) {
        // reload refreshes the cached user, including its email-verified state. The activity
        // finishes whether or not the reload succeeded, and LoginActivity's onStart then checks
        // verification again.
        firebaseUser.reload().addOnCompleteListener(new OnCompleteListener<Void>() {
            @Override
            public void onComplete(@NonNull Task<Void> task) {
                finish();
            }
        });
    }

    // On clicking 'Cancel'
    public void btnCancelLoginClick(View view) {
        // Sign out from app
        FirebaseAuth.getInstance().signOut();

        // The sign-out above runs first, so this account is no longer current when the screen
        // closes.
        finish();
    }
}

/*
 * Screen that lets the signed-in Firebase user set a new password. onCreate installs a crash
 * handler and binds the two password fields and a progress view. The click handler
 * btnChangePasswordClick validates the entries, then asks Firebase to update the current user's
 * password. It reports the result in a toast and closes the screen on success.
 */
package com.bravilix.ldp_base.password;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseUser;
import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.exceptionhandler.ExceptionHandler;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChangePasswordActivity extends AppCompatActivity {
    private View pbLoading;
    private TextInputEditText etUserPassword, etConfirmPassword;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaces the process-wide default handler for uncaught exceptions, not just the one for
        // this screen's thread.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));

        setContentView(R.layout.activity_change_password);

        etUserPassword = findViewById(R.id.etPassword);
        etConfirmPassword = findViewById(R.id.etConfirmPassword);
        pbLoading = findViewById(R.id.pbLoading);
    }

    /**
     * Both entries are trimmed first, so leading or trailing spaces are neither part of the new
     * password nor counted toward its length.
     */
    public void btnChangePasswordClick(View view) {
        String newPassword = etUserPassword.getText().toString().trim();
        String confirmNewPassword = etConfirmPassword.getText().toString().trim();

        // REGEX pattern compilers to test whether password contains at least one digit and one letter
        Pattern passwordNumberPattern = Pattern.compile(".*\\d.*");
        Matcher passwordNumberMatcher = passwordNumberPattern.matcher(newPassword);
        // matches() requires the whole string to fit the pattern; the leading and trailing .* make
        // that true whenever a digit appears anywhere.
        boolean containsNumber = passwordNumberMatcher.matches();
        Pattern passwordLetterPattern = Pattern.compile(".*[a-zA-Z].*");
        Matcher passwordLetterMatcher = passwordLetterPattern.matcher(newPassword);
        // [a-zA-Z] covers ASCII letters only, so a password whose only letters are accented fails
        // this check.
        boolean containsLetter = passwordLetterMatcher.matches();

        // Check that all entry text edit boxes have been completed
        if(newPassword.equals(""))
            etUserPassword.setError(getString(R.string.enter_password));
        else if (confirmNewPassword.equals(""))
            etConfirmPassword.setError(getString(R.string.confirm_password));
        else if (!containsNumber)
            etUserPassword.setError("Password must include a number");
        else if (!containsLetter)
            etUserPassword.setError("Password must include a letter");
        else if (newPassword.length() < 6)
            etUserPassword.setError("Password must have a minimum length of 6 characters");
        else if (!newPassword.equals(confirmNewPassword))
            etConfirmPassword.setError(getString(R.string.password_mismatch));
        else {
            // Reached only when every check passes. The checks run in order and only the first
            // failure is flagged. For example, "abc12" has a digit and a letter but fails the
            // six-character minimum before it is ever compared with the confirmation.
            pbLoading.setVisibility(View.VISIBLE);
            FirebaseUser currentFirebaseUser = FirebaseAuth.getInstance().getCurrentUser();
            if (currentFirebaseUser != null) {
                currentFirebaseUser.updatePassword(newPassword).addOnCompleteListener(new OnCompleteListener<Void>() {
                    @Override
                    public void onComplete(@NonNull Task<Void> task) {
                        // Runs when Firebase finishes, whether or not it succeeded, so the
                        // progress view is hidden on both paths.
                        pbLoading.setVisibility(View.GONE);
                        if(task.isSuccessful()) {
                            Toast.makeText(ChangePasswordActivity.this, R.string.password_changed_successfully, Toast.LENGTH_SHORT).show();
                            // Closes the screen only on success. On failure the screen stays open
                            // with the entries intact so the user can retry.
                            finish();
                        }
                        else
                            Toast.makeText(ChangePasswordActivity.this, getString(R.string.something_went_wrong, task.getException()), Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }
}

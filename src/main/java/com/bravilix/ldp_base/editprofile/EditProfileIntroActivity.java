/*
 * Edits a free-text self-introduction. Text passed in "edit_profile_intro" fills the field. On
 * submit, the trimmed text goes back under the same key with RESULT_OK when it has at least
 * PROFILE_INTRO_MIN_LENGTH characters or AuthenticationUtil reports an admin. Otherwise a toast
 * gives the required and current lengths and the screen stays open.
 */
package com.bravilix.ldp_base.editprofile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.exceptionhandler.ExceptionHandler;
import com.bravilix.ldp_base.util.AuthenticationUtil;

public class EditProfileIntroActivity extends AppCompatActivity {
    private EditText etInput;
    /**
     * Counted after trim(), so exactly 100 characters passes and 99 does not.
     */
    private static final int PROFILE_INTRO_MIN_LENGTH = 100;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(EditProfileIntroActivity.this));
        setContentView(R.layout.activity_edit_profile_intro);

        etInput = findViewById(R.id.etInput);

        // Without the extra the field starts empty.
        String userIntro = getIntent().hasExtra("edit_profile_intro") ? getIntent().getStringExtra("edit_profile_intro") : "";
        etInput.setText(userIntro);
    }

    public void btnSubmit(View view) {
        String userIntro = etInput.getText().toString().trim();
        // In the condition below, && binds tighter than ||, so it reads (non-empty and length >=
        // 100) or admin, and an admin may even submit an empty intro.
        Intent intent = new Intent();

        // Admins may submit an introduction of any length
        if (userIntro != null && !userIntro.isEmpty() && userIntro.length() >= PROFILE_INTRO_MIN_LENGTH || AuthenticationUtil.isAdmin(EditProfileIntroActivity.this)) {
            intent.putExtra("edit_profile_intro", userIntro);
            setResult(Activity.RESULT_OK, intent);
            finish();
        } else {
            // Both numbers go in as strings; a 57-character intro from a non-admin produces the
            // message with "100" and "57".
            Toast.makeText(EditProfileIntroActivity.this, getString(R.string.your_self_introduction_must_be_more_than_x_characters_long_current_length_y, String.valueOf(PROFILE_INTRO_MIN_LENGTH), String.valueOf(userIntro.length())), Toast.LENGTH_SHORT).show();
        }
    }
}

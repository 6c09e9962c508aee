/*
 * Edits one profile field, either as free text or, when the format extra is
 * edit_profile_field_input_format_number, as a whole number. onCreate fills the title, the hint
 * and the current value from the launching Intent and stores the format in inputFormat, which
 * btnSubmit reads again to choose its checks. Valid input is returned under
 * EDIT_PROFILE_FIELD_INPUT with RESULT_OK and the activity finishes; invalid input shows an error
 * dialog and leaves the screen open.
 */
package com.bravilix.ldp_base.editprofile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textfield.TextInputLayout;
import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.constants.Extras;
import com.bravilix.ldp_base.exceptionhandler.ExceptionHandler;
import com.bravilix.ldp_base.util.DialogUtil;
import com.bravilix.ldp_base.util.Utilities;

public class EditProfileFieldActivity extends AppCompatActivity {

    private EditText etInput;
    private TextInputLayout tilPrompt;
    private TextView tvTitle;

    private String inputFormat = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Sets the default handler for uncaught exceptions on every thread, not only for this
        // screen.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(EditProfileFieldActivity.this));

        setContentView(R.layout.activity_edit_profile_field);

        tvTitle = findViewById(R.id.tvTitle);
        etInput = findViewById(R.id.etInput);
        tilPrompt = findViewById(R.id.tilPrompt);

        String title = "";
        if (getIntent().hasExtra(Extras.EDIT_PROFILE_FIELD_TITLE)){
            title = getIntent().getStringExtra(Extras.EDIT_PROFILE_FIELD_TITLE);
        }

        String prompt = "";
        if (getIntent().hasExtra(Extras.EDIT_PROFILE_FIELD_PROMPT)){
            prompt = getIntent().getStringExtra(Extras.EDIT_PROFILE_FIELD_PROMPT);
        }

        inputFormat = "";
        if (getIntent().hasExtra(Extras.EDIT_PROFILE_FIELD_INPUT_FORMAT)){
            inputFormat = getIntent().getStringExtra(Extras.EDIT_PROFILE_FIELD_INPUT_FORMAT);
        }

        String input = "";
        // For the number format the value travels as an int and is shown as its decimal text; with
        // no extra the box shows 0.
        if (inputFormat != null && inputFormat.equals("edit_profile_field_input_format_number")){
            if (getIntent().hasExtra(Extras.EDIT_PROFILE_FIELD_INPUT)){
                input = String.valueOf(getIntent().getIntExtra(Extras.EDIT_PROFILE_FIELD_INPUT, 0));
            }
            else {
                input = "0";
            }
        }
        else {
            // Text formats read the value as a String and keep the empty default when the extra is
            // absent.
            if (getIntent().hasExtra(Extras.EDIT_PROFILE_FIELD_INPUT)) {
                input = getIntent().getStringExtra(Extras.EDIT_PROFILE_FIELD_INPUT);
            }
        }

        tvTitle.setText(title);
        tilPrompt.setHint(prompt);
        etInput.setText(input);
    }


    public void btnSubmit(View v){

        // Validate input
        String input = etInput.getText().toString().trim();
        Intent output = new Intent();

        int inputInt = 0;

        if (inputFormat != null && inputFormat.equals("edit_profile_field_input_format_number")){
            if (!Utilities.isInteger(input)){
                DialogUtil.errorPopup(this,
                        getString(R.string.enter_correct_value),
                        getString(R.string.input_value_must_be_a_whole_number),
                        false);
            }
            else {
                inputInt = Integer.valueOf(input);
                // The number format is treated as an age: 17 is rejected with the age dialog, 18
                // is accepted.
                if (inputInt < 18){
                    DialogUtil.errorPopup(this,
                            getString(R.string.age_restriction),
                            getString(R.string.you_must_be_18_years_old_or_older_in_order_to_use_our_services),
                            false);
                }
                else {
                    // Returns an int here but a String in the text branch below, under the same
                    // key, so the caller must read it with the type matching the format it sent.
                    output.putExtra(Extras.EDIT_PROFILE_FIELD_INPUT, inputInt);
                    setResult(RESULT_OK, output);
                    finish();
                }
            }
        }
        else {
            // Length is measured after trimming: "  ab " becomes "ab", length 2, and is rejected,
            // while "abc" passes.
            if (input.length() < 3) {
                DialogUtil.errorPopup(this,
                        getString(R.string.too_short),
                        getString(R.string.your_input_must_be_3_characters_or_longer),
                        false);
            }
            else {
                output.putExtra(Extras.EDIT_PROFILE_FIELD_INPUT, input);
                setResult(RESULT_OK, output);
                finish();
            }
        }
    }
}

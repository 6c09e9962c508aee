/*
 * Lets the user pick a birth date, prefilling the DatePicker from epoch milliseconds in the
 * launching Intent. On submit the picked date becomes a Date and is checked with Utilities.getAge;
 * under 18 shows an error dialog and keeps the screen open, otherwise the millis go back as a
 * RESULT_OK extra and the activity finishes.
 */
package com.bravilix.ldp_base.editprofile;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.DatePicker;

import androidx.appcompat.app.AppCompatActivity;

import com.bravilix.ldp_base.R;
import com.bravilix.ldp_base.constants.Extras;
import com.bravilix.ldp_base.exceptionhandler.ExceptionHandler;
import com.bravilix.ldp_base.util.DialogUtil;
import com.bravilix.ldp_base.util.Utilities;

import java.util.Calendar;
import java.util.Date;

public class EditProfileAgeActivity extends AppCompatActivity {

    DatePicker dpBirthDate;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Replaces the process-wide default handler for uncaught exceptions, which affects every
        // thread, not only this screen.
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(EditProfileAgeActivity.this));

        setContentView(R.layout.activity_edit_profile_age);

        dpBirthDate = findViewById(R.id.dpBirthDate);

        // A missing extra and a value of 0 both leave the picker at its default date.
        if (getIntent().hasExtra(Extras.EDIT_PROFILE_BIRTH_DATE_MILLIS) &&
        getIntent().getLongExtra(Extras.EDIT_PROFILE_BIRTH_DATE_MILLIS, 0L) != 0L){
            long birthMillis = getIntent().getLongExtra(Extras.EDIT_PROFILE_BIRTH_DATE_MILLIS, 0L);
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(birthMillis);
            int year = cal.get(Calendar.YEAR);
            // Calendar.MONTH is zero-based, matching what DatePicker.updateDate expects, so no
            // adjustment is made; January arrives as 0.
            int month = cal.get(Calendar.MONTH);
            int day = cal.get(Calendar.DAY_OF_MONTH);
            dpBirthDate.updateDate(year, month ,day);
        }
    }

    public void btnSubmit(View view){
        Intent output = new Intent();
        Date birthDate = Utilities.getDateFromDatePicker(dpBirthDate);
        if (Utilities.getAge(birthDate) < 18){
            DialogUtil.errorPopup(this,
                    getString(R.string.age_restriction),
                    getString(R.string.you_must_be_18_years_old_or_older_in_order_to_use_our_services),
                    false);
        }
        else {
            output.putExtra(Extras.EDIT_PROFILE_BIRTH_DATE_MILLIS, birthDate.getTime());
            setResult(RESULT_OK, output);
            finish();
        }
    }
}

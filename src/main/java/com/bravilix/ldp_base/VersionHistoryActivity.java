package com.bravilix.ldp_base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.bravilix.ldp_base.exceptionhandler.ExceptionHandler;

/**
 * Version history screen opened from the landing page drawer. Its text comes from resources.
 */
public class VersionHistoryActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Thread.setDefaultUncaughtExceptionHandler(new ExceptionHandler(this));
        setContentView(R.layout.activity_version_history);
    }
}

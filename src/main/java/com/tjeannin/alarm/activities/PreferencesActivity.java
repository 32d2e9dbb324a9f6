package com.tjeannin.alarm.activities;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.tjeannin.alarm.fragments.PreferencesFragment;

/**
 * Hosts the settings screen.
 */
public class PreferencesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(android.R.id.content, new PreferencesFragment())
                    .commit();
        }
    }
}

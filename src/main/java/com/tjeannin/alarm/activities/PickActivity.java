package com.tjeannin.alarm.activities;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.tjeannin.alarm.R;
import com.tjeannin.alarm.fragments.AlarmFragment;

/**
 * Shows one picker for the alarm in the intent's data: extra_pick_fragment names the
 * AlarmFragment class. Done saves the edits, up leaves without saving.
 */
public class PickActivity extends AppCompatActivity {

    private AlarmFragment alarmFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.pick);

        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        if (savedInstanceState == null) {
            try {
                alarmFragment = (AlarmFragment) ((Class<?>) getIntent()
                        .getSerializableExtra("extra_pick_fragment")).newInstance();
            } catch (ReflectiveOperationException e) {
                throw new IllegalArgumentException("Cannot create the picker", e);
            }
            alarmFragment.setArguments(getIntent().getExtras());
            // The URI is set before the fragment is added, so its onCreate starts the loader.
            alarmFragment.setAlarmUri(getIntent().getData());
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.pick_fragment, alarmFragment)
                    .commit();
        } else {
            alarmFragment = (AlarmFragment) getSupportFragmentManager().findFragmentById(R.id.pick_fragment);
            alarmFragment.setAlarmUri(getIntent().getData());
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.pick, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_done) {
            alarmFragment.saveAlarm();
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onSupportNavigateUp() {
        finish();
        return true;
    }
}

package com.tjeannin.alarm.activities;

import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import com.tjeannin.alarm.services.ConsistencyService;

/**
 * Checks the schedules and snoozes of all alarms, reporting what it repairs, when created.
 */
public class ConsistencyActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = new Intent(this, ConsistencyService.class);
        intent.putExtra(ConsistencyService.EXTRA_REPORT_INCONSISTENCIES, true);
        startService(intent);
    }
}

package com.tjeannin.alarm.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.tjeannin.alarm.R;
import com.tjeannin.alarm.services.OperationService;

/**
 * Opened from the snooze notification, with the alarm URI as data: asks whether to cancel the
 * snooze, and closes with the dialog.
 */
public class CancelSnoozeActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        new AlertDialog.Builder(this)
                .setTitle(R.string.snooze_cancel)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(CancelSnoozeActivity.this, OperationService.class);
                        intent.setAction(OperationService.ACTION_UNSNOOZE_ALARM);
                        intent.setData(getIntent().getData());
                        startService(intent);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }
}

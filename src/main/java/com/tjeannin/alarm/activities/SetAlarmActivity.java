/*
 * Turns an external set-alarm request into a stored alarm. The request is handled both when the
 * screen is created and when it is reused for a new intent. When the request carries an hour and a
 * minute, it builds alarm values, picks the next time those values occur, and inserts them through
 * the content resolver. It then shows the alarm list, unless asked to skip the UI. The activity
 * finishes in every case, so it never stays on screen.
 */
package com.tjeannin.alarm.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.provider.AlarmClock;

import com.tjeannin.alarm.helpers.AlarmHelpers;
import com.tjeannin.alarm.models.AlarmContentValuesBuilder;
import com.tjeannin.alarm.providers.AlarmContract;

import org.joda.time.DateTime;

@TargetApi(Build.VERSION_CODES.GINGERBREAD)
public class SetAlarmActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        handleSetAlarmIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        handleSetAlarmIntent(intent);
    }

    private void handleSetAlarmIntent(Intent intent) {
        // Both hour and minute must be present, so the 0 defaults passed to getIntExtra below are
        // never actually used; any other action, or a partial request, only reaches finish().
        if (intent.getAction() != null &&
                intent.getAction().equals(AlarmClock.ACTION_SET_ALARM) &&
                intent.hasExtra(AlarmClock.EXTRA_HOUR) &&
                intent.hasExtra(AlarmClock.EXTRA_MINUTES)) {

            // Repeated days is given as seven zeros, so this alarm relies on the single ring date
            // computed below.
            AlarmContentValuesBuilder alarmContentValuesBuilder = new AlarmContentValuesBuilder(true)
                    .setHour(intent.getIntExtra(AlarmClock.EXTRA_HOUR, 0))
                    .setMinute(intent.getIntExtra(AlarmClock.EXTRA_MINUTES, 0))
                    .setRepeatedDays("0000000")
                    .setActive(true);

            // The requested time is placed on today's date and moved one day ahead if it has
            // already passed: at 14:30 a request for 07:00 gives tomorrow 07:00, while a request
            // for 18:00 stays today.
            DateTime date = AlarmHelpers.withHourAndMinute(
                    new DateTime(),
                    intent.getIntExtra(AlarmClock.EXTRA_HOUR, 0),
                    intent.getIntExtra(AlarmClock.EXTRA_MINUTES, 0)
            );

            if (date.isBeforeNow()) {
                date = date.plusDays(1);
            }

            alarmContentValuesBuilder.setRingDate(date.getMillis());

            if (intent.hasExtra(AlarmClock.EXTRA_MESSAGE)) {
                alarmContentValuesBuilder.setName(intent.getStringExtra(AlarmClock.EXTRA_MESSAGE));
            }

            getContentResolver().insert(AlarmContract.CONTENT_URI_MANAGED, alarmContentValuesBuilder.build());

            if (!intent.hasExtra(AlarmClock.EXTRA_SKIP_UI) || !intent.getBooleanExtra(AlarmClock.EXTRA_SKIP_UI, false)) {
                // No skip UI request: show the alarm list
                startActivity(new Intent(getApplicationContext(), MainActivity.class));
            }
        }

        // Reached for matched and unmatched intents alike, so the activity closes right after
        // handling the request.
        finish();
    }
}

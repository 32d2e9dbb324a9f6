/*
 * Applies one alarm change per queued intent on a worker thread, chosen by the intent action and
 * aimed at the alarm URI in the intent data. Unsnooze and unschedule each write a single flag
 * through the managed form of the URI, and delete removes the row. Intents missing data or action,
 * or carrying another action, do nothing.
 */
package com.tjeannin.alarm.services;

import android.app.IntentService;
import android.content.ContentValues;
import android.content.Intent;
import android.net.Uri;

import com.tjeannin.alarm.facades.LogFacade;
import com.tjeannin.alarm.helpers.AlarmHelpers;

/**
 * Service to manage alarm operations in the background.
 */
public class OperationService extends IntentService {

	private static final String TAG = "OperationService";

	public static final String ACTION_UNSNOOZE_ALARM = "com.tjeannin.alarm.services.OperationService.ACTION_UNSNOOZE_ALARM";
	public static final String ACTION_UNSCHEDULE_ALARM = "com.tjeannin.alarm.services.OperationService.ACTION_UNSCHEDULE_ALARM";
	public static final String ACTION_DELETE_ALARM = "com.tjeannin.alarm.services.OperationService.ACTION_DELETE_ALARM";

	public OperationService() {
		super("OperationService");

		// With redelivery on, an intent whose handling was cut short by the process being killed
		// is delivered again, so the change is not lost.
		setIntentRedelivery(true);
	}

	@Override
	protected void onHandleIntent(Intent intent) {

		Uri alarmUri = intent.getData();

		if (alarmUri == null || intent.getAction() == null)
			return;

		if (intent.getAction().equals(ACTION_UNSNOOZE_ALARM)) {

			LogFacade.d(TAG, "UnSnooze alarm [id:" + alarmUri.getLastPathSegment() + "]");

			ContentValues alarmValues = new ContentValues(1);
			// Only the snoozed column is written; the row's other columns keep their values.
			alarmValues.put("snoozed", false);
			getContentResolver().update(AlarmHelpers.getManagedUri(alarmUri), alarmValues, "", null);
		}
		else
		if (intent.getAction().equals(ACTION_UNSCHEDULE_ALARM)) {

			LogFacade.d(TAG, "Unschedule alarm [id:" + alarmUri.getLastPathSegment() + "]");

			ContentValues alarmValues = new ContentValues(1);
			alarmValues.put("active", false);
			// The managed URI unschedules the alarm and refreshes the next-alarm notification.
			getContentResolver().update(AlarmHelpers.getManagedUri(alarmUri), alarmValues, "", null);
		}
		else
		if (intent.getAction().equals(ACTION_DELETE_ALARM)) {

			LogFacade.d(TAG, "Delete alarm [id:" + alarmUri.getLastPathSegment() + "]");
			getContentResolver().delete(AlarmHelpers.getManagedUri(alarmUri), "", null);
		}
	}
}

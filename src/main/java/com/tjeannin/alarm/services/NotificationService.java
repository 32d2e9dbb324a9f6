/*
 * An IntentService that turns five action strings into posting, replacing or cancelling status bar
 * notifications for alarms. The pending-alarm path queries the alarm provider for the earliest
 * future active alarm, then posts or cancels its notification, writes the lock-screen next-alarm
 * text and broadcasts the alarm-set state. Snooze notifications are keyed per alarm by adding the
 * alarm id to a base id. The content PendingIntents also act as markers: the static isXShowing
 * methods look them up with FLAG_NO_CREATE, so every removal cancels the PendingIntent together
 * with the notification. Static helpers build the ring service's foreground notification and its
 * Android 8 channel.
 */
package com.tjeannin.alarm.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import androidx.core.app.NotificationCompat;
import android.text.TextUtils;
import android.text.format.DateUtils;

import com.tjeannin.alarm.R;
import com.tjeannin.alarm.activities.AllActivity;
import com.tjeannin.alarm.activities.CancelSnoozeActivity;
import com.tjeannin.alarm.activities.MainActivity;
import com.tjeannin.alarm.activities.SensorRingActivity;
import com.tjeannin.alarm.facades.LogFacade;
import com.tjeannin.alarm.facades.PreferencesFacade;
import com.tjeannin.alarm.helpers.AlarmHelpers;
import com.tjeannin.alarm.helpers.ContextHelpers;
import com.tjeannin.alarm.models.AlarmCursor;
import com.tjeannin.alarm.providers.AlarmContract;

import java.util.Locale;

import org.joda.time.DateTime;

/**
 * IntentService runs each queued intent one at a time on a single worker thread, so the query,
 * notify and settings writes for one action never overlap with another's.
 */
public class NotificationService extends IntentService {

	private static final String TAG = NotificationService.class.getSimpleName();

	public static final String ACTION_MANAGE_PENDING_ALARM_NOTIFICATION = "com.tjeannin.alarm.services.NotificationService.ACTION_MANAGE_PENDING_ALARM_NOTIFICATION";
	public static final String ACTION_REMOVE_PENDING_ALARM_NOTIFICATION = "com.tjeannin.alarm.services.NotificationService.ACTION_REMOVE_PENDING_ALARM_NOTIFICATION";
	public static final String ACTION_SHOW_SNOOZE_NOTIFICATION = "com.tjeannin.alarm.services.NotificationService.ACTION_SHOW_SNOOZE_NOTIFICATION";
	public static final String ACTION_REMOVE_SNOOZE_NOTIFICATION = "com.tjeannin.alarm.services.NotificationService.ACTION_REMOVE_SNOOZE_NOTIFICATION";
	public static final String ACTION_SHOW_SILENCED_ALARM_NOTIFICATION = "com.tjeannin.alarm.services.NotificationService.ACTION_SHOW_SILENCED_ALARM_NOTIFICATION";

	/**
	 * Snooze notifications use NOTIFICATION_ID_SNOOZE plus the alarm id, so alarm 5 gets id 8; the
	 * other ids are fixed, so posting again replaces the earlier notification.
	 */
	private static final int NOTIFICATION_ID_PENDING_ALARM = 0;
	public static final int NOTIFICATION_ID_RING = 1;
	private static final int NOTIFICATION_ID_SILENCED_ALARM = 2;
	private static final int NOTIFICATION_ID_SNOOZE = 3;

	public NotificationService() {
		super(TAG);
	}

	/**
	 * Tablets open AllActivity and other devices open MainActivity. The alarm URI goes in an
	 * extra, and PendingIntent matching ignores extras, so this intent matches the pending-alarm
	 * PendingIntent with or without a URI.
	 */
	@SuppressWarnings("deprecation") private static Intent createLaunchIntent(Context context, Uri initiallyOpenAlarmUri) {

	    Intent i;
	    if (ContextHelpers.isTablet(context)) {
	        i = new Intent(context, AllActivity.class);
	    } else {
            i = new Intent(context, MainActivity.class);
        }

		if (initiallyOpenAlarmUri != null) {
			i.putExtra("extra_initially_open_alarm", initiallyOpenAlarmUri);
		}

		return i;
	}

	private static PendingIntent createLaunchPendingIntent(Context context, Uri initiallyOpenAlarmUri) {
		Intent i = createLaunchIntent(context, initiallyOpenAlarmUri);
		// FLAG_UPDATE_CURRENT swaps the extras of an existing matching PendingIntent, so tapping
		// opens the alarm that is next now rather than an older one.
		return PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static PendingIntent createCancelAlarmPendingIntent(Context context, Uri alarmUri) {
		Intent i = new Intent(context, OperationService.class);
		i.setAction("com.tjeannin.alarm.services.OperationService.ACTION_UNSCHEDULE_ALARM");
		// Intent matching compares data, so setting the alarm URI gives each alarm its own
		// PendingIntent even though the request code is always 0.
		i.setData(alarmUri);
		return PendingIntent.getService(context, 0, i, 0);
	}

	private static PendingIntent createCancelSnoozePendingIntent(Context context, Uri alarmUri) {
        Intent i = new Intent(context, OperationService.class);
        i.setAction("com.tjeannin.alarm.services.OperationService.ACTION_UNSNOOZE_ALARM");
        i.setData(alarmUri);
        return PendingIntent.getService(context, 0, i, 0);
    }

	private static PendingIntent createCancelSnoozeDialogPendingIntent(Context context, Uri alarmUri) {
		Intent i = createCancelSnoozeDialogIntent(context, alarmUri);
		// FLAG_CANCEL_CURRENT drops any earlier instance for this alarm URI before making a new
		// one. This PendingIntent is also the marker that isSnoozedAlarmNotificationShowing looks
		// for.
		return PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_CANCEL_CURRENT);
	}

	private static Intent createCancelSnoozeDialogIntent(Context context, Uri alarmUri) {
		Intent i = new Intent(context, CancelSnoozeActivity.class);
		i.setData(alarmUri);
		return i;
	}

	@Override protected void onHandleIntent(Intent intent) {

		final String action = intent.getAction();
		LogFacade.d(TAG, "Handling intent ", intent);

		NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

		if (action.equals(ACTION_MANAGE_PENDING_ALARM_NOTIFICATION)) {

			// Manage all notifications.
			manageNotificationAndSystemSettings(nm);

		} else if (action.equals(ACTION_REMOVE_PENDING_ALARM_NOTIFICATION)) {

			// Remove pending alarm notification.
			nm.cancel(NOTIFICATION_ID_PENDING_ALARM);
			// Cancelling the PendingIntent along with the notification is what makes
			// isPendingAlarmNotificationShowing return false afterwards.
			createLaunchPendingIntent(getApplicationContext(), null).cancel();

		} else if (action.equals(ACTION_SHOW_SNOOZE_NOTIFICATION)) {

			// Show snooze notification for the alarm.
			int alarmId = AlarmHelpers.getId(intent.getData());
            // The alarm id from the data URI offsets the id, so several snoozed alarms can each
            // show their own notification.
            nm.notify(NOTIFICATION_ID_SNOOZE + alarmId, createSnoozeNotification(intent.getData()));

		} else if (action.equals(ACTION_REMOVE_SNOOZE_NOTIFICATION)) {

			// Remove snooze notification.
			int alarmId = AlarmHelpers.getId(intent.getData());
            nm.cancel(NOTIFICATION_ID_SNOOZE + alarmId);
			// Cancels the marker built with the same alarm URI, so
			// isSnoozedAlarmNotificationShowing reports false for this alarm.
			createCancelSnoozeDialogPendingIntent(getApplicationContext(), intent.getData()).cancel();

		} else if (action.equals(ACTION_SHOW_SILENCED_ALARM_NOTIFICATION)) {

			// The fixed id means a newer silenced notice replaces the previous one.
			nm.notify(NOTIFICATION_ID_SILENCED_ALARM, createSilencedAlarmNotification(intent.getData()));
		}
	}

	/**
	 * Returns a cursor on the first row of active alarms whose ring_time is after now, in
	 * ascending ring_time order, which is the earliest upcoming alarm. The caller must close it.
	 * When there is no row, the cursor is closed here and null is returned.
	 */
	private AlarmCursor getNextRingingAlarm(ContentResolver cr) {

		AlarmCursor alarmCursor = null;

		Cursor c = cr.query(AlarmContract.CONTENT_URI,
				new String[] { "_id", "name", "ring_time" }, "ring_time > ? AND "
						+ "active = ? ", new String[] { String.valueOf(System.currentTimeMillis()), String.valueOf(1) },
				"ring_time ASC ");

		if (c.moveToFirst()) {
			alarmCursor = new AlarmCursor(c);
		} else {
			c.close();
		}

		return alarmCursor;
	}

	/**
	 * The cursor is read by both the notification and the lock-screen steps, so it is closed only
	 * at the end.
	 */
	private void manageNotificationAndSystemSettings(NotificationManager nm) {

		AlarmCursor alarmCursor = getNextRingingAlarm(getContentResolver());

		// The notification needs both an upcoming alarm and the user preference. The lock-screen
		// text and the system icon below depend only on whether an alarm exists.
		if (alarmCursor != null && PreferencesFacade.isNotificationEnabled(getApplicationContext())) {
			nm.notify(NOTIFICATION_ID_PENDING_ALARM, createPendingAlarmNotification(alarmCursor));
		} else {
			nm.cancel(NOTIFICATION_ID_PENDING_ALARM);
			createLaunchPendingIntent(getApplicationContext(), null).cancel();
		}

		if (alarmCursor != null) {
			updateLockScreen(alarmCursor);
			// Greater than ICE_CREAM_SANDWICH_MR1 means API 16 and up.
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			    setSystemAlarmIcon(true);
			}
		} else {
			clearLockScreen();
			if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			    setSystemAlarmIcon(false);
			}
		}

		if (alarmCursor != null) {
			alarmCursor.close();
		}
	}

	// Broadcasts the alarm state so the status bar alarm icon is shown or hidden.
    private void setSystemAlarmIcon(boolean alarmSystemIcon) {
        Intent alarmChanged = new Intent("android.intent.action.ALARM_CHANGED");
        alarmChanged.putExtra("alarmSet", alarmSystemIcon);
        sendBroadcast(alarmChanged);
    }

	private void clearLockScreen() {
        // An empty string clears the next-alarm text shown by the system.
        Settings.System.putString(getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, "");
	}

	private void updateLockScreen(AlarmCursor alarmCursor) {

	        // Builds a leading space, the abbreviated weekday, two spaces, then the time of day,
	        // all from the alarm's ring time in milliseconds and formatted for the device locale.
	        Settings.System.putString(getContentResolver(), Settings.System.NEXT_ALARM_FORMATTED, new StringBuilder()
            .append(" ")
            .append(DateUtils.formatDateTime(this, alarmCursor.getRingTime(), DateUtils.FORMAT_SHOW_WEEKDAY | DateUtils.FORMAT_ABBREV_WEEKDAY))
            .append("  ")
            .append(DateUtils.formatDateTime(this, alarmCursor.getRingTime(), DateUtils.FORMAT_SHOW_TIME)).toString());
	}

	private Notification createPendingAlarmNotification(AlarmCursor alarmCursor) {

		// Create notification text.
		String notificationText = new StringBuilder()
				.append(TextUtils.isEmpty(alarmCursor.getName()) ? "" : alarmCursor.getName() + ", ").append(getString(R.string.on_article)).append(" ")
				.append(DateUtils.formatDateTime(this, alarmCursor.getRingTime(), DateUtils.FORMAT_SHOW_WEEKDAY)).append(" ")
				.append(getString(R.string.at)).append(" ")
				.append(DateUtils.formatDateTime(this, alarmCursor.getRingTime(), DateUtils.FORMAT_SHOW_TIME)).toString();

		// Without a name the text starts with the on_article resource, so its first character is
		// uppercased. If that resource were "on", "on Monday at 7:00" would become "On Monday at
		// 7:00".
		if (TextUtils.isEmpty(alarmCursor.getName())) {
			notificationText = new StringBuilder().append(notificationText.substring(0, 1).toUpperCase(Locale.getDefault()))
					.append(notificationText.substring(1)).toString();
		}

		String notificationTitle = getString(R.string.next_alarm);

		NotificationCompat.Builder nb = new NotificationCompat.Builder(getApplicationContext())
		.setContentTitle(notificationTitle)
		.setContentIntent(createLaunchPendingIntent(getApplicationContext(), alarmCursor.getUri()))
		.setContentText(notificationText)
					.setPriority(NotificationCompat.PRIORITY_MIN)
					.setWhen(alarmCursor.getRingTime())
					.setSmallIcon(R.drawable.ic_stat_notification);

		// Action buttons are added only on API 16 and up. The button sends the unschedule action
		// for this alarm's URI to OperationService.
		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			nb.addAction(R.drawable.ic_cancel, getString(R.string.turn_off_the_alarm),
					createCancelAlarmPendingIntent(getApplicationContext(), alarmCursor.getUri()));
		}

		Notification notification = nb.build();
		// FLAG_NO_CLEAR keeps "clear all" from removing it, so it goes away only through
		// nm.cancel.
		notification.flags |= Notification.FLAG_NO_CLEAR;

		return notification;
	}

	private Notification createSilencedAlarmNotification(Uri alarmUri) {

		int silenceTime = PreferencesFacade.getAutoSilenceTime(getApplicationContext());

		// The auto-silence time from preferences fills the format argument of the string resource.
		String notificationText = getString(R.string.alarm_alert_alert_silenced, silenceTime);

		NotificationCompat.Builder nb = new NotificationCompat.Builder(getApplicationContext())
				.setContentTitle(createAlarmTitle(alarmUri))
				.setContentIntent(PendingIntent.getActivity(getApplicationContext(), 0, new Intent(), 0)).setContentText(notificationText)
				.setAutoCancel(true)
		.setPriority(NotificationCompat.PRIORITY_DEFAULT)
		.setWhen(System.currentTimeMillis()).setSmallIcon(R.drawable.ic_stat_notification);

		Notification notification = nb.build();
		// FLAG_AUTO_CANCEL removes the notification when the user taps it.
		notification.flags |= Notification.FLAG_AUTO_CANCEL;

		return notification;
	}

	/**
	 * Falls back to the app name when the URI has no row or the name is empty. The cursor is
	 * closed in both cases.
	 */
	private String createAlarmTitle(Uri alarmUri) {

		String alarmTitle = getString(R.string.app_name);

		AlarmCursor alarmCursor = new AlarmCursor(getContentResolver().query(alarmUri, new String[] { "name" }, "", null, ""));
		
		if (alarmCursor.moveToFirst()) {
			if (!TextUtils.isEmpty(alarmCursor.getName())) {
				alarmTitle = alarmCursor.getName();
			}
		}
		alarmCursor.close();

		return alarmTitle;

	}

	/**
	 * FLAG_NO_CREATE returns null unless a matching PendingIntent exists. Because extras are
	 * ignored, this finds the launch PendingIntent whatever alarm URI it carries.
	 */
	public static boolean isPendingAlarmNotificationShowing(Context context) {
		Intent i = createLaunchIntent(context, null);
		return PendingIntent.getActivity(context, 0, i, PendingIntent.FLAG_NO_CREATE) != null;
	}

	/**
	 * Same check for snoozes, keyed by alarm URI, so each alarm is checked separately.
	 */
	public static boolean isSnoozedAlarmNotificationShowing(Context context, Uri alarmUri) {

		Intent intent = createCancelSnoozeDialogIntent(context, alarmUri);

		return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_NO_CREATE) != null;
	}

	private Notification createSnoozeNotification(Uri alarmUri) {

		int snoozeTime = PreferencesFacade.getSnoozeTime(getApplicationContext());
		// The time shown is now plus the snooze minutes, worked out when the notification is
		// built. At 7:00 with 10 minutes it shows 7:10.
		DateTime snoozedTime = new DateTime().plusMinutes(snoozeTime);

		String notificationText = new StringBuilder().append(getString(R.string.notification_snooze_text)).append(" ")
				.append(DateUtils.formatDateTime(getApplicationContext(), snoozedTime.getMillis(), DateUtils.FORMAT_SHOW_TIME))
				.toString();

		// The notification is ongoing, so it cannot be swiped away. Tapping it opens
		// CancelSnoozeActivity, and on API 16 and up a button sends the unsnooze action.
		NotificationCompat.Builder nb = new NotificationCompat.Builder(getApplicationContext())
		.setContentTitle(createAlarmTitle(alarmUri))
		.setContentText(notificationText)
		.setPriority(NotificationCompat.PRIORITY_HIGH)
		.setContentIntent(createCancelSnoozeDialogPendingIntent(getApplicationContext(), alarmUri))
		.setOngoing(true)
		.setSmallIcon(R.drawable.ic_stat_notification);

		if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ICE_CREAM_SANDWICH_MR1) {
			nb.addAction(R.drawable.ic_cancel, getString(R.string.snooze_cancel),
					createCancelSnoozePendingIntent(getApplicationContext(), alarmUri));
		}

		return nb.build();
	}
		
	/**
	 * Builds the foreground notification for the ringing service on the channel returned by
	 * createServiceChannel. Tapping it opens SensorRingActivity with the neutral action.
	 */
	public static Notification createRingServiceNotification(Context context) {

        Notification notification = new NotificationCompat.Builder(context, createServiceChannel(context))
            .setContentTitle(context.getString(R.string.app_name))
            .setContentText(context.getString(R.string.notification_ring_text))
            .setSmallIcon(R.drawable.ic_stat_notification)
            .build();

        Intent ringIntent = new Intent(context, SensorRingActivity.class);
        ringIntent.setAction("com.tjeannin.alarm.activities.RingActivity.ACTION_NEUTRAL");
        notification.flags |= Notification.FLAG_ONGOING_EVENT;
        notification.contentIntent = PendingIntent.getActivity(context, 0, ringIntent, 0);

        return notification;
	}

	/**
	 * From Android 8 a service's foreground notification needs a channel; creating it again
	 * changes nothing.
	 */
	public static String createServiceChannel(Context context) {
		// The channel id is TAG and is returned on every API level. NotificationCompat ignores the
		// channel id below Android 8.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			((NotificationManager) context.getSystemService(NOTIFICATION_SERVICE)).createNotificationChannel(
					new NotificationChannel(TAG, context.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		}
		return TAG;
	}
}

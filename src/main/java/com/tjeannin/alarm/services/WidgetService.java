/*
 * Finds the widgets tied to an alarm URI through the widget provider, then redraws each one from
 * the alarm's row or switches it to the deleted layout. onCreate must run first: it sets up the
 * widget manager and URI matcher that onHandleIntent relies on. onHandleIntent picks the widget
 * rows from the URI shape and sends each row to updateWidgetWithAlarm or
 * updateWidgetWithDeletedAlarmState, depending on the intent action. An intent missing its data or
 * its action is rejected with an IllegalArgumentException.
 */
package com.tjeannin.alarm.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.content.UriMatcher;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.widget.RemoteViews;

import com.tjeannin.alarm.R;
import com.tjeannin.alarm.activities.MainActivity;
import com.tjeannin.alarm.activities.PickActivity;
import com.tjeannin.alarm.facades.LogFacade;
import com.tjeannin.alarm.fragments.PickDateFragment;
import com.tjeannin.alarm.fragments.PickTimeFragment;
import com.tjeannin.alarm.helpers.StringHelpers;
import com.tjeannin.alarm.models.AlarmCursor;
import com.tjeannin.alarm.providers.AlarmContract;
import com.tjeannin.alarm.providers.WidgetContract;

/**
 * Widget service that is in charge of updating the widgets. It basically query an alarm and
 * updates the corresponding widget with the alarm datas. Please set an action on the intent
 * to tell the service what to do :
 *
 * To update a widget with an alarm, send it to {@link WidgetService#onHandleIntent(android.content.Intent)}
 * with the following intent data :
 *                WidgetService.onHandleIntent (
 *                 new Intent (
 *                     WidgetService.ACTION_UPDATE_WIDGET,
 *                     alarmUri
 *                 )
 *             )
 */
public class WidgetService extends IntentService {

    /**
     * Serves both as the worker thread name passed to IntentService and as the log tag.
     */
    private static final String TAG = WidgetService.class.getSimpleName();

    /**
     * This action and the next are the only ones onHandleIntent accepts; the private actions below
     * only tag the click intents built in updateWidgetWithAlarm.
     */
    public static final String ACTION_UPDATE_WIDGET = WidgetService.class.getName() + ".ACTION_UPDATE_WIDGET";
    public static final String ACTION_SET_WIDGET_IN_DELETED_STATE = WidgetService.class.getName() + ".ACTION_SET_WIDGET_IN_DELETED_STATE";
    /**
     * These three actions keep the widget's click intents apart from each other, since all of them
     * use the same request code.
     */
    private static final String ACTION_WIDGET_MOVE_TO_ALARM = WidgetService.class.getName() + ".ACTION_WIDGET_MOVE_TO_ALARM";
    private static final String ACTION_WIDGET_CONFIGURE_DATE = WidgetService.class.getName() + ".ACTION_WIDGET_CONFIGURE_DATE";
    private static final String ACTION_WIDGET_CONFIGURE_TIME = WidgetService.class.getName() + ".ACTION_WIDGET_CONFIGURE_TIME";

    /**
     * Set in onCreate and used by both update methods to push RemoteViews to a widget id.
     */
    private AppWidgetManager appWidgetManager;
    /**
     * Registered with the authority of AlarmContract.CONTENT_URI, so URIs under any other
     * authority give NO_MATCH and end in the default branch.
     */
    private UriMatcher uriMatcher;

    private static final int ALL_ALARMS = 1;
    private static final int UNIQUE_ALARM = 2;

    /**
     * IntentService runs onHandleIntent for queued intents one at a time on a worker thread.
     */
    public WidgetService() {
        super(TAG);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Notification.Builder with a channel id exists only from API 26, so older devices skip
        // the foreground notification entirely.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            startForeground(1, new Notification.Builder(this, NotificationService.createServiceChannel(this)).build());
        }

        this.appWidgetManager = AppWidgetManager.getInstance(this);

        // Any path other than "alarms" or "alarms/#" yields NO_MATCH.
        this.uriMatcher = new UriMatcher(UriMatcher.NO_MATCH);
        this.uriMatcher.addURI(AlarmContract.CONTENT_URI.getAuthority(), "alarms", ALL_ALARMS);
        this.uriMatcher.addURI(AlarmContract.CONTENT_URI.getAuthority(), "alarms/#", UNIQUE_ALARM);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        LogFacade.d(TAG, "Handling intent: ", intent);

        final Uri data = intent.getData();
        final String action = intent.getAction();

        // Both values are needed: the URI selects the widgets and the alarm row, and the action
        // selects what to draw.
        if (data == null || action == null) {
            throw new IllegalArgumentException("Either the data or the action is null.");
        }

        Cursor widgetsCursor;
        // For example, .../alarms/5 matches UNIQUE_ALARM, and getLastPathSegment gives "5" for the
        // alarm_id selection.
        switch (uriMatcher.match(data)) {
            case ALL_ALARMS:
                // A URI for the whole alarms collection selects every widget row, with no
                // selection and no sort order.
                widgetsCursor = getContentResolver()
                        .query(WidgetContract.CONTENT_URI, null, "", null, "");
                break;
            case UNIQUE_ALARM:
                widgetsCursor = getContentResolver()
                        .query(
                                WidgetContract.CONTENT_URI,
                                null,
                                "alarm_id = ? ",
                                new String[] { data.getLastPathSegment() },
                                ""
                        );
                break;
            default:
                throw new IllegalArgumentException("The Uri passed as data is invalid.");
        }

        // A null cursor means no widget is touched, and the intent ends quietly.
        if (widgetsCursor != null) {
            if (widgetsCursor.moveToFirst()) {

                // The loop runs once per widget row, so the alarm is queried again for each
                // widget.
                do {
                    final int widgetId =
                            widgetsCursor.getInt(widgetsCursor.getColumnIndex("widget_id"));

                    if (action.equals(ACTION_UPDATE_WIDGET)) {

                        // The query uses the intent's own URI, and the projection lists the
                        // columns the AlarmCursor getters read in updateWidgetWithAlarm.
                        AlarmCursor alarmCursor = new AlarmCursor(
                                getContentResolver()
                                        .query(
                                                data,
                                                new String[] {
                                                        "_id",
                                                        "hour",
                                                        "minute",
                                                        "active",
                                                        "name",
                                                        "active_days",
                                                        "ring_date"
                                                },
                                                "",
                                                null,
                                                ""
                                        )
                        );

                        // An empty result means the alarm no longer exists, so the widget shows
                        // the deleted layout.
                        if (alarmCursor.moveToFirst()) {
                            updateWidgetWithAlarm(widgetId, alarmCursor);
                        }
                        else {
                            updateWidgetWithDeletedAlarmState(widgetId);
                        }

                        alarmCursor.close();

                    }
                    else if (action.equals(ACTION_SET_WIDGET_IN_DELETED_STATE)) {
                        updateWidgetWithDeletedAlarmState(widgetId);
                    }
                    else {
                        // The action is only checked inside the loop, so an unknown action is
                        // rejected only when at least one widget row matched.
                        throw new IllegalArgumentException("The passed action is invalid.");
                    }

                } while (widgetsCursor.moveToNext());

            }

        }

        if (widgetsCursor != null) {
            widgetsCursor.close();
        }

    }

    /**
     * Replaces the whole widget with the widget_deleted layout; none of the click handlers from
     * updateWidgetWithAlarm are set on it.
     */
    protected void updateWidgetWithDeletedAlarmState(int widgetId) {
        LogFacade.d(TAG, "Set widget " + widgetId + " to deleted state.");

        RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget_deleted);
        appWidgetManager.updateAppWidget(widgetId, views);
    }

    /**
     * Expects alarmCursor to be positioned on a row that includes the projected columns; the
     * caller closes it afterwards.
     */
    protected void updateWidgetWithAlarm(int widgetId, AlarmCursor alarmCursor) {
        LogFacade.d(TAG, "Updating widget " + widgetId + " with alarm: ", alarmCursor);

        // Builds a fresh layout each time, so every view and click handler is set again on each
        // update.
        RemoteViews views = new RemoteViews(getPackageName(), R.layout.widget);

        // Set active state icon
        views.setImageViewResource(
                R.id.widget_item_active,
                alarmCursor.isActive() ? R.drawable.widget_active_indicator : R.drawable.widget_inactive_indicator
        );

        // Set the alarm name color
        views.setTextColor(
                R.id.widget_item_name,
                getResources().getColor(alarmCursor.isActive() ? R.color.accent : R.color.grey_light)
        );

        // Set alarm text field data
        views.setTextViewText(
                R.id.widget_item_ring_time,
                StringHelpers.getTime(this, alarmCursor.getHour(), alarmCursor.getMinute())
        );
        // The name color was set above: accent when the alarm is active, light grey when it is
        // not.
        views.setTextViewText(R.id.widget_item_name, alarmCursor.getName());
        views.setTextViewText(
                R.id.widget_item_active_days,
                StringHelpers.getActiveDays(
                        this,
                        alarmCursor.isRepeating(),
                        alarmCursor.getRepeatedDays(),
                        alarmCursor.getRingDate()
                )
        );

        // Move to alarm edition
        Intent moveToAlarmIntent = new Intent(this, MainActivity.class);
        // With request code 0 and no flags, the action and data URI are what keep this
        // PendingIntent distinct from the two date and time ones.
        moveToAlarmIntent.setAction(ACTION_WIDGET_MOVE_TO_ALARM);
        // The alarm URI goes in both the extra and the data; only the data takes part in telling
        // PendingIntents apart.
        moveToAlarmIntent.putExtra("extra_initially_open_alarm", alarmCursor.getUri());
        moveToAlarmIntent.setData(alarmCursor.getUri());
        // Open this in a new task.
        moveToAlarmIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        // Every PendingIntent here uses request code 0 and no flags, so intents that differ only
        // in extras can resolve to an existing PendingIntent with its old extras; the distinct
        // actions and data URIs keep the three targets, and each alarm's, apart.
        views.setOnClickPendingIntent(
                R.id.widget_item_infos,
                PendingIntent.getActivity(this, 0, moveToAlarmIntent, 0)
        );

        // Open widget configure date fragment
        Intent launchConfigureDate = new Intent(this, PickActivity.class);
        // Setting the alarm URI as data keeps each alarm's date PendingIntent separate from the
        // other alarms'.
        launchConfigureDate.setAction(ACTION_WIDGET_CONFIGURE_DATE);
        launchConfigureDate.setData(alarmCursor.getUri());
        // The fragment class travels as a Serializable extra, telling PickActivity which picker to
        // show.
        launchConfigureDate.putExtra("extra_pick_fragment", PickDateFragment.class);
        // Open this in a new task as well.
        launchConfigureDate.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        views.setOnClickPendingIntent(
                R.id.widget_ic_calendar,
                PendingIntent.getActivity(this, 0, launchConfigureDate, 0)
        );

        // Open widget configure time fragment
        Intent launchConfigureTime = new Intent(this, PickActivity.class);
        // Uses a different action from the date intent, so tapping the time icon and tapping the
        // calendar icon resolve to different PendingIntents for the same alarm.
        launchConfigureTime.setAction(ACTION_WIDGET_CONFIGURE_TIME);
        launchConfigureTime.setData(alarmCursor.getUri());
        launchConfigureTime.putExtra("extra_pick_fragment", PickTimeFragment.class);
        // Open this in a new task as well.
        launchConfigureTime.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        views.setOnClickPendingIntent(
                R.id.widget_ic_time,
                PendingIntent.getActivity(this, 0, launchConfigureTime, 0)
        );

        // The content of the given widget id is replaced with these views.
        appWidgetManager.updateAppWidget(widgetId, views);
    }

}

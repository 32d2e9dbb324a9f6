/*
 * Robolectric tests cover the home-screen widget flow, the content provider and the database
 * upgrade. The configure screen either cancels when no widget id is given or binds the clicked
 * alarm, after which the widget view shows that alarm and follows later edits and deletion. The
 * provider is tested on its alarm and widget tables, row and table URIs, selections, change
 * notifications and MIME types, with only the managed alarm URI scheduling alarms. A database
 * built by hand at version 1 must come back with the newer columns and the ringtone remembered in
 * preferences. Each test starts from Host.setUp().
 */
package com.tjeannin.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.NotificationManager;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.ContentObserver;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.tjeannin.alarm.activities.MainActivity;
import com.tjeannin.alarm.activities.PickActivity;
import com.tjeannin.alarm.activities.WidgetConfigureActivity;
import com.tjeannin.alarm.helpers.AlarmHelpers;
import com.tjeannin.alarm.models.AlarmContentValuesBuilder;
import com.tjeannin.alarm.providers.AlarmContract;
import com.tjeannin.alarm.providers.WidgetContract;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAppWidgetManager;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class WidgetAndProviderTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void configuredWidgetShowsTheAlarmAndFollowsIt() {
        Uri uri = Host.addAlarm("Widget", 6, 5, "0000011");
        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(Host.app()));
        // The widget id created here is the one the configure screen must echo back and the one
        // whose view is read afterwards.
        int widgetId = widgets.createWidget(AppWidgetProvider.class, R.layout.widget);

        ActivityController<WidgetConfigureActivity> noId = Host.launch(WidgetConfigureActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE));
        // Without EXTRA_APPWIDGET_ID the configure screen finishes at once with RESULT_CANCELED.
        assertTrue(noId.get().isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(noId.get()).getResultCode());
        // Android then stops and destroys the finished screen.
        noId.pause().stop().destroy();

        // Turned while open, the screen still shows one list.
        ActivityController<WidgetConfigureActivity> configuring = Host.launch(WidgetConfigureActivity.class,
                new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId));
        // Recreating the open screen simulates a rotation; exactly one ListView must exist in the
        // decor view afterwards.
        configuring.recreate();
        Host.settle();
        Activity configure = configuring.get();
        assertEquals(1, Host.views(configure.getWindow().getDecorView(), v -> v instanceof ListView).size());
        ListView list = configure.findViewById(android.R.id.list);
        // Picking row 0 (position 1), the only alarm, finishes the screen with RESULT_OK and the
        // widget id in the result intent.
        list.performItemClick(AlarmListTest.row(configure, 0), 1, 0);
        Host.settle();
        assertTrue(configure.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(configure).getResultCode());
        assertEquals(widgetId, shadowOf(configure).getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        // The widget service ran in the foreground, on a channel that exists.
        NotificationManager manager = Host.notifications();
        assertNotNull(manager.getNotificationChannel(shadowOf(manager).getNotification(1).getChannelId()));

        View view = widgets.getViewFor(widgetId);
        // Hour 6 and minute 5 read "6:05 am", and the day string "0000011", with only its last two
        // days set, is labelled "Weekend".
        assertEquals("6:05 am", text(view, R.id.widget_item_ring_time));
        assertEquals("Widget", text(view, R.id.widget_item_name));
        assertEquals("Weekend", text(view, R.id.widget_item_active_days));
        assertEquals(R.drawable.widget_active_indicator,
                shadowOf(((ImageView) view.findViewById(R.id.widget_item_active)).getDrawable()).getCreatedFromResId());

        // Its three targets: the list on this alarm, the date picker, the time picker.
        view.findViewById(R.id.widget_item_infos).performClick();
        // Each getNextStartedActivity call takes the next queued intent, so every click is checked
        // right after it happens.
        Intent open = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(uri, open.getParcelableExtra("extra_initially_open_alarm"));
        view.findViewById(R.id.widget_ic_calendar).performClick();
        Intent date = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals(PickActivity.class.getName(), date.getComponent().getClassName());
        // The picker screen receives the fragment as a Class extra, compared here by simple name,
        // and the alarm as the intent data.
        assertEquals("PickDateFragment", ((Class<?>) date.getSerializableExtra("extra_pick_fragment")).getSimpleName());
        assertEquals(uri, date.getData());
        view.findViewById(R.id.widget_ic_time).performClick();
        Intent time = shadowOf(Host.app()).getNextStartedActivity();
        assertEquals("PickTimeFragment", ((Class<?>) time.getSerializableExtra("extra_pick_fragment")).getSimpleName());

        // A second widget, on another alarm, opens that alarm.
        Uri other = Host.addAlarm("Other", 7, 0, "1111111");
        int otherId = widgets.createWidget(AppWidgetProvider.class, R.layout.widget);
        configure = Host.launch(WidgetConfigureActivity.class, new Intent(AppWidgetManager.ACTION_APPWIDGET_CONFIGURE)
                .putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, otherId)).get();
        ((ListView) configure.findViewById(android.R.id.list)).performItemClick(AlarmListTest.row(configure, 1), 2, 0);
        Host.settle();
        widgets.getViewFor(otherId).findViewById(R.id.widget_item_infos).performClick();
        assertEquals(other, shadowOf(Host.app()).getNextStartedActivity().getParcelableExtra("extra_initially_open_alarm"));

        // Writing through the managed URI renames the alarm and turns it off; the first widget
        // must refresh to the new name and the inactive indicator.
        Host.app().getContentResolver().update(AlarmHelpers.getManagedUri(uri),
                new AlarmContentValuesBuilder().setName("Renamed").setActive(false).build(), "", null);
        Host.settle();
        view = widgets.getViewFor(widgetId);
        assertEquals("Renamed", text(view, R.id.widget_item_name));
        assertEquals(R.drawable.widget_inactive_indicator,
                shadowOf(((ImageView) view.findViewById(R.id.widget_item_active)).getDrawable()).getCreatedFromResId());

        // After deletion the widget's view is itself a TextView carrying the deleted message.
        Host.app().getContentResolver().delete(AlarmHelpers.getManagedUri(uri), "", null);
        Host.settle();
        assertEquals("This alarm was deleted", ((TextView) widgets.getViewFor(widgetId)).getText().toString());
    }

    /**
     * Extra arguments fill the "?" placeholders in order; the cursor is closed before the count is
     * returned.
     */
    private static int count(Uri uri, String selection, String... args) {
        Cursor cursor = Host.app().getContentResolver().query(uri, null, selection, args, "");
        int count = cursor.getCount();
        cursor.close();
        return count;
    }

    @Test
    public void providerAnswersTablesRowsSelectionsAndTypes() {
        ContentResolver resolver = Host.app().getContentResolver();
        List<Uri> changes = new ArrayList<>();
        // Observing descendants as well delivers the row URIs of changes; the callbacks run on the
        // main looper, so they are read only after Host.settle().
        resolver.registerContentObserver(AlarmContract.CONTENT_URI, true, new ContentObserver(new Handler(Looper.getMainLooper())) {
            @Override
            public void onChange(boolean selfChange, Uri uri) {
                changes.add(uri);
            }
        });

        Uri six = resolver.insert(AlarmContract.CONTENT_URI, new AlarmContentValuesBuilder(true).setHour(6).build());
        Uri nine = resolver.insert(AlarmContract.CONTENT_URI, new AlarmContentValuesBuilder(true).setHour(9).build());
        // On a fresh database the first inserted row gets id 1.
        assertEquals(AlarmHelpers.getUri(1), six);
        assertEquals(2, count(AlarmContract.CONTENT_URI, ""));
        // Only the hour-9 row passes hour > 7.
        assertEquals(1, count(AlarmContract.CONTENT_URI, "hour > ?", "7"));
        // The selection still applies on a row URI: row nine has hour 9, so hour < 7 matches
        // nothing.
        assertEquals(0, count(nine, "hour < ?", "7"));
        // Plain writes schedule nothing.
        assertEquals(0, Host.alarmManager().getScheduledAlarms().size());

        // The update and delete each report one changed row.
        assertEquals(1, resolver.update(six, new AlarmContentValuesBuilder().setMinute(15).build(), "", null));
        assertEquals(1, count(AlarmContract.CONTENT_URI, "minute = ?", "15"));
        assertEquals(1, resolver.delete(nine, "", null));
        assertEquals(1, count(AlarmContract.CONTENT_URI, ""));
        Host.settle();
        // Two inserts, one update and one delete, each notified on the affected row URI in that
        // order.
        assertEquals(List.of(six, nine, six, nine), changes);

        // The managed form schedules what it writes.
        Uri managed = resolver.insert(AlarmContract.CONTENT_URI_MANAGED,
                new AlarmContentValuesBuilder(true).setActive(true).build());
        // One alarm is scheduled for this row under AlarmRulesTest.RING.
        assertEquals(1, Host.alarmsFor(managed, AlarmRulesTest.RING).size());

        // Links widget id 12 to alarm 1 in the widget table.
        ContentValues link = new ContentValues();
        link.put(WidgetContract.COLUMN_WIDGET_ID, 12);
        link.put(WidgetContract.COLUMN_ALARM_ID, 1);
        Uri widget = resolver.insert(WidgetContract.CONTENT_URI, link);
        assertEquals(1, count(WidgetContract.CONTENT_URI, "alarm_id = ?", "1"));
        assertEquals(1, resolver.delete(widget, "", null));

        // Table URIs answer the dir MIME type and row URIs the item type.
        assertEquals("vnd.android.cursor.dir/vnd.com.tjeannin.alarm.alarms", resolver.getType(AlarmContract.CONTENT_URI));
        assertEquals("vnd.android.cursor.item/vnd.com.tjeannin.alarm.alarms", resolver.getType(six));
        assertEquals("vnd.android.cursor.dir/vnd.com.tjeannin.alarm.widgets", resolver.getType(WidgetContract.CONTENT_URI));
    }

    @Test
    public void versionOneDatabaseGetsTheMissingColumnsAndTheRememberedRingtone() {
        // Builds the database file by hand with only the old columns and version 1, and closes it
        // so the provider opens it fresh.
        SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(Host.app().getDatabasePath("alarm_app"), null);
        old.execSQL("CREATE TABLE alarms (_id INTEGER PRIMARY KEY AUTOINCREMENT, hour INTEGER, minute INTEGER,"
                + " active_days TEXT, active INTEGER, name TEXT)");
        old.execSQL("INSERT INTO alarms (hour, minute, active_days, active, name) VALUES (7, 0, '1111111', 0, 'Old')");
        old.setVersion(1);
        old.close();
        // commit() writes the remembered ringtone at once, before the provider first reads it.
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putString("key_ringtone_uri", "content://media/internal/audio/media/3")
                .putString("key_ringtone_title", "Bells").commit();

        // This first query opens the old file; the old row must keep its name and gain the
        // ringtone title and URI taken from preferences.
        Cursor cursor = Host.app().getContentResolver().query(AlarmHelpers.getUri(1), null, "", null, "");
        cursor.moveToFirst();
        assertEquals("Old", cursor.getString(cursor.getColumnIndex(AlarmContract.COLUMN_NAME)));
        assertEquals("Bells", cursor.getString(cursor.getColumnIndex(AlarmContract.COLUMN_RINGTONE_TITLE)));
        assertEquals("content://media/internal/audio/media/3",
                cursor.getString(cursor.getColumnIndex(AlarmContract.COLUMN_RINGTONE_URI)));
        // The newer column must exist, and the widget table must exist and be empty.
        assertTrue(cursor.getColumnIndex(AlarmContract.COLUMN_DROP_AFTER_RING) >= 0);
        cursor.close();
        assertEquals(0, count(WidgetContract.CONTENT_URI, ""));
    }
}

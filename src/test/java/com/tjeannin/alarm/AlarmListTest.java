package com.tjeannin.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tjeannin.alarm.activities.MainActivity;
import com.tjeannin.alarm.activities.RedirectActivity;
import com.tjeannin.alarm.helpers.AlarmHelpers;
import com.tjeannin.alarm.models.AlarmContentValuesBuilder;
import com.tjeannin.alarm.models.AlarmCursor;
import com.tjeannin.alarm.providers.AlarmContract;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AlarmListTest {

    private static final String RING = "com.tjeannin.alarm.activities.RingActivity.ACTION_RING";

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    private static Activity openList() {
        Host.launch(RedirectActivity.class, new Intent(Intent.ACTION_MAIN));
        return Host.followStartedActivity().get();
    }

    static View row(Activity activity, int index) {
        ListView list = activity.findViewById(android.R.id.list);
        return list.getChildAt(list.getHeaderViewsCount() + index);
    }

    private static void setSorting(String value) {
        PreferenceManager.getDefaultSharedPreferences(Host.app()).edit()
                .putString("key_sorting", value).commit();
    }

    static AlarmCursor alarm(Uri uri) {
        return AlarmHelpers.getAlarmCursor(Host.app().getContentResolver(), AlarmHelpers.getId(uri));
    }

    private static String notificationText() {
        return String.valueOf(shadowOf(Host.notifications()).getNotification(0).extras.get("android.text"));
    }

    @Test
    public void rowsFollowTheSortingSetting() {
        Host.addAlarm("Bravo", 9, 0, "1111111");
        Host.addAlarm("Alpha", 10, 0, "1111111");
        Uri charlie = Host.addAlarm("Charlie", 7, 0, "0000000");
        // Charlie rings once, in three days: last by next ring, first by time.
        Host.app().getContentResolver().update(AlarmHelpers.getManagedUri(charlie), new AlarmContentValuesBuilder().setRingDate(new DateTime().plusDays(3).getMillis()).build(), "", null);
        Host.settle();

        setSorting("0");
        Host.launch(RedirectActivity.class, new Intent(Intent.ACTION_MAIN));
        ActivityController<? extends Activity> controller = Host.followStartedActivity();
        assertEquals(List.of("Alpha", "Bravo", "Charlie"), LaunchTest.rowNames(controller.get()));

        setSorting("1");
        controller.pause().resume();
        Host.settle();
        assertEquals(List.of("Charlie", "Bravo", "Alpha"), LaunchTest.rowNames(controller.get()));

        setSorting("2");
        controller.pause().resume();
        Host.settle();
        assertEquals("Charlie", LaunchTest.rowNames(controller.get()).get(2));
    }

    @Test
    public void emptyListShowsItsAddButtonAndTapsOpenRows() {
        Activity activity = openList();
        assertEquals(View.VISIBLE, activity.findViewById(R.id.inventory_empty_add).getVisibility());

        activity.findViewById(R.id.inventory_empty_add).performClick();
        Host.settle();
        assertEquals(View.GONE, activity.findViewById(R.id.inventory_empty_add).getVisibility());
        // The new row opens; a tap closes it and another opens it again.
        ListView list = activity.findViewById(android.R.id.list);
        View actions = row(activity, 0).findViewById(R.id.inventory_item_actions);
        assertEquals(View.VISIBLE, actions.getVisibility());
        list.performItemClick(row(activity, 0), 1, 0);
        assertEquals(View.GONE, actions.getVisibility());
        list.performItemClick(row(activity, 0), 1, 0);
        assertEquals(View.VISIBLE, actions.getVisibility());
    }

    @Test
    public void initiallyOpenAlarmExtraOpensThatRow() {
        Host.addAlarm("One", 6, 0, "1111111");
        Uri two = Host.addAlarm("Two", 7, 0, "1111111");
        Activity activity = Host.launch(MainActivity.class, new Intent(Host.app(), MainActivity.class)
                .putExtra("extra_initially_open_alarm", two)).get();

        assertEquals(View.GONE, row(activity, 0).findViewById(R.id.inventory_item_actions).getVisibility());
        assertEquals(View.VISIBLE, row(activity, 1).findViewById(R.id.inventory_item_actions).getVisibility());
    }

    @Test
    public void addButtonAddsADefaultAlarmThatIsScheduledAndNotified() {
        Activity activity = openList();
        activity.findViewById(R.id.inventory_fab_add).performClick();
        Host.settle();

        Uri uri = AlarmHelpers.getUri(1);
        AlarmCursor alarm = alarm(uri);
        assertEquals(8, alarm.getHour());
        assertEquals(30, alarm.getMinute());
        assertEquals("1111111", days(alarm));
        assertTrue(alarm.isActive());
        DateTime next = AlarmHelpers.withHourAndMinute(new DateTime(), 8, 30);
        if (next.isBeforeNow()) {
            next = next.plusDays(1);
        }
        assertEquals(next.getMillis(), Host.alarmsFor(uri, RING).get(0).triggerAtTime);
        assertTrue(notificationText(), notificationText().contains("8:30"));
        assertEquals(View.VISIBLE, row(activity, 0).findViewById(R.id.inventory_item_actions).getVisibility());
    }

    @Test
    public void switchUnschedulesAndSchedulesWithAToast() {
        Uri uri = Host.addAlarm("Gym", 6, 15, "1111111");
        Activity activity = openList();
        View active = row(activity, 0).findViewById(R.id.inventory_item_active);

        active.performClick();
        Host.settle();
        assertEquals(0, Host.alarmsFor(uri, RING).size());

        active.performClick();
        Host.settle();
        assertEquals(1, Host.alarmsFor(uri, RING).size());
        assertTrue(ShadowToast.getTextOfLatestToast(), ShadowToast.getTextOfLatestToast().matches("Alarm set for .* from now\\."));
    }

    private static void rename(Activity activity, String name) {
        row(activity, 0).findViewById(R.id.inventory_item_action_name).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.alarm_name_dialog_edittext)).setText(name);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
    }

    @Test
    public void renameDialogNamesTheRow() {
        Uri uri = Host.addAlarm("", 6, 15, "1111111");
        Activity activity = Host.launch(MainActivity.class, new Intent(Host.app(), MainActivity.class)
                .putExtra("extra_initially_open_alarm", uri)).get();

        rename(activity, "Swim");
        TextView name = row(activity, 0).findViewById(R.id.inventory_item_name);
        assertEquals("Swim", name.getText().toString());
        assertEquals(View.VISIBLE, name.getVisibility());

        rename(activity, "");
        name = row(activity, 0).findViewById(R.id.inventory_item_name);
        assertEquals(View.GONE, name.getVisibility());
    }

    @Test
    public void deleteDialogRemovesTheRowAndItsSchedules() {
        Uri uri = Host.addAlarm("Old", 6, 15, "1111111");
        Host.app().getContentResolver().update(AlarmHelpers.getManagedUri(uri),
                new AlarmContentValuesBuilder().setSnoozed(true).build(), "", null);
        Host.settle();
        Activity activity = Host.launch(MainActivity.class, new Intent(Host.app(), MainActivity.class)
                .putExtra("extra_initially_open_alarm", uri)).get();

        row(activity, 0).findViewById(R.id.inventory_item_action_delete).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();

        assertEquals(0, LaunchTest.rowNames(activity).size());
        assertEquals(0, Host.alarmManager().getScheduledAlarms().size());
    }

    @Test
    public void contextMenuDuplicatesTheAlarm() {
        Uri uri = Host.addAlarm("Twin", 5, 45, "1010101");
        Activity activity = openList();

        ListView list = activity.findViewById(android.R.id.list);
        list.showContextMenuForChild(row(activity, 0));
        android.app.Dialog menu = ShadowDialog.getLatestDialog();
        assertNotNull(menu);
        ListView items = (ListView) Host.views(menu.getWindow().getDecorView(), v -> v instanceof ListView).get(0);
        items.performItemClick(items.getChildAt(0), 0, 0);
        Host.settle();

        AlarmCursor copy = alarm(AlarmHelpers.getUri(2));
        AlarmCursor original = alarm(uri);
        assertEquals(List.of("Twin", "Twin"), LaunchTest.rowNames(activity));
        assertEquals(original.getHour() * 60 + original.getMinute(), copy.getHour() * 60 + copy.getMinute());
        assertEquals(days(original), days(copy));
        assertEquals(original.getRingtoneUri(), copy.getRingtoneUri());
    }


    /** The stored days text of an alarm. */
    static String days(AlarmCursor alarm) {
        return alarm.getString(alarm.getColumnIndex(AlarmContract.COLUMN_REPEATED_DAYS));
    }
}

/*
 * Robolectric tests, run under a large landscape tablet configuration, check that launching
 * through RedirectActivity lands on AllActivity. In AllActivity, clicking a list row binds the
 * time, date and ringtone pickers to that alarm and shows a delete action in the action bar.
 * Picker edits reach the database when another row is selected or when the screen pauses. The
 * helpers share the controller and activity fields, which only open() sets, so every test seeds
 * its alarms through Host first and then calls open() before any helper.
 */
package com.tjeannin.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.tjeannin.alarm.activities.AllActivity;
import com.tjeannin.alarm.activities.RedirectActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h800dp-xlarge-land")
public class TabletTest {

    private ActivityController<? extends Activity> controller;
    private Activity activity;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    private void open() {
        // Launched with a plain MAIN intent; the started activity it leads to is picked up and
        // checked to be AllActivity under the tablet qualifiers.
        Host.launch(RedirectActivity.class, new Intent(Intent.ACTION_MAIN));
        controller = Host.followStartedActivity();
        activity = controller.get();
        assertEquals(AllActivity.class, activity.getClass());
    }

    private void select(int index) {
        ListView list = activity.findViewById(android.R.id.list);
        // The position passed is one more than the row index, so row 0 is clicked as position 1.
        list.performItemClick(AlarmListTest.row(activity, index), index + 1, 0);
        Host.settle();
    }

    private String shownTime() {
        return ((TextView) activity.findViewById(R.id.all_time).findViewById(R.id.pick_time_time)).getText().toString();
    }

    /** The action bar's delete item, when it shows. */
    private List<View> deleteAction() {
        // Searches the whole decor view, since the delete item lives in the action bar and not in
        // the content layout; an empty list means the item is not shown.
        return Host.views(activity.getWindow().getDecorView(), v -> v.getId() == R.id.menu_delete);
    }

    private boolean deleteShown() {
        return !deleteAction().isEmpty();
    }

    @Test
    public void selectionBindsThePickersAndDeleteClearsThem() {
        Host.addAlarm("First", 6, 0, "1111111");
        Uri second = Host.addAlarm("Second", 7, 15, "0000011");
        open();
        // With nothing selected, the picker panel is gone and there is nothing to delete.
        assertEquals(View.GONE, activity.findViewById(R.id.all_time).getVisibility());
        assertFalse(deleteShown());

        select(0);
        for (int id : new int[]{R.id.all_time, R.id.all_date, R.id.all_ring}) {
            assertEquals(View.VISIBLE, activity.findViewById(id).getVisibility());
        }
        // The alarm seeded with hour 6 and minute 0 reads "6:00 am".
        assertEquals("6:00 am", shownTime());
        assertTrue(deleteShown());

        select(1);
        assertEquals("7:15 am", shownTime());
        TextView ringtone = activity.findViewById(R.id.all_ring).findViewById(R.id.pick_ring_row_title);
        assertEquals("Silent", ringtone.getText().toString());

        // Deleting needs the confirmation dialog's positive button; the removed alarm is the
        // selected one, "Second".
        deleteAction().get(0).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Host.settle();
        assertEquals(List.of("First"), LaunchTest.rowNames(activity));
        // The deleted alarm's own URI now returns no rows, and the panel and delete action are
        // cleared again.
        assertEquals(0, Host.app().getContentResolver().query(second, null, "", null, "").getCount());
        assertEquals(View.GONE, activity.findViewById(R.id.all_time).getVisibility());
        assertFalse(deleteShown());
    }

    @Test
    public void pickerEditsAreStoredOnSwitchAndOnLeaving() {
        Uri first = Host.addAlarm("First", 6, 0, "1111111");
        Uri second = Host.addAlarm("Second", 7, 15, "1111111");
        open();

        select(0);
        // Toggling pm on the 6:00 alarm makes it 18:00, and selecting the other row stores it: 6 +
        // 12 = 18.
        activity.findViewById(R.id.all_time).findViewById(R.id.pick_time_pm).performClick();
        select(1);
        assertEquals(18, AlarmListTest.alarm(first).getHour());
        assertEquals("7:15 am", shownTime());

        activity.findViewById(R.id.all_time).findViewById(R.id.pick_time_pm).performClick();
        // The second edit is stored on leaving: 7:15 with pm set becomes hour 19.
        controller.pause();
        Host.settle();
        assertEquals(19, AlarmListTest.alarm(second).getHour());
    }

    /** The days that the date picker's repeat tab shows checked. */
    private String shownDays() {
        StringBuilder days = new StringBuilder();
        // One character per CheckedTextView inside the date picker, in view order, so the result
        // compares directly with the seeded day strings.
        for (View day : Host.views(activity.findViewById(R.id.all_date), v -> v instanceof CheckedTextView)) {
            days.append(((CheckedTextView) day).isChecked() ? '1' : '0');
        }
        return days.toString();
    }

    @Test
    public void selectingAlarmsKeepsTheirDays() {
        Uri first = Host.addAlarm("First", 4, 20, "0010100");
        Host.addAlarm("Once", 13, 5, "0000000");
        Uri every = Host.addAlarm("Every", 22, 45, "1111111");
        open();

        // Switching back and forth over rows with different day strings, including the all-zero
        // one, ends on row 0, whose days must not have been overwritten by any earlier selection.
        for (int index : new int[]{1, 0, 2, 1, 0}) {
            select(index);
        }
        assertEquals("0010100", shownDays());
        select(2);
        assertEquals("1111111", shownDays());
        // Pausing stores the pickers, after which the stored day strings of both alarms must match
        // what was seeded.
        controller.pause();
        Host.settle();
        assertEquals("0010100", AlarmListTest.days(AlarmListTest.alarm(first)));
        assertEquals("1111111", AlarmListTest.days(AlarmListTest.alarm(every)));
    }
}

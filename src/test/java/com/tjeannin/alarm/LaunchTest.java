/*
 * Starts the app from its launcher intent and checks what the first screens do with stored alarms:
 * which activity opens, which rows it lists, and whether lost schedules are restored on a launch.
 */
package com.tjeannin.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.tjeannin.alarm.activities.MainActivity;
import com.tjeannin.alarm.activities.RedirectActivity;
import com.tjeannin.alarm.facades.AlarmManagerFacade;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    /** The names shown in the list's rows, top to bottom. */
    static List<String> rowNames(Activity activity) {
        ListView list = activity.findViewById(android.R.id.list);
        List<String> names = new ArrayList<>();
        // Header views are skipped, and only the rows currently laid out are read.
        for (int i = list.getHeaderViewsCount(); i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            names.add(((TextView) row.findViewById(R.id.inventory_item_name)).getText().toString());
        }
        return names;
    }

    @Test
    public void launcherOpensTheAlarmList() {
        Host.addAlarm("Work", 7, 0, "1111100");
        Host.addAlarm("Weekend", 9, 30, "0000011");

        // The launcher intent opens RedirectActivity, which starts the next activity;
        // followStartedActivity then launches that one.
        Host.launch(RedirectActivity.class, new Intent(Intent.ACTION_MAIN));
        Activity main = Host.followStartedActivity().get();

        assertEquals(MainActivity.class, main.getClass());
        assertEquals(List.of("Work", "Weekend"), rowNames(main));
    }

    @Test
    public void firstLaunchOfAVersionChecksTheSchedulesOnce() {
        Uri uri = Host.addAlarm("Lost", 7, 0, "1111111");
        AlarmManagerFacade facade = new AlarmManagerFacade(Host.app());
        // The stored alarm is unscheduled by hand, so only the launch can reschedule it.
        facade.unSchedule(uri);
        Host.launch(RedirectActivity.class, new Intent(Intent.ACTION_MAIN));
        assertTrue(facade.isScheduled(uri));

        facade.unSchedule(uri);
        // A second launch leaves the alarm unscheduled, so the check ran only the first time.
        Host.launch(RedirectActivity.class, new Intent(Intent.ACTION_MAIN));
        assertFalse(facade.isScheduled(uri));
    }
}

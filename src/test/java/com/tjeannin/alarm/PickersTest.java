/*
 * Drives the alarm picker screens as a user would and checks what they store and schedule. Tests
 * open PickActivity either from a row action in the alarm list through pick, or directly as the
 * widget does through widgetPick; both need an alarm added first through Host, and pick reads it
 * from the uri field. Edits are made by clicking views and by dragging CircularSeekBar dials with
 * synthetic touches. The done menu item commits them, after which the stored alarm, the alarm
 * manager's ring time, toasts and running services are checked. MediaStoreProvider gives the
 * ringtone picker audio rows to list.
 */
package com.tjeannin.alarm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.tjeannin.alarm.activities.MainActivity;
import com.tjeannin.alarm.activities.PickActivity;
import com.tjeannin.alarm.facades.PreferencesFacade;
import com.tjeannin.alarm.fragments.AlarmFragment;
import com.tjeannin.alarm.fragments.PickTimeFragment;
import com.tjeannin.alarm.models.AlarmCursor;
import com.tjeannin.alarm.services.RingService;
import com.tjeannin.alarm.views.CircularSeekBar;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PickersTest {

    /**
     * Holds the alarm under test; each test sets it before calling pick.
     */
    private Uri uri;

    @Before
    public void setUp() throws Exception {
        Host.setUp();
    }

    /** Opens the list on the alarm and taps one of its row actions, which opens PickActivity. */
    private ActivityController<? extends Activity> pick(int actionId) {
        Activity list = Host.launch(MainActivity.class, new Intent(Host.app(), MainActivity.class)
                .putExtra("extra_initially_open_alarm", uri)).get();
        // Row 0 is the only alarm each of these tests adds.
        AlarmListTest.row(list, 0).findViewById(actionId).performClick();
        ActivityController<? extends Activity> picker = Host.followStartedActivity();
        assertEquals(PickActivity.class, picker.get().getClass());
        return picker;
    }

    private static void done(Activity picker) {
        // The done item commits the edits, and settling lets the resulting update and scheduling
        // run.
        shadowOf(picker).clickMenuItem(R.id.menu_done);
        Host.settle();
    }

    /** A finger on the dial's ring, down at one position and moved to another. */
    private static void drag(CircularSeekBar dial, int positions, int from, int to) {
        // The screen draws the dial before a finger can reach it.
        dial.draw(new Canvas(Bitmap.createBitmap(dial.getWidth(), dial.getHeight(), Bitmap.Config.ARGB_8888)));
        // Touches land on a circle 20 dp inside the dial's shorter edge.
        float radius = Math.min(dial.getWidth(), dial.getHeight()) / 2f - 20 * dial.getResources().getDisplayMetrics().density;
        long time = SystemClock.uptimeMillis();
        int action = MotionEvent.ACTION_DOWN;
        for (int position : new int[]{from, to}) {
            // Each position is the centre of its slot, measured clockwise from the top: with 60
            // positions, minute 58 sits at 58 × 6 + 3 = 351 degrees and minute 2 at 15.
            double angle = Math.toRadians(position * 360.0 / positions + 360.0 / positions / 2);
            float x = (float) (dial.getWidth() / 2 + radius * Math.sin(angle));
            // Screen y grows downward, so subtracting the cosine puts 0 degrees at the top.
            float y = (float) (dial.getHeight() / 2 - radius * Math.cos(angle));
            dial.dispatchTouchEvent(MotionEvent.obtain(time, time, action, x, y, 0));
            action = MotionEvent.ACTION_MOVE;
        }
        // The gesture ends with an up event, and every event shares one timestamp.
        dial.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_UP, 0, 0, 0));
    }

    @Test
    public void timePickerShowsMovesAndStoresTheTime() {
        uri = Host.addAlarm("Dials", 7, 58, "1111111");
        ActivityController<? extends Activity> controller = pick(R.id.inventory_item_action_ring_time);
        Activity picker = controller.get();
        CircularSeekBar hour = picker.findViewById(R.id.pick_time_hour);
        CircularSeekBar minute = picker.findViewById(R.id.pick_time_minute);
        assertEquals(7, hour.getState());
        assertEquals(58, minute.getState());

        // Across the top: 58 to 2 minutes moves the hour from 7 to 8.
        drag(minute, 60, 58, 2);
        assertEquals(8, hour.getState());
        // PM moves 8:02 to 20:02.
        picker.findViewById(R.id.pick_time_pm).performClick();
        assertEquals("8:02 pm", ((TextView) picker.findViewById(R.id.pick_time_time)).getText().toString());
        done(picker);

        AlarmCursor alarm = AlarmListTest.alarm(uri);
        assertEquals(20, alarm.getHour());
        assertEquals(2, alarm.getMinute());
        // 20:02 is minute 20 × 60 + 2 = 1202 of the day, matching the ring alarm's trigger time.
        assertEquals(20 * 60 + 2, new DateTime(Host.alarmsFor(uri, AlarmRulesTest.RING).get(0).triggerAtTime).getMinuteOfDay());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void amPmAloneStoresWithTheToastAndUpStoresNothing() {
        uri = Host.addAlarm("Half", 9, 0, "1111111");
        Activity picker = pick(R.id.inventory_item_action_ring_time).get();
        // Going up with home finishes the picker without storing the pm change, so the hour stays
        // 9.
        picker.findViewById(R.id.pick_time_pm).performClick();
        shadowOf(picker).clickMenuItem(android.R.id.home);
        Host.settle();
        assertTrue(picker.isFinishing());
        assertEquals(9, AlarmListTest.alarm(uri).getHour());

        picker = pick(R.id.inventory_item_action_ring_time).get();
        picker.findViewById(R.id.pick_time_pm).performClick();
        // After pm, am, pm the screen ends in pm, so done stores 9 + 12 = 21 and shows the
        // alarm-set toast.
        picker.findViewById(R.id.pick_time_am).performClick();
        picker.findViewById(R.id.pick_time_pm).performClick();
        done(picker);
        assertEquals(21, AlarmListTest.alarm(uri).getHour());
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Alarm set for"));
    }

    @Test
    public void datePickerTogglesDaysAndSwitchesToJustOnce() {
        uri = Host.addAlarm("Days", 6, 30, "1111100");
        Activity picker = pick(R.id.inventory_item_action_active_days).get();
        ViewPager pager = picker.findViewById(R.id.pick_date_view_pager);
        assertEquals(0, pager.getCurrentItem());

        // Saturday's box, then Monday's.
        List<View> dayBoxes = Host.views(pager, v -> v instanceof FrameLayout
                && ((FrameLayout) v).getChildAt(0) instanceof CheckedTextView);
        // Day boxes are frame layouts holding a checked text view, found depth first in week order
        // starting Monday.
        dayBoxes.get(5).performClick();
        dayBoxes.get(0).performClick();
        done(picker);
        // Turning Saturday on and Monday off takes 1111100 to 0111110.
        assertEquals("0111110", AlarmListTest.days(AlarmListTest.alarm(uri)));

        picker = pick(R.id.inventory_item_action_active_days).get();
        TabLayout tabs = picker.findViewById(R.id.pick_tabs);
        // Tab 1 is the just-once page.
        tabs.getTabAt(1).select();
        Host.settle();
        DateTime date = new DateTime().plusDays(5);
        DatePicker datePicker = picker.findViewById(R.id.pick_date_just_once_date_picker);
        // DatePicker months start at 0 while Joda's start at 1, hence the minus one.
        datePicker.updateDate(date.getYear(), date.getMonthOfYear() - 1, date.getDayOfMonth());
        CheckBox dropAfterRing = picker.findViewById(R.id.pick_date_just_once_delete_checkbox);
        // The checkbox state is read before the click, so the test does not depend on its default.
        boolean dropped = dropAfterRing.isChecked();
        dropAfterRing.performClick();
        done(picker);

        AlarmCursor alarm = AlarmListTest.alarm(uri);
        // Choosing a single date clears every repeat day, and the ring falls on that date at the
        // alarm's 6:30, minute 390.
        assertEquals("0000000", AlarmListTest.days(alarm));
        assertEquals(!dropped, alarm.isDroppedAfterRing());
        DateTime rings = new DateTime(Host.alarmsFor(uri, AlarmRulesTest.RING).get(0).triggerAtTime);
        assertEquals(date.toLocalDate(), rings.toLocalDate());
        assertEquals(6 * 60 + 30, rings.getMinuteOfDay());

        // A one-shot alarm opens on the just-once tab.
        picker = pick(R.id.inventory_item_action_active_days).get();
        assertEquals(1, ((ViewPager) picker.findViewById(R.id.pick_date_view_pager)).getCurrentItem());
    }


    /** Stands in for Android's media store: a few audio rows, internal and external. */
    public static class MediaStoreProvider extends ContentProvider {

        private SQLiteDatabase database;

        @Override
        public boolean onCreate() {
            // A null path gives an in-memory database that lives as long as this provider.
            database = SQLiteDatabase.create(null);
            database.execSQL("CREATE TABLE audio (_id INTEGER PRIMARY KEY, title TEXT, _data TEXT, artist TEXT,"
                    + " is_ringtone INTEGER, is_alarm INTEGER, is_music INTEGER, volume TEXT)");
            // Each row carries the ringtone, alarm and music flags, plus the volume name that
            // queries filter on.
            database.execSQL("INSERT INTO audio VALUES (1, 'Beep', '/system/beep.ogg', '', 1, 0, 0, 'internal'),"
                    + " (2, 'Chime', '/system/chime.ogg', '', 0, 1, 0, 'internal'),"
                    + " (3, 'Click', '/system/click.ogg', '', 0, 0, 0, 'internal'),"
                    + " (4, 'Bells', '/sdcard/bells.mp3', 'Band', 1, 0, 1, 'external'),"
                    + " (5, 'Song', '/sdcard/song.mp3', 'Singer', 0, 0, 1, 'external')");
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            List<String> args = new ArrayList<>(List.of(selectionArgs));
            // The first path segment names the volume and is added as the argument for the extra
            // clause.
            args.add(uri.getPathSegments().get(0));
            // The caller's selection is wrapped in parentheses so an OR inside it still binds
            // before the added volume clause.
            return database.query("audio", projection, "(" + selection + ") AND volume = ?",
                    args.toArray(new String[0]), null, null, sortOrder);
        }

        @Override
        public String getType(Uri uri) {
            // The provider only answers queries; the other operations change nothing and return
            // null or zero.
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }

    private static List<String> titles(ListView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            // Each row reads as title|artist; an empty artist leaves a trailing bar, as in
            // Silent|.
            titles.add(((TextView) list.getChildAt(i).findViewById(R.id.pick_ring_row_title)).getText()
                    + "|" + ((TextView) list.getChildAt(i).findViewById(R.id.pick_ring_row_artist)).getText());
        }
        return titles;
    }

    @Test
    public void ringPickerListsPreviewsAndStoresTheRingtone() {
        // Registered under the media authority, so the picker's queries reach this provider.
        Robolectric.setupContentProvider(MediaStoreProvider.class, "media");
        List<ShadowMediaPlayer> players = new ArrayList<>();
        // Every media player created is collected so the test can check the latest one.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // The chime gets 60 seconds of media info so a player can prepare and play it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Host.app(), Uri.parse("/system/chime.ogg")),
                new ShadowMediaPlayer.MediaInfo(60000, 0));
        uri = Host.addAlarm("Ring", 6, 30, "1111111");
        ActivityController<? extends Activity> controller = pick(R.id.inventory_item_action_ringtone);
        Activity picker = controller.get();
        ViewPager pager = picker.findViewById(R.id.pick_ring_view_pager);
        ListView music = (ListView) pager.getChildAt(0).findViewById(android.R.id.list);
        ListView ringtones = (ListView) pager.getChildAt(1).findViewById(android.R.id.list);

        assertEquals(List.of("Bells|Band", "Song|Singer"), titles(music));
        // Silent leads the ringtone list, and Click appears in neither list.
        assertEquals(List.of("Silent|", "Beep|", "Chime|", "Bells|"), titles(ringtones));

        // Child 2 is Chime, after Silent and Beep.
        View chime = ringtones.getChildAt(2);
        chime.performClick();
        Host.settle();
        assertTrue(((RadioButton) chime.findViewById(R.id.pick_ring_row_radio)).isChecked());
        // Picking one row unchecks the others, and the preview runs in RingService.
        assertFalse(((RadioButton) ringtones.getChildAt(1).findViewById(R.id.pick_ring_row_radio)).isChecked());
        assertTrue(Host.running.containsKey(RingService.class));
        ShadowMediaPlayer player = players.get(players.size() - 1);
        assertEquals(Uri.parse("/system/chime.ogg"), player.getSourceUri());
        assertTrue(player.isReallyPlaying());
        // A new pick gets its own ten minutes before auto silence.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(6));
        chime.performClick();
        Host.settle();
        // Six plus five minutes is eleven after the first pick but only five after the second, so
        // the preview must still be running.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
        Host.settle();
        assertTrue(Host.running.containsKey(RingService.class));

        done(picker);
        // Pausing and stopping the screen ends the preview, so RingService is gone.
        controller.pause().stop();
        Host.settle();
        assertFalse(Host.running.containsKey(RingService.class));
        AlarmCursor alarm = AlarmListTest.alarm(uri);
        assertEquals("/system/chime.ogg", alarm.getRingtoneUri());
        assertEquals("Chime", alarm.getRingtoneTitle());
        // The pick is also kept as the default ringtone in preferences.
        assertEquals("/system/chime.ogg", PreferencesFacade.getRingtoneUri(Host.app()));
        assertEquals("Chime", PreferencesFacade.getRingtoneTitle(Host.app()));
    }

    /** The picker as the widget opens it: PickActivity with the alarm and the fragment class. */
    private static Activity widgetPick(Uri alarmUri, Class<?> fragment) {
        return Host.launch(PickActivity.class, new Intent(Host.app(), PickActivity.class)
                .setData(alarmUri).putExtra("extra_pick_fragment", fragment)).get();
    }

    private static String shownTime(Activity picker) {
        return ((TextView) picker.findViewById(R.id.pick_time_time)).getText().toString();
    }

    @Test
    public void dialsRollTheHourOverAndFlipTheHalfOfTheDay() {
        Activity picker = widgetPick(Host.addAlarm("Roll", 8, 2, "1111111"), PickTimeFragment.class);
        CircularSeekBar hour = picker.findViewById(R.id.pick_time_hour);
        CircularSeekBar minute = picker.findViewById(R.id.pick_time_minute);

        // Dragging the minutes backwards across the top, from 2 to 58, takes the hour back too, so
        // 8:02 becomes 7:58.
        drag(minute, 60, 2, 58);
        assertEquals("7:58 am", shownTime(picker));
        drag(hour, 12, 7, 11);
        // Going forward across the top from 11 to 0 rolls 11 am over to noon, shown as 12:58 pm;
        // pressing pm then changes nothing.
        drag(hour, 12, 11, 0);
        assertEquals("12:58 pm", shownTime(picker));
        picker.findViewById(R.id.pick_time_pm).performClick();
        assertEquals("12:58 pm", shownTime(picker));

        picker = widgetPick(Host.addAlarm("Midnight", 0, 10, "1111111"), PickTimeFragment.class);
        // From 0:10, dragging the hour back across the top to 11 lands on 11:10 pm, and am then
        // moves it to 11:10 am.
        drag((CircularSeekBar) picker.findViewById(R.id.pick_time_hour), 12, 0, 11);
        assertEquals("11:10 pm", shownTime(picker));
        picker.findViewById(R.id.pick_time_am).performClick();
        assertEquals("11:10 am", shownTime(picker));
    }

    @Test
    public void editsOverrideTheLoadedValuesOnlyOnceLoaded() {
        PickTimeFragment fragment = new PickTimeFragment();
        // A fragment that has loaded nothing has no mixed values.
        assertEquals(null, fragment.getMixedContentValues());

        Activity picker = widgetPick(Host.addAlarm("Mixed", 5, 5, "1111111"), PickTimeFragment.class);
        AlarmFragment loaded = (AlarmFragment) ((PickActivity) picker).getSupportFragmentManager()
                .findFragmentById(R.id.pick_fragment);
        // An edit to the editable set shows in the mixed values over the loaded ones, while the
        // initial set keeps the loaded minute.
        loaded.getEditableContentValues().put("minute", 45);
        assertEquals(Integer.valueOf(5), loaded.getMixedContentValues().getAsInteger("hour"));
        assertEquals(Integer.valueOf(45), loaded.getMixedContentValues().getAsInteger("minute"));
        assertEquals(Integer.valueOf(5), loaded.getInitialContentValues().getAsInteger("minute"));
    }
}

/*
 * Lets the user link a home-screen widget to one alarm. It reads the widget id from the launch
 * intent and shows the alarm list in selectable mode. It then waits on the event bus for the alarm
 * the list reports as selected. On selection it stores a widget-to-alarm row, asks WidgetService
 * to refresh the widget for that alarm, and returns the id as a successful result. Leaving any
 * other way keeps the cancelled result set at creation, which tells the widget host the setup was
 * abandoned.
 */
package com.tjeannin.alarm.activities;

import android.appwidget.AppWidgetManager;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;

import com.tjeannin.alarm.R;
import com.tjeannin.alarm.events.AlarmSelectedEvent;
import com.tjeannin.alarm.facades.LogFacade;
import com.tjeannin.alarm.fragments.InventoryFragment;
import com.tjeannin.alarm.providers.WidgetContract;
import com.tjeannin.alarm.services.WidgetService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class WidgetConfigureActivity extends AppCompatActivity {

    private static final String TAG = WidgetConfigureActivity.class.getSimpleName();

    private int appWidgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Show menu arrow
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        // Add the pick alarm fragment once; a recreated screen gets its fragment back.
        if (savedInstanceState == null) {
            // The transaction commit is scheduled rather than run at once, so the fragment
            // container from setContentView below exists by the time it is added.
            setUpInventoryFragment();
        }
        // Set first so that any exit before a selection, such as back, up or a missing id, reports
        // a cancelled configuration.
        setResult(RESULT_CANCELED);

        // Get the widget Id
        setContentView(R.layout.widget_configure);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            appWidgetId = extras.getInt(
                    AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        }

        // If no valid widget id, finish
        if (appWidgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            // Without a valid id there is no widget to link, and the result stays cancelled.
            finish();
        }

    }
    @Override
    public void onStart() {
        super.onStart();
        // Registration is paired with onStop, so selection events are delivered only while the
        // screen is started.
        EventBus.getDefault().register(this);
    }

    private void setUpInventoryFragment() {

        Bundle arguments = new Bundle();
        arguments.putBoolean("extra_is_selectable", true);

        InventoryFragment inventoryFragment = new InventoryFragment();
        inventoryFragment.setArguments(arguments);

        getSupportFragmentManager()
                .beginTransaction()
                .add(R.id.pick_inventory_fragment, inventoryFragment)
                .commit();
    }

    @Subscribe
    public void onAlarmSelected(AlarmSelectedEvent alarmSelectedEvent) {
        LogFacade.d(TAG, "Selected alarm: " + alarmSelectedEvent.alarmUri);

        // Create widget=>alarm relation
        ContentValues contentValues = new ContentValues(2);
        contentValues.put("widget_id", appWidgetId);
        // The alarm id is the numeric last path segment of the selected alarm URI.
        contentValues.put("alarm_id", ContentUris.parseId(alarmSelectedEvent.alarmUri));
        getContentResolver().insert(WidgetContract.CONTENT_URI, contentValues);

        // Update widget
        Intent intent = new Intent(this, WidgetService.class);
        // The alarm URI travels as the intent data, so the service knows which alarm to draw on
        // the widget.
        intent.setAction("com.tjeannin.alarm.services.WidgetService.ACTION_UPDATE_WIDGET");
        intent.setData(alarmSelectedEvent.alarmUri);
        startService(intent);

        // Return intent
        Intent resultValue = new Intent();
        // The widget host expects the same widget id back in a successful result.
        resultValue.putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, appWidgetId);
        setResult(RESULT_OK, resultValue);

        finish();
    }

    @Override
    protected void onStop() {
        EventBus.getDefault().unregister(this);
        super.onStop();
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Going up also finishes with the cancelled result, the same as going back.
        finish();
        return true;
    }

}

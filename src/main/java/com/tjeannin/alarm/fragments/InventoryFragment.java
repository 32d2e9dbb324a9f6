/*
 * Shows every alarm in a list ordered by the user's sorting preference, loaded through the
 * activity's loader manager and bound to an InventoryAdapter. onCreate reads the arguments and
 * starts the loader, onCreateView builds the list with a header row and two add buttons, and
 * onLoadFinished swaps the cursor in and toggles the progress and empty views. In normal mode a
 * row tap expands or collapses its action area and records that in the adapter's set of open
 * alarms. In selectable mode a tap posts an AlarmSelectedEvent on the EventBus instead. A long
 * press offers duplicating the alarm as a new managed row.
 */
package com.tjeannin.alarm.fragments;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;

import com.tjeannin.alarm.R;
import com.tjeannin.alarm.adapters.InventoryAdapter;
import com.tjeannin.alarm.applications.AlarmApplication;
import com.tjeannin.alarm.events.AlarmSelectedEvent;
import com.tjeannin.alarm.events.NoAlarmSelectedEvent;
import com.tjeannin.alarm.facades.LogFacade;
import com.tjeannin.alarm.facades.PreferencesFacade;
import com.tjeannin.alarm.helpers.AlarmHelpers;
import com.tjeannin.alarm.models.AlarmContentValuesBuilder;
import com.tjeannin.alarm.models.AlarmCursor;
import com.tjeannin.alarm.providers.AlarmContract;

import org.greenrobot.eventbus.EventBus;

public class InventoryFragment extends ListFragment implements
        LoaderManager.LoaderCallbacks<Cursor>,
        View.OnClickListener {

    /**
     * Argument key; when true, rows report selection through events instead of expanding.
     */
    public static final String EXTRA_SELECTABLE_MODE = "extra_is_selectable";
    /**
     * Argument key holding the URI of an alarm whose row starts expanded.
     */
    public static final String EXTRA_INITIALLY_OPEN_ALARM = "extra_initially_open_alarm";

    private static final int MENU_ID_DUPLICATE = 0;

    private FloatingActionButton addAlarmButton = null;
    private Button addAlarmEmptyButton = null;

    private View viewProgress = null;

    private boolean selectableMode = false;
    private Uri initiallyOpenAlarm = null;

    /**
     * Sorting value used by the last created loader; -1 means no loader has been created yet, so
     * onResume doesn't restart one before the first query.
     */
    private int currentSorting = -1;

    private static final String TAG = InventoryFragment.class.getSimpleName();

    private InventoryAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle arguments = getArguments();
        if (arguments != null) {
            if (arguments.containsKey(EXTRA_INITIALLY_OPEN_ALARM))
                initiallyOpenAlarm = arguments.getParcelable(EXTRA_INITIALLY_OPEN_ALARM);
            // A missing key leaves the list in normal mode.
            selectableMode = arguments.containsKey(EXTRA_SELECTABLE_MODE) && arguments.getBoolean(EXTRA_SELECTABLE_MODE);
        }

        FragmentActivity activity = getActivity();
        if (activity != null) {
            // The adapter starts without a cursor; the loader supplies it in onLoadFinished.
            adapter = new InventoryAdapter(activity, null, false, selectableMode);
            if (initiallyOpenAlarm != null)
                adapter.addOpenAlarm(initiallyOpenAlarm);
            setListAdapter(adapter);
            // initLoader reuses an existing loader with this id instead of starting a new query.
            activity.getLoaderManager().initLoader(R.id.loader_inventory, null, this);
        }

        LogFacade.v(TAG, "Created");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup parent, Bundle bundle) {
        View rootView = inflater.inflate(R.layout.inventory, parent, false);

        // Setup empty views
        viewProgress = rootView.findViewById(R.id.inventory_empty_progress);
        addAlarmEmptyButton = (Button) rootView.findViewById(R.id.inventory_empty_add);
        addAlarmButton = (FloatingActionButton) rootView.findViewById(R.id.inventory_fab_add);

        // Set onListeners
        addAlarmEmptyButton.setOnClickListener(this);
        addAlarmButton.setOnClickListener(this);

        //Set headerview
        View header = inflater.inflate(R.layout.inventory_header, null);

        //Add header view
        ListView listview = (ListView) rootView.findViewById(android.R.id.list);
        // The header takes list position 0, so list positions run ahead of cursor rows by the
        // header count; the context menu and onLoadFinished both correct for this.
        listview.addHeaderView(header);

        // Add single choice to listview
        listview.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        // A long press on a row then opens the menu built in onCreateContextMenu.
        registerForContextMenu(listview);

        LogFacade.v(TAG, "View created");

        return rootView;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // The menu has a single entry whatever view was pressed.
        menu.add(0, MENU_ID_DUPLICATE, 0, R.string.duplicate);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case MENU_ID_DUPLICATE: {
                AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
                if (adapter.getCursor() != null) {
                    AlarmCursor cursor = new AlarmCursor(adapter.getCursor());
                    // Subtracting the header count maps a list position to a cursor row: with one
                    // header, list position 3 is cursor row 2. A press on the header gives -1,
                    // moveToPosition fails and nothing is inserted.
                    if (cursor.moveToPosition(info.position - getListView().getHeaderViewsCount())) {
                        // The copy takes each listed field from the pressed row and is inserted at
                        // the managed URI.
                        AlarmApplication.getAsyncQueryHandler().startInsert(0, null,
                                AlarmContract.CONTENT_URI_MANAGED,
                                new AlarmContentValuesBuilder(true)
                                        .setActive(cursor.isActive())
                                        .setDroppedAfterRing(cursor.isDroppedAfterRing())
                                        .setHour(cursor.getHour())
                                        .setMinute(cursor.getMinute())
                                        .setName(cursor.getName())
                                        .setRepeatedDays(cursor.getRepeatedDays())
                                        .setRingDate(cursor.getRingDate())
                                        .setRingtoneTitle(cursor.getRingtoneTitle())
                                        .setRingtoneUri(cursor.getRingtoneUri())
                                        .build());
                    }
                }
                // Reported as handled even when no copy was made.
                return true;
            }
        }
        return false;
    }

    @Override
    public void onClick(View view) {
        // Both add buttons share this listener, so either one creates an alarm.
        if (getActivity() != null)
            AlarmHelpers.createAlarm(getActivity().getContentResolver());
    }

    @Override
    public void onResume() {
        super.onResume();

        if (getActivity() != null)
            // When the user changes the sort order in the settings, reset the loader.
            if (currentSorting != -1 && currentSorting != PreferencesFacade.getSorting(getActivity()))
                getActivity().getLoaderManager().restartLoader(R.id.loader_inventory, null, this);
    }

    // LoaderManager.LoaderCallbacks<Cursor> implementation
    ///////////////////////////////////////////////////////

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // An unknown sorting value leaves the order empty, so the provider decides the row order.
        String order = "";

        if (getActivity() != null) {
            // Recorded so that onResume can tell whether the preference changed since this query.
            currentSorting = PreferencesFacade.getSorting(getActivity());
            switch (currentSorting) {
                case 0:
                    order = "name ASC ";
                    break;
                case 1:
                    order = "hour ASC, minute ASC ";
                    break;
                case 2:
                    order = "ring_time ASC ";
                    break;
            }
        }

        // No projection and an empty selection, so every column of every row at the content URI.
        return new CursorLoader(
                getActivity().getApplicationContext(),
                AlarmContract.CONTENT_URI,
                null,
                "",
                null,
                order
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        if (getListView() != null) {
            getListView().setVisibility(
                    cursor.getCount() > 0 ? View.VISIBLE : View.INVISIBLE
            );

            // This runs before swapCursor, so the list still counts the old rows. Fewer rows than
            // before means alarms were removed, and the checked item may point past the new data.
            // For example, with 1 header and 5 old rows the list counts 6; a new cursor of 4 rows
            // gives 4 < 5, so the choice is cleared and, in selectable mode, listeners hear that
            // nothing is selected.
            if (cursor.getCount() < getListView().getCount() - getListView().getHeaderViewsCount()) {
                getListView().clearChoices();
                if (selectableMode) {
                    EventBus.getDefault().post(new NoAlarmSelectedEvent());
                }
            }
        }

        // Update list with loaded values
        adapter.swapCursor(cursor);
        // Show add button
        if (addAlarmButton != null)
            addAlarmButton.show();
        // Hide view progress
        if (viewProgress != null)
            viewProgress.setVisibility(View.GONE);
        // Hide "add alarm" empty view if we have alarms to display
        if (addAlarmEmptyButton != null)
            addAlarmEmptyButton.setVisibility(cursor.getCount() == 0 ? View.VISIBLE : View.GONE);

        LogFacade.v(TAG, "Loader finished");
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // The adapter drops its cursor so the list no longer reads from the one the loader is
        // releasing.
        adapter.swapCursor(null);
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        // A view with no holder tag yields null, and the tap then does nothing.
        InventoryAdapter.ViewHolder viewHolder = (InventoryAdapter.ViewHolder) view.getTag();

        if (!selectableMode && adapter != null) {
            if (viewHolder != null && viewHolder.actions != null) {
                // The visibility of the action area is the open state: a hidden area opens and its
                // URI joins the adapter's open set (the same set initiallyOpenAlarm seeds), and a
                // shown one closes and leaves it.
                if (viewHolder.actions.getVisibility() == View.GONE) {
                    viewHolder.actions.setVisibility(View.VISIBLE);
                    adapter.addOpenAlarm(viewHolder.alarmUri);
                } else {
                    viewHolder.actions.setVisibility(View.GONE);
                    adapter.removeOpenAlarm(viewHolder.alarmUri);
                }
            }
        }

        // In selectable mode the tap only posts the event; the single-choice list marks the row.
        if (selectableMode && viewHolder != null)
            EventBus.getDefault().post(new AlarmSelectedEvent(viewHolder.alarmUri));
    }

}

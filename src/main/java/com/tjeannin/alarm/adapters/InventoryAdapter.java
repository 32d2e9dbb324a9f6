/*
 * Binds the alarm list cursor to rows that each have an info part and a hidden-by-default actions
 * part. The adapter remembers, by alarm URI, which rows are open. bindView consults that memory on
 * every bind, so the open state follows the alarm rather than the recycled view. Each row keeps a
 * ViewHolder in its tag. The row's shared ActionClickListener reads the holder back, and from it
 * the alarm URI, to open a rename or delete dialog, launch a picker screen, or write the active
 * flag asynchronously. In selectable mode the active switch is hidden and newly created alarms are
 * not opened automatically.
 */
package com.tjeannin.alarm.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import androidx.cursoradapter.widget.CursorAdapter;
import androidx.appcompat.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.tjeannin.alarm.R;
import com.tjeannin.alarm.activities.PickActivity;
import com.tjeannin.alarm.applications.AlarmApplication;
import com.tjeannin.alarm.events.AlarmCreatedEvent;
import com.tjeannin.alarm.facades.LogFacade;
import com.tjeannin.alarm.fragments.PickDateChildJustOnceFragment;
import com.tjeannin.alarm.fragments.PickDateChildRepeatFragment;
import com.tjeannin.alarm.fragments.PickDateFragment;
import com.tjeannin.alarm.fragments.PickRingFragment;
import com.tjeannin.alarm.fragments.PickTimeFragment;
import com.tjeannin.alarm.helpers.AlarmHelpers;
import com.tjeannin.alarm.helpers.StringHelpers;
import com.tjeannin.alarm.models.AlarmContentValuesBuilder;
import com.tjeannin.alarm.models.AlarmCursor;

import java.util.HashSet;
import java.util.Set;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class InventoryAdapter extends CursorAdapter {

    private static final String TAG = InventoryAdapter.class.getSimpleName();

    private Activity activity;
    /**
     * A set, so adding an already open URI or removing one that is not open changes nothing.
     */
    private Set<Uri> openAlarmUris;
    private boolean selectableMode;

    /**
     * Constructor.
     */
    public InventoryAdapter(Activity context, Cursor c, boolean autoRequery, boolean selectableMode) {

        super(context, c, autoRequery);

        this.activity = context;
        this.openAlarmUris = new HashSet<>();
        this.selectableMode = selectableMode;

        // Registered for the adapter's whole lifetime so it hears about alarms created elsewhere.
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onAlarmCreated(AlarmCreatedEvent alarmCreatedEvent) {
        if(!selectableMode) {
            // A freshly created alarm shows up with its actions expanded the first time its row is
            // bound.
            addOpenAlarm(alarmCreatedEvent.alarmUri);
        }
    }

    /**
     * Add a new alarm to the list of open alarms.
     */
    public void addOpenAlarm(final Uri alarmUri) {
        openAlarmUris.add(alarmUri);
    }

    /**
     * Remove an alarm from the list of open alarms.
     */
    public void removeOpenAlarm(final Uri alarmUri) {
        openAlarmUris.remove(alarmUri);
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup viewGroup) {

        final LayoutInflater layoutInflater = LayoutInflater.from(context);

        // Inflated without a parent, so the row is not attached here; the adapter's caller adds it
        // to the list.
        final View view = layoutInflater.inflate(R.layout.inventory_item, null);

        final ViewHolder viewHolder = new ViewHolder();

        viewHolder.infoActive = (SwitchCompat) view.findViewById(R.id.inventory_item_active);
        viewHolder.infoActiveDays = (TextView) view.findViewById(R.id.inventory_item_active_days);
        viewHolder.infoName = (TextView) view.findViewById(R.id.inventory_item_name);
        viewHolder.infoRingTime = (TextView) view.findViewById(R.id.inventory_item_ring_time);

        viewHolder.actions = (LinearLayout) view.findViewById(R.id.inventory_item_actions);
        viewHolder.actionName = (TextView) view.findViewById(R.id.inventory_item_action_name);
        viewHolder.actionRingTime = (TextView) view.findViewById(R.id.inventory_item_action_ring_time);
        viewHolder.actionRingTone = (TextView) view.findViewById(R.id.inventory_item_action_ringtone);
        viewHolder.actionActiveDays = (TextView) view.findViewById(R.id.inventory_item_action_active_days);
        viewHolder.actionDelete = (TextView) view.findViewById(R.id.inventory_item_action_delete);

        // One listener per row serves the switch and all five action views; it finds the alarm
        // through the row tag rather than holding it.
        viewHolder.actionClickListener = new ActionClickListener();

        viewHolder.infoActive.setOnCheckedChangeListener(viewHolder.actionClickListener);

        viewHolder.actionName.setOnClickListener(viewHolder.actionClickListener);
        viewHolder.actionRingTime.setOnClickListener(viewHolder.actionClickListener);
        viewHolder.actionRingTone.setOnClickListener(viewHolder.actionClickListener);
        viewHolder.actionActiveDays.setOnClickListener(viewHolder.actionClickListener);
        viewHolder.actionDelete.setOnClickListener(viewHolder.actionClickListener);

        view.setTag(viewHolder);

        if (selectableMode) {
            // INVISIBLE rather than GONE, so the switch still takes its space and the row layout
            // does not shift.
            viewHolder.infoActive.setVisibility(View.INVISIBLE);
        }

        return view;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {

        final AlarmCursor alarmCursor = new AlarmCursor(cursor);
        final ViewHolder viewHolder = (ViewHolder) view.getTag();

        // Refreshed on every bind because rows are recycled; the listeners rely on this field to
        // know which alarm they act on.
        viewHolder.alarmUri = alarmCursor.getUri();
        LogFacade.d(TAG, "Binding view for alarm ", alarmCursor);

        // Visibility is set in both branches, so a recycled row never keeps the open state of the
        // alarm it showed before.
        if (openAlarmUris.contains(viewHolder.alarmUri)) {
            viewHolder.actions.setVisibility(View.VISIBLE);
        } else {
            viewHolder.actions.setVisibility(View.GONE);
        }

        final String repetitionInfo = StringHelpers.getActiveDays(activity, alarmCursor.isRepeating(), alarmCursor.getRepeatedDays(), alarmCursor.getRingDate());
        viewHolder.actionActiveDays.setText(repetitionInfo);
        viewHolder.infoActiveDays.setText(repetitionInfo);

        // Cached so a click on the active-days action can choose the repeat or the one-time date
        // pager without reading the cursor.
        viewHolder.isRepeating = alarmCursor.isRepeating();

        if (!TextUtils.isEmpty(alarmCursor.getName())) {
            viewHolder.infoName.setVisibility(View.VISIBLE);
            viewHolder.infoName.setText(alarmCursor.getName());
            viewHolder.actionName.setText(alarmCursor.getName());
        } else {
            // Cleared as well as hidden, since the rename dialog reads the current name from this
            // view.
            viewHolder.infoName.setVisibility(View.GONE);
            viewHolder.infoName.setText("");
            viewHolder.actionName.setText(R.string.alarm_name);
        }

        // The listener is detached while the stored state is applied, so binding does not fire an
        // update write back to the provider, and it is reattached afterwards.
        viewHolder.infoActive.setOnCheckedChangeListener(null);
        viewHolder.infoActive.setChecked(alarmCursor.isActive());
        viewHolder.infoActive.setClickable(true);
        viewHolder.infoActive.setOnCheckedChangeListener(viewHolder.actionClickListener);

        final String ringTime = StringHelpers.getTime(activity, alarmCursor.getHour(), alarmCursor.getMinute());
        viewHolder.infoRingTime.setText(ringTime);
        viewHolder.actionRingTime.setText(ringTime);

        // An empty or missing ringtone title falls back to the default ringtone label.
        if (TextUtils.isEmpty(alarmCursor.getRingtoneTitle())) {
            viewHolder.actionRingTone.setText(context.getString(R.string.default_ringtone));
        } else {
            viewHolder.actionRingTone.setText(alarmCursor.getRingtoneTitle());
        }
    }

    /**
     * OnClickListener for the actions of an alarm item in the list.
     */
    public class ActionClickListener implements View.OnClickListener, CompoundButton.OnCheckedChangeListener {

        @Override
        public void onClick(final View v) {

            // Relies on each action view sitting exactly two levels below the row view that
            // carries the ViewHolder tag.
            final View rootView = (View) v.getParent().getParent();
            final ViewHolder viewHolder = (ViewHolder) rootView.getTag();

            // Rename and delete are handled by dialogs and return early; the other actions open
            // PickActivity on this alarm's URI.
            if (v.getId() == R.id.inventory_item_action_name) {
                AlarmHelpers.showRenameAlarmDialog(activity, viewHolder.alarmUri, viewHolder.infoName.getText().toString());
                return;
            }

            if (v.getId() == R.id.inventory_item_action_delete) {
                AlarmHelpers.showDeleteAlarmDialog(activity, viewHolder.alarmUri);
                return;
            }

            final Intent intent = new Intent(activity, PickActivity.class);
            intent.setData(viewHolder.alarmUri);

            // The extras name the picker fragment class to show; for active days a second class
            // picks the repeat or the one-time pager child, based on the cached isRepeating.
            switch (v.getId()) {
                case R.id.inventory_item_action_ring_time:
                    intent.putExtra("extra_pick_fragment", PickTimeFragment.class);
                    break;

                case R.id.inventory_item_action_active_days:
                    intent.putExtra("extra_pick_fragment", PickDateFragment.class);
                    intent.putExtra("extra_pick_fragment_pager_fragment", viewHolder.isRepeating ?
                            PickDateChildRepeatFragment.class :
                            PickDateChildJustOnceFragment.class
                    );
                    break;

                case R.id.inventory_item_action_ringtone:
                    intent.putExtra("extra_pick_fragment", PickRingFragment.class);
                    break;
            }

            activity.startActivity(intent);
        }

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

            // The switch is found to be two levels below the row view, the same as the action
            // views.
            final View rootView = (View) buttonView.getParent().getParent();
            final ViewHolder viewHolder = (ViewHolder) rootView.getTag();

            // Writes only the active flag to the managed form of the alarm URI, through the
            // application's async query handler, so the update does not run on the UI thread.
            AlarmApplication.getAsyncQueryHandler().startUpdate(
                    0,
                    null,
                    AlarmHelpers.getManagedUri(viewHolder.alarmUri),
                    new AlarmContentValuesBuilder()
                            .setActive(isChecked)
                            .build(),
                    "",
                    null
            );
        }
    }

    /**
     * Holder of the view elements that are updated for each item in the list.
     */
    public final class ViewHolder {

        public Uri alarmUri;

        SwitchCompat infoActive;
        TextView infoActiveDays;
        TextView infoName;
        TextView infoRingTime;

        public LinearLayout actions;
        TextView actionName;
        TextView actionRingTime;
        TextView actionRingTone;
        TextView actionActiveDays;
        TextView actionDelete;

        public boolean isRepeating;

        ActionClickListener actionClickListener;
    }
}

/*
 * Page for a one-time alarm: a date picker chooses the ring day and a checkbox whether the alarm
 * is dropped after it rings, and both write into the parent's editable values. updateViews, run on
 * resume and after each load, fills the picker from the merged values. A stored ring date that has
 * passed is moved to the next time the alarm's hour and minute come round, and that change is also
 * stored as an edit.
 */
package com.tjeannin.alarm.fragments;

import android.os.Build;
import android.os.Bundle;
import androidx.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.DatePicker;
import android.widget.LinearLayout;

import com.tjeannin.alarm.R;
import com.tjeannin.alarm.facades.LogFacade;
import com.tjeannin.alarm.helpers.AlarmHelpers;

import org.joda.time.DateTime;

public class PickDateChildJustOnceFragment extends PickDateChildFragment
        implements DatePicker.OnDateChangedListener,
        CompoundButton.OnCheckedChangeListener {

    private static final String TAG = PickDateChildJustOnceFragment.class.getSimpleName();

    private CheckBox deleteAfterRing = null;
    private DatePicker datePicker = null;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.pick_date_just_once, container, false);

        deleteAfterRing = (CheckBox) rootView.findViewById(R.id.pick_date_just_once_delete_checkbox);
        datePicker = (DatePicker) rootView.findViewById(R.id.pick_date_just_once_date_picker);

        // Initial min date of pick date is from today
        datePicker.setMinDate(new DateTime().withMillisOfDay(0).getMillis());

        // Hide date picker header
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // The header lookup relies on the picker's internal view layout; any failure only
            // logs, and the header stays visible.
            try {
                View header = ((LinearLayout) datePicker.getChildAt(0)).getChildAt(0);
                header.setVisibility(View.GONE);
            } catch (Exception e) {
                LogFacade.e(TAG, "Unable to hide date picker header.", e);
            }
        }

        return rootView;
    }

    /**
     * DatePicker months start at 0 and Joda months at 1, hence the +1 (picker month 0 is Joda
     * month 1). The time of day stays the current clock time.
     */
    private DateTime getDatePickerCalendar() {
        return new DateTime()
                .withYear(datePicker.getYear())
                .withMonthOfYear(datePicker.getMonth() + 1)
                .withDayOfMonth(datePicker.getDayOfMonth());
    }

    @Override
    public void onDateChanged(DatePicker datePicker, int year, int month, int day) {
        // The callback arguments are ignored; the date is read back from the picker.
        long ringDate = getDatePickerCalendar().getMillis();
        getEditableContentValues().put("ring_date", ringDate);
    }

    @Override
    protected void updateViews() {
        // Nothing happens until the parent has loaded the row and this view exists. The reads
        // below then expect ring_date, hour, minute and drop_after_ring among the merged values.
        if (getInitialContentValues() != null && datePicker != null) {

            long ringDate = getMixedContentValues().getAsLong("ring_date");
            int hour = getMixedContentValues().getAsInteger("hour");
            int minute = getMixedContentValues().getAsInteger("minute");

            // Stored ring date set to the alarm's hour and minute
            DateTime originalRingDate = AlarmHelpers.withHourAndMinute(
                    new DateTime(ringDate), hour, minute
            );
            // Today set to the alarm's hour and minute
            DateTime calculatedRingDate = AlarmHelpers.withHourAndMinute(new DateTime(), hour, minute);

            final DateTime finalRingDate;
            // Example with an alarm at 07:00 stored for a past day: at 09:00 today's 07:00 has
            // also passed, so tomorrow at 07:00 is used; at 06:00, today at 07:00 is used.
            if (originalRingDate.isBeforeNow()) {
                if (calculatedRingDate.isBeforeNow()) {
                    finalRingDate = calculatedRingDate.plusDays(1);
                } else {
                    finalRingDate = calculatedRingDate;
                }
                getEditableContentValues().put("ring_date", finalRingDate.getMillis());
                // Picker months are 0-based, hence the -1; this picker is passed as the date
                // listener here.
                datePicker.init(
                        finalRingDate.getYear(),
                        finalRingDate.getMonthOfYear() - 1,
                        finalRingDate.getDayOfMonth(),
                        this
                );
            } else {
                datePicker.init(
                        originalRingDate.getYear(),
                        originalRingDate.getMonthOfYear() - 1,
                        originalRingDate.getDayOfMonth(),
                        this
                );
            }

            // The listener is detached while the stored value is applied, so that setChecked isn't
            // recorded as a user edit.
            deleteAfterRing.setOnCheckedChangeListener(null);
            deleteAfterRing.setChecked(getMixedContentValues().getAsBoolean("drop_after_ring"));
            deleteAfterRing.setOnCheckedChangeListener(this);
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
        getEditableContentValues().put("drop_after_ring", isChecked);
    }
}

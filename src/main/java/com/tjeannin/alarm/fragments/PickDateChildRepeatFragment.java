/*
 * Page for a repeating alarm. It shows one checkable text per day, taken from the layout's frames
 * and labelled in the order of AlarmHelpers.CALENDAR_WEEK_DAYS, and reads and edits the
 * active_days string, one '1' or '0' character per day in that same order. Each tap toggles a day
 * and writes the whole rebuilt string into the parent's editable values.
 */
package com.tjeannin.alarm.fragments;

import android.os.Bundle;
import androidx.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.tjeannin.alarm.R;
import com.tjeannin.alarm.facades.LogFacade;
import com.tjeannin.alarm.helpers.AlarmHelpers;
import com.tjeannin.alarm.helpers.StringHelpers;

import java.util.ArrayList;
import java.util.List;

public class PickDateChildRepeatFragment extends PickDateChildFragment implements View.OnClickListener {

    private static final String TAG = PickDateChildRepeatFragment.class.getSimpleName();

    /**
     * Filled in onCreateView; index i is both the i-th frame in the layout and position i of the
     * active_days string.
     */
    private List<CheckedTextView> days = new ArrayList<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        LogFacade.v(TAG, "Creating view.");
        // Day container
        LinearLayout contentView = (LinearLayout) inflater.inflate(
                R.layout.pick_date_repeat, container, false
        );

        // Cleared so that a recreated view doesn't leave the old views ahead of the new ones.
        days.clear();
        // Day list
        for (int i = 0; i < contentView.getChildCount(); i++)
            // Current day
            days.add((CheckedTextView) ((FrameLayout) contentView.getChildAt(i)).getChildAt(0));

        // Label i uses CALENDAR_WEEK_DAYS[i], so that array needs at least one entry per day view.
        for (int i = 0; i < days.size(); i++)
            days.get(i).setText(
                    StringHelpers.getWeekday(AlarmHelpers.CALENDAR_WEEK_DAYS[i])
            );

        return contentView;
    }

    @Override
    protected void updateViews() {
        if (days != null && getInitialContentValues() != null) {

            String activeDays = getMixedContentValues()
                    .getAsString("active_days");

            for (int i = 0; i < days.size(); i++) {
                CheckedTextView day = days.get(i);

                // Position i of the string drives day i, so the string needs at least one
                // character per day view. Click listeners are attached only here, so the days
                // respond once a row has loaded.
                day.setChecked(activeDays.charAt(i) == '1');
                // Set onClick listener on the day container
                ((FrameLayout) day.getParent()).setOnClickListener(this);
            }
        }
    }

    @Override
    public void onClick(View view) {
        // Get CheckedTextView inside FrameLayout
        CheckedTextView dayView = (CheckedTextView) ((FrameLayout) view).getChildAt(0);

        dayView.toggle();

        getEditableContentValues().put(
                "active_days", getSelectedRepeatedDays()
        );
    }

    /**
     * For example, with seven days and the first and third checked, the result is "1010000".
     */
    public String getSelectedRepeatedDays() {
        StringBuilder result = new StringBuilder();
        for (int i = 0; i < days.size(); i++)
            result.append(days.get(i).isChecked() ? '1' : '0');
        return result.toString();
    }

}

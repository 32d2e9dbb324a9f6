/*
 * Edits an alarm's hour and minute with two circular dials and AM/PM buttons. The loader fetches
 * hour and minute; once they arrive, updateViews positions the dials and the listeners are
 * attached. A loader reset or view destruction detaches the listeners again. Moving a dial calls
 * onPickChange, which writes a 24-hour hour and the minute into the editable values. An AM/PM tap
 * shifts the hour by 12, and the text view shows the formatted time.
 */
package com.tjeannin.alarm.fragments;

import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.tjeannin.alarm.R;
import com.tjeannin.alarm.facades.LogFacade;
import com.tjeannin.alarm.helpers.StringHelpers;
import com.tjeannin.alarm.views.CircularSeekBar;

public class PickTimeFragment extends AlarmFragment implements CircularSeekBar.OnPickListener, View.OnClickListener {

    private final static String TAG = "PickTimeFragment";

    private CircularSeekBar minuteSeekBar, hourSeekBar;
    private TextView timeTextView;
    private Button amTextView, pmTextView;
    private int accentColor, greyColor;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View view = inflater.inflate(R.layout.pick_time, container, false);
        minuteSeekBar = (CircularSeekBar) view.findViewById(R.id.pick_time_minute);
        hourSeekBar = (CircularSeekBar) view.findViewById(R.id.pick_time_hour);

        timeTextView = (TextView) view.findViewById(R.id.pick_time_time);
        amTextView = (Button) view.findViewById(R.id.pick_time_am);
        pmTextView = (Button) view.findViewById(R.id.pick_time_pm);

        greyColor = getResources().getColor(R.color.grey_middle);
        accentColor = getResources().getColor(R.color.accent);

        LogFacade.v(TAG, "View created");

        return view;
    }

    /**
     * Passing null detaches the listeners. They are attached only after a load with initial
     * values, so no pick runs before hour and minute exist in the content values.
     */
    private void setListeners(PickTimeFragment listener) {
        minuteSeekBar.setOnPickListener(listener);
        hourSeekBar.setOnPickListener(listener);
        amTextView.setOnClickListener(listener);
        pmTextView.setOnClickListener(listener);
    }

    @Override
    protected int getLoaderId() {
        return R.id.loader_time_pick;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        return new CursorLoader(getActivity(),
                getAlarmUri(),
                new String[]{
                        "_id",
                        "hour",
                        "minute"},
                "",
                null,
                "");
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        super.onLoadFinished(loader, cursor);

        if (getInitialContentValues() != null) {
            updateViews(true);

            // Listeners
            setListeners(this);
        }

    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        super.onLoaderReset(loader);
        setListeners(null);
    }

    /**
     * The stored hour runs 0–23 while the hour dial takes 0–11, so PM hours are reduced by 12: for
     * example 15 puts the dial on 3 and highlights PM. Dials are positioned only on
     * initialisation; later calls refresh only the colours and the text, because the dials already
     * hold the user's position.
     */
    public void updateViews(boolean initialisation) {
        int hour = getMixedContentValues().getAsInteger("hour");
        int minute = getMixedContentValues().getAsInteger("minute");

        // AM / PM
        if (hour > 11) {
            amTextView.setTextColor(greyColor);
            pmTextView.setTextColor(accentColor);
            if (initialisation) {
                hourSeekBar.setState(hour - 12);
            }
        } else {
            amTextView.setTextColor(accentColor);
            pmTextView.setTextColor(greyColor);
            if (initialisation) {
                hourSeekBar.setState(hour);
            }
        }

        if (initialisation) {
            minuteSeekBar.setState(minute);
        }

        timeTextView.setText(StringHelpers.getTime(getActivity(), hour, minute));
    }

    @Override
    public void onPickChange() {
        int hour = getMixedContentValues().getAsInteger("hour");

        // Updating the minute
        int minuteChange = getMixedContentValues().getAsInteger("minute") - minuteSeekBar.getState();

        // A large jump means the minute hand crossed the top, so move the hour along.
        if (Math.abs(minuteChange) > 40) {
            int delta = minuteChange > 0 ? 1 : -1;
            hourSeekBar.setState((hourSeekBar.getState() + delta + 12) % 12);
        }

        getEditableContentValues().put("minute", minuteSeekBar.getState());

        // Updating hour
        int hourChange = (hour % 12) - hourSeekBar.getState();
        getEditableContentValues().put("hour", hourSeekBar.getState() + ((Math.abs(hourChange) > 8 ? hour > 11 : hour <= 11) ? 0 : 12));

        updateViews(false);
    }

    @Override
    public void onClick(View view) {
        int hour = getMixedContentValues().getAsInteger("hour");

        // A tap switches only when the hour is in the other half of the day; tapping the active
        // half does nothing.
        if (view.getId() == R.id.pick_time_am && hour > 11) {
            getEditableContentValues().put("hour", hour - 12);
            updateViews(false);
        } else if (view.getId() == R.id.pick_time_pm && hour < 12) {
            getEditableContentValues().put("hour", hour + 12);
            updateViews(false);
        }
    }

    @Override
    public void onDestroyView() {
        // Listeners are cleared before the base class tears down the view.
        setListeners(null);
        super.onDestroyView();
    }

}

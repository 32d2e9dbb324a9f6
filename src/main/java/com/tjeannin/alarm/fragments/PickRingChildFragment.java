package com.tjeannin.alarm.fragments;

import android.support.v4.app.FragmentActivity;
import android.support.v4.app.ListFragment;

import com.tjeannin.alarm.R;

/**
 * Page of the ring picker that finds its parent PickRingFragment through the activity and caches
 * it.
 */
public class PickRingChildFragment extends ListFragment {

    private PickRingFragment pickRingFragment = null;

    protected PickRingFragment getPickRingFragment() {
        // Stays null and is looked up again on the next call while detached or when the fragment
        // is not found.
        if (pickRingFragment == null) {
            FragmentActivity activity = getActivity();
            if (activity != null)
                pickRingFragment = (PickRingFragment) (activity
                        .getSupportFragmentManager().findFragmentById(R.id.pick_fragment));
        }
        return pickRingFragment;
    }

}

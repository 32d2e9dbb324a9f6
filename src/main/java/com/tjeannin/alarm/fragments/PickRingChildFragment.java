/*
 * Base list page for the ring picker that finds its PickRingFragment and caches it. It uses the
 * parent fragment when nested in that fragment's pager, and otherwise the fragment with id
 * pick_fragment in the activity. While no fragment has been found, the lookup runs again on every
 * call.
 */
package com.tjeannin.alarm.fragments;

import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;

import com.tjeannin.alarm.R;

public class PickRingChildFragment extends ListFragment {

    private PickRingFragment pickRingFragment = null;

    protected PickRingFragment getPickRingFragment() {
        if (pickRingFragment == null) {
            FragmentActivity activity = getActivity();
            // Inside a PickRingFragment's pager, that fragment is the parent.
            if (getParentFragment() instanceof PickRingFragment)
                pickRingFragment = (PickRingFragment) getParentFragment();
            else if (activity != null)
                pickRingFragment = (PickRingFragment) (activity
                        .getSupportFragmentManager().findFragmentById(R.id.pick_fragment));
        }
        return pickRingFragment;
    }

}

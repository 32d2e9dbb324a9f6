/*
 * Base for the pages inside PickDateFragment's pager. It refreshes its views on every resume
 * through updateViews and reads the alarm's initial, merged and editable values from that parent.
 * Each accessor returns null when there is no parent, after a warning is logged.
 */
package com.tjeannin.alarm.fragments;

import android.content.ContentValues;

import com.tjeannin.alarm.facades.LogFacade;

public abstract class PickDateChildFragment extends LogFragment {

    @Override
    public void onResume() {
        super.onResume();
        updateViews();
    }

    protected abstract void updateViews();

    protected ContentValues getInitialContentValues() {
        return getPickDateParent() != null ? getPickDateParent().getInitialContentValues() : null;
    }

    protected ContentValues getMixedContentValues() {
        return getPickDateParent() != null ? getPickDateParent().getMixedContentValues() : null;
    }

    protected ContentValues getEditableContentValues() {
        return getPickDateParent() != null ? getPickDateParent().getEditableContentValues() : null;
    }

    public PickDateFragment getPickDateParent() {
        if (getParentFragment() == null) {
            LogFacade.w(getClass().getSimpleName(), "Cannot find " + PickDateFragment.class.getSimpleName());
            return null;
        }
        // Any parent of another type makes this cast throw.
        return (PickDateFragment) getParentFragment();
    }

}

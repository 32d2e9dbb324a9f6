/*
 * Serves a fixed set of ready-made fragments to a pager, pairing each position with a string
 * resource title shown in upper case. The fragments and title ids are matched by index, so the
 * constructor requires both arrays to be the same length.
 */
package com.tjeannin.alarm.adapters;

import android.content.Context;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import java.util.Locale;

public class SimpleFragmentPagerAdapter extends FragmentPagerAdapter {

    private Context context;
    private Fragment[] fragmentsArray;
    private int[] titleIdsArray;

    public SimpleFragmentPagerAdapter(FragmentManager fm, final Context context, final int[] titleIds, final Fragment[] fragments) {

        super(fm);

        this.context = context;

        // For example, three title ids with two fragments throw here, before any state is kept.
        if (titleIds.length != fragments.length) {
            throw new IllegalArgumentException("You should supply the same amount of titles and fragment classes.");
        }

        this.fragmentsArray = fragments;
        this.titleIdsArray = titleIds;
    }

    @Override
    public Fragment getItem(final int position) {
        // Returns the instance supplied at construction, not a new fragment.
        return fragmentsArray[position];
    }

    @Override
    public CharSequence getPageTitle(final int position) {
        // Upper-casing uses the device's default locale.
        return context.getString(titleIdsArray[position]).toUpperCase(Locale.getDefault());
    }

    @Override
    public int getCount() {
        return fragmentsArray.length;
    }

}

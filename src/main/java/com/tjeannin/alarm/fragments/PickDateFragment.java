/*
 * Date tab host for one alarm. It extends AlarmFragment to load the hour, minute, drop flag,
 * active days and ring date for the alarm URI, and shows a repeat page and a just-once page in a
 * tabbed ViewPager. The pages read and write values through this fragment as their parent. After
 * each load it moves the pager to the page that matches the alarm, where all-zero active days mean
 * just once, and refreshes both pages. A tab change switches the mode by rewriting active_days.
 */
package com.tjeannin.alarm.fragments;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import androidx.annotation.NonNull;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tjeannin.alarm.R;
import com.tjeannin.alarm.adapters.SimpleFragmentPagerAdapter;
import com.tjeannin.alarm.facades.LogFacade;

public class PickDateFragment extends AlarmFragment
        implements TabLayout.OnTabSelectedListener {

    private static final String TAG = PickDateFragment.class.getSimpleName();

    /**
     * Set in onAttach when the host is an activity; it serves as the context for the pager adapter
     * and the loader.
     */
    private AppCompatActivity activity = null;

    private SimpleFragmentPagerAdapter adapter = null;

    private ViewPager pager;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof FragmentActivity)
            activity = (AppCompatActivity) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Main container
        View rootView = inflater.inflate(R.layout.pick_tabs_pager, container, false);

        final PickDateChildRepeatFragment repeatFragment = new PickDateChildRepeatFragment();
        final PickDateChildJustOnceFragment justOnceFragment = new PickDateChildJustOnceFragment();

        // Both pages get this fragment's arguments.
        repeatFragment.setArguments(getArguments());
        justOnceFragment.setArguments(getArguments());

        // Titles and pages are paired by index: position 0 is the repeat page and 1 the just-once
        // page. onLoadFinished depends on this order through its casts and page numbers.
        adapter = new SimpleFragmentPagerAdapter(
                getChildFragmentManager(), activity,
                new int[]{
                        R.string.repeat,
                        R.string.just_once
                },
                new Fragment[]{
                        repeatFragment,
                        justOnceFragment
                }
        );

        pager = (ViewPager) rootView.findViewById(R.id.pick_pager);
        pager.setId(R.id.pick_date_view_pager);
        pager.setAdapter(adapter);

        // Choose fragment to show if needed
        FragmentActivity fragmentActivity = getActivity();
        // An intent extra naming the PickDateChildJustOnceFragment class opens on the just-once
        // page; the next load may still switch pages to match the alarm.
        if (fragmentActivity != null
                && fragmentActivity.getIntent().hasExtra("extra_pick_fragment_pager_fragment")
                && fragmentActivity.getIntent().getSerializableExtra("extra_pick_fragment_pager_fragment")
                .equals(PickDateChildJustOnceFragment.class))
            pager.setCurrentItem(1);

        TabLayout tabs = (TabLayout) rootView.findViewById(R.id.pick_tabs);
        // Add custom action listener on tab selection
        tabs.setupWithViewPager(pager);
        tabs.addOnTabSelectedListener(this);

        LogFacade.v(TAG, "View created");

        return rootView;
    }

    @Override
    protected int getLoaderId() {
        return R.id.loader_date_pick;
    }

    @Override
    public void onTabSelected(TabLayout.Tab tab) {
        if (getInitialContentValues() != null) {
            // Switching tabs changes the mode: the repeat tab writes its current day choice, the
            // single-date tab clears all days. A move to the tab that already fits the alarm, as
            // when a row loads, changes nothing.
            Fragment currentFragment = adapter.getItem(tab.getPosition());
            // For example, "0000000" marks a just-once alarm.
            boolean justOnce = getMixedContentValues().getAsString("active_days").equals("0000000");

            // An alarm that was just once and is switched to the repeat tab takes the days checked
            // on that page; with no day checked the string stays all zeros.
            if (currentFragment instanceof PickDateChildRepeatFragment && justOnce) {
                String activeDays = ((PickDateChildRepeatFragment) currentFragment).getSelectedRepeatedDays();
                getEditableContentValues().put("active_days", activeDays);
            } else if (currentFragment instanceof PickDateChildJustOnceFragment && !justOnce) {
                getEditableContentValues().put("active_days", "0000000");
            }
        }
    }

    @Override
    public void onTabUnselected(TabLayout.Tab tab) {
    }

    @Override
    public void onTabReselected(TabLayout.Tab tab) {
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // The query uses the current alarm URI, so the restart in setAlarmUri reads the new row.
        return new CursorLoader(
                activity,
                getAlarmUri(),
                new String[]{
                        "_id",
                        "hour",
                        "minute",
                        "drop_after_ring",
                        "active_days",
                        "ring_date"
                },
                "",
                null,
                ""
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // super fills the initial values first; the checks below depend on them.
        super.onLoadFinished(loader, cursor);

        // For example, "0000000" while page 0 is shown moves the pager to page 1, and any other
        // value while page 1 is shown moves it to page 0. Both pages are then refreshed, whether
        // they have resumed or not.
        if (getInitialContentValues() != null) {
            String activeDays = getMixedContentValues().getAsString("active_days");
            if (activeDays.equals("0000000") && pager.getCurrentItem() != 1)
                pager.setCurrentItem(1);
            else if (!activeDays.equals("0000000") && pager.getCurrentItem() != 0)
                pager.setCurrentItem(0);
        }

        ((PickDateChildRepeatFragment) adapter.getItem(0)).updateViews();
        ((PickDateChildJustOnceFragment) adapter.getItem(1)).updateViews();

        LogFacade.v(TAG, "Loader finished");
    }

}

/*
 * Lets the user choose an alarm's ringtone from two tabs, music and system ringtones, each a child
 * list fragment. The alarm's current ringtone columns come through the base class loader. Tapping
 * a row stores its uri and title in the editable values, checks only that row's radio button and
 * starts RingService to preview the sound. Pausing the fragment stops the service. Saving also
 * records the chosen ringtone as the default in preferences.
 */
package com.tjeannin.alarm.fragments;

import android.content.Context;
import android.content.CursorLoader;
import android.content.Intent;
import android.content.Loader;
import android.database.Cursor;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Bundle;
import androidx.annotation.NonNull;
import com.google.android.material.tabs.TabLayout;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.ListFragment;
import androidx.viewpager.widget.ViewPager;
import androidx.appcompat.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.RadioButton;

import com.tjeannin.alarm.R;
import com.tjeannin.alarm.adapters.SimpleFragmentPagerAdapter;
import com.tjeannin.alarm.facades.LogFacade;
import com.tjeannin.alarm.facades.PreferencesFacade;
import com.tjeannin.alarm.services.RingService;

public class PickRingFragment extends AlarmFragment implements View.OnClickListener {

    private final static String TAG = "PickRingFragment";
    /**
     * This is set in onAttach only when the host is an AppCompatActivity. It then serves as the
     * context for the pager adapter, the loader, the preferences and the service intents.
     */
    private AppCompatActivity activity;
    private SimpleFragmentPagerAdapter fragmentPagerAdapter;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof AppCompatActivity) {
            activity = (AppCompatActivity) context;
            // The volume keys act on the alarm stream while this screen is attached.
            activity.setVolumeControlStream(AudioManager.STREAM_ALARM);
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.pick_tabs_pager, container, false);
        // Titles and fragments are paired by index: 0 is music and 1 is system ringtones.
        // unCheckListViews walks these same adapter items.
        fragmentPagerAdapter = new SimpleFragmentPagerAdapter(
                getChildFragmentManager(),
                activity,
                new int[]{R.string.music, R.string.ringtones},
                new Fragment[]{new PickRingChildMusicFragment(), new PickRingChildSystemFragment()});
        final ViewPager viewPager = (ViewPager) view.findViewById(R.id.pick_pager);
        viewPager.setId(R.id.pick_ring_view_pager);
        viewPager.setAdapter(fragmentPagerAdapter);
        // Give the TabLayout the ViewPager
        final TabLayout tabLayout = (TabLayout) view.findViewById(R.id.pick_tabs);
        tabLayout.setupWithViewPager(viewPager);

        LogFacade.v(TAG, "View created");

        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // The projection names the three columns this screen edits. The selection and sort order
        // are empty strings.
        return new CursorLoader(activity,
                getAlarmUri(),
                new String[]{
                        "_id",
                        "ringtone_title",
                        "ringtone_uri"
                },
                "",
                null,
                "");
    }

    @Override
    protected int getLoaderId() {
        return R.id.loader_ring_pick_alarm;
    }

    @Override
    protected void saveAlarm(Uri alarmUri) {
        // Remember the chosen ringtone as the default one.
        if (getInitialContentValues() != null) {
            // This runs only once the alarm's initial values have loaded. The uri and title are
            // read from the mixed values, which are written to the defaults before the base save
            // runs.
            PreferencesFacade.setRingtoneUri(activity, getMixedContentValues().getAsString("ringtone_uri"));
            PreferencesFacade.setRingtoneTitle(activity, getMixedContentValues().getAsString("ringtone_title"));
        }

        super.saveAlarm(alarmUri);
    }

    @Override
    public void onClick(View v) {
        // Triggered when the user click on a ringtone in the list.
        Object uriObject = v.getTag(R.id.tag_ring_uri);
        // Both tags are set by the row views. The uri string is stored in the editable values and
        // also parsed for the preview intent.
        String uri = uriObject.toString();
        String title = v.getTag(R.id.tag_ring_title).toString();
        getEditableContentValues().put("ringtone_uri", uri);
        getEditableContentValues().put("ringtone_title", title);

        // All visible radios are cleared first and then the tapped one is checked, so at most one
        // visible row is checked across both tabs.
        unCheckListViews();
        ((RadioButton) v.findViewById(R.id.pick_ring_row_radio)).setChecked(true);

        // Test the ringtone in the list.
        // Starting the service.
        Intent intent = new Intent(activity, RingService.class);
        // The ringtone URI travels as the intent data. The extras turn off volume increase,
        // vibration and the foreground notification for the preview, and set the
        // reset-current-media-player flag.
        intent.setData(Uri.parse(uri));
        intent.putExtra("extra_can_auto_increase_volume", false);
        intent.putExtra("extra_can_vibrate", false);
        intent.putExtra("extra_foreground_notification", false);
        intent.putExtra("extra_reset_current_media_player", true);
        activity.startService(intent);
    }

    private void unCheckListViews() {
        // Removing the check in all the expanded list views.
        View child;
        ListView listView;

        // Only fragments that are resumed and have a list are touched. getChildCount covers only
        // the row views currently attached to the ListView, not every item in the adapter.
        for (int i = 0; i < fragmentPagerAdapter.getCount(); i++) {
            ListFragment fragment = (ListFragment) fragmentPagerAdapter.getItem(i);
            if (fragment != null && fragment.isResumed()) {

                listView = fragment.getListView();
                if (listView != null) {
                    for (int j = 0; j < listView.getChildCount(); j++) {
                        child = listView.getChildAt(j);
                        if (child != null) {
                            ((RadioButton) child.findViewById(R.id.pick_ring_row_radio)).setChecked(false);
                        }
                    }
                }
            }
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Stopping the playing alarm when we pause the fragment.
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            // This stops any preview started in onClick.
            activity.stopService(new Intent(this.activity, RingService.class));
        }
    }
}

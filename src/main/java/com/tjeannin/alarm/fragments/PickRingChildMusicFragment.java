package com.tjeannin.alarm.fragments;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.cursoradapter.widget.CursorAdapter;
import androidx.fragment.app.FragmentActivity;

import com.tjeannin.alarm.R;
import com.tjeannin.alarm.adapters.PickRingAdapter;
import com.tjeannin.alarm.facades.LogFacade;

/**
 * Lists the music files of the external media store, with their artists.
 */
public class PickRingChildMusicFragment extends PickRingChildFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private final static String TAG = "PickRingChildMusicFragment";

    private CursorAdapter adapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            adapter = new PickRingAdapter(activity, getPickRingFragment(), null, true);
            activity.getLoaderManager().initLoader(R.id.loader_ring_pick_music, null, this);
        } else {
            LogFacade.w(TAG, "Created without activity.");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);
        setListAdapter(adapter);
        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        return getActivity() != null ?
                new CursorLoader(getActivity().getApplicationContext(), MediaStore.Audio.Media.EXTERNAL_CONTENT_URI,
                        new String[]{
                                MediaStore.Audio.Media._ID,
                                MediaStore.Audio.Media.TITLE,
                                MediaStore.Audio.Media.DATA,
                                MediaStore.Audio.Media.ARTIST},
                        MediaStore.Audio.AudioColumns.IS_MUSIC + " = ? ",
                        new String[]{"1"}, MediaStore.Audio.AudioColumns.TITLE) : null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        adapter.swapCursor(null);
    }
}

/*
 * Shows the system's ringtones and alarm sounds, plus a leading silent row, as a pickable list.
 * onCreate builds the adapter and a one-row silence cursor, then starts two loaders: one for
 * internal audio and one for external audio. Each finished load is stored by its loader id. Once
 * both cursors exist they are merged behind the silence row and handed to the adapter; while only
 * one exists, that cursor is shown alone. onCreateView attaches the same adapter to the list.
 */
package com.tjeannin.alarm.fragments;

import android.app.LoaderManager;
import android.content.CursorLoader;
import android.content.Loader;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.MergeCursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import androidx.fragment.app.FragmentActivity;
import androidx.cursoradapter.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tjeannin.alarm.R;
import com.tjeannin.alarm.adapters.PickRingAdapter;
import com.tjeannin.alarm.facades.LogFacade;
import com.tjeannin.alarm.services.RingService;

public class PickRingChildSystemFragment extends PickRingChildFragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private final static String TAG = "PickRingChildSystemFragment";

    private CursorAdapter adapter;
    private Cursor internalCursor, externalCursor;
    private MatrixCursor silenceCursor;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final FragmentActivity activity = getActivity();
        if (activity != null) {
            // The adapter is built here, before any loader is started, so it already exists when
            // onLoadFinished calls swapCursor. onCreateView only attaches it to the list.
            adapter = new PickRingAdapter(activity, getPickRingFragment(), null, false);

            // Create the cursor silence.
            silenceCursor = new MatrixCursor(new String[]{MediaStore.Audio.Media._ID, MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.DATA});
            // The row uses the same three columns as the loader projection, so MergeCursor can
            // stack it on top of the media store rows. Its DATA column holds RingService's silent
            // URI as a string.
            silenceCursor.addRow(new Object[]{0, getString(R.string.silent_ringtone_title), RingService.SILENT_RINGTONE_URI.toString()});

            // Both loaders report to this fragment, and onCreateLoader and onLoadFinished tell
            // them apart only by these ids.
            activity.getLoaderManager().initLoader(R.id.loader_ring_pick_internal, null, this);
            activity.getLoaderManager().initLoader(R.id.loader_ring_pick_external, null, this);
        } else {
            LogFacade.w(TAG, "Created without activity.");
        }

        LogFacade.v(TAG, "Created");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = super.onCreateView(inflater, container, savedInstanceState);

        setListAdapter(adapter);

        LogFacade.v(TAG, "View created");

        return view;
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle bundle) {
        // An id other than the two known loaders leaves the uri null.
        Uri uri = null;
        switch (id) {

            case R.id.loader_ring_pick_internal:
                uri = MediaStore.Audio.Media.INTERNAL_CONTENT_URI;
                break;

            case R.id.loader_ring_pick_external:
                uri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                break;
        }

        // The selection has two placeholders, both bound to "1", so a row matches when it is
        // flagged as a ringtone or as an alarm. Rows are sorted by title. When the fragment is
        // detached, no loader is returned.
        return getActivity() != null ?
                // Showing only the ringtones and the alarm sounds.
                new CursorLoader(getActivity().getApplicationContext(), uri, new String[]{
                        MediaStore.Audio.Media._ID,
                        MediaStore.Audio.Media.TITLE,
                        MediaStore.Audio.Media.DATA},
                        MediaStore.Audio.AudioColumns.IS_RINGTONE + " = ? OR " + MediaStore.Audio.AudioColumns.IS_ALARM + " = ? ",
                        new String[]{"1", "1"}, MediaStore.Audio.AudioColumns.TITLE) : null;
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // We received the cursor, send it to the adapter to display it.
        LogFacade.v(TAG, "onLoadFinished [LoaderId:" + loader.getId() + "]");

        // Each cursor is kept in its own field so a later callback from the other loader can
        // combine them. A reload replaces only its own cursor.
        switch (loader.getId()) {
            case R.id.loader_ring_pick_internal:
                internalCursor = cursor;
                break;
            case R.id.loader_ring_pick_external:
                externalCursor = cursor;
                break;
        }

        // The merged order is silence, internal, external: for example 3 internal and 5 external
        // rows give 9 list rows with silence first. Until the second loader finishes, the first
        // cursor is shown alone, without the silent row.
        if (internalCursor != null && externalCursor != null) {
            adapter.swapCursor(new MergeCursor(new Cursor[]{silenceCursor, internalCursor, externalCursor}));
        } else if (internalCursor != null) {
            adapter.swapCursor(internalCursor);
        } else if (externalCursor != null) {
            adapter.swapCursor(externalCursor);
        }

    }

    /**
     * A reset of either loader empties the whole list. The stored internal and external fields are
     * left as they are.
     */
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Remove the references to the cursor
        adapter.swapCursor(null);
    }
}

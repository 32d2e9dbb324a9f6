/*
 * Fills ringtone picker rows from a media cursor. Each row shows a title and, when the cursor has
 * an artist column, the artist. bindView stores the sound's URI and its display title in the row's
 * tags. The fragment, which is the click listener for every row, can then read the choice without
 * the cursor. A row's radio is checked only when the fragment's current values hold a ringtone_uri
 * equal to that row's URI.
 */
package com.tjeannin.alarm.adapters;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;
import androidx.cursoradapter.widget.CursorAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.tjeannin.alarm.R;
import com.tjeannin.alarm.fragments.PickRingFragment;

public class PickRingAdapter extends CursorAdapter {

    private boolean hasArtist;
    private PickRingFragment pickRingFragment;

    public PickRingAdapter(Context context, PickRingFragment pickRingFragment, Cursor c, boolean hasArtist) {

        // Passes false, so the adapter does not requery the cursor by itself.
        super(context, c, false);

        this.pickRingFragment = pickRingFragment;
        this.hasArtist = hasArtist;
    }

    @Override
    public View newView(final Context context, final Cursor cursor, final ViewGroup viewGroup) {

        final LayoutInflater layoutInflater = LayoutInflater.from(context);
        final View view = layoutInflater.inflate(R.layout.pick_ring_row, null);

        // hasArtist is fixed at construction, so the artist view is hidden once per row rather
        // than on each bind.
        if (!hasArtist) {
            view.findViewById(R.id.pick_ring_row_artist).setVisibility(View.GONE);
        }

        view.setOnClickListener(this.pickRingFragment);

        return view;
    }

    @Override
    public void bindView(final View view, final Context context, final Cursor cursor) {

        // The URI is parsed from the media DATA column, and that same string is what gets compared
        // with the stored ringtone_uri below.
        final Uri uri = Uri.parse(cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.DATA)));
        String title = cursor.getString(cursor.getColumnIndex(MediaStore.MediaColumns.TITLE));

        ((TextView) view.findViewById(R.id.pick_ring_row_title)).setText(title);

        if (hasArtist) {

            final String artist = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.ARTIST));
            ((TextView) view.findViewById(R.id.pick_ring_row_artist)).setText(artist);

            // The tag title joins both parts, for example title "Morning" and artist "Band" give
            // "Morning - Band", while the visible title view keeps only "Morning".
            title += " - " + artist;
        }

        view.setTag(R.id.tag_ring_uri, uri);
        view.setTag(R.id.tag_ring_title, title);

        final ContentValues contentValues = pickRingFragment.getMixedContentValues();
        boolean radioChecked = false;

        // With no values or no ringtone_uri key, every row stays unchecked; a checked state must
        // be reset explicitly because rows are recycled.
        if (contentValues != null && contentValues.containsKey("ringtone_uri")) {
            radioChecked = contentValues.getAsString("ringtone_uri").equals(uri.toString());
        }

        ((RadioButton) view.findViewById(R.id.pick_ring_row_radio)).setChecked(radioChecked);
    }
}

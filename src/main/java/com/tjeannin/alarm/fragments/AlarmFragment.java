/*
 * Base for screens that edit one alarm row. It loads the row at the alarm URI through the
 * activity's loader manager, keeps the loaded columns as initial values and the user's changes as
 * a separate editable set, and writes only the edits back through the application's async query
 * handler. Subclasses supply the loader id and create the loader, and must call this
 * onLoadFinished through super for the initial values to exist. Child views read the two sets
 * merged through getMixedContentValues. Saving happens on pause or on a URI change when the
 * argument asks for auto-save, or on an explicit saveAlarm call.
 */
package com.tjeannin.alarm.fragments;

import android.app.LoaderManager;
import android.content.ContentValues;
import android.content.Loader;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.tjeannin.alarm.applications.AlarmApplication;
import com.tjeannin.alarm.facades.LogFacade;
import com.tjeannin.alarm.helpers.AlarmHelpers;
import com.tjeannin.alarm.models.AlarmCursor;

abstract public class AlarmFragment extends LogFragment
        implements LoaderManager.LoaderCallbacks<Cursor> {

    private Uri alarmUri;
    /**
     * Null until a load returns at least one row; null is how this class and its children tell
     * that nothing has loaded yet.
     */
    private ContentValues initialContentValues = null;
    /**
     * Holds only the columns the user changed. It is replaced, not cleared, on a URI change and on
     * loader reset, so callers must fetch it each time rather than keep a reference.
     */
    private ContentValues editableContentValues = new ContentValues();

    protected abstract int getLoaderId();

    public ContentValues getInitialContentValues() {
        return initialContentValues;
    }

    /**
     * Copies the initial values and overlays the edits, so edited keys win. For example, a loaded
     * hour of 7 with an edited hour of 8 yields 8, while untouched columns keep their loaded
     * values.
     */
    public ContentValues getMixedContentValues() {
        if (initialContentValues == null)
            return null;
        ContentValues mixedContentValues = new ContentValues(initialContentValues);
        mixedContentValues.putAll(editableContentValues);
        return mixedContentValues;
    }

    public ContentValues getEditableContentValues() {
        return editableContentValues;
    }

    public Uri getAlarmUri() {
        return alarmUri;
    }

    /**
     * The loader is restarted only when the fragment is attached; a URI set before is picked up by
     * initLoader in onCreate instead. An auto-saving fragment first stores its edits to the alarm it
     * leaves; the edits never carry over to the next alarm.
     */
    public void setAlarmUri(Uri uri) {
        if (alarmUri != null && isAutoSave())
            saveAlarm();
        editableContentValues = new ContentValues();
        if (getActivity() == null)
            alarmUri = uri;
        else {
            alarmUri = uri;
            getActivity().getLoaderManager().restartLoader(getLoaderId(), null, this);
        }
    }

    /**
     * True when the host has no confirm step (argument extra_auto_save), as on the tablet screen.
     */
    private boolean isAutoSave() {
        return getArguments() != null && getArguments().getBoolean("extra_auto_save");
    }

    @Override
    public void onPause() {
        super.onPause();
        if (isAutoSave())
            saveAlarm();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        if (getActivity() != null && getAlarmUri() != null)
            getActivity().getLoaderManager().initLoader(getLoaderId(), null, this);
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        // An empty cursor leaves any earlier initial values in place.
        if (cursor.moveToFirst())
            initialContentValues = new AlarmCursor(cursor).getContentValues();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        initialContentValues = null;
        editableContentValues = new ContentValues();
    }

    public void saveAlarm() {
        saveAlarm(alarmUri);
    }

    protected void saveAlarm(Uri uri) {
        // Nothing is written with no edits or when detached, so an unchanged alarm causes no
        // update; the update goes to the managed form of the URI with an empty selection.
        if (getActivity() != null && editableContentValues != null && editableContentValues.size() > 0) {
            LogFacade.d(getClass().getSimpleName(), "Saving alarm " + uri + " with values " + editableContentValues.toString());
            AlarmApplication.getAsyncQueryHandler().startUpdate(0, null, AlarmHelpers.getManagedUri(uri), editableContentValues, "", null);
        }
    }

}

/*
 * Adds home screen widget refreshes on top of managed alarm handling. After a delete, or an update
 * touching a widget-visible column, on any alarms URI, plain or managed, the class starts
 * WidgetService with the matching action. The service receives the alarm URI without the "managed"
 * segment. URIs the matcher doesn't know, such as the widgets table, pass through untouched. The
 * managed logic writes computed values with update on plain alarm URIs, so those internal writes
 * also reach this override and can start the service.
 */
package com.tjeannin.alarm.providers;

import static com.tjeannin.alarm.providers.AlarmContract.*;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.UriMatcher;
import android.net.Uri;

import com.tjeannin.alarm.services.WidgetService;

public class WidgetManagerContentProvider extends AlarmManagerContentProvider {

    // Columns that trigger the widget update mechanisms
    private static final String[] WIDGET_MANAGED_COLUMNS = new String[]{
            COLUMN_HOUR, COLUMN_MINUTE, COLUMN_REPEATED_DAYS, COLUMN_RING_DATE, COLUMN_ACTIVE, COLUMN_NAME
    };

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // If this is not the alarms table, just return.
        if (uriMatcher.match(uri) == UriMatcher.NO_MATCH) {
            // The matcher only registers alarms paths, so widgets-table URIs return NO_MATCH here.
            return super.delete(uri, selection, selectionArgs);
        }

        // The service is started after the delete even when no rows were removed.
        int rowsDeleted = super.delete(uri, selection, selectionArgs);

        Intent intent = new Intent(getContext(), WidgetService.class);
        intent.setAction("com.tjeannin.alarm.services.WidgetService.ACTION_SET_WIDGET_IN_DELETED_STATE");
        // A managed URI is stripped, so the service receives .../alarms/5 or .../alarms.
        intent.setData(uriMatcher.match(uri) == MANAGED ? removeLastPathSegment(uri) : uri);

        Context context = getContext();
        if (context != null) {
            // Without a context no service is started, but the row count is still returned.
            context.startService(intent);
        }

        return rowsDeleted;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // If this is not the alarms table, just return.
        if (uriMatcher.match(uri) == UriMatcher.NO_MATCH) {
            return super.update(uri, values, selection, selectionArgs);
        }

        int updatedRows = super.update(uri, values, selection, selectionArgs);
        // This list differs from MANAGED_COLUMNS: it has the name but not the snoozed flag.
        // Renaming an alarm therefore refreshes the widget without rescheduling, and snoozing
        // reschedules without a widget refresh.
        int triggerColumnCount = numberOfColumns(WIDGET_MANAGED_COLUMNS, values);

        if (triggerColumnCount > 0) {
            Intent intent = new Intent(getContext(), WidgetService.class);
            intent.setAction("com.tjeannin.alarm.services.WidgetService.ACTION_UPDATE_WIDGET");
            // The stripped URI is used the same way as in delete.
            intent.setData(uriMatcher.match(uri) == MANAGED ? removeLastPathSegment(uri) : uri);

            Context context = getContext();
            if (context != null) {
                context.startService(intent);
            }
        }
        return updatedRows;
    }
}

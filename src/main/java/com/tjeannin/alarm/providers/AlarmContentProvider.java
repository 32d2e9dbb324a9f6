/*
 * Defines, through the ProviGen library, the SQLite database behind the alarms and widgets tables,
 * whose tables and columns come from the two annotated contract interfaces. On first creation
 * TableBuilder makes both tables. On upgrade TableUpdater adds any contract columns the tables
 * lack, and rows from before version 2 are filled with the ringtone chosen in preferences. The
 * class is abstract, and subclasses layer scheduling and widget behaviour over the basic table
 * access.
 */
package com.tjeannin.alarm.providers;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tjeannin.alarm.facades.PreferencesFacade;
import com.tjeannin.provigen.ProviGenProvider;
import com.tjeannin.provigen.helper.TableBuilder;
import com.tjeannin.provigen.helper.TableUpdater;

/**
 * Alarms and home screen widget Content Provider.
 */
public abstract class AlarmContentProvider extends ProviGenProvider {

    @Override
    public Class[] contractClasses() {
        return new Class[]{AlarmContract.class, WidgetContract.class};
    }

    @Override
    public SQLiteOpenHelper openHelper(Context context) {
        // The schema version is 5, and raising it makes onUpgrade run on existing databases.
        return new SQLiteOpenHelper(getContext(), AlarmContract.DATABASE_NAME, null, 5) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                new TableBuilder(AlarmContract.class).createTable(db);
                new TableBuilder(WidgetContract.class).createTable(db);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
                // Only adds columns, so renamed or retyped contract columns are not migrated here.
                TableUpdater.addMissingColumns(db, AlarmContract.class);
                TableUpdater.addMissingColumns(db, WidgetContract.class);

                if (oldVersion < 2 && newVersion > 1) {
                    ContentValues values = new ContentValues(2);
                    values.put(AlarmContract.COLUMN_RINGTONE_TITLE, PreferencesFacade.getRingtoneTitle(getContext()));
                    values.put(AlarmContract.COLUMN_RINGTONE_URI, PreferencesFacade.getRingtoneUri(getContext()));
                    // The empty where clause updates every row, copying the preference ringtone
                    // into each alarm created before the ringtone columns existed.
                    db.update(AlarmContract.TABLE_NAME, values, "", null);
                }
            }
        };
    }
}

/*
 * Names the alarm database, its table, each column with its SQL type, and the content URIs.
 * ProviGen's @Column, @Id and @ContentUri annotations drive table creation in
 * AlarmContentProvider. Writes to CONTENT_URI_MANAGED go through AlarmManagerContentProvider's
 * scheduling logic instead of a plain database write.
 */
package com.tjeannin.alarm.providers;

import android.net.Uri;

import com.tjeannin.provigen.annotation.Column;
import com.tjeannin.provigen.annotation.ContentUri;
import com.tjeannin.provigen.annotation.Id;

public interface AlarmContract {

    String DATABASE_NAME = "alarm_app";
    String TABLE_NAME = "alarms";

    @Id
    @Column("INTEGER")
    String COLUMN_ID = "_id";

    @Column("INTEGER")
    String COLUMN_HOUR = "hour";

    @Column("INTEGER")
    String COLUMN_MINUTE = "minute";

    /**
     * Stored as a '0'/'1' string with one character per entry of AlarmHelpers.CALENDAR_WEEK_DAYS.
     * The column is named active_days even though the constant says repeated days.
     */
    @Column("TEXT")
    String COLUMN_REPEATED_DAYS = "active_days";

    @Column("INTEGER")
    String COLUMN_SNOOZE_TIME = "snooze_time";

    @Column("INTEGER")
    String COLUMN_RING_TIME = "ring_time";

    @Column("INTEGER")
    String COLUMN_RING_DATE = "ring_date";

    /**
     * Boolean flags like this one are stored as INTEGER, which AlarmCursor reads as non-zero for
     * true.
     */
    @Column("INTEGER")
    String COLUMN_ACTIVE = "active";

    @Column("INTEGER")
    String COLUMN_SNOOZED = "snoozed";

    @Column("INTEGER")
    String COLUMN_DROP_AFTER_RING = "drop_after_ring";

    @Column("TEXT")
    String COLUMN_NAME = "name";

    @Column("TEXT")
    String COLUMN_RINGTONE_URI = "ringtone_uri";

    @Column("TEXT")
    String COLUMN_RINGTONE_TITLE = "ringtone_title";

    @ContentUri
    Uri CONTENT_URI = Uri.parse("content://com.tjeannin.alarm/" + TABLE_NAME);
    Uri CONTENT_URI_MANAGED = Uri.withAppendedPath(CONTENT_URI, AlarmManagerContentProvider.URI_MANAGED_SEGMENT);
}

/*
 * Declares the widgets table, which links a home screen widget id to an alarm id, together with
 * its content URI, for ProviGen's table creation.
 */
package com.tjeannin.alarm.providers;

import android.net.Uri;

import com.tjeannin.provigen.ProviGenBaseContract;
import com.tjeannin.provigen.annotation.Column;
import com.tjeannin.provigen.annotation.ContentUri;

public interface WidgetContract extends ProviGenBaseContract {

    String TABLE_NAME = "widgets";

    @Column("INTEGER")
    String COLUMN_WIDGET_ID = "widget_id";

    /**
     * Holds the _id of the row in the alarms table that this widget shows.
     */
    @Column("INTEGER")
    String COLUMN_ALARM_ID = "alarm_id";

    @ContentUri
    Uri CONTENT_URI = Uri.parse("content://com.tjeannin.alarm/" + TABLE_NAME);

}

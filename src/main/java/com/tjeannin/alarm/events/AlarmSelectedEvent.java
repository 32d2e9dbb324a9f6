/*
 * Event carrying the content Uri of the alarm a user selected.
 */
package com.tjeannin.alarm.events;

import android.net.Uri;

public class AlarmSelectedEvent {
    public final Uri alarmUri;

    public AlarmSelectedEvent(Uri uri) {
        this.alarmUri = uri;
    }
}

/*
 * Event carrying the content Uri of a newly created alarm.
 */
package com.tjeannin.alarm.events;

import android.net.Uri;

public class AlarmCreatedEvent {
    public final Uri alarmUri;

    public AlarmCreatedEvent(Uri uri) {
        this.alarmUri = uri;
    }
}

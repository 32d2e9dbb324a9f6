/*
 * Event carrying the text that AlarmApplication shows as a toast.
 */
package com.tjeannin.alarm.events;

public class ToastEvent {
    public final String text;

    public ToastEvent(String text) {
        this.text = text;
    }
}

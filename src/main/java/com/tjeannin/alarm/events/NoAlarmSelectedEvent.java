/*
 * Fieldless event; AllActivity responds by clearing its selected alarm.
 */
package com.tjeannin.alarm.events;

public class NoAlarmSelectedEvent {

    public NoAlarmSelectedEvent() {
    }
}

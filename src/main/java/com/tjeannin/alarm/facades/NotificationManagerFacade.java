package com.tjeannin.alarm.facades;

import android.app.Notification;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.tjeannin.alarm.services.NotificationService;

/**
 * Hands each notification request to NotificationService, with the alarm URI as data.
 */
public class NotificationManagerFacade {

    private final Context context;

    public NotificationManagerFacade(Context context) {
        this.context = context;
    }

    private void startNotificationService(String action, Uri alarmUri) {
        Intent intent = new Intent(context, NotificationService.class);
        intent.setAction(action);
        intent.setData(alarmUri);
        context.startService(intent);
    }

    public void managePendingAlarmNotificationAndSystemSettings() {
        startNotificationService(NotificationService.ACTION_MANAGE_PENDING_ALARM_NOTIFICATION, null);
    }

    /**
     * For the settings switch: true manages the notification, false removes it.
     */
    public void managePendingAlarmNotificationAndSystemSettings(boolean showNotification) {
        startNotificationService(showNotification
                ? NotificationService.ACTION_MANAGE_PENDING_ALARM_NOTIFICATION
                : NotificationService.ACTION_REMOVE_PENDING_ALARM_NOTIFICATION, null);
    }

    public void showSnoozeNotification(Uri alarmUri) {
        startNotificationService(NotificationService.ACTION_SHOW_SNOOZE_NOTIFICATION, alarmUri);
    }

    public void removeSnoozeNotification(Uri alarmUri) {
        startNotificationService(NotificationService.ACTION_REMOVE_SNOOZE_NOTIFICATION, alarmUri);
    }

    public void showSilencedAlarmNotification(Uri alarmUri) {
        startNotificationService(NotificationService.ACTION_SHOW_SILENCED_ALARM_NOTIFICATION, alarmUri);
    }

    public int getNotificationIdRing() {
        return NotificationService.NOTIFICATION_ID_RING;
    }

    public Notification createRingServiceNotification(Context context) {
        return NotificationService.createRingServiceNotification(context);
    }
}

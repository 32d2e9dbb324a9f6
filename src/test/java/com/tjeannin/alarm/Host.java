/*
 * Drives the Android side of Robolectric tests through static helpers that share one map of
 * long-running services. setUp resets that map, makes AsyncTask work run inline and unregisters
 * stale bus subscribers, so tests call it first. settle loops the main looper and runServices,
 * which hands started service intents either to IntentServices or to kept controllers and tears
 * down stopped ones. launch, fire and addAlarm each end with settle, so their side effects have
 * run before they return. alarmsFor and fire read the alarm manager's scheduled pending intents
 * back as intents.
 */
package com.tjeannin.alarm;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import com.tjeannin.alarm.models.AlarmContentValuesBuilder;
import com.tjeannin.alarm.providers.AlarmContract;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;

/**
 * Does in tests what Android does around the app: runs the services it starts and stops, loops
 * the main thread, delivers the alarm manager's broadcasts.
 */
public class Host {

    /** Started services that live on until stopped (not IntentServices), by class. */
    public static final Map<Class<?>, ServiceController<? extends Service>> running = new LinkedHashMap<>();

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static NotificationManager notifications() {
        return (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
    }

    /** Loaders run on the calling thread; subscribers left by earlier tests are dropped. */
    public static void setUp() throws Exception {
        running.clear();
        // AsyncTask work, such as loaders, is handed to Runnable::run so it finishes inside the
        // call that started it.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // EventBus offers no public list of its subscribers, so its private map is read by
        // reflection.
        Field field = EventBus.class.getDeclaredField("typesBySubscriber");
        field.setAccessible(true);
        EventBus bus = EventBus.getDefault();
        // The keys are copied first because unregister removes entries from that map.
        for (Object subscriber : new ArrayList<>(((Map<?, ?>) field.get(bus)).keySet())) {
            // The application object stays registered; anything else left from an earlier test is
            // dropped so stale listeners do not react.
            if (subscriber != app()) {
                bus.unregister(subscriber);
            }
        }
    }

    /** Runs the main thread and the started services until nothing is left to do. */
    public static void settle() {
        // Each round moves the looper's clock on by 20 ms and runs whatever falls due. It returns
        // as soon as a round starts or stops no service and the looper is idle. After 50 rounds,
        // about one second of clock, it gives up without failing.
        for (int round = 0; round < 50; round++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (!runServices() && shadowOf(Looper.getMainLooper()).isIdle()) {
                return;
            }
        }
    }

    private static boolean runServices() {
        // True when at least one start or stop request was taken, which makes settle loop again.
        boolean ran = false;
        Intent intent;
        while ((intent = shadowOf(app()).getNextStartedService()) != null) {
            ran = true;
            Class<? extends Service> serviceClass = classOf(intent.getComponent());
            // An IntentService is run as a one-shot: it is created, handed the intent on the
            // calling thread, then destroyed.
            if (IntentService.class.isAssignableFrom(serviceClass)) {
                ServiceController<? extends Service> controller = Robolectric.buildService(serviceClass, intent).create();
                try {
                    // onHandleIntent is protected, so it is reached by reflection.
                    Method onHandleIntent = IntentService.class.getDeclaredMethod("onHandleIntent", Intent.class);
                    onHandleIntent.setAccessible(true);
                    onHandleIntent.invoke(controller.get(), intent);
                } catch (ReflectiveOperationException e) {
                    // Unwraps the invocation wrapper so the failure shows the service's own
                    // exception.
                    throw new AssertionError(e.getCause() != null ? e.getCause() : e);
                }
                controller.destroy();
            } else {
                // Other services keep one controller per class, so repeated starts reach the same
                // instance.
                ServiceController<? extends Service> controller = running.get(serviceClass);
                if (controller == null) {
                    controller = Robolectric.buildService(serviceClass, intent).create();
                    running.put(serviceClass, controller);
                }
                // Start flags 0 and start id 1 are passed for every start.
                controller.withIntent(intent).startCommand(0, 1);
            }
        }
        // Each stop request destroys the service if it is running.
        while ((intent = shadowOf(app()).getNextStoppedService()) != null) {
            ran = true;
            stop(classOf(intent.getComponent()));
        }
        // Iterates over a copy because stop removes entries from running.
        for (Class<?> serviceClass : new ArrayList<>(running.keySet())) {
            if (shadowOf(running.get(serviceClass).get()).isStoppedBySelf()) {
                stop(serviceClass);
            }
        }
        // The running services are published to the activity manager shadow, so anything asking it
        // for running services sees exactly these.
        List<ActivityManager.RunningServiceInfo> infos = new ArrayList<>();
        for (Class<?> serviceClass : running.keySet()) {
            ActivityManager.RunningServiceInfo info = new ActivityManager.RunningServiceInfo();
            info.service = new ComponentName(app(), serviceClass);
            infos.add(info);
        }
        shadowOf((ActivityManager) app().getSystemService(Context.ACTIVITY_SERVICE)).setServices(infos);
        return ran;
    }

    private static void stop(Class<?> serviceClass) {
        // Removing before destroying means a second stop of the same class finds nothing and does
        // nothing.
        ServiceController<? extends Service> controller = running.remove(serviceClass);
        if (controller != null) {
            controller.destroy();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> Class<T> classOf(ComponentName component) {
        try {
            // Loads the class named by the intent's component; a missing class fails the test.
            return (Class<T>) Class.forName(component.getClassName());
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** The shown views under root that pass the test, depth first. */
    public static List<View> views(View root, Predicate<View> test) {
        List<View> found = new ArrayList<>();
        // Hidden views and their whole subtrees are skipped, and a matching view's children are
        // not searched.
        if (root.getVisibility() == View.VISIBLE) {
            if (test.test(root)) {
                found.add(root);
            } else if (root instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                    found.addAll(views(((ViewGroup) root).getChildAt(i), test));
                }
            }
        }
        return found;
    }

    /** Starts an activity as Android does, and lets it settle. */
    public static <T extends Activity> ActivityController<T> launch(Class<T> activityClass, Intent intent) {
        // setup drives the activity through creation, start and resume, and settle then runs what
        // those steps queued.
        ActivityController<T> controller = Robolectric.buildActivity(activityClass, intent).setup();
        settle();
        return controller;
    }

    /** Starts the activity that the app asked for last. */
    public static ActivityController<? extends Activity> followStartedActivity() {
        // Takes the next started activity intent from the application shadow, so each call
        // consumes one.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        if (intent == null) {
            throw new AssertionError("No activity was started");
        }
        return launch(classOf(intent.getComponent()), intent);
    }

    public static ShadowAlarmManager alarmManager() {
        return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
    }

    /** The alarm manager's alarms whose broadcast names this alarm and action. */
    public static List<ShadowAlarmManager.ScheduledAlarm> alarmsFor(Uri alarmUri, String action) {
        List<ShadowAlarmManager.ScheduledAlarm> found = new ArrayList<>();
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarmManager().getScheduledAlarms()) {
            // The pending intent's saved intent is compared on both data URI and action, so one
            // alarm's ring and snooze entries are told apart.
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (alarmUri.equals(intent.getData()) && action.equals(intent.getAction())) {
                found.add(alarm);
            }
        }
        return found;
    }

    /** Delivers an alarm's broadcast to its receiver, as the alarm manager does when it fires. */
    public static void fire(ShadowAlarmManager.ScheduledAlarm alarm) throws ReflectiveOperationException {
        Intent intent = shadowOf(alarm.operation).getSavedIntent();
        // The receiver is built by its no-argument constructor and called directly with the
        // application context.
        BroadcastReceiver receiver = (BroadcastReceiver) classOf(intent.getComponent()).getDeclaredConstructor().newInstance();
        receiver.onReceive(app(), intent);
        settle();
    }

    /** Adds an alarm through the managed URI, as the app does. */
    public static Uri addAlarm(String name, int hour, int minute, String days) {
        // The ring date is set to now and the alarm is active; days is a seven-character 0/1
        // pattern such as 1111100.
        ContentValues values = new AlarmContentValuesBuilder(true)
                .setName(name).setHour(hour).setMinute(minute).setRepeatedDays(days)
                .setRingDate(System.currentTimeMillis()).setActive(true).build();
        // Inserting through the managed URI and then settling lets the app's scheduling for the
        // new alarm run before the URI is returned.
        Uri uri = app().getContentResolver().insert(AlarmContract.CONTENT_URI_MANAGED, values);
        settle();
        return uri;
    }
}

/*
 * Shows each ToastEvent posted on the default EventBus as a short toast on the main thread, and
 * holds one process-wide AsyncQueryHandler over the app's content resolver. onCreate must run
 * first: it registers the subscriber and creates the handler, so getAsyncQueryHandler returns null
 * before then. The handler's four completion callbacks only log, so callers get no result back
 * from their queries, inserts, updates or deletes.
 */
package com.tjeannin.alarm.applications;

import android.app.Application;
import android.content.AsyncQueryHandler;
import android.database.Cursor;
import android.net.Uri;
import android.widget.Toast;

import com.tjeannin.alarm.events.ToastEvent;
import com.tjeannin.alarm.facades.LogFacade;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class AlarmApplication extends Application {

    protected static final String TAG = "AlarmApplication";

    /**
     * Static so code without a Context can reach it through getAsyncQueryHandler; it is assigned
     * once, in onCreate.
     */
    private static AsyncQueryHandler asyncQueryHandler;

    public AlarmApplication() {
    }

    public static AsyncQueryHandler getAsyncQueryHandler() {
        return asyncQueryHandler;
    }

    /**
     * Shows the toasts that the provider posts from whichever thread wrote.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onToast(ToastEvent toastEvent) {
        Toast.makeText(this, toastEvent.text, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Registration is what makes onToast receive events; without it posted ToastEvents would
        // have no subscriber here.
        EventBus.getDefault().register(this);
        // Built over getContentResolver, which needs the application context that exists once
        // super.onCreate has returned.
        asyncQueryHandler = new AsyncQueryHandler(getContentResolver()) {
            @Override
            protected void onQueryComplete(int token, Object cookie, Cursor cursor) {
                LogFacade.v(TAG, "onQueryComplete");
            }

            @Override
            protected void onInsertComplete(int token, Object cookie, Uri uri) {
                LogFacade.v(TAG, "onInsertComplete");
            }

            @Override
            protected void onUpdateComplete(int token, Object cookie, int result) {
                LogFacade.v(TAG, "onUpdateComplete");
            }

            @Override
            protected void onDeleteComplete(int token, Object cookie, int result) {
                LogFacade.v(TAG, "onDeleteComplete");
            }
        };
    }
}

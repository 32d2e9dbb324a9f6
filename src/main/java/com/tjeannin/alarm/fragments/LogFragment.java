/*
 * Base fragment that writes a verbose log line, tagged with the concrete subclass's simple name,
 * on creation (with the saved state bundle), resume, stop and destruction. Each override calls
 * super first, so subclasses keep the normal lifecycle and gain the logging.
 */
package com.tjeannin.alarm.fragments;

import android.os.Bundle;
import androidx.fragment.app.Fragment;

import com.tjeannin.alarm.facades.LogFacade;

public class LogFragment extends Fragment {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogFacade.v(this.getClass().getSimpleName(), "Created with savedInstanceState " + savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        LogFacade.v(this.getClass().getSimpleName(), "Resumed");
    }

    @Override
    public void onStop() {
        super.onStop();
        LogFacade.v(this.getClass().getSimpleName(), "Stopped");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        LogFacade.v(this.getClass().getSimpleName(), "Destroyed");
    }

}

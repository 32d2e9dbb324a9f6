/*
 * Stand-in for takisoft's preference-v7 fix, which is not served: hands on to AndroidX's
 * PreferenceFragmentCompat, whose onCreatePreferences calls onCreatePreferencesFix.
 */
package com.takisoft.fix.support.v7.preference;

import android.os.Bundle;

public abstract class PreferenceFragmentCompat extends androidx.preference.PreferenceFragmentCompat {

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        onCreatePreferencesFix(savedInstanceState, rootKey);
    }

    public abstract void onCreatePreferencesFix(Bundle savedInstanceState, String rootKey);
}

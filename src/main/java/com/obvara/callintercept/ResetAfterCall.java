/*
 * Applies the activate_control preference, false when unset, through setDetectEnabled, then
 * finishes at once with no animation; the phone-state listener starts it when a call returns to
 * idle.
 */
package com.obvara.callintercept;

import android.os.Bundle;

public class ResetAfterCall extends AppCompatPreferenceActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Boolean enabled = getPreferenceManager().getSharedPreferences().getBoolean("activate_control", false);

        if (enabled) {
            setDetectEnabled(true);
        } else {
            setDetectEnabled(false);
        }

        overridePendingTransition(0, 0);
        finish();

    }
}

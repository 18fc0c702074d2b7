/*
 * Lets preference screens turn call detection on or off by starting or stopping the detection
 * service, passing only the switch's new value.
 */
package com.obvara.callintercept;

import android.content.Intent;
import android.os.Build;
import android.preference.PreferenceActivity;

import com.obvara.callintercept.Service.CallDetectService;

/**
 * Base of the app's preference screens, ResetAfterCall and SettingsActivity, which both switch
 * detection.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {

    protected void setDetectEnabled(boolean enable) {
        Intent intent = new Intent(this, CallDetectService.class);
        if (enable) {
            // From Android O on, background starts of plain services can be refused, so the
            // foreground start is used; the service then must call startForeground.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        } else {
            // Stopping needs no version check.
            stopService(intent);
        }
    }
}

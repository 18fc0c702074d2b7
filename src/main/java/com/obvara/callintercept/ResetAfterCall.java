package com.obvara.callintercept;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import com.obvara.callintercept.Service.CallDetectService;

/**
 * Invisible step started after a call ends. It restores detection according to activate_control,
 * then finishes at once without animation.
 */
public class ResetAfterCall extends AppCompatPreferenceActivity{

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Defaults to false, so an unset preference leaves detection stopped.
        Boolean enabled = getPreferenceManager().getSharedPreferences().getBoolean("activate_control", false);

        if (enabled) {
            setDetectEnabled(true);
        } else {
            setDetectEnabled(false);
        }

        overridePendingTransition(0, 0);
        finish();

    }

    private void setDetectEnabled(boolean enable) {
        Intent intent = new Intent(this, CallDetectService.class);
        if (enable) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                startForegroundService(intent);
            } else {
                startService(intent);
            }
        } else {
            stopService(intent);
        }
    }
}

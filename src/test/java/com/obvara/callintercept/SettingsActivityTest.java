/*
 * Checks that the settings screen holds each preference key the app reads, and that tapping
 * activate_control starts and then stops CallDetectService.
 */
package com.obvara.callintercept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.preference.PreferenceScreen;

import com.obvara.callintercept.Service.CallDetectService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SettingsActivityTest {

    @Test
    public void activateControlStartsAndStopsDetection() {
        Application app = RuntimeEnvironment.getApplication();
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        PreferenceScreen screen = settings.getPreferenceScreen();
        // A missing key makes findPreference return null, and the key names the failure.
        for (String key : new String[]{"activate_control", "theme", "password_protection", "countdown", "block_calls", "car_mode"}) {
            assertNotNull(key, screen.findPreference(key));
        }

        // A tap on the first row, activate_control, switches it on; a second tap switches it off.
        screen.onItemClick(settings.getListView(), null, 0, 0);
        assertEquals(CallDetectService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        screen.onItemClick(settings.getListView(), null, 0, 0);
        // The second tap turns the switch off, and the change listener asks to stop the service.
        assertEquals(CallDetectService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }
}

package com.obvara.callintercept;

import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;

/**
 * The launcher: the preferences that the rest of the app reads. Switching activate_control starts
 * or stops detection at once.
 */
public class SettingsActivity extends AppCompatPreferenceActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.pref_general);

        findPreference("activate_control").setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                setDetectEnabled((Boolean) newValue);
                return true;
            }
        });

        // From Android M on, the permissions that the app uses are asked for at run time.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && savedInstanceState == null) {
            requestPermissions(new String[]{
                    android.Manifest.permission.CALL_PHONE,
                    android.Manifest.permission.PROCESS_OUTGOING_CALLS,
                    android.Manifest.permission.READ_CONTACTS,
                    android.Manifest.permission.READ_PHONE_STATE
            }, 0);
        }
    }
}

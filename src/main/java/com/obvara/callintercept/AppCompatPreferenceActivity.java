package com.obvara.callintercept;

import android.preference.PreferenceActivity;

/**
 * Base of the app's preference screens: ResetAfterCall and SettingsActivity.
 */
public abstract class AppCompatPreferenceActivity extends PreferenceActivity {
}

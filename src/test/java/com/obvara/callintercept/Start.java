package com.obvara.callintercept;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.obvara.callintercept.Service.CallDetectService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start command, not a test: Robolectric plays Android, and this class plays the user.
 * Surefire runs it only when named: mvn test -Dtest=Start -Dnumber=NUMBER (see README).
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void run() {
        Application app = RuntimeEnvironment.getApplication();
        String number = System.getProperty("number", "+34 600 111 222");

        // The user opens the app and taps Activate control; Android runs the service it starts.
        SettingsActivity settings = Robolectric.buildActivity(SettingsActivity.class).setup().get();
        settings.getPreferenceScreen().onItemClick(settings.getListView(), null, 0, 0);
        Robolectric.buildService(CallDetectService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);

        // The user dials; Android sends its ordered broadcast and opens the activity the app starts.
        Intent outgoing = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
        app.sendOrderedBroadcast(outgoing, null, null, null, Activity.RESULT_OK, number, null);
        shadowOf(Looper.getMainLooper()).idle();
        ConfirmCallDialog dialog = Robolectric.buildActivity(ConfirmCallDialog.class, shadowOf(app).getNextStartedActivity()).setup().get();
        System.out.println(((TextView) dialog.findViewById(R.id.txtQuestion)).getText());

        // The user taps Call.
        dialog.findViewById(R.id.btn_call).performClick();
        Intent call = shadowOf(app).getNextStartedActivity();
        System.out.println("Placed: " + call.getAction() + " " + call.getData());
    }
}

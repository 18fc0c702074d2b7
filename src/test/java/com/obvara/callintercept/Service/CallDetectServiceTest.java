/*
 * Tests of CallDetectService against Android's ordered NEW_OUTGOING_CALL broadcast. The helper
 * dial sends the broadcast and reports the number that the call would go on with. While the
 * service runs, an ordinary number is expected to be aborted with null data and to open
 * ConfirmCallDialog, while numbers beginning with * or # pass. After destroy, or in car mode with
 * BT true, calls pass unchanged. Removing the task is expected to bring the service back through
 * the restarter.
 */
package com.obvara.callintercept.Service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.List;

import com.obvara.callintercept.ConfirmCallDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

@RunWith(RobolectricTestRunner.class)
public class CallDetectServiceTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /** Sends Android's ordered NEW_OUTGOING_CALL broadcast and returns the number left to dial. */
    private String dial(String number) {
        Intent intent = new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number);
        // Receivers are collected before sending, so the loop can ask each one afterwards whether
        // it aborted.
        List<BroadcastReceiver> receivers = shadowOf(app).getReceiversForIntent(intent);
        // The initial result data is the number itself, as Android gives receivers the number to
        // dial.
        app.sendOrderedBroadcast(intent, null, null, null, Activity.RESULT_OK, number, null);
        shadowOf(Looper.getMainLooper()).idle();
        for (BroadcastReceiver receiver : receivers) {
            // Robolectric ends an aborted broadcast there: its result stays with that receiver.
            if (shadowOf(receiver).isBroadcastAborted()) return receiver.getResultData();
        }
        // When no receiver aborted, the number is returned unchanged. A change to the data without
        // an abort is not seen here.
        return number;
    }

    @Test
    public void interceptsOutgoingCallsWhileRunning() {
        // startCommand(0, 1) runs onStartCommand, which puts the service in the foreground with
        // notification id 1.
        ServiceController<CallDetectService> service = Robolectric.buildService(CallDetectService.class).create().startCommand(0, 1);
        assertEquals(1, shadowOf(service.get()).getLastForegroundNotificationId());

        // null means a receiver aborted and cleared the number, so the call does not go ahead.
        assertNull(dial("+34 600 111 222"));
        Intent dialog = shadowOf(app).getNextStartedActivity();
        assertEquals(ConfirmCallDialog.class.getName(), dialog.getComponent().getClassName());
        assertEquals("+34 600 111 222", dialog.getStringExtra("PHONE_NUMBER"));

        // Both numbers begin with * or #. They pass through and open no dialog.
        assertEquals("*#06#", dial("*#06#"));
        assertEquals("#31#600111222", dial("#31#600111222"));
        assertNull(shadowOf(app).getNextStartedActivity());

        // destroy stops the CallHelper, so the next number passes and no dialog opens.
        service.destroy();
        assertEquals("600111222", dial("600111222"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void carModePassesCallsOnlyWithBluetooth() {
        Robolectric.buildService(CallDetectService.class).create().startCommand(0, 1);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("car_mode", true).putBoolean("BT", true).commit();
        assertEquals("600111222", dial("600111222"));

        PreferenceManager.getDefaultSharedPreferences(app).edit().putBoolean("BT", false).commit();
        // With BT false, car mode no longer lets the call pass: it is intercepted, and the dialog
        // gets the number.
        assertNull(dial("600111222"));
        assertEquals("600111222", shadowOf(app).getNextStartedActivity().getStringExtra("PHONE_NUMBER"));
    }

    @Test
    public void removingTheTaskRestartsDetection() {
        // The service is only created, not started, before the task is removed.
        Robolectric.buildService(CallDetectService.class).create().get().onTaskRemoved(null);
        // Idling delivers the restarter broadcast, whose receiver is expected to start the
        // service.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(CallDetectService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }
}

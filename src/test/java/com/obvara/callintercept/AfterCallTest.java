/*
 * Robolectric tests that send phone-state and Bluetooth broadcasts to the app's registered
 * receivers and check what follows. An idle phone state is expected to open ResetAfterCall, which
 * finishes at once and starts or stops CallDetectService to match activate_control. Bluetooth link
 * broadcasts are expected to write the BT preference. Both tests share the application and its
 * default SharedPreferences, and each idles the main looper after a broadcast, because Robolectric
 * runs receivers there.
 */
package com.obvara.callintercept;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;

import com.obvara.callintercept.Service.CallDetectService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AfterCallTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(app);

    @Test
    public void idlePhoneRestoresDetectionAsSet() {
        app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED)
                .putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        // Without this idle, the receiver would not have run yet and no activity would be queued.
        shadowOf(Looper.getMainLooper()).idle();
        // Taking the intent removes it from the queue, so the count at the end of the test sees
        // only later resets.
        Intent reset = shadowOf(app).getNextStartedActivity();
        assertEquals(ResetAfterCall.class.getName(), reset.getComponent().getClassName());

        // commit writes synchronously, so the value is stored before the activity is created and
        // reads it.
        preferences.edit().putBoolean("activate_control", true).commit();
        // The same reset intent builds a second activity. isFinishing being true shows the
        // activity closes itself during create.
        assertTrue(Robolectric.buildActivity(ResetAfterCall.class, reset).create().get().isFinishing());
        assertEquals(CallDetectService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());

        preferences.edit().putBoolean("activate_control", false).commit();
        assertTrue(Robolectric.buildActivity(ResetAfterCall.class, reset).create().get().isFinishing());
        // With activate_control false, the same path is expected to stop the service instead of
        // starting it.
        assertEquals(CallDetectService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());

        // Two more calls: each ends with one reset, however many broadcasts came before.
        TelephonyManager telephony = app.getSystemService(TelephonyManager.class);
        // These broadcasts carry no EXTRA_STATE. The state is set only on the shadow
        // TelephonyManager, so the receiver is expected to read it from there.
        for (int state : new int[]{TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE,
                TelephonyManager.CALL_STATE_OFFHOOK, TelephonyManager.CALL_STATE_IDLE}) {
            shadowOf(telephony).setCallState(state);
            app.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED));
            shadowOf(Looper.getMainLooper()).idle();
        }
        int resets = 0;
        while (shadowOf(app).getNextStartedActivity() != null) resets++;
        // Two, one for each IDLE in the four-state sequence. The OFFHOOK broadcasts open nothing.
        assertEquals(2, resets);
    }

    @Test
    public void bluetoothLinkSetsBT() {
        BluetoothDevice device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:55");
        String[] actions = {BluetoothDevice.ACTION_ACL_CONNECTED, BluetoothDevice.ACTION_ACL_DISCONNECTED,
                BluetoothDevice.ACTION_ACL_CONNECTED, BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED};
        // A connect sets BT to true. A disconnect, or a disconnect request, sets it to false.
        boolean[] expected = {true, false, true, false};
        for (int i = 0; i < actions.length; i++) {
            app.sendBroadcast(new Intent(actions[i]).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
            shadowOf(Looper.getMainLooper()).idle();
            // The default is the opposite of the expected value, so a key that was never written
            // fails instead of passing by chance. The action is the failure message.
            assertEquals(actions[i], expected[i], preferences.getBoolean("BT", !expected[i]));
        }
    }
}

/*
 * Registers a receiver for NEW_OUTGOING_CALL on the given context. It cancels each outgoing call
 * and opens ConfirmCallDialog with that number instead. Calls pass through when car_mode is on and
 * a Bluetooth device is linked, and for numbers starting with # or *. start registers the receiver
 * and stop unregisters it.
 */
package com.obvara.callintercept.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.obvara.callintercept.ConfirmCallDialog;

public class CallHelper {

    private Context ctx;
    private TelephonyManager tm;
    private OutgoingReceiver outgoingReceiver;

    public CallHelper(Context ctx) {
        this.ctx = ctx;
        outgoingReceiver = new OutgoingReceiver();
    }

    public void start() {
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_NEW_OUTGOING_CALL);
        // A repeated registration that throws is caught and logged, so calling start twice does
        // not crash.
        try {
            ctx.registerReceiver(outgoingReceiver, intentFilter);
        } catch (Exception e) {
            Log.d("APPLog", "Already registered");
        }
    }

    // Deactivates detection
    public void stop() {
        if (outgoingReceiver != null) {
            ctx.unregisterReceiver(outgoingReceiver);
        }
    }

    // Broadcast receiver to detect the outgoing calls.
    public class OutgoingReceiver extends BroadcastReceiver {
        public OutgoingReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String number = intent.getStringExtra(Intent.EXTRA_PHONE_NUMBER);
            SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

            Boolean carSettings = PreferenceManager.getDefaultSharedPreferences(context).getBoolean("car_mode", false);

            // Calls pass through only when car_mode and BT are both true; for example, car_mode on
            // with BT false still holds the call back.
            if (!carSettings || !settings.getBoolean("BT", false)) {
                // Codes starting with # or * go through to the dialer untouched.
                if ((!number.substring(0, 1).equals("#"))
                        && (!number.substring(0, 1).equals("*"))) {
                    Intent dialogIntent = new Intent(ctx, ConfirmCallDialog.class);
                    // NEW_TASK is needed to start an activity from a receiver or service context.
                    dialogIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                    dialogIntent.putExtra("PHONE_NUMBER", number);
                    ctx.startActivity(dialogIntent);
                    // Null result data cancels the outgoing call, and abortBroadcast keeps later
                    // receivers from seeing it.
                    setResultData(null);
                    abortBroadcast();
                }
            }
        }
    }
}

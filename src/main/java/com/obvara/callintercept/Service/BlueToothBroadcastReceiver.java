/*
 * Keeps the BT preference in step with Bluetooth ACL links: true on connect, false on disconnect
 * or a disconnect request. CallHelper reads BT together with car_mode.
 */
package com.obvara.callintercept.Service;

import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

public class BlueToothBroadcastReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {

        // The device is used only for log output.
        BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);

        if (BluetoothDevice.ACTION_ACL_CONNECTED.equals(intent.getAction())) {
            Log.d("APPLog", "ACL Connect Device: " + device.getName());
            settings.edit().putBoolean("BT", true).apply();
        }

        // The flag holds only the last event, so with two linked devices, one disconnecting sets
        // it false.
        if (BluetoothDevice.ACTION_ACL_DISCONNECTED.equals(intent.getAction()) ||
                BluetoothDevice.ACTION_ACL_DISCONNECT_REQUESTED.equals(intent.getAction())) {
            Log.d("APPLog", "ACL Disconnect Device: " + device.getName());
            settings.edit().putBoolean("BT", false).apply();
        }
    }
}

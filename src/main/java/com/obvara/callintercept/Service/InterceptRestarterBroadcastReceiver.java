/*
 * Starts CallDetectService again when its broadcast arrives: as a foreground service on Android
 * 8.0 (API 26) and later, where background starts need that, and as a plain service before.
 */
package com.obvara.callintercept.Service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

public class InterceptRestarterBroadcastReceiver  extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("APPLog", "Service Stops! Oooooooooooooppppssssss!!!!");
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(new Intent(context, CallDetectService.class));
        } else {
            context.startService(new Intent(context, CallDetectService.class));
        }
    }
}

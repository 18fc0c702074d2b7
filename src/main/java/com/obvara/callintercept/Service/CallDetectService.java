package com.obvara.callintercept.Service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;

import com.obvara.callintercept.R;

/**
 * Keeps outgoing-call detection running: one CallHelper, started on create and stopped on
 * destroy. Started with startForegroundService from Android O on, so it runs in the foreground.
 */
public class CallDetectService extends Service {

    private static final String CHANNEL_ID = "detection";

    private CallHelper callHelper;

    @Override
    public void onCreate() {
        super.onCreate();
        callHelper = new CallHelper(this);
        callHelper.start();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        startForeground(1, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.sym_action_call)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.detection_running))
                .setOngoing(true)
                .build());
        return START_STICKY;
    }

    /**
     * The app's task was removed: the restarter brings detection back. Not from onDestroy, since
     * the app stops this service on purpose before it places a confirmed call.
     */
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        sendBroadcast(new Intent(this, InterceptRestarterBroadcastReceiver.class));
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {
        callHelper.stop();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

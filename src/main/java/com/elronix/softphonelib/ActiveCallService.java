/*
 * Keeps one ongoing notification on screen while the service runs. Each start command rebuilds the
 * notification from the intent's contentTitle and contentText extras and posts it under
 * SoftPhoneApplication.NOTIFICATION_ID, so a later start replaces the earlier notification.
 * onDestroy cancels that same id.
 */
package com.elronix.softphonelib;

import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

/**
 * Shows the on-call notification, with the title and text it is started with, until it is
 * stopped. A tap opens SoftPhoneActivity.
 */
public class ActiveCallService extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With a null intent nothing is posted, and any notification already shown stays as it
        // was.
        if (intent != null) {
            Intent open = new Intent(this, SoftPhoneActivity.class);
            // CLEAR_TOP together with SINGLE_TOP brings an existing SoftPhoneActivity forward
            // instead of stacking a new copy of it on the task.
            open.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "NOTIFICATION_ONCALL_ID")
                    .setContentTitle(intent.getCharSequenceExtra("contentTitle"))
                    .setContentText(intent.getStringExtra("contentText"))
                    .setSmallIcon(R.drawable.dubline_icon)
                    .setOngoing(true)
                    .setContentIntent(PendingIntent.getActivity(this, SoftPhoneApplication.NOTIFICATION_ID, open,
                            PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
            ((NotificationManager) getSystemService(NOTIFICATION_SERVICE))
                    .notify(SoftPhoneApplication.NOTIFICATION_ID, builder.build());
        }
        // If the system kills the service, it does not recreate it.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        ((NotificationManager) getSystemService(NOTIFICATION_SERVICE)).cancel(SoftPhoneApplication.NOTIFICATION_ID);
        // The cancel must use the same id that onStartCommand posted under, or the notification
        // would outlive the service.
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // The service is only started, never bound.
        return null;
    }
}

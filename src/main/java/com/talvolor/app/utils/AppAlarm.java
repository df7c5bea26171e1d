/*
 * Handles the broadcast that App.createScheduledNotification schedules through AlarmManager, and
 * posts a translated reminder notification.
 */
package com.talvolor.app.utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.support.v4.app.NotificationCompat;

import com.talvolor.jumpybird.G;
import com.talvolor.jumpybird.MainActivity;
import com.talvolor.jumpybird.R;

// Shows a reminder notification that opens the game when tapped
public class AppAlarm extends BroadcastReceiver {
    public AppAlarm() {}

    @Override
    public void onReceive(Context context, Intent intent) {
        NotificationManager notificationManager = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        Intent notificationIntent = new Intent(context, MainActivity.class);
        // CLEAR_TOP together with SINGLE_TOP brings an existing MainActivity forward and hands it
        // the intent, instead of stacking a new copy on top.
        notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
                notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context);

        Notification notification = builder.setContentTitle(G.translate("notif_title"))
                .setContentText(G.translate("notif_desc")).setSmallIcon(R.drawable.icon_notif).setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.icon))
                .setContentIntent(contentIntent).setAutoCancel(true).build();

        // The fixed id 1 means a new reminder replaces one that is still showing rather than
        // adding a second; auto-cancel removes it once tapped.
        notificationManager.notify(1, notification);
    }
}

/*
 * Receives Firebase Cloud Messaging callbacks. A message may carry a data payload and a
 * notification payload, and each is checked on its own, so one message can reach both handlers.
 * Only the notification payload produces visible output: a local notification with its title and
 * body that opens HomeActivity in a fresh task. A new token is only logged by
 * sendRegistrationToServer.
 */
package com.dalsafen.applocker.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.dalsafen.applocker.R;
import com.dalsafen.applocker.ui.HomeActivity;

import java.util.Date;

public class FBC_Service extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            handleDataPayload();
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            // Only the title and body of the payload are copied into the local notification.
            showNotification(remoteMessage.getNotification());
        }
    }

    @Override
    public void onNewToken(String token) {
        sendRegistrationToServer(token);
    }

    /**
     * Data payloads are not processed.
     */
    public final void handleDataPayload() {
    }

    /**
     * Only records that a new token arrived; the token is not sent anywhere.
     *
     * @param token The new token.
     */
    public final void sendRegistrationToServer(String token) {
        Log.e("token", "sendRegistrationToServer token");
    }

    /**
     * Create and show a simple notification containing the received FCM message.
     *
     * @param notification FCM notification payload received.
     */
    public final void showNotification(RemoteMessage.Notification notification) {

        Intent intent = new Intent(this, HomeActivity.class);
        // CLEAR_TASK together with NEW_TASK clears the app's existing task before HomeActivity
        // starts in it.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        // Casting the millisecond time to int keeps only its low 32 bits, so the value may be
        // negative. It serves as both the request code and the notification id, so messages shown
        // in different milliseconds get separate notifications instead of replacing one another.
        int requestCode = (int) new Date().getTime();
        PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, intent,
                0);

        Notification localNotification;
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(this);
        // The app name serves as the channel id on both branches. On Android 8 and up the
        // low-importance "Reminder" channel is created before notify. Creating it again on later
        // messages is allowed and keeps the channel's existing importance.
        String id = getString(R.string.app_name);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(id, "Reminder", NotificationManager.IMPORTANCE_LOW);
            Notification.Builder builder = new Notification.Builder(this, id);
            builder.setAutoCancel(true);
            builder.setOngoing(false);
            builder.setContentIntent(pendingIntent);
            builder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));
            builder.setContentTitle(notification.getTitle())
                    .setContentText(notification.getBody())
                    .setSmallIcon(R.drawable.app_locker_notification)

                    .setWhen(System.currentTimeMillis())
                    .setStyle(new Notification.BigTextStyle());


            notificationManager.createNotificationChannel(channel);
            localNotification = builder.build();
            localNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        } else {
            // Below Android 8 the compat builder is used, and the channel id passed to it has no
            // effect there.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this, id);
            builder.setAutoCancel(true);
            builder.setOngoing(false);
            builder.setWhen(System.currentTimeMillis());
            builder.setContentIntent(pendingIntent);
            builder.setContentTitle(notification.getTitle());
            builder.setContentText(notification.getBody());
            builder.setSmallIcon(R.drawable.app_locker_notification);
            builder.setColor(ContextCompat.getColor(this, R.color.colorPrimary));

            localNotification = builder.build();
        }


        notificationManager.notify(requestCode, localNotification);


    }
}

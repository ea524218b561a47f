/*
 * Receives Firebase Cloud Messaging events: each new token is saved through FCMPreference, and
 * each data message with a non-empty payload becomes a system notification. parseData takes the
 * title, the body and an optional action_type out of the payload and hands them to notification.
 * notification sends an "update_notifications" broadcast, reads the user's sound setting, and
 * posts a notification. Tapping it opens MainActivity with the action in the "type" extra, or
 * SplashActivity_kotlin when there is no action. On Android O and later the notification goes
 * through a high-importance channel, while older versions configure sound on the builder itself.
 * Exceptions are printed and swallowed, so a bad payload never throws out of the service.
 */
package com.calvivan.bvcindia.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioAttributes;
import android.os.Build;
import android.provider.Settings;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;

import com.calvivan.bvcindia.R;
import com.calvivan.bvcindia.activity.MainActivity;
import com.calvivan.bvcindia.activity.SplashActivity_kotlin;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FirebaseMessagingService extends com.google.firebase.messaging.FirebaseMessagingService {
    private int count = 0;
    private NotificationManager mNotificationManager;
    /**
     * Both branches use this one id, so the builder and the channel created on O and later refer
     * to the same channel.
     */
    private final static String CHANNEL_ID = "channel_02";
    private String userId,productId,categoryId;


    @Override
    public void onNewToken(@NonNull String token) {
        super.onNewToken(token);
        FCMPreference.setRegistrationId(this, token);
    }

    @Override
    public void onMessageReceived(@NonNull RemoteMessage remoteMessage) {
        // Only data payloads are handled here; a message whose data map is empty posts nothing.
        if (remoteMessage.getData() != null && !remoteMessage.getData().isEmpty()) {
            parseData(remoteMessage.getData());
        }

    }

    private void parseData(Map<String, String> data) {
        try {
            String title = data.get("title");
            String message = data.get("body");

            // A missing action_type gives null, which makes notification target the splash screen;
            // any present value, even an empty one, routes the tap to MainActivity.
            String action = data.containsKey("action_type")
                    ? data.get("action_type")
                    : null;
            notification(getBaseContext(), title, message, action);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void notification(final Context context, String title, String message, final String activityPath) {
        try {
            // Any registered receiver can use this broadcast to refresh its notification list. It
            // is sent before the notification is built, so it goes out even if building fails
            // later.
            Intent update_intent = new Intent();
            update_intent.setAction("update_notifications");
            sendBroadcast(update_intent);

            final SharedPreferences pref2 = getSharedPreferences("Notification_Setting", Context.MODE_PRIVATE);
            // A missing preference defaults to "true", so sound stays on unless the stored value
            // is some other string; the check below compares against the exact text "true".
            String sound = pref2.getString("sound", "true");
            pref2.getString("vibration", "true");

            Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo_new);
            Intent intent;
            // For example, action_type "offers" gives MainActivity with extra type="offers", while
            // a payload without action_type opens SplashActivity_kotlin with no extra.
            if (activityPath != null) {
                intent = new Intent(context, MainActivity.class);
                intent.putExtra("type", activityPath);
            } else
                intent = new Intent(context, SplashActivity_kotlin.class);

            // NEW_TASK lets the activity start from this service context, which is not an
            // activity; CLEAR_TOP reuses an existing instance in the task and removes the
            // activities above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

            // The current time cast to int is the request code, so each notification gets its own
            // PendingIntent and FLAG_UPDATE_CURRENT does not overwrite the extras of an earlier
            // one. Android 12 and later require a mutability flag such as FLAG_IMMUTABLE.
            PendingIntent pIntent = PendingIntent.getActivity(context, (int) (System.currentTimeMillis()), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                NotificationCompat.Builder mBuilder = null;
                final NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, "Channel 1", NotificationManager.IMPORTANCE_HIGH);
                // With sound enabled, the channel is given the default notification sound, tagged
                // with notification usage.
                if (sound.equals("true")) {
                    android.media.AudioAttributes attributes = new android.media.AudioAttributes.Builder()
                            .setUsage(android.media.AudioAttributes.USAGE_NOTIFICATION)
                            .build();
                    mChannel.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, attributes);
                }
                mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setAutoCancel(true)
                        .setContentText(message)
                        .setSmallIcon(R.drawable.logo_new)
                        .setLargeIcon(icon)
                        .setChannelId(CHANNEL_ID)
                        .setLights(Color.RED, 3000, 3000)
                        .setDefaults(16)
                        .setPriority(Notification.PRIORITY_MAX);
                mBuilder.setContentIntent(pIntent);
                mBuilder.build().flags |= Notification.FLAG_SHOW_LIGHTS;
                mBuilder.setDefaults(Notification.DEFAULT_VIBRATE);
                mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                if (mNotificationManager != null) {
                    // The channel has to exist before notify; on O and later, a notification
                    // posted to a channel that does not exist is not shown.
                    mNotificationManager.createNotificationChannel(mChannel);
                }
                // The millisecond time cast to int serves as the id, so successive notifications
                // stack instead of replacing one another.
                int notificationId = (int) System.currentTimeMillis();
                mNotificationManager.notify(notificationId, mBuilder.build());
            } else {
                NotificationCompat.Builder mBuilder = null;
                // Below O, NotificationCompat ignores the channel id, so here sound and defaults
                // are set on the builder itself.
                mBuilder = new NotificationCompat.Builder(context, CHANNEL_ID)
                        .setContentTitle(title)
                        .setStyle(new NotificationCompat.BigTextStyle().bigText(message))
                        .setAutoCancel(true)
                        .setContentText(message)
                        .setSmallIcon(R.drawable.logo_new)
                        .setLargeIcon(icon)
                        .setLights(Color.RED, 3000, 3000)
                        .setDefaults(16)
                        .setPriority(Notification.PRIORITY_MAX);
                mBuilder.setContentIntent(pIntent);
                if (sound.equals("true"))
                    mBuilder.setSound(Settings.System.DEFAULT_NOTIFICATION_URI);
                mBuilder.setDefaults(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE);
                mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                int notificationId = (int) System.currentTimeMillis();
                mNotificationManager.notify(notificationId, mBuilder.build());
            }
        } catch (Exception e) {
            // Any failure while building or posting is only logged, and the incoming message then
            // produces no notification.
            e.printStackTrace();
        }
    }
}

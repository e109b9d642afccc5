/*
 * Keeps a repeating wake-up alarm alive: on the boot-completed broadcast and on its own
 * "ColoocAlarm" broadcast it reschedules an inexact repeating RTC_WAKEUP alarm whose PendingIntent
 * targets this same receiver, so each firing leads back into onReceive. The repeat interval is
 * read from the stored backend refresh interval on every receive and held in a static field shared
 * by all instances. After each scheduling it checks whether a service with the configured class
 * name is among the running services. sendNotification builds a notification with id 0 that opens
 * SplashActivity.
 */
package com.se.cpodmini.services.local;

import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import com.se.cpodmini.R;
import com.se.cpodmini.SplashActivity;
import com.se.cpodmini.utils.PermissionManager;
import com.se.cpodmini.utils.SharedPrefernceManager;

/**
 * Schedules a repeating alarm on boot and on each alarm broadcast.
 */
public class AlarmReceiver extends BroadcastReceiver {
    private static String TAG = "Colooc Alarm Service";
    private static String intentAction = "ColoocAlarm";
    public static String serviceName = "com.colooc.prod.services.local.BeaconScannerService";
    private SharedPrefernceManager prefernceManager;
    /**
     * Interval in milliseconds, initially 60*1000 = 60000 (one minute); being static, a value
     * loaded from preferences stays in effect for later receives even after a stored value of 0.
     */
    private static int timeInterval = 60*1000;
    private PermissionManager permissionManager;

    @Override
    public void onReceive(Context context, Intent intent) {
        permissionManager = new PermissionManager(context);
        prefernceManager = new SharedPrefernceManager(context);

        // A stored interval of 0 counts as unset, so the current value is kept, 60000 unless an
        // earlier receive replaced it.
        if(prefernceManager.getBackendRefreshInterval()!=0 ){
            timeInterval = prefernceManager.getBackendRefreshInterval();
        }

        try {
            // Any action other than these two schedules nothing, and an exception from either
            // branch or from scheduling is only printed.
            if (null != intent.getAction() && intent.getAction().equals("android.intent.action.BOOT_COMPLETED")) {
                this.startAlarm(context);
            } else if (intent.getAction().equals(intentAction)) {
                this.startAlarm(context);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the periodic alarm
     * @param context
     */
    public void startAlarm(Context context) {
        Log.d("Colooc Alarm", "Alarm Starting");

        // Component, action and request code 0 are the same on every call, so the PendingIntent
        // below matches the one from earlier calls and cancel clears the previous schedule before
        // it is re-added.
        Intent intent = new Intent(context, AlarmReceiver.class);
        intent.setAction(intentAction);

        PendingIntent pendingIntent =
                PendingIntent.getBroadcast(context, 0, intent, 0);

        AlarmManager manager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        manager.cancel(pendingIntent);

        // The first trigger is the current time, later ones follow every timeInterval ms; being
        // inexact, the system may shift firings to batch them with other alarms.
        manager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                timeInterval, pendingIntent);

        isMyServiceRunning(context);
    }

    /**
     * Creates Notification
     * @param context
     * @param text
     * @param isOngoing
     */
    private void sendNotification(Context context, String text, boolean isOngoing) {
        Log.d(TAG, "Sending message");
        Intent splashIntent = new Intent(context, SplashActivity.class);
        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, splashIntent, Intent.FLAG_ACTIVITY_NEW_TASK);
        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification notification = new NotificationCompat.Builder(context)
                .setContentTitle("Colooc Beacon Service")
                .setContentText(text)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setContentIntent(contentIntent)
                .build();
        if (isOngoing) {
            // Plain assignment replaces every flag the builder set, rather than adding to them.
            notification.flags = Notification.FLAG_ONGOING_EVENT;
        } else {
            notification.flags = Notification.FLAG_AUTO_CANCEL | Notification.FLAG_INSISTENT;
        }
        // The fixed id 0 makes each call replace the previous notification posted from here.
        notificationManager.notify(0, notification);
    }

    /**
     * Check, if service is currently running or not.
     * @param context
     * @return
     */
    public static boolean isMyServiceRunning(Context context) {
        // Requests up to Integer.MAX_VALUE entries and returns true on the first case-insensitive
        // class-name match; an exception on one entry is printed and the scan goes on.
        boolean isRunning = false;
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            try {
                if (serviceName.equalsIgnoreCase(service.service.getClassName().toString())) {
                    isRunning = true;
                    break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return isRunning;
    }
}

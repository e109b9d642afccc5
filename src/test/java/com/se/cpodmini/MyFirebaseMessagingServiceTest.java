/*
 * Delivers push messages to the messaging service as Bundles wrapped in RemoteMessage. It then
 * checks what the service leaves behind: the posted notification and the intent it opens, the
 * badge count, stored push data, the app log, and sticky EventBus events. Sticky events are
 * removed after reading so that they do not leak into later tests.
 */
package com.se.cpodmini;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.google.firebase.messaging.RemoteMessage;
import com.se.cpodmini.eventbus.PushEvent;
import com.se.cpodmini.eventbus.SilentEvent;
import com.se.cpodmini.services.local.MyFirebaseMessagingService;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.Robolectric;

/** Messages reach the service as Firebase's host hands them: onMessageReceived with a RemoteMessage. */
public class MyFirebaseMessagingServiceTest extends AppTestBase {

    private static void receive(Bundle message) {
        // setupService creates the service and runs its onCreate. Each message therefore reaches a
        // fresh service instance.
        Robolectric.setupService(MyFirebaseMessagingService.class).onMessageReceived(new RemoteMessage(message));
    }

    @Test
    public void manualPushShowsNotificationThatOpensTheTracker() {
        Bundle message = new Bundle();
        message.putString("type", "M");
        message.putString("coloocId", "101");
        message.putString("message", "Tracker left its guard zone");
        message.putString("pushType", "OUTSIDE");
        // These gcm.n keys make the RemoteMessage carry a notification payload, with title and
        // body, alongside the data.
        message.putString("gcm.n.e", "1");
        message.putString("gcm.n.title", "Tracker");
        message.putString("gcm.n.body", "Tracker left its guard zone");
        receive(message);

        NotificationManager manager = (NotificationManager) context().getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getAllNotifications().get(0);
        // The saved intent is the one wrapped in the notification's PendingIntent, which is the
        // screen a tap would open.
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals("101", opens.getStringExtra("PUSH"));
        // One push raises the badge count to 1.
        assertEquals(1, prefs().getBadgeCount());
        // removeStickyEvent returns the stored event and clears it in the same step.
        PushEvent event = EventBus.getDefault().removeStickyEvent(PushEvent.class);
        assertEquals("OUTSIDE", event.getMessageType());
        assertEquals("Tracker left its guard zone", prefs().getPushEventData().getPushMessage());

        // A later push without a notification payload shows its message and opens its own tracker.
        Bundle dataOnly = new Bundle();
        dataOnly.putString("type", "M");
        dataOnly.putString("coloocId", "102");
        dataOnly.putString("message", "Tracker battery low");
        receive(dataOnly);
        // The first notification is read again, and it must now be the one for the data-only push.
        notification = shadowOf(manager).getAllNotifications().get(0);
        assertEquals("Tracker battery low", shadowOf(notification).getContentText().toString());
        assertEquals("102", shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("PUSH"));
    }

    @Test
    public void silentPushLogsAndAsksScreensToReload() {
        Bundle message = new Bundle();
        // Type "Q" marks a silent push. No other keys are needed.
        message.putString("type", "Q");
        receive(message);

        assertTrue(prefs().getSparaLogs().endsWith("Silent Push received"));
        // The sticky SilentEvent carries request code 10012 and is removed as it is read.
        assertEquals(10012, EventBus.getDefault().removeStickyEvent(SilentEvent.class).getRequestCode());
    }
}

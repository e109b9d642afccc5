/*
 * Handles every incoming Firebase Cloud Messaging message by logging it and passing it to
 * sendNotification, which branches on the data field "type", with a missing type treated as "Q".
 * Type "M" shows a notification that opens SplashActivity with the message's coloocId, raises the
 * launcher badge count kept in preferences, stores a PushEvent as pending and posts it sticky on
 * EventBus. Type "Q" appends a timestamped line to the stored log text and posts a sticky
 * SilentEvent asking subscribers to refresh. Any other type does nothing.
 */
package com.se.cpodmini.services.local;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.se.cpodmini.R;
import com.se.cpodmini.SplashActivity;
import com.se.cpodmini.eventbus.PushEvent;
import com.se.cpodmini.eventbus.SilentEvent;
import com.se.cpodmini.utils.DateTimeFormattter;
import com.se.cpodmini.utils.SharedPrefernceManager;

import java.util.Date;
import java.util.Map;

import me.leolin.shortcutbadger.ShortcutBadger;

import org.greenrobot.eventbus.EventBus;

public class MyFirebaseMessagingService extends FirebaseMessagingService {
    private static final String TAG = "MyFirebaseMsgService";
    /**
     * Group key set on every manual notification built here.
     */
    static final String GROUP_COLOOC = "colooc_msg";
    /**
     * Re-created at the start of each sendNotification call.
     */
    private SharedPrefernceManager mPrefernceManager;

    /**
     * Called when message is received.
     *
     * @param remoteMessage Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Log.d(TAG, "From: " + remoteMessage.getFrom());
        Log.i("RemoteMessage : -->",remoteMessage+"");

        // Check if message contains a data payload.
        if (remoteMessage.getData().size() > 0) {
            Log.d(TAG, "Message data payload: " + remoteMessage.getData());
        }

        // Check if message contains a notification payload.
        if (remoteMessage.getNotification() != null) {
            Log.i(TAG, "Message Notification Body: " + remoteMessage.getNotification().getBody());
        }

        sendNotification(remoteMessage);


    }

    /**
     * Shows a notification for manual pushes and logs silent pushes.
     *
     */
    private void sendNotification(RemoteMessage remoteMessage) {
        mPrefernceManager = new SharedPrefernceManager(this);
        Map<String, String> data =remoteMessage.getData();
        String coloocId = data.get("coloocId");
        String type = data.get("type");

        Log.i("noti-->","s"+data.get("coloocId"));
        Log.i("noti-->",""+remoteMessage.getData());
        String pushColoocId;
        // A missing coloocId becomes a single space, so the "PUSH" extra is always non-null.
        if (coloocId == null) {
            pushColoocId = " ";
        } else {
            pushColoocId = coloocId;

        }
        String msgType;
        // With no type the message follows the silent "Q" path below.
        if (type == null) {
            msgType = "Q";
        } else {
            msgType =type;
        }

        if (msgType.equals("M")) { // Manual notifications

            NotificationManager notificationManager = (NotificationManager)getSystemService(
                    Context.NOTIFICATION_SERVICE);

            Intent notifyIntent=new Intent(this,SplashActivity.class);
            notifyIntent.putExtra("PUSH",pushColoocId);
            notifyIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

            // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces its
            // extras, so the notification always carries the newest "PUSH" id.
            PendingIntent pIntent=PendingIntent.getActivity(this,0,notifyIntent,PendingIntent.FLAG_UPDATE_CURRENT);
            Uri notificationSound = RingtoneManager
                    .getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

            // Title and body come from the notification payload; a data-only "M" message shows the
            // app's name and its "message" instead.
            RemoteMessage.Notification notification = remoteMessage.getNotification();
            // The channel id "Default" must match the channel created below; on Android O and
            // later a notification on a channel that does not exist is not shown.
            NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, "Default")
                    .setContentTitle(notification != null ? notification.getTitle() : getString(R.string.app_name))
                    .setContentText(notification != null ? notification.getBody() : data.get("message"))
                    .setAutoCancel(true)
                    .setSound(notificationSound)
                    .setGroup(GROUP_COLOOC)
                    .setContentIntent(pIntent);

            NotificationChannel channel;
            if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                channel = new NotificationChannel("Default", "Default", NotificationManager.IMPORTANCE_DEFAULT);
                notificationManager.createNotificationChannel(channel);
            }

            // Below Lollipop a separate icon is used and no accent color is set; setColor only
            // applies from Lollipop on.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
                notificationBuilder.setSmallIcon(R.drawable.ic_push_older);
            }else{
                notificationBuilder.setSmallIcon(R.drawable.ic_push);
                notificationBuilder.setColor(ContextCompat.getColor(this,R.color.push_color));
            }

            // Clearing all of this app's notifications before posting with id 0 leaves only the
            // newest manual push visible.
            notificationManager.cancelAll();
            notificationManager.notify( 0, notificationBuilder.build());

            // The count grows by one per manual push, e.g. stored 2 gives 3, which is shown on the
            // launcher icon and then saved for the next push.
            int badgeCount = mPrefernceManager.getBadgeCount()+1;
            ShortcutBadger.applyCount(this, badgeCount);
            mPrefernceManager.setBadgeCount(badgeCount);

            // Both "message" and "pushType" come from the data payload and are null when absent.
            PushEvent pushEventModel = new PushEvent(PushEvent.NEW_PUSH_AVAILABLE, data.get("message"),data.get("pushType"));
            mPrefernceManager.setPushEventsAvailability(true);
            mPrefernceManager.setPushEventData(pushEventModel);

            // Sticky posting keeps the event for subscribers that register after it was sent.
            EventBus.getDefault().postSticky(pushEventModel);
        }else if(msgType.equals("Q")){

            String sparaLogs = mPrefernceManager.getSparaLogs();
            // Each silent push appends a newline, the current time and a fixed text to the log
            // kept in preferences.
            sparaLogs = sparaLogs+"\n"+DateTimeFormattter.convertDateToTime(new Date())+" Silent Push received";
            mPrefernceManager.setSparaLogs(sparaLogs);
            EventBus.getDefault().postSticky(new SilentEvent(SilentEvent.REFRESH_WITH_NEW_DATA, true));
        }
    }





}

package com.altelor.stylishclothphotoeditor;

import android.app.Notification;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class AlteLorNotifications extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        super.onMessageReceived(remoteMessage);

        // Messages without a notification show no notification.
        if (remoteMessage.getNotification() == null)
            return;

        // Falls back to the app name when the title or body is null, so the title and body are never
        // null.
        String title = remoteMessage.getNotification().getTitle()!=null? remoteMessage.getNotification().getTitle() : getResources().getString(R.string.app_name);
        String body  = remoteMessage.getNotification().getBody()!=null? remoteMessage.getNotification().getBody() : getResources().getString(R.string.app_name) ;
        showNotification(title,body);
    }

    public void showNotification(String title, String msg)
    {
        // The custom layout's title and body views are filled below from the same strings passed
        // to the builder.
        RemoteViews expandedRemoteView  = new RemoteViews(getPackageName(),R.layout.custom_notification);

        //Build the Notification with NotificationCompat.Builder on the app's notification channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder (this,ScreenSize.channelId);
        builder.setCustomBigContentView(expandedRemoteView);
        builder.setContentTitle(title);
        builder.setSmallIcon(R.mipmap.ic_launcher);
        builder.setAutoCancel(true);
        builder.setPriority(Notification.PRIORITY_DEFAULT);
        builder.setContentText(msg);

        expandedRemoteView.setTextViewText(R.id.txtTitle,title);
        expandedRemoteView.setTextViewText(R.id.txtBody,msg);

        //Then display the Notification by using NotificationManagerCompat:
        NotificationManagerCompat managerCompat = NotificationManagerCompat.from(this);
        // The fixed id 0 makes each new message replace the previous notification instead of
        // stacking.
        managerCompat.notify(0,builder.build());
    }
}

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

        // Messages for which A() returns null show no notification.
        if (remoteMessage.A() == null)
            return;

        // Falls back to the app name when c() or a() is null, so the title and body are never
        // null.
        String title = remoteMessage.A().c()!=null? remoteMessage.A().c() : getResources().getString(R.string.app_name);
        String body  = remoteMessage.A().a()!=null? remoteMessage.A().a() : getResources().getString(R.string.app_name) ;
        showNotification(title,body);
    }

    public void showNotification(String title, String msg)
    {
        // The custom layout's title and body views are filled below from the same strings passed
        // to the builder.
        RemoteViews expandedRemoteView  = new RemoteViews(getPackageName(),R.layout.custom_notification);

        //Build the Notification with NotificationCompat.Builder on the "ATNotifications" channel.
        NotificationCompat.Builder builder = new NotificationCompat.Builder (this,"ATNotifications");
        builder.i(expandedRemoteView);
        builder.l(title);
        builder.v(R.mipmap.ic_launcher);
        builder.f(true);
        builder.t(Notification.PRIORITY_DEFAULT);
        builder.k(msg);

        expandedRemoteView.setTextViewText(R.id.txtTitle,title);
        expandedRemoteView.setTextViewText(R.id.txtBody,msg);

        //Then display the Notification by using NotificationManagerCompat:
        NotificationManagerCompat managerCompat = NotificationManagerCompat.from(this);
        // The fixed id 0 makes each new message replace the previous notification instead of
        // stacking.
        managerCompat.notify(0,builder.build());
    }
}

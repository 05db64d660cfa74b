/*
 * Calls AlteLorNotifications' onMessageReceived directly and reads what it posts through
 * Robolectric's ShadowNotificationManager. A message with a notification gives one auto-cancel
 * notification on the ATNotifications channel, with its title and body in both the extras and the
 * custom big view. A message without a notification posts nothing, and a missing title or body is
 * replaced by the app name.
 */
package com.altelor.stylishclothphotoeditor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.google.firebase.messaging.RemoteMessage;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowNotificationManager;

public class PushNotificationTest extends AppTestBase {

    private AlteLorNotifications service;
    private ShadowNotificationManager notifications;

    @Before
    public void startService() {
        service = Robolectric.buildService(AlteLorNotifications.class).create().get();
        // The shadow records each notification posted to the system NotificationManager.
        notifications = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE));
    }

    private static RemoteMessage message(String title, String body) {
        return new RemoteMessage(new RemoteMessage.Notification(title, body));
    }

    /** The only notification posted, with its title and body in the builder and in the custom view. */
    private void assertShown(String title, String body) {
        assertEquals(1, notifications.size());
        Notification n = notifications.getNotification(0);
        assertEquals(title, n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(body, n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // bigContentView holds RemoteViews, so it is inflated into a real view to read its text.
        View custom = n.bigContentView.apply(app, new FrameLayout(app));
        assertEquals(title, ((TextView) custom.findViewById(R.id.txtTitle)).getText().toString());
        assertEquals(body, ((TextView) custom.findViewById(R.id.txtBody)).getText().toString());
    }

    @Test
    public void pushMessagePostsTheAppNotification() {
        service.onMessageReceived(message("New frames", "Ten new frames are in"));

        assertShown("New frames", "Ten new frames are in");
        Notification n = notifications.getNotification(0);
        assertEquals("ATNotifications", n.getChannelId());
        assertTrue((n.flags & Notification.FLAG_AUTO_CANCEL) != 0);
    }

    @Test
    public void dataMessagePostsNothingAndMissingTextFallsBackToAppName() {
        service.onMessageReceived(new RemoteMessage(null));
        assertEquals(0, notifications.size());

        String appName = app.getString(R.string.app_name);
        service.onMessageReceived(message(null, "Body only"));
        // There is still one notification after a second message, so the service posts under the
        // same id and each post replaces the last.
        assertShown(appName, "Body only");
        service.onMessageReceived(message("Title only", null));
        assertShown("Title only", appName);
    }
}

// Stand-in for Firebase Cloud Messaging's RemoteMessage: holds an optional notification with a
// title and a body. Make one with new RemoteMessage(new RemoteMessage.Notification(t, b)), or
// new RemoteMessage(null) for a data-only message.
package com.google.firebase.messaging;

public class RemoteMessage {

    private final Notification notification;

    public RemoteMessage(Notification notification) {
        this.notification = notification;
    }

    public Notification getNotification() {
        return notification;
    }

    public static class Notification {
        private final String title;
        private final String body;

        public Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}

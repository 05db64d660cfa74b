// Stand-in for Firebase Cloud Messaging, as no Firebase server can be reached here:
// subscribeToTopic remembers the topic and returns an already finished Task: successful, or
// failed with the exception a test sets in failure.
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashSet;
import java.util.Set;

public class FirebaseMessaging {

    /** Topics subscribed so far. */
    public static final Set<String> topics = new LinkedHashSet<>();

    /** When set (by a test), subscriptions fail with it. */
    public static Exception failure;

    private static FirebaseMessaging instance;

    public static synchronized FirebaseMessaging getInstance() {
        if (instance == null) {
            instance = new FirebaseMessaging();
        }
        return instance;
    }

    public Task<Void> subscribeToTopic(String topic) {
        topics.add(topic);
        return failure == null ? Tasks.<Void>forResult(null) : Tasks.<Void>forException(failure);
    }
}

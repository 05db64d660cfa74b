// Stand-in for Firebase Analytics, as no Firebase server can be reached here: logged events are
// kept in memory (name and parameters), nothing is sent.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

public class FirebaseAnalytics {

    /** Every logged event name, in order, and the last event's parameters. */
    public static final List<String> events = new ArrayList<>();
    public static Bundle lastParams;

    private static FirebaseAnalytics instance;

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        events.add(name);
        lastParams = params;
    }
}

// Stand-in for Firebase Crashlytics, as no Firebase server can be reached here: recorded
// exceptions are only printed.
package com.google.firebase.crashlytics;

public class FirebaseCrashlytics {

    private static FirebaseCrashlytics instance;

    public static synchronized FirebaseCrashlytics getInstance() {
        if (instance == null) {
            instance = new FirebaseCrashlytics();
        }
        return instance;
    }

    public void recordException(Throwable throwable) {
        throwable.printStackTrace();
    }
}

/*
 * Stand-in for Firebase Crashlytics, a crash-report service. The served library cannot start
 * under Robolectric: FirebaseCrashlytics.getInstance() needs the default FirebaseApp, which a
 * phone creates through FirebaseInitProvider before Application.onCreate, while Robolectric
 * creates content providers only on first use. This keeps the four members the app calls: the
 * custom keys and log lines go to the Android log, and nothing is sent.
 */
package com.google.firebase.crashlytics;

import android.util.Log;

public class FirebaseCrashlytics {
    private static final String TAG = "Crashlytics";
    private static final FirebaseCrashlytics instance = new FirebaseCrashlytics();

    private boolean collectionEnabled = false;

    public static FirebaseCrashlytics getInstance() {
        return instance;
    }

    public void setCrashlyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void setCustomKey(String key, String value) {
        if (collectionEnabled) Log.d(TAG, key + " = " + value);
    }

    public void log(String message) {
        if (collectionEnabled) Log.d(TAG, message);
    }
}

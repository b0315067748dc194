// Stand-in for the Firebase Analytics class FirebaseAnalytics (not served here): records each event in the log (tag "FirebaseAnalytics") while collection is enabled.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class FirebaseAnalytics {
    private static FirebaseAnalytics instance;

    private volatile boolean collectionEnabled = true;

    private FirebaseAnalytics() {
    }

    /**
     * The context is ignored and no events are sent anywhere; logEvent also makes no check on the
     * event name, which the real SDK validates before logging.
     */
    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    public void setAnalyticsCollectionEnabled(boolean enabled) {
        collectionEnabled = enabled;
    }

    public void logEvent(String name, Bundle params) {
        if (!collectionEnabled) {
            return;
        }
        Log.i("FirebaseAnalytics", "event " + name + (params == null ? "" : " " + describe(params)));
    }

    @SuppressWarnings("deprecation")
    private static String describe(Bundle params) {
        List<String> keys = new ArrayList<>(params.keySet());
        Collections.sort(keys);
        StringBuilder out = new StringBuilder();
        for (String key : keys) {
            if (out.length() > 0) {
                out.append(", ");
            }
            out.append(key).append('=').append(params.get(key));
        }
        return out.toString();
    }
}

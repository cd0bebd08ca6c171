// Stand-in for Firebase Analytics, which no registry serves. It sends nothing: each event is
// written to the log (tag "FirebaseAnalytics") with its name and parameters.
package com.google.firebase.analytics;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

public final class FirebaseAnalytics {

    public static final class Param {
        public static final String ITEM_ID = "item_id";
        public static final String ITEM_NAME = "item_name";
        public static final String CONTENT_TYPE = "content_type";

        private Param() {
        }
    }

    public static final class Event {
        public static final String SELECT_CONTENT = "select_content";

        private Event() {
        }
    }

    private static final String TAG = "FirebaseAnalytics";
    private static FirebaseAnalytics instance;

    private FirebaseAnalytics() {
    }

    public static synchronized FirebaseAnalytics getInstance(Context context) {
        if (instance == null) {
            instance = new FirebaseAnalytics();
        }
        return instance;
    }

    // Bundle.get is deprecated for typed reads; here any value is only printed.
    @SuppressWarnings("deprecation")
    public void logEvent(String name, Bundle params) {
        StringBuilder text = new StringBuilder(name).append(" {");
        if (params != null) {
            String separator = "";
            for (String key : params.keySet()) {
                text.append(separator).append(key).append('=').append(params.get(key));
                separator = ", ";
            }
        }
        Log.i(TAG, text.append('}').toString());
    }
}

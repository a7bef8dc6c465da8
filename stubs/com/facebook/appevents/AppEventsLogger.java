// Stand-in for Facebook's app-events logger: the real one needs an app id and an SDK start that
// this app does not have. It writes each event to Logcat under the tag AppEventsLogger.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {

    public static AppEventsLogger newLogger(Context context) {
        return new AppEventsLogger();
    }

    public void logEvent(String evento) {
        Log.i("AppEventsLogger", evento);
    }
}

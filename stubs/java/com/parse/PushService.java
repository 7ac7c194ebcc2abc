package com.parse;

import android.app.Activity;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Replaces the Parse SDK's PushService (the project's classes come first on the class path) with
 * the subscribe/unsubscribe calls the app makes, which no served SDK version has. A channel is
 * added to or removed from the current installation. The members the SDK itself calls stay;
 * push delivery to the device (GCM) is not rebuilt.
 */
public final class PushService extends Service {
    static final String ACTION_START_IF_REQUIRED = "com.parse.PushService.startIfRequired";

    public static void subscribe(Context context, String channel, Class<? extends Activity> cls) {
        // Ignores context and cls; in the old SDK, cls was the activity opened when a push on this
        // channel was tapped.
        ParsePush.subscribeInBackground(channel);
    }

    public static void unsubscribe(Context context, String channel) {
        ParsePush.unsubscribeInBackground(channel);
    }

    static void startServiceIfRequired(Context context) {
    }

    static void stopServiceIfRequired(Context context) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}

package com.parse;

import android.content.Context;

/**
 * Stand-in for Parse's crash reporting, which no registry serves. It only records that the app
 * turned it on; nothing is reported anywhere.
 */
public final class ParseCrashReporting {
    private static boolean enabled;

    private ParseCrashReporting() {
    }

    public static void enable(Context context) {
        enabled = true;
    }

    public static boolean isCrashReportingEnabled() {
        return enabled;
    }
}

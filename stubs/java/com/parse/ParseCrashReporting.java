package com.parse;

import android.content.Context;

/**
 * Stand-in for Parse's crash reporting, which no registry serves. Turning it on does nothing;
 * nothing is reported anywhere.
 */
public final class ParseCrashReporting {
    private ParseCrashReporting() {
    }

    public static void enable(Context context) {
    }
}

/*
 * Lives in the com.parse package so it can reach Parse's package-private destroy and plugin
 * resets. This lets a test clear Parse state before Parse is initialised again.
 */
package com.parse;

/** Test access to Parse's package-private reset. */
public final class ParseTestHooks {
    private ParseTestHooks() {
    }

    /**
     * Robolectric builds a new Application, so a new Parse.initialize, for each test in one
     * process; Parse may be initialised once.
     */
    public static void reset() {
        // There is nothing to tear down when Parse has not been initialised yet, as before the
        // first test.
        if (Parse.isInitialized()) {
            try {
                Parse.destroy();
            } catch (NullPointerException e) {
                // Robolectric grants no permission, so the command cache has no connectivity
                // notifier to remove; the rest of destroy() still has to run.
                ParseCorePlugins.getInstance().reset();
                ParsePlugins.reset();
            }
        }
    }
}

package com.parse;

/**
 * Stand-in for Facebook sign-in through Parse, in the form the app calls (initialize(String)),
 * which no registry serves. Facebook itself is a sign-in service and is not rebuilt: isLinked
 * reads only the user's own linked auth data.
 */
public final class ParseFacebookUtils {
    private static String applicationId;

    private ParseFacebookUtils() {
    }

    public static void initialize(String appId) {
        // Only stored; no Facebook session is set up, unlike the library.
        applicationId = appId;
    }

    public static boolean isLinked(ParseUser user) {
        return user != null && user.isLinked("facebook");
    }
}

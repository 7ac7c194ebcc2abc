/*
 * Gives Robolectric tests of the app shared helpers that run the main looper while Parse calls
 * answer on other threads, create Parse users with unique names, read toasts and started intents,
 * and read or lay out list rows. idleUntil is the core wait, and idleUntilRows builds on it. A
 * test must call one of the waits after any action whose Parse answer it checks, because Parse
 * callbacks only run when the main looper is idled. After every test, resetParse logs the user out
 * and resets Parse's test hooks, so no test inherits another's current user.
 */
package com.sydelia.farmersmarket;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.ParseTestHooks;
import com.parse.ParseUser;
import com.sydelia.farmersmarket.model.FMUser;

import org.junit.After;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Callable;

/**
 * Runs the real FarmersMarketApplication under Robolectric against stubs/parse-server (started
 * by stubs/parse-server/start.sh). Parse answers on its own threads and calls back on the main
 * looper, which a test runs with idleUntil.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    /**
     * Runs after every test in every subclass, so a user signed up in one test never becomes the
     * current user of the next.
     */
    @After
    public void resetParse() {
        ParseUser.logOut();
        ParseTestHooks.reset();
    }

    /** Runs the main looper until the condition holds, or fails after 20 s. */
    public static void idleUntil(String what, Callable<Boolean> condition) {
        // The deadline is wall-clock time because Parse replies take real time on other threads,
        // which the looper's own clock does not measure.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                // Idling runs the tasks queued on the main looper, which is where Parse callbacks
                // land. The condition is checked afterwards, so a callback posted during the last
                // sleep is counted.
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    // fail throws an AssertionError, which is an Error and not an Exception, so
                    // the catch below passes it through unwrapped.
                    fail("timed out waiting for " + what);
                }
                // The sleep gives the Parse threads time to answer instead of spinning.
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Any exception from the condition, such as a ParseException from a query inside it,
            // or an interrupted sleep, becomes a failure labelled with what.
            throw new AssertionError(what, e);
        }
    }

    /** Runs the main looper for a while, for what a test expects not to happen. */
    public static void idleFor(long millis) {
        // There is no condition here, so this always runs for the full time. For example,
        // idleFor(500) idles the looper about 25 times, giving a wrongly started callback the
        // chance to run before the test asserts it did not.
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    public static String unique(String prefix) {
        // Appends the first 8 characters of a random UUID. Parse rejects a duplicate username, so
        // each signUp needs a fresh one.
        return prefix + UUID.randomUUID().toString().substring(0, 8);
    }

    /** Signs up a new user (email as username) who becomes the current user. */
    public static FMUser signUp(String name) throws ParseException {
        FMUser user = new FMUser();
        String email = unique(name) + "@example.com";
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword("secret");
        // signUp blocks until the server answers, and throws a ParseException if the server
        // refuses, for example when the username is already taken.
        user.signUp();
        return user;
    }

    public static String latestToast() {
        // Returns null when no toast has been shown since ShadowToast was last reset.
        return ShadowToast.getTextOfLatestToast();
    }

    public static Intent nextStartedActivity(Activity activity) {
        // The intent is consumed, so the next call returns the activity started after it, or null
        // if there is none.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** The objectIds of a list's rows (null for a row that is no Parse object). */
    public static List<String> ids(ListView list) {
        List<String> ids = new ArrayList<>();
        // A null adapter yields an empty list. The adapter's count is re-read on each pass.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            // A row that is not a Parse object is recorded as null rather than skipped, so indexOf
            // on the result gives the row's adapter position.
            ids.add(item instanceof ParseObject ? ((ParseObject) item).getObjectId() : null);
        }
        return ids;
    }

    /** Waits until a list shows at least n rows, then lays them out. */
    public static void idleUntilRows(final ListView list, final int n) {
        idleUntil(n + " rows", new Callable<Boolean>() {
            public Boolean call() {
                return list.getAdapter() != null && list.getAdapter().getCount() >= n;
            }
        });
        // Robolectric does not lay views out by itself. A fixed 480 by 4000 size makes a short
        // list's rows real child views, which swipe then reads through getChildAt.
        list.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(4000, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 480, 4000);
    }
}

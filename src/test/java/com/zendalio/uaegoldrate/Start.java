/*
 * Starts MainActivity, drains its fetch and prints each view's text, plus any alert that is still
 * showing; it also holds the helpers that MainActivityTest uses. text() looks views up by resource
 * name, and alertMessage() reads the latest alert dialog.
 */
package com.zendalio.uaegoldrate;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/**
 * Starts MainActivity under Robolectric, lets its fetch finish and prints what the screen shows.
 * Run with: mvn test -Dtest=Start -DratesUrl=... (see README); a plain mvn test leaves it out.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /**
     * Three views per row, morning then evening then yesterday, for the ounce, 24K, 22K, 21K and
     * 18K rows.
     */
    static final String[] RATE_VIEWS = {"ttmorning", "ttevening", "ttyesterday", "morning24", "evening24",
            "yesterday24", "morning22", "evening22", "yesterday22", "morning21", "evening21", "yesterday21",
            "morning18", "evening18", "yesterday18"};

    @Test
    public void start() {
        PausedExecutorService fetches = new PausedExecutorService();
        // Must be set before the activity is built, or its fetch would not wait here.
        ShadowPausedAsyncTask.overrideExecutor(fetches);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        finishFetch(fetches);
        System.out.println("todayDate: " + text(activity, "todayDate"));
        for (String name : RATE_VIEWS) {
            System.out.println(name + ": " + text(activity, name));
        }
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        // An alert that was already dismissed is not printed.
        if (alert != null && alert.isShowing()) {
            System.out.println("alert: " + alertMessage());
        }
    }

    static void finishFetch(PausedExecutorService fetches) {
        // Runs the queued background work first, then idles the main looper so the results posted
        // back to it are delivered; the opposite order would leave the views unfilled.
        fetches.runAll();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(Activity activity, String name) {
        // getIdentifier returns 0 for an unknown name, and the cast on the next line then has no
        // view to read.
        int id = activity.getResources().getIdentifier(name, "id", activity.getPackageName());
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    static String alertMessage() {
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }
}

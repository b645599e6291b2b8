/*
 * Checks MainActivity under Robolectric against a local HTTP server that serves a generated rates
 * table, with the ratesUrl system property pointing the activity at that server. Background
 * fetches wait on a paused executor and run only when finishFetch drains it and idles the main
 * looper, so each test sets page before building the activity. Expected view texts follow from
 * page(): each cell is its trimmed, upper-cased label plus a day letter and the tag. The requests
 * counter shows how many fetches reached the server.
 */
package com.zendalio.uaegoldrate;

import static com.zendalio.uaegoldrate.Start.RATE_VIEWS;
import static com.zendalio.uaegoldrate.Start.alertMessage;
import static com.zendalio.uaegoldrate.Start.finishFetch;
import static com.zendalio.uaegoldrate.Start.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.net.ConnectivityManager;

import com.sun.net.httpserver.HttpServer;

import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Order matches RATE_VIEWS, which holds three views per label, so view i belongs to LABELS[i /
     * 3].
     */
    private static final String[] LABELS = {"OUNCE", "24K", "22K", "21K", "18K"};

    private final PausedExecutorService fetches = new PausedExecutorService();
    /**
     * The offline test expects 0 here, and the returning test expects 2 and then 3.
     */
    private final AtomicInteger requests = new AtomicInteger();
    private HttpServer server;
    /**
     * Volatile because the server's handler thread reads it while the test thread writes it;
     * openingShowsTodaysDateAndMenu never drains the queue, so page can stay null there.
     */
    private volatile String page;

    @Before
    public void serveRatesPage() throws Exception {
        // Must run before the activity is built, so that its fetch waits on this executor.
        ShadowPausedAsyncTask.overrideExecutor(fetches);
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            requests.incrementAndGet();
            byte[] body = page.getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        // The context at "/" answers every path, including /gold-forex.
        System.setProperty("ratesUrl", "http://127.0.0.1:" + server.getAddress().getPort() + "/gold-forex");
    }

    @After
    public void stopServer() {
        server.stop(0);
        // Cleared so that a later test or Start run does not reach a stopped server.
        System.clearProperty("ratesUrl");
    }

    /** A rates table under a header row of th cells, with a row for each given label, its cells named after the label, the day and the tag. */
    private static String page(String tag, String... labels) {
        StringBuilder rows = new StringBuilder("<tr><th>AED</th><th>Morning</th><th>Evening</th><th>Yesterday</th></tr>");
        for (String label : labels) {
            rows.append("<tr><td>").append(label).append("</td>");
            for (String day : new String[] {"m", "e", "y"}) {
                // For example, page("2", "21K") gives the cells 21Km2, 21Ke2 and 21Ky2; " Ounce "
                // gives OUNCEm, OUNCEe and OUNCEy.
                rows.append("<td>").append(label.trim().toUpperCase()).append(day).append(tag).append("</td>");
            }
            rows.append("</tr>");
        }
        return "<html><body><table class=\"gold_table\">" + rows + "</table></body></html>";
    }

    @Test
    public void openingShowsTodaysDateAndMenu() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(new SimpleDateFormat("MMM dd, yyyy", Locale.US).format(new Date()), text(activity, "todayDate"));
        assertTrue(activity.onCreateOptionsMenu(new RoboMenu(activity)));
    }

    @Test
    public void ratesFillTheirViewsMatchingTrimmedLabelsInAnyCase() {
        // The labels carry spaces and mixed case, but the expected texts use LABELS.
        page = page("", " Ounce ", "24k", "22K", "21k ", "18K");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        finishFetch(fetches);
        for (int i = 0; i < RATE_VIEWS.length; i++) {
            // For example, i = 4 gives LABELS[1] "24K" plus 'e', so evening24 must read "24Ke".
            assertEquals(RATE_VIEWS[i], LABELS[i / 3] + "mey".charAt(i % 3), text(activity, RATE_VIEWS[i]));
        }
        assertFalse(activity.dialog.isShowing());
    }

    @Test
    public void offlineAlertsAndFetchesNothing() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the activity treat the device as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        finishFetch(fetches);
        assertEquals("Please connect to Internet and than try again thanks.", alertMessage());
        assertNull(activity.dialog);
        assertEquals(0, requests.get());
    }

    @Test
    public void unreachablePageOrShortRowFailsTheFetch() {
        // The 24K row keeps only two of its three data cells.
        page = page("", LABELS).replace("<td>24Ky</td>", "");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        finishFetch(fetches);
        assertEquals("Please try later, or upgrade the application.", alertMessage());
        // The OUNCE row is complete, yet it stays unfilled, so one short row fails the whole
        // fetch.
        assertEquals("", text(activity, "ttmorning"));

        // With the server stopped, the next fetch cannot connect.
        server.stop(0);
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        finishFetch(fetches);
        assertFalse(activity.dialog.isShowing());
        assertEquals("Please try later, or upgrade the application.", alertMessage());
    }

    @Test
    public void returningFetchesAgainAndKeepsRowsThePageLacks() {
        page = page("", LABELS);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        // The restart starts a second fetch, and the single drain runs both queued fetches.
        controller.pause().stop().restart().resume();
        finishFetch(fetches);
        assertEquals(2, requests.get());
        for (Dialog shown : ShadowDialog.getShownDialogs()) {
            assertFalse(shown.isShowing());
        }
        controller.pause().stop();

        // The tag is "2" and the 18K row is left out.
        page = page("2", "OUNCE", "24K", "22K", "21K");
        controller.restart().resume();
        finishFetch(fetches);
        assertEquals(3, requests.get());
        assertEquals("OUNCEm2", text(controller.get(), "ttmorning"));
        assertEquals("21Ky2", text(controller.get(), "yesterday21"));
        // The value from the earlier fetch stays, because this page has no 18K row.
        assertEquals("18Km", text(controller.get(), "morning18"));
    }
}

/*
 * Tests the silent pre-download. An unlock broadcast schedules a repeating RTC_WAKEUP alarm
 * anchored on a start time saved in preferences. When that alarm fires on Wi-Fi with another app
 * in front, it walks the reading, joke, picture and game feeds on the local server and caches the
 * results for offline use. device() fakes the connectivity and foreground state, unlock() sends
 * the broadcast and reads back the alarm, and until() pumps the main looper while real time
 * passes. The tests then count server requests per path; one test swaps in a failing HttpServer on
 * the same port to count retries.
 */
package com.obrabex.apps.shiguangbao.silentdownload;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.obrabex.apps.shiguangbao.R;
import com.obrabex.apps.shiguangbao.entities.ReadingListEntities;
import com.obrabex.apps.shiguangbao.reading.ShiGuangReading;
import com.obrabex.apps.shiguangbao.reading.ShiGuangReadingDetails;
import com.obrabex.apps.shiguangbao.refreshview.PullToRefreshListView;

import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.net.InetSocketAddress;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Unlock arms the two-hour alarm; the alarm on Wi-Fi with another app in front pre-downloads content. The test plays the host's part. */
@RunWith(RobolectricTestRunner.class)
public class SilentDownloadTest {
    /**
     * 7,200,000 ms: both the alarm interval and the offset from the saved anchor.
     */
    private static final long TWO_HOURS = 2 * 60 * 60 * 1000;

    private ContentServer server;
    private Application app;
    private AlarmManager alarms;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        alarms = (AlarmManager) app.getSystemService(Context.ALARM_SERVICE);
        // startAlarmTime is kept in this file; the tests rewrite it to move the anchor.
        prefs = app.getSharedPreferences("silentdownload", 0);
        server = ContentServer.start(Integer.getInteger("http.proxyPort", 18080));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    private ScheduledAlarm unlock() {
        app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
        shadowOf(Looper.getMainLooper()).idle();
        // This is the earliest pending alarm, or null if none is scheduled.
        return shadowOf(alarms).peekNextScheduledAlarm();
    }

    /** The host as current Android is: Wi-Fi on or off, and the package in front; the task list shows the app's own task only. */
    private void device(boolean wifi, String frontPackage) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Registers a Wi-Fi network that is either connected or disconnected.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(
                wifi ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, wifi ? NetworkInfo.State.CONNECTED : NetworkInfo.State.DISCONNECTED));
        // The only task's top activity is always this app's reading screen, so the task list never
        // tells the apps apart. Only the process importance does: FOREGROUND when frontPackage is
        // this package, SERVICE otherwise.
        ActivityManager.RunningTaskInfo task = new ActivityManager.RunningTaskInfo();
        task.topActivity = new ComponentName(app, ShiGuangReading.class);
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(app.getPackageName(), Process.myPid(), null);
        process.importance = frontPackage.equals(app.getPackageName()) ? ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND
                : ActivityManager.RunningAppProcessInfo.IMPORTANCE_SERVICE;
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setTasks(Collections.singletonList(task));
        shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(Collections.singletonList(process));
    }

    private static void until(BooleanSupplier done, long ms) throws InterruptedException {
        // Counts 10 ms per round rather than measuring time. The last idle runs whatever the final
        // round posted, and passing () -> false simply waits the full time.
        for (long t = 0; t < ms && !done.getAsBoolean(); t += 10) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int requests(String path) {
        return server.requests(path).size();
    }

    @Test
    public void unlockSetsTheAlarmAfterTwoHoursFromTheLastStart() {
        ScheduledAlarm first = unlock();
        // The unlock stores the current time as the anchor; the first alarm fires two hours after
        // it (within 1 s) and repeats every two hours.
        long anchor = prefs.getLong("startAlarmTime", 0);
        assertTrue(anchor > 0);
        assertEquals(anchor + TWO_HOURS, first.triggerAtTime, 1000);
        assertEquals(TWO_HOURS, first.interval);
        assertEquals(AlarmManager.RTC_WAKEUP, first.type);
        Intent fire = shadowOf(first.operation).getSavedIntent();
        assertEquals("android.intent.action.SILENT_DOWNLOAD", fire.getAction());
        assertEquals(AlarmReceiver.class.getName(), fire.getComponent().getClassName());

        // With the anchor one hour back, the next unlock keeps it: anchor − 1 h + 2 h gives
        // exactly anchor + 1 h. The new alarm replaces the old one instead of adding a second.
        prefs.edit().putLong("startAlarmTime", anchor - TWO_HOURS / 2).commit();
        assertEquals(anchor + TWO_HOURS / 2, unlock().triggerAtTime);
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());

        // Three hours back, anchor − 3 h + 2 h would already be past. A new anchor is stored
        // instead, and the trigger, two hours after it, is no earlier than the first alarm's.
        prefs.edit().putLong("startAlarmTime", anchor - 3 * TWO_HOURS / 2).commit();
        long later = unlock().triggerAtTime;
        assertEquals(prefs.getLong("startAlarmTime", 0) + TWO_HOURS, later, 1000);
        assertTrue(later >= anchor + TWO_HOURS);
    }

    @Test
    public void alarmOnWifiWithAnotherAppInFrontDownloadsForOfflineReading() throws Exception {
        // The reading list was opened once before, online.
        Activity list = Robolectric.buildActivity(ShiGuangReading.class).setup().get();
        // Waiting for two list requests means indexes 0 and 1 belong to the screen, so the silent
        // download's requests are checked from index 2.
        until(() -> requests("/widgets/reading/list.json") >= 2, 5000);
        device(true, "com.other.app");
        // send() fires the alarm's PendingIntent directly, as the alarm manager would at trigger
        // time.
        unlock().operation.send();
        // The last game zip serves as the end marker for the whole run, which is allowed up to 60
        // s.
        until(() -> requests("/widget/games/assets/14_1.zip") > 0, 60000);
        // Reading pages are asked for with cursors null, 1008 and 1003. Their 5 + 5 + 2 articles
        // account for the 12 fetch requests.
        assertEquals("[{id=null}, {id=1008}, {id=1003}]", server.requests("/widgets/reading/list.json").subList(2, 5).toString());
        assertEquals(12, requests("/widgets/reading/fetch.json"));
        assertEquals("[{id=null}, {id=516}, {id=506}]", server.requests("/widgets/joke/list.json").subList(0, 3).toString());
        assertEquals(1, requests("/widgets/picture/index.json"));
        // Index 8 is the ninth picture-list request, for category 009.
        assertEquals("009", server.requests("/widgets/picture/list.json").get(8).get("category"));
        assertEquals(1, requests("/widget/picture/p/3920_800.jpg"));
        for (String zip : new String[] {"11_3", "12_2", "13_5", "14_1"}) {
            assertEquals(1, requests("/widget/games/assets/" + zip + ".zip"));
        }
        list.finish();

        server.stop();
        // Everything below runs offline, with only the caches written above.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        list = Robolectric.buildActivity(ShiGuangReading.class).setup().get();
        final ListView rows = ((PullToRefreshListView) list.findViewById(R.id.pull_refresh_list)).getRefreshableView();
        until(() -> rows.getCount() > 2, 3000);
        // Position 1 is the newest cached article because position 0 is the banner.
        ReadingListEntities top = (ReadingListEntities) rows.getItemAtPosition(1);
        assertEquals("1012", top.getId());
        // The entity is handed over as a row tap would. The body must come from the silent cache
        // because the server is down.
        Activity details = Robolectric.buildActivity(ShiGuangReadingDetails.class,
                new Intent(list, ShiGuangReadingDetails.class).putExtra("ReadingListEntities", top)).setup().get();
        final View shown = details.findViewById(R.id.layout_reading_details_view);
        until(() -> shown.getVisibility() == View.VISIBLE, 3000);
        assertEquals("回家的路", ((TextView) details.findViewById(R.id.reading_details_title)).getText().toString());
        assertFalse(((TextView) details.findViewById(R.id.reading_details_content)).getText().toString().isEmpty());
    }

    /** A server that fails every request but the first reading page, in which the second article has no img. */
    @Test
    public void failedRequestsAreRetriedAFewTimesAndAnArticleWithoutImgIsKept() throws Exception {
        server.stop();
        // The handler runs on server threads while the test thread reads the list, hence the
        // synchronized wrapper.
        List<String> asked = Collections.synchronizedList(new ArrayList<String>());
        HttpServer failing = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort", 18080)), 0);
        failing.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            asked.add(uri.getPath() + "?" + uri.getQuery());
            // Article 2 has an img and article 1 has none. A length of -1 sends the 500 answers
            // with no body.
            byte[] page = "{\"ret\":0,\"articles\":[{\"id\":\"2\",\"img\":\"a\",\"time\":1},{\"id\":\"1\",\"time\":1}]}".getBytes();
            boolean first = uri.getPath().equals("/widgets/reading/list.json") && "id=null".equals(uri.getQuery());
            exchange.sendResponseHeaders(first ? 200 : 500, first ? page.length : -1);
            if (first) {
                exchange.getResponseBody().write(page);
            }
            exchange.close();
        });
        failing.start();
        try {
            device(true, "com.other.app");
            new SilentDownload(app).startDownload();
            boolean[] done = {false};
            // done keeps whether the latest message had what 1; the assignment's value is also
            // returned as "handled".
            new DownloadPicture(new Handler(Looper.getMainLooper(), msg -> done[0] = msg.what == 1), app).requestPictureIndex();
            until(() -> done[0], 20000);
            // Another 500 ms lets the remaining retries land before counting.
            until(() -> false, 500);
            assertTrue(done[0]);
            // Page requests after article 1 prove the img-less article was kept; each is tried 20
            // times. getQuery() is null for the bare index URL, so the recorded string ends in
            // "null".
            assertEquals(20, Collections.frequency(asked, "/widgets/reading/list.json?id=1"));
            assertEquals(12, Collections.frequency(asked, "/widgets/picture/index.json?null"));
        } finally {
            failing.stop(0);
            // Restarted so that tearDown has a server to stop.
            server = ContentServer.start(Integer.getInteger("http.proxyPort", 18080));
        }
    }

    @Test
    public void alarmFetchesNothingOffWifiOrWithTheAppInFront() throws Exception {
        Intent fire = shadowOf(unlock().operation).getSavedIntent();
        device(false, "com.other.app");
        // The saved alarm intent is sent twice: once off Wi-Fi, then on Wi-Fi with this app in
        // front. Neither run may request a reading or joke list within 500 ms.
        app.sendBroadcast(fire);
        device(true, app.getPackageName());
        app.sendBroadcast(fire);
        until(() -> false, 500);
        assertEquals(0, requests("/widgets/reading/list.json") + requests("/widgets/joke/list.json"));
    }
}

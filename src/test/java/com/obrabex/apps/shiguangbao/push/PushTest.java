/*
 * Drives push polling end to end under Robolectric. Each test first gets a push service Intent. It
 * can come from the home screen's start request, the boot broadcast, a notification's
 * PendingIntent or the next-poll alarm. start() then runs that Intent and pumps the main looper
 * until the service stops itself, so later assertions see a finished poll. The server returned by
 * AppStart.host() records each request's query parameters in order, which is how the tests check
 * what each poll sent. It is stopped in tearDown, so every test works with the server from its own
 * setUp.
 */
package com.obrabex.apps.shiguangbao.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;

import com.obrabex.apps.shiguangbao.AppStart;
import com.obrabex.apps.shiguangbao.R;
import com.obrabex.apps.shiguangbao.ShiGuangMainActivity;
import com.obrabex.apps.shiguangbao.ShiGuangWelcomeActivity;
import com.obrabex.apps.shiguangbao.joke.JokeActivity;
import com.obrabex.libs.push.PushRobot;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

import java.time.Duration;
import java.util.List;
import java.util.Map;

/** Push polling as the home screen starts it, the notification tap, the boot receiver. The test plays the host for started services. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

    /**
     * requests(path) gives one map of query parameters per request to that path, in arrival order;
     * get(0) and get(1) are the first and second poll.
     */
    private ContentServer server;
    private Application app;
    /**
     * The tests read back everything the service posted through this manager's shadow.
     */
    private NotificationManager notifications;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        notifications = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // The server must be up before any activity or service runs, since the first poll happens
        // inside the first start().
        server = AppStart.host();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** The home screen opens (its music service bound by the host); returns the push service start it asked for. */
    private Intent openHome() {
        // setup() runs create, start and resume, so every service start the home screen makes is
        // queued on the application shadow.
        Robolectric.buildActivity(ShiGuangMainActivity.class).setup();
        Intent intent;
        // The loop drains that queue and discards intents for other services. It stops at the
        // first push service intent, or at null if none was queued, and null then makes start()
        // fail.
        while ((intent = shadowOf(app).getNextStartedService()) != null
                && !intent.getComponent().getClassName().equals(SGBPushService.class.getName())) {
        }
        return intent;
    }

    /** Runs one start of the push service until it stops itself (a poll: once answered). */
    private SGBPushService start(Intent intent) throws InterruptedException {
        // startCommand(0, 1) delivers the intent with start id 1.
        SGBPushService service = Robolectric.buildService(SGBPushService.class, intent).create().startCommand(0, 1).get();
        // Waits at most 5 s (500 rounds of 10 ms), idling the main looper each round so posted
        // work runs. If the service never stops itself, the method still returns and the later
        // assertions fail instead.
        for (int t = 0; t < 500 && !shadowOf(service).isStoppedBySelf(); t++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return service;
    }

    private Notification last() {
        // Throws when nothing was posted, because index size() - 1 is then -1.
        List<Notification> all = shadowOf(notifications).getAllNotifications();
        return all.get(all.size() - 1);
    }

    @Test
    public void homePollsAndTappedMessageOpensItsScene() throws Exception {
        // The first poll must carry channel, version and a non-empty deviceId.
        start(openHome());
        Map<String, String> poll = server.requests("/notification.json").get(0);
        assertEquals("C101", poll.get("channel"));
        assertEquals("1.1.0", poll.get("version"));
        assertFalse(poll.get("deviceId").isEmpty());
        Notification message = last();
        assertEquals("新笑话", shadowOf(message).getContentTitle());
        assertEquals("今天的笑话已更新，快来看看吧", shadowOf(message).getContentText());
        assertEquals(R.drawable.logo, message.getSmallIcon().getResId());

        // Replaying the notification's PendingIntent starts the push service again, this time on
        // its click path, and that path queues the welcome activity.
        start(shadowOf(message.contentIntent).getSavedIntent());
        Activity welcome = Robolectric.buildActivity(ShiGuangWelcomeActivity.class, shadowOf(app).getNextStartedActivity()).setup().get();
        // 1200 ms of looper time lets the welcome screen forward to JokeActivity with the tapped
        // message's jokeid.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1200));
        Intent joke = shadowOf(welcome).getNextStartedActivity();
        assertEquals(JokeActivity.class.getName(), joke.getComponent().getClassName());
        assertEquals("525", joke.getStringExtra("jokeid"));

        // After the poll, the next one is already scheduled, at most 60 s ahead in
        // elapsed-realtime terms.
        ScheduledAlarm next = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
        assertTrue(next.triggerAtTime - SystemClock.elapsedRealtime() <= 60000);
        // Running the alarm's saved intent is a second poll, with id 2, whose answer posts a new
        // notification.
        start(shadowOf(next.operation).getSavedIntent());
        assertEquals("2", server.requests("/notification.json").get(1).get("id"));
        assertEquals("回家的路", shadowOf(last()).getContentTitle());
    }

    @Test
    public void bootStartsThePushService() {
        // The receiver only runs once the main looper is idled.
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(SGBPushService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    private static Bundle extras(String... keyValues) {
        // Treats the arguments as key, value pairs; an odd count throws on the last key.
        Bundle b = new Bundle();
        for (int i = 0; i < keyValues.length; i += 2) {
            b.putString(keyValues[i], keyValues[i + 1]);
        }
        return b;
    }

    /** What a tap hands to the welcome screen, and the message id asked for next. */
    private Intent tap(SGBPushService service, int type, Bundle extras) {
        // Calls the click handler directly with a message's type and extras, bypassing the
        // PendingIntent. Every case below, known type or not, must land on the welcome screen.
        service.onNotificationClick(type, extras);
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(ShiGuangWelcomeActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    private String nextId() {
        // This is the id query parameter that PushRobot will attach to the next poll.
        return PushRobot.getPushParam(app).getMsgUrlParam().get("id");
    }

    @Test
    public void tapRoutesByTypeAndSceneAndNoMessageMeansNoNotification() throws Exception {
        SGBPushService service = start(openHome());
        // A scene message with id 41 passes scene, readingid and imageid through, and the next
        // poll id becomes 42.
        Intent reading = tap(service, SGBPushService.MSG_TYPE_SCENE, extras("id", "41", "scene", "reading", "readingid", "1012", "imageid", "r1012"));
        assertEquals("reading", reading.getStringExtra("scene"));
        assertEquals("1012", reading.getStringExtra("readingid"));
        assertEquals("r1012", reading.getStringExtra("imageid"));
        assertEquals("42", nextId());

        // A common message forwards no extras at all, but its id 7 still moves the next id to 8.
        assertNull(tap(service, SGBPushService.MSG_TYPE_COMMON, extras("id", "7", "scene", "weather")).getExtras());
        assertEquals("8", nextId());
        // A message without an id, or of the unknown type 9, leaves the next id at 8.
        assertNull(tap(service, SGBPushService.MSG_TYPE_COMMON, extras("scene", "music")).getExtras());
        assertEquals("8", nextId());
        assertNull(tap(service, 9, extras("id", "3", "scene", "music")).getExtras());
        assertEquals("8", nextId());
        // A picture scene is the common-type case that does forward its scene.
        assertEquals("picture", tap(service, SGBPushService.MSG_TYPE_COMMON, extras("id", "3", "scene", "picture")).getStringExtra("scene"));

        int shown = shadowOf(notifications).size();
        // A plain start with no click extras polls with id 4, one past the picture tap's id 3.
        // That answer holds no message, so the notification count stays the same.
        start(new Intent(app, SGBPushService.class));
        assertEquals("4", server.requests("/notification.json").get(1).get("id"));
        assertEquals(shown, shadowOf(notifications).size());
    }
}

/*
 * Robolectric tests for the welcome screen's routing and the home screen's behaviour: the
 * first-launch shortcut, tiles and page switching, the sliding bottom menu, the exit dialog, the
 * double back press, once-a-day usage reports, time wording, and the content-update prompt. Each
 * test gets a host and content server from AppStart.host, and tearDown stops whichever server the
 * field holds. So a test that stops or replaces the server must put a running one back into the
 * field. launch() chains welcome() into the home activity and keeps its controller. Taps are read
 * back through the next started intent, which returns null when a tap only opens a dialog.
 */
package com.obrabex.apps.shiguangbao;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obrabex.apps.shiguangbao.game.GameListActivity;
import com.obrabex.apps.shiguangbao.joke.JokeActivity;
import com.obrabex.apps.shiguangbao.music.MusicMainIndexActivity;
import com.obrabex.apps.shiguangbao.picture.PictureIndexActivity;
import com.obrabex.apps.shiguangbao.reading.ShiGuangReading;
import com.obrabex.apps.shiguangbao.reading.ShiGuangReadingDetails;
import com.obrabex.apps.shiguangbao.util.ProjExitApp;
import com.obrabex.apps.shiguangbao.util.ShiGuangUtil;
import com.obrabex.libs.common.util.IdUtil;

import com.sun.net.httpserver.HttpServer;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.net.InetSocketAddress;
import java.util.Calendar;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private ContentServer server;
    /**
     * The controller is kept so a test can pause and resume home, which runs its onResume work
     * again.
     */
    private ActivityController<ShiGuangMainActivity> controller;
    private ShiGuangMainActivity home;

    @Before
    public void setUp() {
        server = AppStart.host();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Opens the welcome screen (with extras) and returns the intent it starts after its delay. */
    private Intent welcome(String... extras) throws Exception {
        Intent intent = new Intent(app, ShiGuangWelcomeActivity.class);
        // Extras are read as key/value pairs, so an odd count throws when the last key has no
        // value.
        for (int i = 0; i < extras.length; i += 2) {
            intent.putExtra(extras[i], extras[i + 1]);
        }
        Activity welcome = Robolectric.buildActivity(ShiGuangWelcomeActivity.class, intent).setup().get();
        // 1100 ms are enough for the welcome screen's delayed start to fire.
        AppStart.settle(welcome, 1100);
        return shadowOf(welcome).getNextStartedActivity();
    }

    /** Starts the app as the launcher does and opens the home screen that the welcome screen starts. */
    private void launch() throws Exception {
        controller = Robolectric.buildActivity(ShiGuangMainActivity.class, welcome()).setup();
        home = controller.get();
    }

    private Intent tap(int id) {
        home.findViewById(id).performClick();
        // This is null when the tap started no activity, for example when it only opened a dialog.
        return shadowOf(home).getNextStartedActivity();
    }

    private String started(int id) {
        // This throws a NullPointerException when the tap started nothing; use tap() for those
        // views.
        return tap(id).getComponent().getClassName();
    }

    private ViewPager pager() {
        return (ViewPager) home.findViewById(R.id.viewpager);
    }

    private SharedPreferences prefs(String name) {
        return app.getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    @Test
    public void firstLaunchAsksForShortcutOnceAndIsRecorded() throws Exception {
        // A package with a provider under launcher.settings answers the app's shortcut lookup; the
        // Launcher class below reports that no shortcut exists yet.
        ProviderInfo provider = new ProviderInfo();
        provider.authority = "launcher.settings";
        provider.writePermission = "com.android.launcher.permission.WRITE_SETTINGS";
        provider.name = Launcher.class.getName();
        PackageInfo launcher = new PackageInfo();
        launcher.packageName = "launcher";
        launcher.providers = new ProviderInfo[] {provider};
        shadowOf(app.getPackageManager()).installPackage(launcher);

        Intent first = welcome();
        // Only the first welcome of a fresh install sets the first-open flag.
        assertTrue(ShiGuangApplication.isFirstOpen);
        home = Robolectric.buildActivity(ShiGuangMainActivity.class, first).setup().get();
        AppStart.settle(home, 1300);
        // Home clears the flag once its first-launch work has run, and it ends on page 0.
        assertFalse(ShiGuangApplication.isFirstOpen);
        assertEquals(0, pager().getCurrentItem());
        // A second launch leaves the flag cleared, and the count below shows it sends no second
        // shortcut request.
        welcome();
        assertFalse(ShiGuangApplication.isFirstOpen);

        int asks = 0;
        // Broadcasts from both launches are counted; only INSTALL_SHORTCUT ones matter, and
        // exactly one is expected.
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            if ("com.android.launcher.action.INSTALL_SHORTCUT".equals(sent.getAction())) {
                asks++;
                assertEquals("磨时光", sent.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
                Intent shortcut = sent.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
                // The shortcut reopens the welcome screen, so launching from it goes through the
                // same routing.
                assertEquals(ShiGuangWelcomeActivity.class.getName(), shortcut.getComponent().getClassName());
            }
        }
        assertEquals(1, asks);
    }

    @Test
    public void welcomeRoutesEachSceneAndShowsThePlatformOnlyForC102() throws Exception {
        // The reading scene passes readingid and imageid on to the article screen unchanged.
        Intent reading = welcome("scene", "reading", "readingid", "1002", "imageid", "r2");
        assertEquals(ShiGuangReadingDetails.class.getName(), reading.getComponent().getClassName());
        assertEquals("1002", reading.getStringExtra("readingid"));
        assertEquals("r2", reading.getStringExtra("imageid"));
        String[][] routes = {{"picture", PictureIndexActivity.class.getName()}, {"game", GameListActivity.class.getName()},
                {"music", MusicMainIndexActivity.class.getName()}, {"main", ShiGuangMainActivity.class.getName()}};
        for (String[] route : routes) {
            assertEquals(route[1], welcome("scene", route[0]).getComponent().getClassName());
        }
        // An unknown scene starts no activity.
        assertNull(welcome("scene", "nothing"));

        Activity welcome = Robolectric.buildActivity(ShiGuangWelcomeActivity.class).setup().get();
        assertEquals(View.GONE, welcome.findViewById(R.id.welcome_platform).getVisibility());
        // This edits the stored metadata in place, so only a welcome screen built after it sees
        // channel C102.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("InstallChannel", "C102");
        welcome = Robolectric.buildActivity(ShiGuangWelcomeActivity.class).setup().get();
        assertEquals(View.VISIBLE, welcome.findViewById(R.id.welcome_platform).getVisibility());
    }

    @Test
    public void tilesOpenTheirScreensAndPageNumbersSwitchPages() throws Exception {
        launch();
        AppStart.settle(home, 1500); // the first launch's slide to page 0
        assertEquals(JokeActivity.class.getName(), started(R.id.layout_joke));
        assertEquals(PictureIndexActivity.class.getName(), started(R.id.layout_picture));
        assertEquals(MusicMainIndexActivity.class.getName(), started(R.id.layout_music));
        assertEquals(GameListActivity.class.getName(), started(R.id.layout_game));
        // The page-number view moves the pager to page 1, where the reading and recommended-app
        // tiles are.
        home.findViewById(R.id.main_page_number).performClick();
        AppStart.settle(home, 300);
        assertEquals(1, pager().getCurrentItem());
        assertEquals(ShiGuangReading.class.getName(), started(R.id.layout_reading));
        // The recommended-app tile opens a dialog instead of an activity.
        assertNull(tap(R.id.layout_recommendapplication));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        home.findViewById(R.id.main_second_pagenum).performClick();
        AppStart.settle(home, 300);
        assertEquals(0, pager().getCurrentItem());
    }

    private void drag(int y, int dy) throws Exception {
        int x = ShiGuangApplication.screenWidth / 2;
        long t = SystemClock.uptimeMillis();
        // Down, move and up share one start time and are 50 ms apart; a negative dy drags upward.
        home.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        home.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y + dy, 0));
        // 400 ms let the menu's slide animation finish before its state is read.
        AppStart.settle(home, 400);
    }

    private int pagerTop() {
        // The pager's top margin follows the menu: minus the menu height when folded and 0 when
        // unfolded.
        return ((ViewGroup.MarginLayoutParams) pager().getLayoutParams()).topMargin;
    }

    @Test
    public void bottomMenuSlidesInAndOutByTapOrDrag() throws Exception {
        launch();
        int menu = home.findViewById(R.id.bottom_menu).getHeight();
        // Starting 20 px above the screen's bottom puts the touch on the menu area.
        int bottom = ShiGuangApplication.screenHeight - 20;
        assertTrue(menu > 0);
        home.findViewById(R.id.main_bottom_menu).performClick();
        AppStart.settle(home, 400);
        assertTrue(home.fold);
        assertEquals(-menu, pagerTop());
        home.findViewById(R.id.main_bottom_menu).performClick();
        AppStart.settle(home, 400);
        assertFalse(home.fold);
        assertEquals(0, pagerTop());

        // A short drag springs back. With a 90 px menu, dragging up 18 px leaves it unfolded,
        // while 60 px (two thirds) folds it.
        drag(bottom, -menu / 5);
        assertFalse(home.fold);
        assertEquals(0, pagerTop());
        drag(bottom, -menu * 2 / 3);
        assertTrue(home.fold);
        assertEquals(-menu, pagerTop());
        // Starting one menu height higher is where the folded menu now sits, and dragging two
        // thirds back down unfolds it.
        drag(bottom - menu, menu * 2 / 3);
        assertFalse(home.fold);
        assertEquals(0, pagerTop());
    }

    @Test
    public void menuItemsOpenAboutTheAppListAndTheExitDialog() throws Exception {
        launch();
        assertEquals(AboutActivity.class.getName(), started(R.id.bottom_menu_about));
        assertNull(tap(R.id.bottom_menu_more));
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Tapping exit opens the exit dialog; it is dismissed so that the options-menu item can be
        // shown to open the same dialog.
        tap(R.id.bottom_menu_exit);
        exitDialog().dismiss();
        shadowOf(home).clickMenuItem(R.id.menu_main_exit);
        AlertDialog exit = exitDialog();
        Activity other = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // An activity registered with ProjExitApp must also be finished when the exit is
        // confirmed.
        ProjExitApp.getInstance().addActivity(other);
        exit.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppStart.settle(home, 100);
        assertTrue(home.isFinishing());
        assertTrue(other.isFinishing());
        // Confirming finishes every registered activity and kills the process.
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    private static AlertDialog exitDialog() {
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("磨时光每日更新，无聊记得回来哦~", shadowOf(dialog).getMessage().toString());
        return dialog;
    }

    @Test
    public void backTwiceWithinOneAndAHalfSecondsGoesHome() throws Exception {
        launch();
        KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
        // The first press only shows the exit tip.
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertEquals(app.getString(R.string.app_exit_tips), ShadowToast.getTextOfLatestToast());
        // 1600 ms pass the 1.5-second window, so the next press counts as a first press again.
        AppStart.settle(home, 1600);
        // Clearing the queue ensures the null check below sees only intents from later presses.
        shadowOf(home).clearNextStartedActivities();
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        assertNull(shadowOf(home).getNextStartedActivity());
        home.onKeyDown(KeyEvent.KEYCODE_BACK, back);
        Intent next = shadowOf(home).getNextStartedActivity();
        // The second press within the window sends the user to the home screen through a
        // CATEGORY_HOME intent, and this activity is not finished.
        assertTrue(next.hasCategory(Intent.CATEGORY_HOME));
        assertFalse(home.isFinishing());
    }

    @Test
    public void tileTapsReportOncePerDayPerModuleAndRetryAfterAFailure() throws Exception {
        launch();
        // With the server down, the joke report fails and no retained time is stored, so the tile
        // stays reportable.
        server.stop();
        tap(R.id.layout_joke);
        AppStart.settle(home, 300);
        assertEquals(0, prefs("retained").getLong("joke", 0));
        // The server is restarted on the same port so that the retry reaches it and tearDown has a
        // server to stop.
        server = ContentServer.start(Integer.getInteger("http.proxyPort", 18080));
        tap(R.id.layout_joke);
        tap(R.id.layout_music);
        AppStart.settle(home, 300);
        // This third joke tap is on the same day as a successful report, so it sends nothing.
        tap(R.id.layout_joke);
        AppStart.settle(home, 300);
        String modules = "";
        for (Map<String, String> report : server.requests("/report.json")) {
            assertEquals(IdUtil.getDeviceUniqueId(app), report.get("deviceId"));
            modules += report.get("moduleId");
        }
        // One joke report and one music report are expected; the two requests race, so either
        // order is accepted.
        assertTrue(modules, modules.equals("53") || modules.equals("35"));
        // Moving the joke's retained time back one day (86,400,000 ms) makes the next tap report
        // again, for 3 reports in total.
        prefs("retained").edit().putLong("joke", System.currentTimeMillis() - 24 * 3600 * 1000L).commit();
        tap(R.id.layout_joke);
        AppStart.settle(home, 300);
        assertEquals(3, server.requests("/report.json").size());
    }

    @Test
    public void judgeTimeWording() {
        Calendar now = Calendar.getInstance();
        now.add(Calendar.MONTH, 1);
        // Noon on the 15th of next month keeps the offsets below inside the same month and away
        // from midnight, whatever day the test runs on.
        now.set(now.get(Calendar.YEAR), now.get(Calendar.MONTH), 15, 12, 30, 0);
        SystemClock.setCurrentTimeMillis(now.getTimeInMillis());
        long s = now.getTimeInMillis() / 1000;
        assertEquals("刚刚", ShiGuangUtil.judgeTime(s));
        // A time ten minutes ahead of now gets the same wording as now.
        assertEquals("刚刚", ShiGuangUtil.judgeTime(s + 600));
        assertEquals("5分钟前", ShiGuangUtil.judgeTime(s - 300));
        assertEquals("3小时前", ShiGuangUtil.judgeTime(s - 3 * 3600));
        assertEquals("2天前", ShiGuangUtil.judgeTime(s - 2 * 86400));
        now.add(Calendar.MONTH, -1);
        // A time a month back is shown as year-month-day with an unpadded month; Calendar months
        // start at 0, hence the +1.
        assertEquals(now.get(Calendar.YEAR) + "-" + (now.get(Calendar.MONTH) + 1) + "-15",
                ShiGuangUtil.judgeTime(now.getTimeInMillis() / 1000));
    }

    @Test
    public void contentUpdatePromptNamesTheSceneTheFeedPicks() throws Exception {
        launch();
        AppStart.settle(home, 500);
        // A fresh launch asks the feed for nothing.
        assertEquals(0, server.requests("/feed.json").size());
        // Opening the jokes screen stores the newest joke time in content_update.
        Activity jokes = Robolectric.buildActivity(JokeActivity.class, tap(R.id.layout_joke)).setup().get();
        AppStart.settle(jokes, 500);
        long newest = prefs("content_update").getLong("joke_timestamp", 0);
        assertTrue(newest > 0);
        // Resetting the stored joke time to 0 is what the first feed request sends (checked
        // below).
        prefs("content_update").edit().putLong("joke_timestamp", 0).commit();
        TextView prompt = (TextView) home.findViewById(R.id.main_update_content);
        // Each resume shows a prompt for the next scene the feed names, in the order jokes,
        // pictures, reading.
        for (String scene : new String[] {"笑话", "精选图片", "悦读"}) {
            controller.pause().resume();
            AppStart.settle(home, 300);
            assertTrue(prompt.getText().toString(), prompt.getText().toString().startsWith(scene));
        }
        assertEquals("0", server.requests("/feed.json").get(0).get("joke"));
        // After the three resumes the stored joke time is back to the value the jokes screen
        // saved.
        assertEquals(newest, prefs("content_update").getLong("joke_timestamp", 0));
        // The prompt is the scene name, then judgeTime of that scene's stored time, then a fixed
        // suffix.
        assertEquals("悦读" + ShiGuangUtil.judgeTime(prefs("content_update").getLong("reading_timestamp", 0)) + "有更新哦",
                prompt.getText().toString());
        // 4500 ms are long enough for the prompt to hide itself.
        AppStart.settle(home, 4500);
        assertEquals(View.GONE, home.findViewById(R.id.main_update_prompt).getVisibility());
        controller.pause().resume();
        AppStart.settle(home, 300);
        // A fourth resume still queries the feed, but shows no prompt.
        assertEquals(4, server.requests("/feed.json").size());
        assertEquals(View.GONE, home.findViewById(R.id.main_update_prompt).getVisibility());
    }

    @Test
    public void noPromptWhenTheFeedNamesNoScene() throws Exception {
        server.stop();
        AtomicInteger asked = new AtomicInteger();
        // A bare server on the content server's port answers /feed.json with an empty scene list
        // and counts the requests.
        HttpServer feed = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort", 18080)), 0);
        feed.createContext("/feed.json", exchange -> {
            asked.incrementAndGet();
            byte[] body = "{\"feed\":{\"scene\":[]}}".getBytes();
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        feed.start();
        try {
            // With a last_open value stored, home queries the feed on its first start; without
            // one, the launch in the test above made no request.
            prefs("content_update").edit().putString("last_open", "joke").commit();
            home = Robolectric.buildActivity(ShiGuangMainActivity.class).setup().get();
            AppStart.settle(home, 500);
            assertEquals(1, asked.get());
            assertEquals(View.GONE, home.findViewById(R.id.main_update_prompt).getVisibility());
        } finally {
            feed.stop(0);
            // The content server is restarted so that tearDown has a running server in the field
            // to stop.
            server = ContentServer.start(Integer.getInteger("http.proxyPort", 18080));
        }
    }

    /** The launcher's settings provider (the host's part): no shortcut in it yet. */
    public static class Launcher extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * The cursor has a title column and no rows, so every lookup finds no shortcut; the write
         * methods change nothing.
         */
        public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return new MatrixCursor(new String[] {"title"}); }
        public String getType(Uri uri) { return null; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String where, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }
}

/*
 * Robolectric tests open the joke reader through the same routes the app uses and run it against
 * the content server that AppStart.host starts. Jokes are fetched on worker threads, so until
 * polls: it sleeps, advances the main looper and draws the decor view, because the pager only
 * moves its scroll while drawing. shown waits for that scroll to reach the current page and then
 * reads the joke text of the child at that position; click and swipe both end with shown.
 * listCursors gives the id parameter of every recorded list request, which is the cursor sent for
 * each page.
 */
package com.obrabex.apps.shiguangbao.joke;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Canvas;
import android.graphics.drawable.AnimationDrawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.obrabex.apps.shiguangbao.AppStart;
import com.obrabex.apps.shiguangbao.R;
import com.obrabex.apps.shiguangbao.ShiGuangMainActivity;
import com.obrabex.apps.shiguangbao.ShiGuangWelcomeActivity;
import com.obrabex.apps.shiguangbao.component.Constant;
import com.obrabex.apps.shiguangbao.picture.PictureDetailSolidElement;
import com.obrabex.libs.common.container.SolidQueue;
import com.obrabex.libs.common.util.StringUtil;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class JokeTest {

    /** Jokes 525 (the newest), 524, 510 and 501 (the oldest) of stubs/server/data/jokes.json. */
    private static final String J525 = "同学问：“暑假作业写完了吗？”我说：“写完了名字。”";
    private static final String J510 = "医生：“你要多运动。”病人：“我每天都在运动，手指在手机上跑了好几公里。”";
    private static final String J524 = "买了个体重秤，第一天站上去，它说：“请一个一个来。”";
    private static final String J501 = "老师：“你为什么上课睡觉？”学生：“因为下课太吵了。”";

    private final Application app = RuntimeEnvironment.getApplication();
    private ContentServer server;

    @Before
    public void setUp() {
        // A fresh server is started for every test and stopped in tearDown, so its recorded
        // requests start empty.
        server = AppStart.host();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /**
     * The Intent the app sends to open the jokes: the launcher's welcome screen (with these push extras) routes on
     * after its delay; without extras it opens home, where the joke tile is clicked.
     */
    private Intent route(String... extras) {
        // The launch intent opens the welcome screen, the same route the launcher takes.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // Extras come as key and value pairs; an odd count throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < extras.length; i += 2) {
            launch.putExtra(extras[i], extras[i + 1]);
        }
        Activity welcome = Robolectric.buildActivity(ShiGuangWelcomeActivity.class, launch).setup().get();
        // 1000 ms of looper time runs past the welcome screen's delay, so its next Intent has been
        // started.
        idle(1000);
        Intent next = shadowOf(welcome).getNextStartedActivity();
        if (extras.length > 0) {
            return next;
        }
        // Without push extras the route continues through home, where a click on the joke tile
        // starts the reader.
        Activity home = Robolectric.buildActivity(ShiGuangMainActivity.class, next).setup().get();
        home.findViewById(R.id.layout_joke).performClick();
        return shadowOf(home).getNextStartedActivity();
    }

    private static JokeActivity open(Intent intent) {
        return Robolectric.buildActivity(JokeActivity.class, intent).setup().get();
    }

    /** The number of jokes the pager holds. */
    private static int held(Activity a) {
        return pager(a).getAdapter().getCount();
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Lets worker threads answer and runs the main looper and the screen's frames (the pager scrolls in draw). */
    private static void until(Activity a, BooleanSupplier done) throws InterruptedException {
        // Each of at most 150 rounds sleeps 20 ms of real time and advances the looper by 100 ms,
        // which is about 3 s real and 15 s looper time before the assertion fails.
        for (int i = 0; i < 150 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            idle(100);
            a.getWindow().getDecorView().draw(new Canvas());
        }
        assertTrue("timed out", done.getAsBoolean());
    }

    private static ViewPager pager(Activity a) {
        return (ViewPager) a.findViewById(R.id.joke_viewpager);
    }

    /** Waits until the pager has scrolled to its current page, and gives that page's joke text. */
    private static String shown(Activity a) throws InterruptedException {
        final ViewPager vp = pager(a);
        // The page is settled when scrollX equals currentItem × width; for example, item 2 at
        // width 480 needs scrollX 960.
        until(a, () -> vp.getScrollX() == vp.getCurrentItem() * vp.getWidth());
        for (int i = 0; i < vp.getChildCount(); i++) {
            // The child whose left edge equals the scroll offset is the one on screen; if no child
            // matches, the result is null.
            if (vp.getChildAt(i).getLeft() == vp.getScrollX()) {
                return ((TextView) vp.getChildAt(i).findViewById(R.id.joke_content)).getText().toString();
            }
        }
        return null;
    }

    private static String click(Activity a, int id) throws InterruptedException {
        a.findViewById(id).performClick();
        return shown(a);
    }

    /** A finger drags the page to the left. */
    private static String swipe(Activity a) throws InterruptedException {
        ViewPager vp = pager(a);
        long t = SystemClock.uptimeMillis();
        // The drag runs from 40 px inside the right edge to x = 40 in eight moves 10 ms apart; at
        // width 480 that is from 440 in 50 px steps.
        int from = vp.getWidth() - 40;
        vp.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, from, 200, 0));
        for (int step = 1; step <= 8; step++) {
            vp.dispatchTouchEvent(MotionEvent.obtain(t, t + step * 10, MotionEvent.ACTION_MOVE, from - step * (from - 40) / 8, 200, 0));
        }
        vp.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 40, 200, 0));
        return shown(a);
    }

    private List<String> listCursors() {
        List<String> ids = new ArrayList<String>();
        // The server records each request's query parameters; a first page without a cursor shows
        // up as the string "null".
        for (Map<String, String> request : server.requests("/widgets/joke/list.json")) {
            ids.add(request.get("id"));
        }
        return ids;
    }

    @Test
    public void tileOpensFirstPageAfterLoadingAnimation() throws Exception {
        // Only create runs, so the loading layout and its running animation can be checked before
        // any data arrives.
        ActivityController<JokeActivity> controller = Robolectric.buildActivity(JokeActivity.class, route()).create();
        JokeActivity a = controller.get();
        assertEquals(View.VISIBLE, a.findViewById(R.id.joke_layout_loading).getVisibility());
        assertTrue(((AnimationDrawable) a.findViewById(R.id.joke_img_loading).getBackground()).isRunning());
        controller.start().resume().visible();
        // The first page holds 10 jokes.
        until(a, () -> held(a) == 10);
        assertEquals(View.GONE, a.findViewById(R.id.joke_layout_loading).getVisibility());
        assertEquals(View.VISIBLE, pager(a).getVisibility());
        assertEquals(J525, shown(a));
        assertEquals(Arrays.asList("null"), listCursors());
        SharedPreferences prefs = app.getSharedPreferences("content_update", Context.MODE_PRIVATE);
        // Opening the reader stores the joke timestamp and records "joke" as last_open in
        // content_update.
        assertEquals(1717729200L, prefs.getLong("joke_timestamp", 0));
        assertEquals("joke", prefs.getString("last_open", null));
    }

    @Test
    public void nextPreviousAndSwipeMoveBetweenJokes() throws Exception {
        JokeActivity a = open(route());
        until(a, () -> held(a) == 10);
        assertEquals(J525, click(a, R.id.joke_button_last));
        // Going back from the first joke keeps it shown and toasts.
        assertEquals("已经是第一条了", ShadowToast.getTextOfLatestToast());
        assertEquals(J524, click(a, R.id.joke_button_next));
        String third = swipe(a);
        assertEquals(2, pager(a).getCurrentItem());
        // The swipe moved the position the buttons work from.
        assertEquals(J524, click(a, R.id.joke_button_last));
        assertEquals(J525, click(a, R.id.joke_button_last));
        // Only the toast from going back on the first joke has been shown; the later moves back
        // stop before the start.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(J524, click(a, R.id.joke_button_next));
        assertEquals(third, click(a, R.id.joke_button_next));
    }

    @Test
    public void nearingTheEndLoadsOlderPagesUntilTheLast() throws Exception {
        JokeActivity a = open(route());
        until(a, () -> held(a) == 10);
        // Each next click comes only after the pager holds more jokes than the page index, so
        // older pages are requested as the end draws near.
        for (int page = 1; page < 25; page++) {
            final int want = page;
            until(a, () -> held(a) > want);
            click(a, R.id.joke_button_next);
        }
        until(a, () -> ShadowToast.shownToastCount() > 0);
        assertEquals("到底啦~", ShadowToast.getTextOfLatestToast());
        // After the first request, each cursor is an id from the page before it; four requests
        // give the 25 jokes.
        assertEquals(Arrays.asList("null", "516", "506", "501"), listCursors());
        // The end toast does not stop navigation: next still reaches the oldest joke.
        assertEquals(J501, click(a, R.id.joke_button_next));
        assertEquals(25, held(a));
    }

    @Test
    public void pushOpensItsJokeThenTheListAndBackGoesHome() throws Exception {
        JokeActivity a = open(route("scene", "joke", "jokeid", "510"));
        // The pushed joke is fetched on its own and comes ahead of the first list page, which
        // makes 1 + 10 = 11.
        until(a, () -> held(a) == 11);
        assertEquals("510", server.requests("/widgets/joke/fetch.json").get(0).get("id"));
        assertEquals(Arrays.asList("null"), listCursors());
        assertEquals(J510, shown(a));
        assertEquals(J525, click(a, R.id.joke_button_next));
        // A back key down and up from a push-opened reader starts home and finishes the reader.
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals(ShiGuangMainActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertTrue(a.isFinishing());
    }

    @Test
    public void offlineShowsCachedFirstPage() throws Exception {
        // The tile Intent is kept so the offline open takes the same route; the online open first
        // fills the cache.
        Intent tile = route();
        JokeActivity online = open(tile);
        until(online, () -> held(online) == 10);
        server.stop();
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        JokeActivity a = open(tile);
        until(a, () -> held(a) == 10);
        assertEquals("您正在进行离线悦读~", ShadowToast.getTextOfLatestToast());
        assertEquals(J525, shown(a));
    }

    /** A cached page whose Chinese text runs past the first 1024 bytes reads whole. */
    @Test
    public void longJokeReadsWhole() throws Exception {
        // Twenty copies of a Chinese joke run well past 1024 bytes of UTF-8.
        String text = J525.repeat(20);
        // The cache name is the md5 of HOST, joke_list and null, and string concatenation turns
        // null into "null", matching the first page's key.
        File file = new File(app.getCacheDir(), "webcache/joke/" + StringUtil.md5sum(Constant.HOST + Constant.joke_list + null));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("{\"ret\":0,\"articles\":[{\"id\":\"601\",\"time\":1717729200,\"content\":\"" + text + "\"}]}")
                .getBytes(StandardCharsets.UTF_8));
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        JokeActivity a = open(new Intent(app, JokeActivity.class));
        // With no network, the reader builds its single page from the file written above.
        until(a, () -> held(a) == 1);
        assertEquals(text, shown(a));
    }

    @Test
    public void shareSendsCurrentJokeWithFunnyOrFallbackPicture() throws Exception {
        JokeActivity a = open(route());
        until(a, () -> held(a) == 10);
        // One next click makes joke 524 current, which is the joke the statistics log must name.
        click(a, R.id.joke_button_next);
        a.findViewById(R.id.joke_button_share).performClick();
        until(a, () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // With no picture queued, the share fetches the fallback image exactly once.
        assertEquals(1, server.requests("/widget/joke/images/1.jpg").size());
        // Choosing item 2 completes the share, which toasts and logs share_success_pv with oid
        // joke:524.
        shadowOf((AlertDialog) ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        idle(100);
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        boolean reported = false;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StatService")) {
            reported |= item.msg.contains("share_success_pv") && item.msg.contains("oid=joke:524");
        }
        assertTrue(reported);
        // With funny pictures held (the picture viewer's queue), one of them goes with the joke.
        new SolidQueue<PictureDetailSolidElement>(a, "picture_detail_002", 20, null).enqueue(
                new PictureDetailSolidElement("http://s.time.app.example/widget/picture/p/3201_800.jpg", "", "3201"));
        a.findViewById(R.id.joke_button_share).performClick();
        // The second share fetches the queued picture's URL instead of the fallback.
        until(a, () -> server.requests("/widget/picture/p/3201_800.jpg").size() == 1);
    }

    @Test
    public void serverErrorOrFailureShowsNetworkToast() throws Exception {
        // The tile route is resolved now, while the server is still running.
        Intent tile = route();
        // A push for a joke the server doesn't know: "ret" is not 0.
        JokeActivity a = open(route("scene", "joke", "jokeid", "999"));
        until(a, () -> ShadowToast.shownToastCount() == 1);
        assertEquals("网络不给力啊~", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, pager(a).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.joke_layout_loading).getVisibility());
        // After the failed fetch no list request is made, the pager stays hidden and the loading
        // layout is gone.
        assertTrue(server.requests("/widgets/joke/list.json").isEmpty());
        a.findViewById(R.id.joke_button_share).performClick();
        // With no joke shown, the share button only toasts.
        assertEquals("暂无分享内容~", ShadowToast.getTextOfLatestToast());
        server.stop();
        JokeActivity b = open(tile);
        // The network still reports as active, so the reader tries the stopped server, fails and
        // shows the third toast.
        until(b, () -> ShadowToast.shownToastCount() == 3);
        assertEquals("网络不给力啊~", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, pager(b).getVisibility());
    }
}

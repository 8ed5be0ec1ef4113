/*
 * Tests the reading list and article screens against the local content server: banner and first
 * page, pull to refresh, paging at the end, offline reading from the web cache, details, push
 * routing and sharing. Each test opens real activities and then polls with await(), which advances
 * the main looper and sleeps so background requests can finish, for at most 10 s. Offline cases
 * write files under cacheDir/webcache/<cache>/ named by the md5 of the request URL plus cursor id,
 * either copied from the server by seed() or written by hand. Some tests stop the server mid-run
 * to force failures and start it again afterwards.
 */
package com.obrabex.apps.shiguangbao.reading;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrabex.apps.shiguangbao.R;
import com.obrabex.apps.shiguangbao.ShiGuangMainActivity;
import com.obrabex.apps.shiguangbao.ShiGuangWelcomeActivity;
import com.obrabex.apps.shiguangbao.component.Constant;
import com.obrabex.apps.shiguangbao.entities.ReadingListEntities;
import com.obrabex.apps.shiguangbao.refreshview.PullToRefreshListView;
import com.obrabex.apps.shiguangbao.util.ShiGuangUtil;
import com.obrabex.libs.common.util.StringUtil;

import contentserver.ContentServer;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReadingTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ContentServer server;

    @Before
    public void setUp() {
        server = start();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    @Test
    public void listShowsBannerAndFirstPage() throws Exception {
        final ListView list = list(open());
        // Child 0 is the banner header, so article rows start at child 1; ids() skips the header
        // because it is not a ReadingListEntities.
        await(() -> ids(list).equals("1012 1011 1010 1009 1008") && !refreshing(list)
                && image(list.getChildAt(0), R.id.reading_firstitem_image).endsWith("banner01.jpg")
                && image(list.getChildAt(1), R.id.reading_list_image).endsWith("r1012.thumb.jpg"));
        View row = list.getChildAt(1);
        assertEquals("回家的路", text(row, R.id.reading_list_title));
        // The time label is judgeTime of the article's seconds timestamp plus a suffix, so the
        // expected value is computed the same way instead of being fixed.
        assertEquals(ShiGuangUtil.judgeTime(1718154000L) + "更新", text(row, R.id.reading_list_updatetime));
        // The abstract is drawn by the content view rather than held in a TextView. The test draws
        // that view onto a 320×400 bitmap canvas and joins every text call the shadow canvas
        // recorded.
        Canvas canvas = new Canvas(Bitmap.createBitmap(320, 400, Bitmap.Config.ARGB_8888));
        row.findViewById(R.id.content).draw(canvas);
        String drawn = "";
        for (int k = 0; k < shadowOf(canvas).getTextHistoryCount(); k++) {
            drawn += shadowOf(canvas).getDrawnTextEvent(k).text;
        }
        assertEquals("无论走多远，总有一条路通向家。", drawn);
    }

    /** A copy cached when 1009 was the newest; the fresh fetch fails, then a pull brings 1012-1010 on top. */
    @Test
    public void pullToRefreshPutsNewerArticlesOnTop() throws Exception {
        // The server's answer for cursor 1010 is stored under the first-page key (id null), so the
        // cached list starts at 1009.
        seed("reading_list", "null", "1010");
        // With the server down, the first fetch fails and only the cache is shown.
        server.stop();
        final ListView list = list(open());
        await(() -> "网络不给力啊~".equals(ShadowToast.getTextOfLatestToast()) && !refreshing(list));
        assertEquals("1009 1008 1007 1006 1005", ids(list));
        server = start();
        for (int pull = 0; pull < 2; pull++) {
            long pulled = System.currentTimeMillis();
            // A drag from y 10 to 400 in ten steps pulls the header far enough to start a refresh,
            // which shows at once.
            drag(list, 10, 400);
            assertTrue(refreshing(list));
            await(() -> !refreshing(list));
            // A refresh lasts at least 2 s even though the local server answers quickly.
            assertTrue(System.currentTimeMillis() - pulled >= 2000);
            // The insert stops at the old top; a second pull, whose first id is the top, adds nothing.
            assertEquals("1012 1011 1010 1009 1008 1007 1006 1005", ids(list));
        }
    }

    @Test
    public void scrollingToTheEndAppendsOlderPagesUntilNone() throws Exception {
        final ListView list = list(open());
        String expected = "";
        // Pages after the first start with a space because the expected string is built by
        // appending. The short third page (two ids) is followed by an empty one.
        for (String page : new String[] {"1012 1011 1010 1009 1008", " 1007 1006 1005 1004 1003", " 1002 1001"}) {
            expected += page;
            final String all = expected;
            await(() -> ids(list).equals(all));
            // Jumping to the last row and waiting until it is visible brings the footer into view.
            // The small upward drag from 300 to 250 then asks for the next page.
            list.setSelection(list.getCount() - 1);
            await(() -> list.getLastVisiblePosition() == list.getCount() - 1);
            drag(list, 300, 250);
        }
        await(() -> "没数据了".equals(ShadowToast.getTextOfLatestToast()));
        // After the empty page, the load-more footer is gone and the back-to-top button is
        // showing; clicking it scrolls back to position 0.
        assertEquals(0, list.getFooterViewsCount());
        View backToTop = list.getRootView().findViewById(R.id.lv_backtotop);
        assertEquals(View.VISIBLE, backToTop.getVisibility());
        backToTop.performClick();
        await(() -> list.getFirstVisiblePosition() == 0);
    }

    /** Offline: the cached list, and on top of it the pages the silent download cached. */
    @Test
    public void offlineShowsCachedListWithSilentPagesOnTop() throws Exception {
        // The list cache holds the page after 1008 (1007 to 1003) as its first page. The silent
        // cache holds the server's first page (1012 to 1008) and, under the key for 1008, the same
        // 1007 to 1003. Overlapping ids show only once in the result.
        seed("reading_list", "null", "1008");
        seed(Constant.silentdownload_type, "null", "null");
        seed(Constant.silentdownload_type, "1008", "1008");
        server.stop();
        // With no active network, the offline toast is already shown when open() returns, before
        // any looper run.
        shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        final ListView list = list(open());
        assertEquals("您现在处在断网状态，正在进行离线悦读~", ShadowToast.getTextOfLatestToast());
        await(() -> !refreshing(list));
        assertEquals("1012 1011 1010 1009 1008 1007 1006 1005 1004 1003", ids(list));
    }

    /** Offline, a silent page that adds nothing ends the chain: the empty page after 1008 is read once. */
    @Test
    public void offlineSilentChainEndsAtAnEmptyPage() throws Exception {
        seed("reading_list", "null", "1008");
        seed(Constant.silentdownload_type, "null", "null");
        // The silent page after 1008 is the server's answer for cursor 1001, which holds no
        // articles. Exactly two toasts are expected: the offline notice and the no-more-data one.
        seed(Constant.silentdownload_type, "1008", "1001");
        server.stop();
        shadowOf((ConnectivityManager) app.getSystemService(Application.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        final ListView list = list(open());
        await(() -> !refreshing(list));
        assertEquals("1012 1011 1010 1009 1008 1007 1006 1005 1004 1003", ids(list));
        assertEquals("没数据了", ShadowToast.getTextOfLatestToast());
        assertEquals(2, ShadowToast.shownToastCount());
    }

    /** A cached page whose Chinese text runs past the first 1024 bytes reads whole. */
    @Test
    public void longChineseAbstractReadsWhole() throws Exception {
        // 25 repeats of a 15-character sentence give 375 characters, at 3 UTF-8 bytes each 1125
        // bytes, so the 1024-byte mark falls inside the text.
        String text = "无论走多远，总有一条路通向家。".repeat(25);
        // The first-page key is the list URL followed by "null", hashed with md5.
        File file = new File(app.getCacheDir(), "webcache/reading_list/" + StringUtil.md5sum(Constant.HOST + Constant.reading_list + "null"));
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), ("{\"ret\":0,\"articles\":[{\"id\":\"1012\",\"time\":1718154000,\"img\":\"r1012\","
                + "\"title\":\"回家的路\",\"abstract\":\"" + text + "\"}]}").getBytes(StandardCharsets.UTF_8));
        final ListView list = list(open());
        await(() -> ids(list).equals("1012") && !refreshing(list));
        // Position 1 holds the first article because position 0 is the banner.
        assertEquals(text, ((ReadingListEntities) list.getItemAtPosition(1)).getContent());
    }

    @Test
    public void tappingRowOpensArticleThatShares() throws Exception {
        // The flag is static state read by the row click; it is set here because this test never
        // runs the home screen.
        Constant.canClick = true; // as the home screen leaves it once it stops
        Activity reading = open();
        final ListView list = list(reading);
        await(() -> ids(list).length() > 0 && list.getChildCount() > 2);
        // Child 2 is the second article, 1011, which the share oid then confirms.
        list.performItemClick(list.getChildAt(2), 2, 2);
        final Activity details = Robolectric.buildActivity(ShiGuangReadingDetails.class,
                shadowOf(reading).getNextStartedActivity()).setup().get();
        await(() -> text(details, R.id.reading_details_title).equals("午后的咖啡馆"));
        assertTrue(text(details, R.id.reading_details_content).startsWith("咖啡馆里放着轻轻的音乐"));
        details.findViewById(R.id.reading_details_share).performClick();
        assertEquals("oid=reading:1011", share());
    }

    @Test
    public void pushRouteOpensArticleAndBackGoesHome() throws Exception {
        final Activity welcome = Robolectric.buildActivity(ShiGuangWelcomeActivity.class, new Intent(app, ShiGuangWelcomeActivity.class)
                .putExtra("scene", "reading").putExtra("readingid", "1005").putExtra("imageid", "r1005")).setup().get();
        // The welcome screen forwards to the details screen only after looper time has passed, so
        // await idles until an activity start is queued.
        await(() -> shadowOf(welcome).peekNextStartedActivity() != null);
        final Activity details = Robolectric.buildActivity(ShiGuangReadingDetails.class,
                shadowOf(welcome).getNextStartedActivity()).setup().get();
        await(() -> text(details, R.id.reading_details_title).equals("慢跑的意义")
                && image(details.getWindow().getDecorView(), R.id.reading_details_image).endsWith("r1005.jpg"));
        // Back on an article reached from a push opens the main screen and also finishes the
        // details screen.
        details.findViewById(R.id.sgb_bottom_back_btn).performClick();
        assertEquals(ShiGuangMainActivity.class.getName(), shadowOf(details).getNextStartedActivity().getComponent().getClassName());
        assertTrue(details.isFinishing());
    }

    /** A failed or unknown article shows the tip; a tap on it fetches again. */
    @Test
    public void articleFailureShowsTipAndTapRetries() throws Exception {
        // With the server still up, the unknown id 9999 must also end in the tip.
        final Activity unknown = Robolectric.buildActivity(ShiGuangReadingDetails.class,
                new Intent(app, ShiGuangReadingDetails.class).putExtra("readingid", "9999")).setup().get();
        await(() -> unknown.findViewById(R.id.layout_reading_details_networktips).isShown());
        server.stop();
        final Activity details = Robolectric.buildActivity(ShiGuangReadingDetails.class,
                new Intent(app, ShiGuangReadingDetails.class).putExtra("readingid", "1001")).setup().get();
        final View tip = details.findViewById(R.id.layout_reading_details_networktips);
        // Waiting for the loading view to go away makes sure the failed attempt is over before the
        // server returns, so the tap alone causes the successful fetch.
        await(() -> tip.isShown() && !details.findViewById(R.id.layout_reading_details_loading).isShown());
        server = start();
        tip.performClick();
        await(() -> text(details, R.id.reading_details_title).equals("清晨的第一杯茶") && !tip.isShown());
    }

    @Test
    public void sharingListSendsFirstArticleImage() throws Exception {
        Activity reading = open();
        final ListView list = list(reading);
        await(() -> ids(list).startsWith("1012"));
        reading.findViewById(R.id.sgb_bottom_share_btn).performClick();
        assertEquals("oid=reading:index", share());
        // Sharing the list downloads the first article's full image exactly once.
        assertEquals(1, server.requests("/widget/reading/images/r1012.jpg").size());
    }

    private static ContentServer start() {
        // The port comes from the http.proxyPort system property, or 18080 when it is unset.
        return ContentServer.start(Integer.getInteger("http.proxyPort", 18080));
    }

    private static Activity open() {
        return Robolectric.buildActivity(ShiGuangReading.class).setup().get();
    }

    /** Runs the main looper and lets worker threads answer until cond holds (at most 10 s). */
    private static void await(Callable<Boolean> cond) throws Exception {
        // Up to 100 rounds, each advancing the looper 100 ms and sleeping 100 ms of real time so
        // worker threads can answer. The final assertTrue checks once more, so a timeout fails
        // with the condition still false.
        for (int k = 0; k < 100 && !cond.call(); k++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
        assertTrue(cond.call());
    }

    /** Puts the server's answer for the cursor answerOf into the named cache as the list page after id. */
    private void seed(String cache, String id, String answerOf) throws Exception {
        String url = Constant.HOST + Constant.reading_list;
        // The name follows the app's key: md5 of the list URL plus the cursor id. The content is
        // fetched live for another cursor, so a cache can look older than the server.
        File file = new File(app.getCacheDir(), "webcache/" + cache + "/" + StringUtil.md5sum(url + id));
        file.getParentFile().mkdirs();
        try (InputStream in = new URL(url + answerOf).openStream()) {
            Files.write(file.toPath(), in.readAllBytes());
        }
    }

    /** Picks the first platform of the share dialog; returns the oid the success event reports. */
    private static String share() throws Exception {
        await(() -> ShadowDialog.getLatestDialog() != null);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 0, 0);
        await(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
        String oid = null;
        // The last share_success_pv event logged under StatService wins. The regex keeps only
        // "oid=" up to the next comma or closing brace, and the method returns null if no such
        // event was logged.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("StatService")) {
            oid = item.msg.startsWith("event share_success_pv") ? item.msg.replaceAll(".*(oid=[^,}]*).*", "$1") : oid;
        }
        return oid;
    }

    private static void drag(View view, float fromY, float toY) {
        // All ten MOVE events step evenly from fromY to toY at x 100. Their timestamps are spaced
        // 100 ms apart, but they are dispatched back to back.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, fromY, 0));
        for (int k = 1; k <= 10; k++) {
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + k * 100, MotionEvent.ACTION_MOVE, 100, fromY + (toY - fromY) * k / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 1100, MotionEvent.ACTION_UP, 100, toY, 0));
    }

    private static ListView list(Activity activity) {
        // The activity holds the pull-to-refresh wrapper; the assertions need the ListView inside
        // it.
        return ((PullToRefreshListView) activity.findViewById(R.id.pull_refresh_list)).getRefreshableView();
    }

    private static boolean refreshing(ListView list) {
        // The list counts as refreshing while the header's description reads the refreshing
        // string; this is the only refresh signal the tests use.
        return text(list.getRootView(), R.id.description).equals(list.getContext().getString(R.string.refreshing));
    }

    /** The ids of the rows the list shows. */
    private static String ids(ListView list) {
        String ids = "";
        for (int k = 0; k < list.getCount(); k++) {
            // Items that are not articles, such as the banner and the footer, are skipped; the ids
            // are joined with single spaces.
            if (list.getItemAtPosition(k) instanceof ReadingListEntities) {
                ids += (ids.isEmpty() ? "" : " ") + ((ReadingListEntities) list.getItemAtPosition(k)).getId();
            }
        }
        return ids;
    }

    private static String text(Object parent, int id) {
        // Accepts an Activity, searched from its decor view, or any View; an id not found there
        // throws a NullPointerException.
        View root = parent instanceof Activity ? ((Activity) parent).getWindow().getDecorView() : (View) parent;
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Where the image shown in that ImageView was decoded from. */
    private static String image(View parent, int id) {
        // A missing row or a non-bitmap drawable gives "", so await conditions stay false instead
        // of throwing. Otherwise the shadow bitmap's description names the source it was decoded
        // from.
        Drawable d = parent == null ? null : ((ImageView) parent.findViewById(id)).getDrawable();
        return d instanceof BitmapDrawable ? shadowOf(((BitmapDrawable) d).getBitmap()).getDescription() : "";
    }
}

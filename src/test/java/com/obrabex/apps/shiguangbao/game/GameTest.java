/*
 * Robolectric tests drive the game list, collection, download and share screens end to end against
 * a local ContentServer, which is started before each test and stopped after it. Each activity
 * opened through launch is recorded in opened, and tearDown destroys it, so a test may leave
 * screens open; close tears one down early. Network and download work runs off the main thread and
 * posts back to it, so settle alternates advancing the main looper's clock with real sleeps. row,
 * tiles and star read the rows of the list's ListView, and share drives the share dialog and reads
 * back what it logged.
 */
package com.obrabex.apps.shiguangbao.game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obrabex.apps.shiguangbao.DBHelper.DBHelper;
import com.obrabex.apps.shiguangbao.DBHelper.DBUtil;
import com.obrabex.apps.shiguangbao.R;
import com.obrabex.apps.shiguangbao.ShiGuangApplication;
import com.obrabex.apps.shiguangbao.ShiGuangMainActivity;
import com.obrabex.apps.shiguangbao.ShiGuangWelcomeActivity;
import com.obrabex.apps.shiguangbao.component.Constant;
import com.obrabex.apps.shiguangbao.views.MainFirstView;
import com.obrabex.libs.common.util.StringUtil;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

@RunWith(RobolectricTestRunner.class)
public class GameTest {

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private ContentServer server;
    /**
     * Controllers in launch order; tearDown walks this list backwards, so the most recently opened
     * screen is destroyed first.
     */
    private final List<ActivityController<?>> opened = new ArrayList<ActivityController<?>>();
    private final Context app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // The port comes from the http.proxyPort system property, or 18080 if it is unset;
        // serveGames calls this method again to restart the server on other data.
        server = ContentServer.start(Integer.getInteger("http.proxyPort", 18080));
    }

    @After
    public void tearDown() {
        // Destroying each list also stops its FileServer on 127.0.0.1:56584.
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).destroy();
        }
        if (server != null) {
            server.stop();
        }
        // isDebugModel is a static flag that the share test turns on; it is reset here so it
        // cannot carry into later tests in the same JVM.
        Constant.isDebugModel = false;
    }

    @Test
    public void homeTileListsServerGamesWithMarkerTilesAndToastsOnNetworkFailure() throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // The click on the home view's game tile goes through the real routing, and the Intent it
        // starts is what the list is launched with.
        new MainFirstView(home, null, null).getView().findViewById(R.id.layout_game).performClick();
        ActivityController<GameListActivity> c = launch(GameListActivity.class, shadowOf(home).getNextStartedActivity());
        // games.json: collect at 2, then more at 4
        assertEquals("数字拼图|接水果|我的收藏|记忆翻牌|更多游戏|打地鼠", tiles(c.get()));
        assertEquals("把打乱的数字按顺序排好", text(row(c.get(), 0), R.id.game_introduce_left));
        assertEquals(Constant.CDN + "/widget/games/thumbnails/14.jpg", row(c.get(), 2).findViewById(R.id.game_image_right).getTag());

        // Stopping the server and setting it to null keeps tearDown from stopping it twice; the
        // pause/resume cycle then makes the list reload, and that reload fails.
        server.stop();
        server = null;
        c.pause().resume();
        settle(500);
        assertEquals("网络不给力啊~", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void starTogglesAndIsRememberedAcrossVisits() throws Exception {
        ActivityController<GameListActivity> first = launch(GameListActivity.class, list());
        // Row 0's right half is game 12; its star writes "yes" under the key "12" in the game_list
        // preferences.
        row(first.get(), 0).findViewById(R.id.is_collected_right).performClick();
        assertEquals("yes", app.getSharedPreferences("game_list", 0).getString("12", null));
        // Closing and relaunching shows that the star state is read back from the preferences
        // rather than held in memory.
        close(first);

        View row = row(launch(GameListActivity.class, list()).get(), 0);
        assertEquals(R.drawable.game_collected, star(row, R.id.is_collected_right));
        assertEquals(R.drawable.game_collect, star(row, R.id.is_collected_left));
        row.findViewById(R.id.is_collected_right).performClick();
        assertEquals(R.drawable.game_collect, star(row, R.id.is_collected_right));
        assertEquals("no", app.getSharedPreferences("game_list", 0).getString("12", null));
    }

    @Test
    public void collectionTileOpensCollectedGamesOrSaysNoneCollected() throws Exception {
        GameListActivity list = launch(GameListActivity.class, list()).get();
        // tap is used instead of performClick because the tile reacts to touch events; row 1's
        // left half is the collection marker.
        tap(row(list, 1).findViewById(R.id.game_layout_left));
        launch(CollectedGameActivity.class, shadowOf(list).getNextStartedActivity());
        assertEquals("您没有收藏任何游戏", ShadowToast.getTextOfLatestToast());

        // Row 1's right half is a game tile; starring it makes that game the only collected one.
        row(list, 1).findViewById(R.id.is_collected_right).performClick();
        tap(row(list, 1).findViewById(R.id.game_layout_left));
        CollectedGameActivity collected = launch(CollectedGameActivity.class, shadowOf(list).getNextStartedActivity()).get();
        assertEquals("记忆翻牌", tiles(collected));
    }

    @Test
    public void gameTileDownloadsUnzipsAndPlaysFromTheLocalServer() throws Exception {
        ActivityController<GameListActivity> c = launch(GameListActivity.class, list());
        tap(row(c.get(), 0).findViewById(R.id.game_layout_right));
        // created without the controller's idling, so the download's progress is seen before its end
        GameDownloadActivity game = Robolectric.buildActivity(GameDownloadActivity.class,
                shadowOf(c.get()).getNextStartedActivity()).get();
        // performCreate is called directly with a null Bundle, so onCreate runs without the
        // main-looper idling that setup would add, and the download's first progress update is
        // still queued.
        ReflectionHelpers.callInstanceMethod(game, "performCreate", ReflectionHelpers.ClassParameter.from(Bundle.class, null));
        TextView progress = game.findViewById(R.id.game_download_progresstext);
        String start = progress.getText().toString();
        // For at most 200 rounds, run one main-looper task, or sleep 20 ms when nothing is queued,
        // until the progress text differs from its first value.
        for (int i = 0; i < 200 && progress.getText().toString().equals(start); i++) {
            if (shadowOf(Looper.getMainLooper()).isIdle()) {
                Thread.sleep(20);
            } else {
                shadowOf(Looper.getMainLooper()).runOneTask();
            }
        }
        // The pattern requires a percentage that is neither zero nor written with a leading zero,
        // so a change that only reaches 0% fails.
        assertTrue(progress.getText().toString().matches("游戏初始化 +[1-9]\\d*%"));
        settle(500);

        // The archive for game 12, version 2, unpacks into H5GameCache under the directory name
        // id_version, here 12_2.
        File index = new File(app.getDir("H5GameCache", Context.MODE_PRIVATE), "12_2/index.html");
        WebView web = game.findViewById(R.id.game_webview);
        String url = shadowOf(web).getLastLoadedUrl();
        assertEquals("http://127.0.0.1:56584/12_2/index.html", url);
        String page = fetch(url);
        assertTrue(page.contains("接水果"));
        // The page the local server returns must be byte for byte the unpacked index.html.
        assertEquals(new String(Files.readAllBytes(index.toPath()), StandardCharsets.UTF_8), page);

        // Reporting 100% through the WebChromeClient switches to landscape and shows the back
        // button.
        shadowOf(web).getWebChromeClient().onProgressChanged(web, 100);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, game.getRequestedOrientation());
        assertEquals(View.VISIBLE, game.findViewById(R.id.game_download_back).getVisibility());
        game.findViewById(R.id.game_download_back).performClick();
        assertTrue(game.isFinishing());

        // Destroying the list stops the local server, so fetching the same URL has to throw
        // IOException.
        close(c);
        try {
            fetch(url);
            fail("the local server outlived the list");
        } catch (IOException expected) {
        }
    }

    @Test
    public void shareSendsFirstGameThumbnailFromListAndCollectionAndTheGameFromItsScreen() throws Exception {
        Constant.isDebugModel = true;
        GameListActivity list = launch(GameListActivity.class, list()).get();
        // The list's share carries the thumbnail of the first game, id 11.
        assertEquals(Constant.INDEX + " " + Constant.CDN + "/widget/games/thumbnails/11.jpg", share(list));

        row(list, 1).findViewById(R.id.is_collected_right).performClick();
        tap(row(list, 1).findViewById(R.id.game_layout_left));
        CollectedGameActivity collected = launch(CollectedGameActivity.class, shadowOf(list).getNextStartedActivity()).get();
        // The collection screen's share carries the thumbnail of its first collected game, which
        // is the one starred just above.
        assertEquals(Constant.INDEX + " " + Constant.CDN + "/widget/games/thumbnails/13.jpg", share(collected));

        tap(row(list, 0).findViewById(R.id.game_layout_left));
        GameDownloadActivity game = launch(GameDownloadActivity.class, shadowOf(list).getNextStartedActivity()).get();
        // The game screen shares reading_h5 followed by the game id, here 11, together with the
        // same thumbnail.
        assertEquals(Constant.HOST + Constant.reading_h5 + "11 " + Constant.CDN + "/widget/games/thumbnails/11.jpg", share(game));
    }

    @Test
    public void pushSceneOpensListWhoseBackOpensHome() throws Exception {
        // The scene extra "game" makes the welcome screen route to the list after its delay; the
        // extra settle(800) lets that delay pass.
        Intent launch = new Intent(app, ShiGuangWelcomeActivity.class).putExtra("scene", "game");
        Activity welcome = launch(ShiGuangWelcomeActivity.class, launch).get();
        settle(800);
        GameListActivity list = launch(GameListActivity.class, shadowOf(welcome).getNextStartedActivity()).get();
        // When the list was opened from a push, back starts the main activity and then finishes
        // the list.
        list.findViewById(R.id.sgb_bottom_back_btn).performClick();
        assertEquals(ShiGuangMainActivity.class.getName(), shadowOf(list).getNextStartedActivity().getComponent().getClassName());
        assertTrue(list.isFinishing());
    }

    @Test
    public void markerTilesFollowTheServerPositions() throws Exception {
        // equal positions: collect first, more last
        serveGames("{\"collect\": 1, \"more\": 1}");
        ActivityController<GameListActivity> c = launch(GameListActivity.class, list());
        // With both markers at position 1, the expected order puts collect ahead of every game and
        // more after every game.
        assertEquals("我的收藏|数字拼图|接水果|记忆翻牌|打地鼠|更多游戏", tiles(c.get()));
        close(c);
        // no "more" anywhere in the answer: no more tile
        serveGames("{\"collect\": 3}");
        // With collect at 3 and more absent, the collection marker comes after the first three
        // games.
        assertEquals("数字拼图|接水果|记忆翻牌|我的收藏|打地鼠", tiles(launch(GameListActivity.class, list()).get()));
    }

    @Test
    public void unzipSkipsEntriesThatLeaveTheDirectory() throws Exception {
        // unZip is called directly on an activity launched for game 11, version 3.
        GameDownloadActivity game = launch(GameDownloadActivity.class, new Intent(app, GameDownloadActivity.class)
                .putExtra("game_entity", game("11", "3"))).get();
        File zip = tmp.newFile("g.zip");
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip));
        // One entry stays inside the destination and three resolve outside it; each entry's
        // content is its own name, so reading a file back tells which entry wrote it.
        for (String name : new String[] { "g_1/index.html", "../out.txt", "../dest2/out.txt", "g_1/../../up.txt" }) {
            out.putNextEntry(new ZipEntry(name));
            out.write(name.getBytes(StandardCharsets.UTF_8));
        }
        out.close();
        File dest = tmp.newFolder("dest");
        game.unZip(zip.getPath(), dest.getPath());
        assertEquals("g_1/index.html", new String(Files.readAllBytes(new File(dest, "g_1/index.html").toPath()), StandardCharsets.UTF_8));
        // Listing the temporary root checks that nothing was written next to dest; the entry
        // ../dest2/out.txt aims at a sibling whose path starts with dest's path as a string.
        assertEquals("[dest, g.zip]", new java.util.TreeSet<String>(java.util.Arrays.asList(tmp.getRoot().list())).toString());
    }

    @Test
    public void listDecodesCharactersSplitByTheReadBuffer() throws Exception {
        // offline, from the cache: 接 takes bytes 1023 to 1025, across the first 1024-byte read
        String tail = "\"ret\":0,\"infos\":[{\"id\":\"12\",\"name\":\"接水果\"}]}";
        // The offline cache file is named by the md5 of HOST followed by game_list, under
        // webcache/game_list.
        File cached = new File(app.getCacheDir(), "webcache/game_list/" + StringUtil.md5sum(Constant.HOST + Constant.game_list));
        cached.getParentFile().mkdirs();
        // The padding places 接 at character index 1 + (1022 − idx) + idx = 1023; every earlier
        // character is ASCII, so its three UTF-8 bytes are 1023 to 1025.
        Files.write(cached.toPath(), ("{" + " ".repeat(1022 - tail.indexOf('接')) + tail).getBytes(StandardCharsets.UTF_8));
        // With no active network, the list reads the cache file instead of asking the server.
        shadowOf(app.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        // A single game still gets the collection marker before it and the more marker after it.
        assertEquals("我的收藏|接水果|更多游戏", tiles(launch(GameListActivity.class, list()).get()));
    }

    @Test
    public void gameImageTakesItsSizeInTheMeasureAndThenAsksNoMoreLayouts() throws Exception {
        GameListActivity list = launch(GameListActivity.class, list()).get();
        // Expected size, for example with screenWidth 720: width = 360 − 2 = 358 and height =
        // (int) (358 / 1.6875) = 212.
        int width = (int) (ShiGuangApplication.screenWidth / 2 - 2), height = (int) (width / 1.6875);
        View image = new GameListImageView(list, null);
        image.setLayoutParams(new ViewGroup.LayoutParams(10, 10));
        // The exact 10×10 specs are ignored: the view reports the size computed from the screen
        // width.
        image.measure(View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
        assertEquals(width + "x" + height, image.getMeasuredWidth() + "x" + image.getMeasuredHeight());
        image.layout(0, 0, width, height);
        // Measuring again at the size it already has must not request another layout.
        image.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        assertFalse(image.isLayoutRequested());
    }

    @Test
    public void truncatedArchiveOpensNothingAndIsFetchedAndUnpackedAgainNextTime() throws Exception {
        // the downloader takes an archive already saved as done
        File zip = new File(app.getFilesDir(), app.getPackageName() + "/game/game_zip/11_3.zip");
        zip.getParentFile().mkdirs();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ZipOutputStream out = new ZipOutputStream(bytes);
        out.putNextEntry(new ZipEntry("11_3/index.html"));
        out.write(new byte[4096]);
        out.close();
        // The archive is cut to its first 50 bytes, so it cannot be unpacked, yet it sits where
        // the downloader looks for a finished download.
        Files.write(zip.toPath(), Arrays.copyOf(bytes.toByteArray(), 50));
        Intent play = new Intent(app, GameDownloadActivity.class).putExtra("game_entity", game("11", "3"));
        GameDownloadActivity game = launch(GameDownloadActivity.class, play).get();
        // The broken archive loads no page, leaves no unpacked directory and is deleted.
        assertNull(shadowOf((WebView) game.findViewById(R.id.game_webview)).getLastLoadedUrl());
        assertFalse(new File(app.getDir("H5GameCache", Context.MODE_PRIVATE), "11_3").exists());
        assertFalse(zip.exists());

        // The second launch, with the archive gone, downloads it from the server again, unpacks it
        // and loads the page.
        game = launch(GameDownloadActivity.class, play).get();
        assertEquals("http://127.0.0.1:56584/11_3/index.html", shadowOf((WebView) game.findViewById(R.id.game_webview)).getLastLoadedUrl());
    }

    @Test
    public void collectedGameIsSavedOnAFreshDatabase() {
        // DBUtil writes into a database that no other test step has opened before, and DBHelper
        // then reads the row back.
        new DBUtil(app).saveCollectedGame(game("12", "2"));
        SQLiteDatabase db = new DBHelper(app).getReadableDatabase();
        Cursor c = db.query("collected_game", null, null, null, null, null, null);
        assertTrue(c.moveToFirst());
        assertEquals("12 2", c.getString(c.getColumnIndex("gameId")) + " " + c.getString(c.getColumnIndex("version")));
        db.close();
    }

    private static GameListEntities game(String id, String version) {
        GameListEntities entity = new GameListEntities();
        entity.setGameId(id);
        entity.setVersion(version);
        return entity;
    }

    private Intent list() {
        return new Intent(app, GameListActivity.class);
    }

    /**
     * setup runs the activity through create, start, resume and visible; the controller is
     * registered for tearDown, and 700 ms of settling lets the first network answers arrive.
     */
    private <T extends Activity> ActivityController<T> launch(Class<T> cls, Intent intent) throws Exception {
        ActivityController<T> c = Robolectric.buildActivity(cls, intent).setup();
        opened.add(c);
        settle(700);
        return c;
    }

    private void close(ActivityController<?> c) {
        c.destroy();
        opened.remove(c);
    }

    /**
     * Each 50 ms round advances the main looper's clock by 50 ms and then sleeps 50 ms of real
     * time; for example, settle(700) runs 14 rounds.
     */
    private static void settle(long ms) throws InterruptedException {
        for (long waited = 0; waited < ms; waited += 50) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            Thread.sleep(50);
        }
    }

    /** Restarts the content server with games.json's positions replaced. */
    private void serveGames(String positions) throws Exception {
        // Every stub data file is copied, and only games.json is rewritten; the regex swaps the
        // first positions object, which must contain no nested braces.
        File dir = tmp.newFolder();
        for (File f : new File("stubs/server/data").listFiles()) {
            Files.copy(f.toPath(), new File(dir, f.getName()).toPath());
        }
        File games = new File(dir, "games.json");
        String json = new String(Files.readAllBytes(games.toPath()), StandardCharsets.UTF_8);
        Files.write(games.toPath(), json.replaceFirst("\"positions\": \\{[^}]*\\}", "\"positions\": " + positions)
                .getBytes(StandardCharsets.UTF_8));
        server.stop();
        // content.data points the restarted server at the copy, and it is cleared afterwards so
        // that later restarts read the default data again.
        System.setProperty("content.data", dir.getPath());
        try {
            setUp();
        } finally {
            System.clearProperty("content.data");
        }
    }

    private static View row(Activity activity, int n) {
        // getChildAt counts only rows that have been laid out, so n is the index of a visible row.
        return ((ListView) activity.findViewById(R.id.game_listview)).getChildAt(n);
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int star(View row, int id) {
        // star gives the resource id the star's drawable was created from, which is compared with
        // the collected and not-collected drawables.
        return shadowOf(((ImageView) row.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The tiles in order: a marker's caption or a game's name. */
    private static String tiles(Activity activity) {
        ListView listView = activity.findViewById(R.id.game_listview);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < listView.getChildCount(); i++) {
            View row = listView.getChildAt(i);
            // Children that have no left half are skipped.
            if (row.findViewById(R.id.game_layout_left) == null) {
                continue;
            }
            // The marker caption and the game name are concatenated; a tile fills only one of the
            // two, so the result is whichever is set.
            sb.append('|').append(text(row, R.id.game_text1)).append(text(row, R.id.game_name_left));
            // The right half counts only when it is visible, so a row holding a single tile adds
            // one entry.
            if (row.findViewById(R.id.game_list_textview_right).getVisibility() == View.VISIBLE) {
                sb.append('|').append(text(row, R.id.game_text2)).append(text(row, R.id.game_name_right));
            }
        }
        // substring(1) drops the leading separator; with no tiles the builder is empty, and this
        // throws.
        return sb.substring(1);
    }

    /** Shares to QZone with the screen's share button; answers "link image" as the share logs them. */
    private static String share(Activity activity) throws Exception {
        // The log is cleared first so that indexOf finds the entries of this share and not those
        // of an earlier one.
        ShadowLog.clear();
        activity.findViewById(R.id.sgb_bottom_share_btn).performClick();
        settle(400);
        // Item 2 of the share dialog is the target whose entries follow the marker that is
        // searched for below.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        List<String> logged = new ArrayList<String>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ShiGuangUtil")) {
            logged.add(item.msg);
        }
        // after "QZone": title, titleUrl, site, siteUrl, text, imageUrl
        int k = logged.indexOf("QZone");
        return logged.get(k + 2) + " " + logged.get(k + 6);
    }

    private static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    private static String fetch(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        // If the local server is down, getInputStream throws IOException, which the download test
        // expects once the list is closed.
        return new String(conn.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }
}

/*
 * Robolectric tests of the picture categories screen and the category detail pager against a
 * ContentServer on the http.proxyPort port, covering the first fetch, local persistence in
 * SolidQueue for offline use, cursor-based paging, the zoom dialog's WebView bridge, saving to the
 * media store through a fake provider, sharing, the push entry and picture size URLs. Loading runs
 * on worker threads, so tests wait with until(), which alternates real sleep with advancing the
 * main looper until a condition holds. Screens are chained as the app does: categories() starts at
 * home and opens the index, category001() opens the first category's detail, each by building the
 * activity from the intent the previous screen started.
 */
package com.obrabex.apps.shiguangbao.picture;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import com.obrabex.apps.shiguangbao.R;
import com.obrabex.apps.shiguangbao.ShiGuangMainActivity;
import com.obrabex.apps.shiguangbao.ShiGuangWelcomeActivity;
import com.obrabex.libs.common.container.SolidQueue;
import com.obrabex.libs.common.util.StringUtil;
import com.obrabex.module.music.SceneMusicService;

import contentserver.ContentServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Scanner;
import java.util.Set;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PictureTest {
    /**
     * Prefix of every picture URL in the test data; picture files are named by id plus a size
     * suffix such as _400.
     */
    private static final String CDN = "http://s.time.app.example/widget/picture/p/";
    /**
     * The nine index tiles in layout order; the index queue also holds nine entries.
     */
    private static final int[] TILES = { R.id.top_1_picture, R.id.top_2_picture, R.id.middle_1_picture, R.id.middle_2_picture,
            R.id.middle_3_picture, R.id.bottom_1_picture, R.id.bottom_2_picture, R.id.bottom_3_picture, R.id.bottom_4_picture };

    private final Application app = RuntimeEnvironment.getApplication();
    private ContentServer server;

    @Before
    public void setUp() {
        // The home screen binds the music service: Robolectric needs it created.
        Intent music = new Intent(app, SceneMusicService.class);
        // The service is created and its binder registered so the home screen's bindService
        // connects.
        SceneMusicService service = Robolectric.buildService(SceneMusicService.class, music).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SceneMusicService.class), service.onBind(music));
        // The server listens on the port in the http.proxyPort system property, 18080 when it is
        // unset.
        server = ContentServer.start(Integer.getInteger("http.proxyPort", 18080));
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** Lets worker threads answer and the main looper run, until done (at most 10 s). */
    private static void until(BooleanSupplier done) throws InterruptedException {
        // Up to 200 rounds of 50 ms real sleep plus 100 ms of looper clock, so up to 20 s of app
        // time pass; it returns silently on timeout and the assertion after it reports the
        // failure.
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
    }

    private static void settle() {
        // Runs what is already posted without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Opens the screen the app started last from this one. */
    private static Activity next(Activity from) throws Exception {
        // getNextStartedActivity removes the intent it returns, so each call sees the next start.
        Intent intent = shadowOf(from).getNextStartedActivity();
        @SuppressWarnings("unchecked")
        Class<? extends Activity> cls = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(cls, intent).setup().get();
    }

    /** The home screen's picture tile; the home screen then stops, as it does when covered. */
    private Activity categories() throws Exception {
        ActivityController<ShiGuangMainActivity> home = Robolectric.buildActivity(ShiGuangMainActivity.class).setup();
        home.get().findViewById(R.id.layout_picture).performClick();
        // Stopping home before the index is built mirrors the order on a device.
        home.pause().stop();
        final Activity index = next(home.get());
        until(() -> tilesShown(index));
        return index;
    }

    /** The first category's tile, and the screen it opens once its first picture is shown. */
    private Activity category001(Activity index) throws Exception {
        // The top-left tile opens category 001, as bottom_4 opens 009 in the first test.
        index.findViewById(R.id.top_1).performClick();
        final Activity detail = next(index);
        // Waits until the page with the first caption exists and its picture view holds a bitmap.
        until(() -> page(detail, "湖面的清晨") != null && imageWidth(picture(page(detail, "湖面的清晨"))) > 0);
        return detail;
    }

    private void offline() {
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
    }

    private String toast(int res) {
        // Toast texts are compared with the app's string resources rather than copies.
        return app.getString(res);
    }

    private static boolean tilesShown(Activity index) {
        for (int id : TILES) {
            if (imageWidth((ImageView) index.findViewById(id)) == 0) {
                return false;
            }
        }
        return true;
    }

    private static ImageView picture(View page) {
        return (ImageView) page.findViewById(R.id.picture_detail_picture);
    }

    private static int imageWidth(ImageView v) {
        // 0 when no drawable is set or it is not a bitmap, so callers can wait for a loaded
        // picture.
        return v.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) v.getDrawable()).getBitmap().getWidth() : 0;
    }

    private static ViewPager pager(Activity a) {
        return (ViewPager) a.findViewById(R.id.picture_detail_view_pager);
    }

    /** The pager's page view showing this caption, or null. */
    private static View page(Activity a, String caption) {
        ViewPager vp = pager(a);
        // Only pages the pager has created are children, so a caption far from the current item
        // returns null.
        for (int i = 0; i < vp.getChildCount(); i++) {
            TextView text = (TextView) vp.getChildAt(i).findViewById(R.id.picture_detail_text);
            if (text.getText().toString().trim().equals(caption)) {
                return vp.getChildAt(i);
            }
        }
        return null;
    }

    private static void touch(View v, float fromX, float toX) {
        long t = SystemClock.uptimeMillis();
        // Down and up at y=10, 50 ms apart: equal x gives a tap, different x a swipe.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 10, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, toX, 10, 0));
    }

    /** Taps the first picture and returns the zoom dialog once the picture is there. */
    private Dialog zoom(Activity detail) throws Exception {
        touch(picture(page(detail, "湖面的清晨")), 10, 10);
        // The dialog is taken right after the tap, then the wait is for its web view to become
        // visible.
        final Dialog dialog = ShadowDialog.getLatestDialog();
        until(() -> dialog.findViewById(R.id.picture_detail_zoom_in_web_view).getVisibility() == View.VISIBLE);
        return dialog;
    }

    private static String lastEvent() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("StatService");
        // The newest message from the StatService tag; it fails with an index error if nothing was
        // logged.
        return logs.get(logs.size() - 1).msg;
    }

    @Test
    public void categoriesFillFromServerAndStayOffline() throws Exception {
        assertTrue(tilesShown(categories()));
        // The tiles are stored in a nine-entry queue, which the offline part below reads back.
        List<PictureIndexSolidElement> queued = new SolidQueue<PictureIndexSolidElement>(app, "picture_index", 9, null).getQueue();
        assertEquals(9, queued.size());
        for (PictureIndexSolidElement e : queued) {
            // category 00N shows picture 3N01
            assertEquals(CDN + "3" + e.getCategory().charAt(2) + "01_400.jpg", e.getUrl());
        }
        // The update time from the server and the last opened content are kept in the
        // content_update preferences.
        assertEquals(1718150400L, app.getSharedPreferences("content_update", 0).getLong("picture_timestamp", 0));
        assertEquals("picture", app.getSharedPreferences("content_update", 0).getString("last_open", null));

        offline();
        Activity offline = Robolectric.buildActivity(PictureIndexActivity.class).setup().get();
        assertTrue(tilesShown(offline));
        // The offline index fills from the queue; the server saw only the first screen's request.
        assertEquals(1, server.requests("/widgets/picture/index.json").size());

        offline.findViewById(R.id.bottom_4).performClick();
        // Tapping a tile passes its category code to the detail screen.
        assertEquals("009", shadowOf(offline).getNextStartedActivity().getStringExtra("category"));
    }

    @Test
    public void failedCategoriesRequestTips() throws Exception {
        // With the server gone the index request fails and toasts.
        server.stop();
        Robolectric.buildActivity(PictureIndexActivity.class).setup();
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals(toast(R.string.request_index_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void categoryShowsItsPicturesAndPagesOn() throws Exception {
        Activity detail = category001(categories());
        View guide = detail.findViewById(R.id.picture_detail_guide);
        assertEquals(View.VISIBLE, guide.getVisibility());
        // The guide overlay shows on first open and a click hides it; the offline reopen below
        // keeps it hidden.
        guide.performClick();
        assertEquals(View.GONE, guide.getVisibility());

        final ViewPager vp = pager(detail);
        assertEquals(View.VISIBLE, vp.getVisibility());
        // The first group holds ten pictures.
        assertEquals(10, vp.getAdapter().getCount());
        View first = page(detail, "湖面的清晨");
        assertEquals(View.GONE, first.findViewById(R.id.picture_detail_progress_status).getVisibility());
        assertEquals("100%", ((TextView) first.findViewById(R.id.picture_detail_progress_text)).getText().toString());
        // the 800 px picture, sampled down to fit the 360 px screen (the placeholder is 48 px)
        assertEquals(200, imageWidth(picture(first)));
        assertNotNull(page(detail, "湖面在薄雾里"));

        // Reaching item 6 asks for the next group.
        vp.setCurrentItem(6);
        // The request count checked below (four in all) proves this second move sent no extra
        // request.
        vp.setCurrentItem(7); // before the next group is in: no second request for it
        // Groups come as 10, 10 and 5; the fourth request returns nothing and ends paging with the
        // reach_end toast.
        until(() -> vp.getAdapter().getCount() == 20);
        vp.setCurrentItem(19);
        until(() -> vp.getAdapter().getCount() == 25);
        vp.setCurrentItem(24);
        until(() -> server.requests("/widgets/picture/list.json").size() == 4);
        settle();
        assertEquals(25, vp.getAdapter().getCount());
        assertEquals(toast(R.string.reach_end), ShadowToast.getTextOfLatestToast());
        // Each request sends the id of the last picture received: empty first, then 3110 after the
        // first ten, 3120, and 3125 after the last five.
        String[] cursors = { "", "3110", "3120", "3125" };
        List<Map<String, String>> requests = server.requests("/widgets/picture/list.json");
        assertEquals(cursors.length, requests.size());
        for (int i = 0; i < cursors.length; i++) {
            assertEquals(cursors[i], requests.get(i).get("id"));
            assertEquals("001", requests.get(i).get("category"));
        }

        offline();
        // Reopened offline, the detail shows the ten pictures kept locally and toasts that there
        // is no network.
        Activity offline = Robolectric.buildActivity(PictureDetailActivity.class, detail.getIntent()).setup().get();
        assertEquals(View.GONE, offline.findViewById(R.id.picture_detail_guide).getVisibility());
        assertEquals(10, pager(offline).getAdapter().getCount());
        assertNotNull(page(offline, "湖面的清晨"));
        assertEquals(toast(R.string.network_not_connected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void emptyOrFailedFirstGroupStillShowsThePager() throws Exception {
        // A category the server lists nothing for, with a picture kept from before.
        new SolidQueue<PictureDetailSolidElement>(app, "picture_detail_010", 20, null)
                .enqueue(new PictureDetailSolidElement(CDN + "3101_800.jpg", "kept", "3101"));
        Intent intent = new Intent(app, PictureDetailActivity.class).putExtra("category", "010");
        final Activity detail = Robolectric.buildActivity(PictureDetailActivity.class, intent).setup().get();
        // An empty server answer still shows the pager with the kept picture.
        until(() -> pager(detail).getVisibility() == View.VISIBLE);
        assertNotNull(page(detail, "kept"));

        server.stop();
        // With the server stopped, category 002 fails, yet the pager is shown along with the
        // failure toast.
        final Activity failed = Robolectric.buildActivity(PictureDetailActivity.class, intent.putExtra("category", "002")).setup().get();
        until(() -> pager(failed).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, pager(failed).getVisibility());
        assertEquals(toast(R.string.network_request_fail), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void tapZoomsThePictureInThePage() throws Exception {
        Activity detail = category001(categories());
        // A horizontal move of 190 px is a swipe, which must not open the zoom dialog.
        touch(picture(page(detail, "湖面的清晨")), 10, 200);
        assertNull(ShadowDialog.getLatestDialog());
        Dialog dialog = zoom(detail);
        assertTrue(dialog.isShowing());
        WebView web = (WebView) dialog.findViewById(R.id.picture_detail_zoom_in_web_view);
        // The dialog's web view loads a bundled page that calls Shell.loadImg() and defines
        // setImg.
        assertEquals("file:///android_asset/picture_detail_zoom_in.html", shadowOf(web).getLastLoadedUrl());
        InputStream asset = app.getAssets().open("picture_detail_zoom_in.html");
        String page = new Scanner(asset, "UTF-8").useDelimiter("\\A").next();
        assertTrue(page.contains("Shell.loadImg()") && page.contains("setImg"));

        // What the page does: ask for the picture, then close.
        Object shell = shadowOf(web).getJavascriptInterface("Shell");
        // The interface method is invoked through reflection as the page's script would call it.
        shell.getClass().getMethod("loadImg").invoke(shell);
        settle();
        String js = shadowOf(web).getLastLoadedUrl();
        // The picture path is cut out between the first quote and "',", then the whole call string
        // is checked and the file must hold data.
        String path = js.substring(js.indexOf('\'') + 1, js.indexOf("',"));
        assertEquals("javascript:App.setImg('" + path + "', '" + path + "')", js);
        assertTrue(new File(path).length() > 0);
        // cancelDialog from the page closes the dialog.
        shell.getClass().getMethod("cancelDialog").invoke(shell);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void downloadSavesThePictureToTheAlbum() throws Exception {
        Activity detail = category001(categories());
        View download = zoom(detail).findViewById(R.id.picture_detail_zoom_in_download);
        // The fake provider is registered under the "media" authority, so the MediaStore image
        // URIs reach it.
        Album media = Robolectric.setupContentProvider(Album.class, "media");
        ByteArrayOutputStream file = new ByteArrayOutputStream();
        // Bytes written to row 1's URI are captured here.
        shadowOf(detail.getContentResolver()).registerOutputStream(Uri.parse(MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), file);
        download.performClick();
        assertEquals(toast(R.string.picture_download_succ), ShadowToast.getTextOfLatestToast());
        // JPEG data begins with byte 0xFF, so the saved file is the picture itself.
        assertEquals((byte) 0xFF, file.toByteArray()[0]);
        assertEquals(1, media.rows.size());
        // The file path comes from the provider's query answer for the new row.
        assertEquals("/sdcard/Pictures/1.jpg", media.rows.get(0).get(MediaStore.Images.ImageColumns.DATA));

        // a second row finds no file to write
        download.performClick();
        assertEquals(toast(R.string.picture_download_fail), ShadowToast.getTextOfLatestToast());
    }

    /** The device's media store as an app with legacy storage (targetSdk 23) sees it: a row may name its file. */
    public static class Album extends ContentProvider {
        /**
         * Inserted rows in order; a row's id is its position plus one.
         */
        final List<ContentValues> rows = new ArrayList<ContentValues>();

        public boolean onCreate() { return true; }

        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            // The first insert gets id 1, so its URI ends in "/1", the URI whose output stream the
            // download test registered.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor c = new MatrixCursor(new String[] { MediaStore.Images.ImageColumns.DATA });
            // Any query answers with one path built from the URI's last segment, e.g.
            // "/sdcard/Pictures/1.jpg" for ".../1".
            c.addRow(new Object[] { "/sdcard/Pictures/" + uri.getLastPathSegment() + ".jpg" });
            return c;
        }

        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            // Merges the values into the row with this id; ids start at 1.
            rows.get((int) ContentUris.parseId(uri) - 1).putAll(values);
            return 1;
        }

        public int delete(Uri uri, String selection, String[] args) { return 1; }

        public String getType(Uri uri) { return null; }
    }

    @Test
    public void shareCurrentPictureAndCategories() throws Exception {
        Activity index = categories();
        index.findViewById(R.id.sgb_bottom_share_btn).performClick();
        final AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        // The third share target; the index share logs the object id picture:index.
        shadowOf(chooser).clickOnItem(2);
        settle();
        assertTrue(lastEvent(), lastEvent().contains("oid=picture:index"));

        Activity detail = category001(index);
        // Item 1 is the second picture, id 3102, so its small _100 image is fetched once for the
        // share.
        pager(detail).setCurrentItem(1);
        detail.findViewById(R.id.sgb_bottom_share_btn).performClick();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != chooser);
        assertEquals(1, server.requests("/widget/picture/p/3102_100.jpg").size());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        settle();
        assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
        assertTrue(lastEvent(), lastEvent().contains("oid=picture:3102"));
        // A cached image that does not decode still shares, without the image.
        final AlertDialog shared = ShadowAlertDialog.getLatestAlertDialog();
        // The cached small image is stored under the md5 of its URL in the category's web cache,
        // and is overwritten with bytes that do not decode.
        Files.write(new File(app.getCacheDir(), "webcache/picture_detail_001/" + StringUtil.md5sum(CDN + "3102_100.jpg")).toPath(),
                "not an image".getBytes());
        detail.findViewById(R.id.sgb_bottom_share_btn).performClick();
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != shared);
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() != shared);
    }

    @Test
    public void shareOfflineWithOneCategoryCached() throws Exception {
        File png = new File(app.getCacheDir(), "001.png");
        FileOutputStream out = new FileOutputStream(png);
        // An 8×8 PNG written to cache stands for a tile kept from an earlier visit.
        Bitmap.createBitmap(8, 8, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        out.close();
        new SolidQueue<PictureIndexSolidElement>(app, "picture_index", 9, null)
                .enqueue(new PictureIndexSolidElement("001", CDN + "3101_400.jpg", png.getPath()));
        offline();
        Activity index = Robolectric.buildActivity(PictureIndexActivity.class).setup().get();
        index.findViewById(R.id.sgb_bottom_share_btn).performClick();
        // Offline, one cached category is enough for sharing to open its chooser.
        assertNotNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void pushOpensCategoriesAndBackGoesHome() throws Exception {
        Intent push = new Intent(app, ShiGuangWelcomeActivity.class).putExtra("scene", "picture");
        Activity welcome = Robolectric.buildActivity(ShiGuangWelcomeActivity.class, push).setup().get();
        // The welcome screen starts the next screen after a delay, covered by this second of
        // clock.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent intent = shadowOf(welcome).getNextStartedActivity();
        assertEquals(PictureIndexActivity.class.getName(), intent.getComponent().getClassName());
        Activity index = Robolectric.buildActivity(PictureIndexActivity.class, intent).setup().get();
        // Back from a screen opened by push goes to home and finishes.
        index.findViewById(R.id.sgb_bottom_back_btn).performClick();
        assertEquals(ShiGuangMainActivity.class.getName(), shadowOf(index).getNextStartedActivity().getComponent().getClassName());
        assertTrue(index.isFinishing());
    }

    @Test
    public void equalPicturesAreOneInASet() {
        Set<Object> set = new HashSet<Object>();
        // Two rounds add equal objects; a set of 2 shows both element types compare by value.
        for (int i = 0; i < 2; i++) {
            set.add(new PictureDetailSolidElement(CDN + "3101_800.jpg", "湖面的清晨", "3101"));
            set.add(new PictureIndexSolidElement("001", CDN + "3101_400.jpg", "/tiles/001"));
        }
        assertEquals(2, set.size());
    }

    @Test
    public void sizeUrls() {
        String url = "http://s.time.app.example/widget/picture/p/3101.jpg";
        // The original size leaves the URL as it is, and the other sizes put _100, _400 or _800
        // before ".jpg".
        assertEquals(url, PictureUtil.getSizeUrl(url, PictureUtil.SIZE_TYPE_ORIGINAL));
        assertEquals(CDN + "3101_100.jpg", PictureUtil.getSizeUrl(url, PictureUtil.SIZE_TYPE_SMALL));
        assertEquals(CDN + "3101_400.jpg", PictureUtil.getSizeUrl(url, PictureUtil.SIZE_TYPE_MEDIUM));
        assertEquals(CDN + "3101_800.jpg", PictureUtil.getSizeUrl(url, PictureUtil.SIZE_TYPE_BIG));
        // A name with an extra dot, or with no extension, is left unchanged.
        assertEquals(CDN + "3101.x.jpg", PictureUtil.getSizeUrl(CDN + "3101.x.jpg", PictureUtil.SIZE_TYPE_BIG));
        assertEquals(CDN + "3101", PictureUtil.getSizeUrl(CDN + "3101", PictureUtil.SIZE_TYPE_BIG));
        // changeSizeUrl swaps one size suffix for another, including back to and from the
        // original.
        assertEquals(CDN + "3101_100.jpg", PictureUtil.changeSizeUrl(CDN + "3101_400.jpg", PictureUtil.SIZE_TYPE_MEDIUM, PictureUtil.SIZE_TYPE_SMALL));
        assertEquals(url, PictureUtil.changeSizeUrl(CDN + "3101_800.jpg", PictureUtil.SIZE_TYPE_BIG, PictureUtil.SIZE_TYPE_ORIGINAL));
        assertEquals(CDN + "3101_800.jpg", PictureUtil.changeSizeUrl(url, PictureUtil.SIZE_TYPE_ORIGINAL, PictureUtil.SIZE_TYPE_BIG));
        // When the URL lacks the "from" size's suffix, it is returned unchanged.
        assertEquals(CDN + "3101_100.jpg", PictureUtil.changeSizeUrl(CDN + "3101_100.jpg", PictureUtil.SIZE_TYPE_MEDIUM, PictureUtil.SIZE_TYPE_SMALL));
    }
}
